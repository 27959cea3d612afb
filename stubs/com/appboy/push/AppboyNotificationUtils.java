package com.appboy.push;

import android.os.Bundle;

/**
 * Stands in for the Appboy marketing SDK's AppboyNotificationUtils: tells silent
 * uninstall-tracking pushes from the ones meant for the user.
 */
public class AppboyNotificationUtils {

    /** Extra that marks a push as an uninstall-tracking one. */
    private static final String UNINSTALL_TRACKING_KEY = "appboy_uninstall_tracking";

    public static boolean isUninstallTrackingPush(Bundle extras) {
        return extras != null && extras.containsKey(UNINSTALL_TRACKING_KEY);
    }
}
