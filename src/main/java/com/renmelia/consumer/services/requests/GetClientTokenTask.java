package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.responses.GetBraintreeClientTokenResponse;
import com.renmelia.consumer.services.ApiRequest;

import org.json.JSONObject;

/**
 * Fetches the payment SDK client token. It is kept in the cache, where the payment screen reads
 * it once this task reports back.
 */
public class GetClientTokenTask extends BaseApiTask {

    public GetClientTokenTask(HailoApplication application, String action) {
        super(application, action);
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        return request.get(application, "/customer/clienttoken", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String body) {
        try {
            return GetBraintreeClientTokenResponse.fromJson(new JSONObject(body));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onResult(TaskResult result) {
        if (result.getCode() == 0) {
            cache.setSelectedBookingType(((GetBraintreeClientTokenResponse) result.getPayload()).getClientToken());
        }
    }
}
