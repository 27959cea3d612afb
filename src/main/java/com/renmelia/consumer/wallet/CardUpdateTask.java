/*
 * Builds the card update request from the fields of a CardEditState, and on success writes the
 * same edits into the locally stored account. The same cardState instance feeds both the request
 * and the local update, so edits made to it after the task is created end up in both.
 * parseResponse returns null, so only the result code is used.
 */
package com.renmelia.consumer.wallet;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.services.requests.BaseApiTask;

/**
 * Posts a CardEditState to /card/update. On result code 0 the same edits are applied to the stored
 * account details and registered with the analytics.
 */
public class CardUpdateTask extends BaseApiTask {

    private final CardEditState cardState;

    public CardUpdateTask(HailoApplication application, String taskName, CardEditState cardState) {
        super(application, taskName);

        this.cardState = cardState;
    }

    @Override
    protected Object parseResponse(String data) {
        return null;
    }

    @Override
    protected void onResult(BaseApiTask.TaskResult result) {
        // Any non-zero code leaves the stored account untouched.
        if (result.getCode() == 0) {
            AccountDetails account = application.getSettings().getAccountDetails();
            cardState.apply(account);
            application.registerAccount(account);
        }
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();

        request.addParam("card", cardState.getCardId());
        request.addParam("name", cardState.getName());

        // The flag is only sent when true, so this request can never ask the server to unset a
        // default card.
        if (cardState.isDefault()) {
            request.addParam("default", String.valueOf(cardState.isDefault()));
        }
        if (cardState.getCostCentre() != null) {
            // if CC chosen, then use that
            request.addParam("costcentre", cardState.getCostCentre().getId());
        }

        if (cardState.getOrganization() != null) {
            // if Org chosen, then use that
            request.addNullableParam("organization_id", cardState.getOrganization().getId());
        }

        // Whether devoluiva is sent depends on the stored account's flag, not on whether the value
        // was edited; when sent, it always carries the current state.
        if (store.getAccountDetails().isShowDevoluiva()) {
            request.addParam("devoluiva", String.valueOf(cardState.isDevolution()));
        }

        return request.post(application, "/card/update", timeout, taskName);
    }

}
