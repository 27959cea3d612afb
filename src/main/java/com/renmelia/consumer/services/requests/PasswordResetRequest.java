package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.ApiRequest;

/**
 * Requests a password reset code for a phone number. The code arrives by SMS and is then sent
 * with PasswordChangeTask; the body is ignored.
 */
public class PasswordResetRequest extends BaseApiTask {

    private final String phone;

    public PasswordResetRequest(HailoApplication application, String action, String phone) {
        super(application, action);
        this.phone = phone;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        request.addParam("phone", phone);
        return request.post(application, "/customer/passwordreset", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String body) {
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
    }

}
