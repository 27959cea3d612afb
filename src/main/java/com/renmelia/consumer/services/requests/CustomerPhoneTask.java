/*
 * Sends the customer's phone number to the customer phone endpoint as a PUT through BaseApiTask.
 * It uses the default single retry and does not handle a payload or result itself.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.ApiRequest;

public class CustomerPhoneTask extends BaseApiTask {

    private final CustomerPreferences store;
    private final String phone;

    public CustomerPhoneTask(HailoApplication context, String action, String phone, CustomerPreferences store) {
        super(context, action);
        this.phone = phone;
        this.store = store;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        request.addParam("phone", phone);
        // Built once and reused if the base class retries after an I/O failure.
        return request.put(application, "/customer/phone", timeout, null);
    }

    @Override
    protected Object parseResponse(String body) {
        // No payload is parsed, so receivers get only the result code.
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
    }

}
