package com.renmelia.consumer.entities;

import com.renmelia.consumer.control.StateData;

/**
 * Thin wrapper for a payment source. Wraps either PaymentType or Card. If Card is set, PaymentType will be CARD.
 */
public class PaymentSource {

    final StateData.PaymentType paymentType;
    final Card card;

    /**
     * Leaves card null, so getCard can be null even when paymentType is CARD.
     */
    public PaymentSource(StateData.PaymentType paymentType) {
        this.paymentType = paymentType;
        this.card = null;
    }

    /**
     * A card always means CARD, which keeps the type and card consistent.
     */
    public PaymentSource(Card card) {
        this.paymentType = StateData.PaymentType.CARD;
        this.card = card;
    }

    public Card getCard() {
        return card;
    }

    public StateData.PaymentType getPaymentType() {
        return paymentType;
    }
}
