/*
 * Handles the two Appboy broadcasts, identified by actions prefixed with the app's package name. A
 * received push is only logged, and uninstall-tracking pushes return early. An opened notification
 * launches either a VIEW intent for the notification's URI or HomeActivity. Both launch paths
 * share one extras bundle and the same task flags; the bundle is built from the push's nested
 * "extra" bundle plus the campaign id and an Appboy source tag.
 */
package com.renmelia.consumer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.appboy.push.AppboyNotificationUtils;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.utils.DeepLink;
import com.renmelia.utils.FileLogger;

/**
 * A custom push receiver to decide how to handle Appboy push notifications based on whether an
 * intent URI is provided.
 */
public class AppboyPushReceiver extends BroadcastReceiver {

    private String tag = getClass().getSimpleName();

    @Override public void onReceive(Context context, Intent intent) {
        String packageName = context.getPackageName();
        // Action names are derived on each call from the package name, so they match whatever
        // package the app is built under.
        String pushReceivedAction = packageName + ".intent.APPBOY_PUSH_RECEIVED";
        String notificationOpenedAction = packageName + ".intent.APPBOY_NOTIFICATION_OPENED";

        String action = intent.getAction();
        // Extras are prepared before the action is known, so they are built even for broadcasts
        // that launch nothing.
        Bundle extras = prepareExtras(intent);

        FileLogger.logInfo(tag, "Received intent with action " + action);
        if (pushReceivedAction.equals(action)) {
            FileLogger.logInfo(tag, "Received push notification.");
            // This check reads the intent's raw extras, not the prepared bundle.
            if (AppboyNotificationUtils.isUninstallTrackingPush(intent.getExtras())) {
                FileLogger.logInfo(tag, "Got uninstall tracking push");
                // Other received pushes also end without further work here; only the log line
                // differs.
                return;
            }
        } else if (notificationOpenedAction.equals(action)) {
            String uri = intent.getStringExtra("uri");
            if (!TextUtils.isEmpty(uri)) {
                // The notification includes a URI to open, so browse to it.
                context.startActivity(buildViewIntent(uri, extras));
            } else {
                // Just bring the app to the foreground.
                context.startActivity(buildHomeIntent(context, extras));
            }
        }
    }

    private Intent buildHomeIntent(Context context, Bundle extras) {
        Intent intent = new Intent(context, HomeActivity.class);
        return applyFlagsAndExtras(intent, extras);
    }

    private Intent buildViewIntent(String uri, Bundle extras) {
        // The URI is passed through DeepLinkBuilder together with the extras rather than being
        // parsed directly.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                DeepLink.DeepLinkBuilder.of(extras).withUrl(uri).build());

        return applyFlagsAndExtras(intent, extras);
    }

    private Intent applyFlagsAndExtras(Intent intent, Bundle extras) {
        // NEW_TASK is required because the activity is started from a receiver's context rather
        // than an activity. CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target
        // activity and clears those above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // prepareExtras never returns null, so for the calls made in this class this guard always
        // passes.
        if (null != extras) {
            intent.putExtras(extras);
        }

        return intent;
    }

    private Bundle prepareExtras(Intent intent) {
        // Starts from the nested "extra" bundle when present, or an empty one otherwise, so cid
        // and source are always added.
        Bundle bundle = intent.getBundleExtra("extra");
        if (null == bundle) {
            bundle = new Bundle();
        }
        // If the intent has no cid extra, null is stored under "cid".
        bundle.putString("cid", intent.getStringExtra("cid"));
        bundle.putString("source", "Appboy");

        return bundle;
    }
}
