/*
 * Logs the customer out by posting the API token to the logout endpoint through BaseApiTask.
 * Nothing is parsed or handled on the result beyond the base broadcast.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.ApiRequest;

public class LogoutTask extends BaseApiTask {

    private final String apiToken;

    public LogoutTask(HailoApplication application, String action) {
        super(application, action);
        // The token is read at construction, so the request carries the token stored when the task
        // was created, even if the stored one changes before the task runs.
        this.apiToken = store.getApiToken();
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        request.addParam("api_token", apiToken);
        return request.post(application, "/customer/logout", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String body) {
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
    }

}
