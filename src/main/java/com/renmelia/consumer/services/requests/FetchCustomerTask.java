package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;

/**
 * Reloads the customer, for example to refresh the pending charges. Same call as FetchAccountTask.
 */
public class FetchCustomerTask extends FetchAccountTask {

    public FetchCustomerTask(HailoApplication application, String action) {
        super(application, action);
    }

    public void start() {
        execute();
    }
}
