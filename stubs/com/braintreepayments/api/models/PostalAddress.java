package com.braintreepayments.api.models;

/**
 * Stands in for the Braintree payments SDK's PostalAddress of a PayPal account; the app reads
 * only its phone number.
 */
public class PostalAddress {

    private final String phoneNumber;

    PostalAddress(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String f() {
        return phoneNumber;
    }
}
