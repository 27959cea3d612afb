package com.braintreepayments.api.a;

import com.braintreepayments.api.models.PaymentMethodNonce;

/**
 * Stands in for the Braintree payments SDK's nonce listener (obfuscated as h): told when a
 * payment flow has produced a payment method nonce.
 */
public interface h {

    void a(PaymentMethodNonce nonce);
}
