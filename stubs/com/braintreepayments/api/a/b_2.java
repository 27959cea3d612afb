package com.braintreepayments.api.a;

/**
 * Stands in for the Braintree payments SDK's error listener (obfuscated as b): told when a
 * payment flow fails.
 */
public interface b_2 {

    void a(Exception error);
}
