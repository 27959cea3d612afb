/*
 * Sends the first and last name to the server with a PUT. On a zero result code both names are
 * copied into the account details, which are then saved.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.ApiRequest;

public class CustomerNameTask extends BaseApiTask {
    private final String firstName;
    private final String lastName;
    private final CustomerPreferences store;

    public CustomerNameTask(HailoApplication application, String taskName, String firstName, String lastName,
            CustomerPreferences store) {
        super(application, taskName);
        this.firstName = firstName;
        this.lastName = lastName;
        this.store = store;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest params = new ApiRequest();
        params.addParam("firstname", firstName);
        params.addParam("lastname", lastName);
        return params.put(application, "/customer/name", timeout, null);
    }

    @Override
    protected Object parseResponse(String httpResponse) {
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
        if (result.getCode() == 0) {
            // The details are read through application.getSettings() but saved through the store
            // passed to the constructor. Both sources must refer to the same preferences for the
            // saved names to be the ones read later.
            AccountDetails acd = application.getSettings().getAccountDetails();
            acd.setAccountFirstName(firstName);
            acd.setAccountLastName(lastName);
            // Both names are saved together; a failed request changes neither.
            store.setAccountDetails(acd);
        }
    }
}
