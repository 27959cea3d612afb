/*
 * Posts the quote id to the quote-accepted endpoint as a BaseApiTask. The base class handles
 * retries, envelope parsing and the broadcast on the action, and this task adds no payload or
 * result handling of its own.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.ApiRequest;

public class AcceptQuoteTask extends BaseApiTask {

    private final String quoteId;

    public AcceptQuoteTask(HailoApplication application, String action, String quoteId) {
        super(application, action);
        this.quoteId = quoteId;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        request.addParam("quoteid", quoteId);
        return request.post(application, "/quote/accepted", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String body) {
        // No payload is produced, so a successful broadcast carries only code 0.
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
    }
}
