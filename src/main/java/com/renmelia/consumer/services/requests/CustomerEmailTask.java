/*
 * Updates the customer's email on the server with a PUT. On a zero result code it stores the same
 * email in the local account details, through the preferences passed in.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.ApiRequest;

public class CustomerEmailTask extends BaseApiTask {
    private final String email;
    /**
     * This declaration hides the inherited store for this class.
     */
    private final CustomerPreferences store;

    public CustomerEmailTask(HailoApplication application, String taskName, String email, CustomerPreferences store) {
        super(application, taskName);
        this.email = email;
        this.store = store;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest params = new ApiRequest();
        params.addParam("email", email);
        return params.put(application, "/customer/email", timeout, null);
    }

    @Override
    protected Object parseResponse(String httpResponse) {
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
        // A nonzero code leaves the stored email unchanged, so local data only follows changes the
        // server confirmed.
        if (result.getCode() == 0) {
            AccountDetails acd = store.getAccountDetails();
            acd.setEmailAddress(email);
            store.setAccountDetails(acd);
        }
    }
}
