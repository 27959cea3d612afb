/*
 * Uploads the account's saved addresses as sync JSON. When the reply arrives, it marks address
 * sync as suspended or not according to the result code.
 */
package com.renmelia.consumer.services.requests;

import android.support.annotation.UiThread;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.services.ApiRequest;

public class CustomerAddressesTask extends BaseApiTask {
    private String accountId;
    private ApiRequest params;

    @UiThread
    public CustomerAddressesTask(HailoApplication application, String taskName) {
        super(application, taskName);

        // The account id and the JSON are captured here, so the request sends the addresses as
        // they were when the task was made.
        AccountDetails accdetails = store.getAccountDetails();
        accountId = accdetails.getId();

        params = new ApiRequest();
        params.addParam("addresses", accdetails.getCustomerAddresses().buildSyncJson().toString());

        // The details object read above is written back to the store after the sync JSON is built
        // from it.
        store.setAccountDetails(accdetails);
    }

    @Override
    protected ApiRequest buildRequest() {
        return params.post(application, "/customer/addresses", timeout, null);
    }

    @Override
    protected Object parseResponse(String httpResponse) {
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
        AccountDetails accdetails = store.getAccountDetails();
        // This is skipped if the user has logged out or another account is now stored, so a late
        // reply cannot touch a different account. Suspension becomes true on a zero code and false
        // otherwise.
        if (this.store.isLoggedIn() && this.accountId.equals(accdetails.getId())) {
            accdetails.getCustomerAddresses().setSyncSuspended((result.getCode() == 0));
            store.setAccountDetails(accdetails);
        }
    }
}
