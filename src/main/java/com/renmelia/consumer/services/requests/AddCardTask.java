/*
 * Sends card details to the card endpoint and, on success, adds the returned card to the locally
 * stored account. It supports two ways of adding a card: raw card fields (number, expiry, CVV,
 * names, address) or a nonce with an email and address. buildRequest sends every field, so
 * whatever the chosen constructor did not set goes out as null. parseResponse turns the reply into
 * a CardResponse, and onResult swaps that payload for an AddCardResult. For a card with an id,
 * onResult also updates the default-card flags and saves the card list.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.AddCardResult;
import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.entities.responses.CardResponse;
import com.renmelia.consumer.services.ApiRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Sends the users card details to the backend.
 */
public class AddCardTask extends BaseApiTask {

    /**
     * Zero means no card number was given, which is the nonce path; buildRequest then leaves
     * "cardnum" out.
     */
    private long cardNumber;
    private String expiry;
    private String cvv;
    private String firstName;
    private String lastName;
    private String address;

    public AddCardTask(HailoApplication application, String tag, long cardNumber, String expiry,
                       String cvv, String firstName, String lastName, String address) {
        super(application, tag, 0, 20000);

        this.cardNumber = cardNumber;
        this.expiry = expiry;
        this.cvv = cvv;
        this.firstName = firstName;
        this.lastName = lastName;
        this.address = address;
    }

    private String nonce;
    private String email;
    /**
     * The nonce path leaves cardNumber at 0 and firstName, lastName, expiry and cvv at null.
     */
    public AddCardTask(HailoApplication application, String tag,String nonce, String email, String address) {
        super(application, tag, 0, 20000);

        this.nonce = nonce;
        this.email = email;
        this.address = address;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        request.addParam("firstname", firstName);
        request.addParam("lastname", lastName);
        request.addParam("address", address);

        // On the card-number path nonce and email are null here, just as the card fields are null
        // on the nonce path.
        request.addParam("nonce", nonce);
        request.addParam("email", email);
        if (cardNumber != 0) {
            request.addParam("cardnum", "" + cardNumber);
        }
        request.addParam("expiry", expiry);
        request.addParam("cvv", cvv);
        request.addParam("multicard", "true");
        // Whether the backend should authorise the card comes from the app settings at the time
        // the request is built.
        request.addParam("auth", String.valueOf(application.getSettings().isAuthoriseAddedCards()));

        return request.post(application, "/customer/card", timeout);
    }

    @Override
    protected Object parseResponse(String jsonString) {
        try {
            return CardResponse.fromJson(new JSONObject(jsonString));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void onResult(TaskResult taskResult) {
        // Only code 0 is handled; any other code leaves the payload and code as they were.
        if (taskResult.getCode() == 0) {
            Card card = ((CardResponse) taskResult.getPayload()).getCard();
            // The payload becomes an AddCardResult holding the card id, or a null token when the
            // response had no card.
            taskResult.setPayload(AddCardResult.fromToken(card == null ? null : card.getId()));
            if (card != null && card.hasId()) {
                card.setPersonal(true);
                AccountDetails accountDetails = store.getAccountDetails();
                List<Card> cards = accountDetails.getCards();
                // The first card on an account always becomes the default, whatever flag the
                // server returned.
                if (cards == null || cards.size() == 0) {
                    cards = new ArrayList<Card>();
                    card.setDefaultCard(true);
                } else if (cards.size() > 0 && card.isDefaultCard()) {
                    // new default card added, clear the default flags of the existing cards
                    for (Card cardTemp : cards) {
                        cardTemp.setDefaultCard(false);
                    }
                }
                cards.add(card);
                accountDetails.setCards(cards);
                // The account details are written back so the updated list is stored.
                store.setAccountDetails(accountDetails);
            } else {
                // A success reply without a usable card id is changed to code -2, so callers see a
                // failure.
                taskResult.setCode(-2);
            }
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, which lets a checked exception be
        // thrown without being declared. The RuntimeException return type lets callers write
        // "throw sneakyThrow(t)" so the compiler sees that the branch ends.
        throw (T) thrown;
    }
}
