package com.braintreepayments.api.models;

/**
 * Stands in for the Braintree payments SDK's PayPal request (obfuscated as g): asks for a
 * billing agreement. The app sets no options on it.
 */
public class g {
}
