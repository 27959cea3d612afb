package com.renmelia.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for the phone's dialer and messaging apps.
 */
public class DialerIntents {

    /**
     * Opens the dialer with the number filled in; the user places the call. Without a dialer it
     * only logs.
     */
    public static void dialNumber(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FileLogger.logErrorException(DialerIntents.class.getSimpleName(), "No dialer for " + number, e);
        }
    }

    /**
     * Opens the messaging app's conversation list.
     */
    public static Intent createSmsIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_MESSAGING);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
