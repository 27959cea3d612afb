/*
 * Posts a rating for an order, with the caller's timestamp, to the order rate endpoint; nothing is
 * done with the reply.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.ApiRequest;

public class RateOrderTask extends BaseApiTask
{
    private final String orderId;
    private final int rating;
    private final long timestamp;

    public RateOrderTask(HailoApplication application, String taskName, String orderId, int rating, long timestamp) {
        super(application, taskName);
        this.orderId = orderId;
        this.rating = rating;
        this.timestamp = timestamp;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.addParam("orderid", orderId);
        apiRequest.addParam("rating", rating);
        // The timestamp is sent as the long the caller passed in; no time is read here.
        apiRequest.addParam("timestamp", timestamp);

        return apiRequest.post(application, "/order/rate", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String response) {
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
    }
}
