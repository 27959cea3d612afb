package com.braintreepayments.api.models;

/**
 * Stands in for the Braintree payments SDK's PaymentMethodNonce: the one-time token that stands
 * for a payment method.
 */
public abstract class PaymentMethodNonce {

    protected final String nonce;

    protected PaymentMethodNonce(String nonce) {
        this.nonce = nonce;
    }

    /** The nonce string. */
    public String e() {
        return nonce;
    }
}
