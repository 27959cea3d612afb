/*
 * Wraps the Card parsed from the "payload" object of a response; fromJson is the only way to build
 * one, since the constructor is private.
 */
package com.renmelia.consumer.entities.responses;

import com.renmelia.consumer.entities.Card;

import org.json.JSONException;
import org.json.JSONObject;

public class CardResponse {
    private Card card;

    private CardResponse(Card card) {
        this.card = card;
    }

    public Card getCard() {
        return card;
    }

    public static CardResponse fromJson(JSONObject json) throws JSONException {
        Card card = Card.fromJson(json.getJSONObject("payload"));
        return new CardResponse(card);
    }
}
