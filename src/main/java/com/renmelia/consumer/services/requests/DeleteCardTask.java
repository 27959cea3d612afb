/*
 * Deletes a card on the backend and removes it from the locally stored account. The reply body is
 * not parsed; parseResponse builds a DeleteCardResponse from the target card's id. On code 0 or
 * 1405, onResult finds that id in the stored card list, removes the matching entry and saves the
 * account details.
 */
package com.renmelia.consumer.services.requests;

import android.text.TextUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.entities.responses.DeleteCardResponse;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.utils.CardUtils;

import java.util.List;

public class DeleteCardTask extends BaseApiTask {

    /** local store */
    private final CustomerPreferences accountStore;
    private final Card card;

    public DeleteCardTask(HailoApplication application, String tag, Card targetCard) {
        super(application, tag, 0, 20000);

        // The settings store is read once in the constructor and used later in onResult for
        // reading and for writing.
        this.accountStore = application.getSettings();
        this.card = targetCard;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        request.addParam("card", card.getId());
        // The card id goes out as a parameter on an HTTP DELETE, not a POST.
        return request.delete(application, "/customer/card", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String jsonString) {
        // The card id is taken from the task itself, so the result identifies the deleted card
        // even though the reply body is ignored.
        return new DeleteCardResponse(card == null ? null : card.getId());
    }

    @Override
    protected void onResult(TaskResult taskResult) {
        DeleteCardResponse response = (DeleteCardResponse) taskResult.getPayload();
        int responseCode = taskResult.getCode();
        // Code 1405 also leads to local removal, just like success.
        if (response != null && (responseCode == 0 || responseCode == 1405)) {
            String cardId = response.getCardId();

            AccountDetails accountDetails = accountStore.getAccountDetails();
            List<Card> cards = accountDetails.getCards();
            if (cards != null && !TextUtils.isEmpty(cardId)) {
                // CardUtils.findCard looks up the card object by id, and List.remove then takes
                // out that object.
                cards.remove(CardUtils.findCard(cardId, cards));
                // The stored card list was changed in place, so the same details object is written
                // back to keep the change.
                accountStore.setAccountDetails(accountDetails);
            }
        }
    }

}
