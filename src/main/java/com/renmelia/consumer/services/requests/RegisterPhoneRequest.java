package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.ApiRequest;

/**
 * Registers the phone number of a new account. The server then sends the verification code by
 * SMS; the body is ignored.
 */
public class RegisterPhoneRequest extends BaseApiTask {

    private final String phone;

    public RegisterPhoneRequest(HailoApplication application, String action, String phone) {
        super(application, action);
        this.phone = phone;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        request.addParam("phone", phone);
        return request.post(application, "/phone/register", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String body) {
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
    }

}
