/*
 * Posts a loyalty programme type and number for the current account. On a zero result code it
 * records the same pair in the stored account details.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.ApiRequest;

public class SetLoyaltyTask extends BaseApiTask {
    private final String type;
    private final String number;
    private final CustomerPreferences store;

    public SetLoyaltyTask(HailoApplication application, String taskName, String type, String number,
            CustomerPreferences store) {
        super(application, taskName);
        this.type = type;
        this.number = number;
        this.store = store;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest params = new ApiRequest();
        // The account id is read when the request is built, not when the task is created.
        params.addParam("customer", store.getAccountIdOrDefault());
        params.addParam("type", type);
        params.addParam("number", number);

        return params.post(application, "/loyalty/set", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String httpResponse) {
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
        // A failed request leaves the stored loyalty data unchanged.
        if (result.getCode() == 0) {
            AccountDetails acd = store.getAccountDetails();
            // The number is stored under its type, so each type keeps its own number.
            acd.setLoyaltyNumber(type, number);
            store.setAccountDetails(acd);
        }
    }
}
