package com.braintreepayments.api;

import android.app.Activity;
import android.text.TextUtils;

import com.braintreepayments.api.exceptions.g;

/**
 * Stands in for the Braintree payments SDK's fragment (BraintreeFragment): the handle that a
 * payment flow runs through. It keeps the activity whose listeners get the flow's results.
 */
public class BraintreeFragment {

    final Activity activity;

    private BraintreeFragment(Activity activity) {
        this.activity = activity;
    }

    /** Creates the handle for an activity and a client token; a missing token is refused. */
    public static BraintreeFragment a(Activity activity, String authorization) throws g {
        if (activity == null) {
            throw new g("An activity is required");
        }
        if (TextUtils.isEmpty(authorization)) {
            throw new g("The client token is missing");
        }
        return new BraintreeFragment(activity);
    }
}
