/*
 * Changes the customer's password through a PUT. Either the current and new password are sent, or
 * the new password with a phone number and code. buildRequest sends all four fields, so whichever
 * ones the chosen constructor did not set go as null.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.ApiRequest;

public class PasswordChangeTask extends BaseApiTask {


    private String currentPassword = null;
    private String phone;
    private final String password;
    private String code;

    public PasswordChangeTask(HailoApplication context, String action, String currentPassword, String password) {
        super(context, action);
        this.currentPassword = currentPassword;
        this.password = password;
    }

    public PasswordChangeTask(HailoApplication context, String action, String password, String phone,
                              String code) {
        super(context, action);
        this.password = password;
        this.phone = phone;
        this.code = code;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        // With the phone-and-code constructor, currentPassword keeps its initial null. With the
        // other constructor, phone and code stay null.
        request.addParam("current", currentPassword);
        request.addParam("phone", phone);
        request.addParam("password", password);
        request.addParam("code", code);
        return request.put(application, "/customer/password", timeout, null);
    }

    @Override
    protected Object parseResponse(String body) {
        // No payload is parsed, so receivers learn only the result code.
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
    }

}
