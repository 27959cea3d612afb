/*
 * Sends the chosen automatic tip to the server with a PUT. Only on a zero result code does it copy
 * the tip into the stored account details and pass it to the application.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.ApiRequest;

public class AutoTipTask extends BaseApiTask {
    private final int autoTip;
    /**
     * This declaration hides the inherited store, so the success path reads and writes the
     * preferences given to the constructor.
     */
    private final CustomerPreferences store;

    public AutoTipTask(HailoApplication application, String taskName, int autoTip, CustomerPreferences store) {
        super(application, taskName);
        this.autoTip = autoTip;
        this.store = store;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest params = new ApiRequest();
        params.addParam("autotip", autoTip);
        return params.put(application, "/customer/autotip", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String httpResponse) {
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
        // Any nonzero code leaves both the stored tip and the application untouched.
        if (result.getCode() == 0) {
            AccountDetails acd = store.getAccountDetails();
            acd.setTipAmount(autoTip);
            store.setAccountDetails(acd);
            application.registerCity(autoTip);
        }
    }
}
