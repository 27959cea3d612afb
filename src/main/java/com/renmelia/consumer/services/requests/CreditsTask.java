package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.responses.CreditsResponse;
import com.renmelia.consumer.services.ApiRequest;

import org.json.JSONObject;

/**
 * Fetches the account's credits and stores them on the account details.
 */
public class CreditsTask extends BaseApiTask {

    /**
     * Set when the city has just changed. The stored credits (next credit to apply, disabled
     * state) belong to the old city then, so a failed fetch clears them instead of keeping them.
     */
    private final boolean cityChanged;

    public CreditsTask(HailoApplication application, String action, boolean cityChanged) {
        super(application, action);
        this.cityChanged = cityChanged;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        return request.get(application, "/customer/credits", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String body) {
        try {
            return CreditsResponse.fromJson(new JSONObject(body));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onResult(TaskResult result) {
        if (result.getCode() == 0 || cityChanged) {
            CreditsResponse response = (CreditsResponse) result.getPayload();
            AccountDetails details = store.getAccountDetails();
            details.setCredits(response == null ? null : response.getCredits());
            store.setAccountDetails(details);
        }
    }
}
