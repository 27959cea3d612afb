package com.braintreepayments.api.exceptions;

/**
 * Stands in for the Braintree payments SDK's invalid-argument exception (obfuscated as g),
 * thrown when a fragment cannot be set up with what it was given.
 */
public class g extends Exception {

    public g(String message) {
        super(message);
    }
}
