/*
 * Logs the customer in with either a password or an OAuth token and stores the resulting account.
 * buildRequest sends all four fields and leaves null whichever ones the chosen constructor did not
 * set. parseResponse turns the success body into a CustomerResponse. On code 0, onResult updates
 * the account, saves the new API token and refreshes analytics.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.responses.CustomerResponse;
import com.renmelia.consumer.persistence.AccountUpdater;
import com.renmelia.consumer.services.ApiRequest;

import org.json.JSONObject;

public class LoginTask extends BaseApiTask {

    private final String identifier;
    private String password;
    private String oauthToken;
    private String oauthProvider;

    public LoginTask(HailoApplication application, String action, String identifier, String password) {
        super(application, action);
        this.identifier = identifier;
        this.password = password;
    }

    public LoginTask(HailoApplication application, String action, String identifier, String oauthToken,
                     String oauthProvider) {
        super(application, action);
        this.identifier = identifier;
        this.oauthToken = oauthToken;
        this.oauthProvider = oauthProvider;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        request.addParam("identifier", identifier);
        request.addParam("password", password);
        request.addParam("oprovider", oauthProvider);
        request.addParam("otoken", oauthToken);
        return request.post(application, "/customer/login", timeout, null);
    }

    @Override
    protected Object parseResponse(String body) {
        try {
            return CustomerResponse.fromJson(new JSONObject(body));
        } catch (Exception e) {
            // parseEnvelope catches the wrapped exception, so a body that cannot be parsed ends as
            // code -1.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onResult(TaskResult result) {
        if (result.getCode() == 0) {
            CustomerResponse customerResponse = (CustomerResponse) result.getPayload();
            try {
                AccountUpdater.update(application, customerResponse, true);
            } catch (Exception e) {
                // A failed account update turns the result into -2 before it is broadcast, and the
                // token and analytics are left unchanged.
                result.setCode(-2);
                return;
            }

            // The token is saved only after the account update has succeeded.
            store.setApiToken(customerResponse.getApiToken());
            application.updateLocationAnalytics();
            application.updateAnalyticsProperties();
        }
    }
}
