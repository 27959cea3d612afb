package com.braintreepayments.api.a;

/**
 * Stands in for the Braintree payments SDK's cancel listener (obfuscated as a): told when the
 * user leaves a payment flow without paying.
 */
public interface a_2 {

    void a(int requestCode);
}
