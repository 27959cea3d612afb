package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.ApiRequest;

/**
 * Asks the server to charge the pending charges again to the given payment method. The body is
 * ignored; the caller clears the pending charges on code 0.
 */
public class RetryChargesRequest extends BaseApiTask {

    private final String cardId;
    private final String deviceData;

    public RetryChargesRequest(HailoApplication application, String action, String cardId, String deviceData) {
        super(application, action);
        this.cardId = cardId;
        this.deviceData = deviceData;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        request.addParam("card", cardId);
        // Payment SDK device data, present only for PayPal methods.
        request.addParam("braintree_device", deviceData);
        return request.post(application, "/customer/retrycharges", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String body) {
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
    }

}
