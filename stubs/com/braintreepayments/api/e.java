package com.braintreepayments.api;

/**
 * Stands in for the Braintree payments SDK's device-data collector (obfuscated as e). This
 * stand-in contacts no fraud service, so it has no device data to give.
 */
public class e {

    /** The collected device data: always null here, as nothing is collected. */
    public static String a(BraintreeFragment fragment) {
        return null;
    }
}
