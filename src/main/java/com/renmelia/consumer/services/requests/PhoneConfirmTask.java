/*
 * Confirms a phone number with a verification code. On success it saves that number as the
 * account's mobile number in the customer preferences, before the base class broadcasts the
 * result.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.services.ApiRequest;

public class PhoneConfirmTask extends BaseApiTask {

    private final String phone;
    private final String code;

    public PhoneConfirmTask(HailoApplication application, String action, String phone, String code) {
        super(application, action);
        this.phone = phone;
        this.code = code;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        request.addParam("phone", phone);
        request.addParam("code", code);
        return request.post(application, "/phone/confirm", timeout, null);
    }

    @Override
    protected Object parseResponse(String body) {
        return null;

    }

    @Override
    protected void onResult(TaskResult result) {
        if (result.getCode() == 0) {
            // Read, changed and written back as a whole; the mobile number changes only when the
            // code is 0.
            AccountDetails details = store.getAccountDetails();
            details.setMobileNumber(phone);
            store.setAccountDetails(details);
        }
    }

}
