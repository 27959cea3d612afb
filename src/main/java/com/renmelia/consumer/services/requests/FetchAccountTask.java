package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.responses.CustomerResponse;
import com.renmelia.consumer.persistence.AccountUpdater;
import com.renmelia.consumer.services.ApiRequest;

import org.json.JSONObject;

/**
 * Fetches the account from the server and stores it over the existing one, like a login without
 * the token.
 */
public class FetchAccountTask extends BaseApiTask {

    public FetchAccountTask(HailoApplication application, String action) {
        super(application, action);
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        return request.get(application, "/customer/index", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String body) {
        try {
            return CustomerResponse.fromJson(new JSONObject(body));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onResult(TaskResult result) {
        if (result.getCode() == 0) {
            try {
                AccountUpdater.update(application, (CustomerResponse) result.getPayload(), false);
            } catch (Exception e) {
                // A customer without a numeric "created" cannot be stored.
                result.setCode(-2);
            }
        }
    }
}
