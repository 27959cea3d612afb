/*
 * Posts the phone number and a resend flag to /phone/sendcode. Because parseResponse returns null
 * and onResult does nothing, the caller learns only the result code.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.ApiRequest;

/**
 * Asks the server to send the phone verification code again. The body is ignored.
 */
public class SendCodeRequest extends BaseApiTask {

    private final String phone;
    /**
     * Tells the server whether this is a repeat request rather than the first send.
     */
    private final boolean resend;

    public SendCodeRequest(HailoApplication application, String action, String phone, boolean resend) {
        super(application, action);
        this.phone = phone;
        this.resend = resend;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        request.addParam("phone", phone);
        // Sent as "1" or "0".
        request.addParam("resend", resend);
        return request.post(application, "/phone/sendcode", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String body) {
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
    }

}
