package com.braintreepayments.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for the Braintree payments SDK's PayPal entry point (obfuscated as g). No payment
 * is ever made: a billing-agreement request ends as if the user had cancelled it, through the
 * cancel listener that the fragment's activity implements.
 */
public class g {

    /** Request code of the PayPal billing-agreement flow, given to the cancel listener. */
    private static final int BILLING_AGREEMENT_REQUEST = 1;

    /** Requests a PayPal billing agreement; the answer (a cancel) comes on the main thread. */
    public static void a(BraintreeFragment fragment, com.braintreepayments.api.models.g request) {
        final Activity activity = fragment.activity;
        if (activity instanceof com.braintreepayments.api.a.a_2) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((com.braintreepayments.api.a.a_2) activity).a(BILLING_AGREEMENT_REQUEST);
                }
            });
        }
    }
}
