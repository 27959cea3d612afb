package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.ApiRequest;

/**
 * Queries the account's PayPal payment method on a cold start. Nothing local changes; the body is
 * ignored.
 */
public class PayPalPaymentMethodTask extends BaseApiTask {

    public PayPalPaymentMethodTask(HailoApplication application, String action) {
        super(application, action);
    }

    @Override
    protected ApiRequest buildRequest() {
        return new ApiRequest().get(application, "/customer/paypal", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String body) {
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
    }

}
