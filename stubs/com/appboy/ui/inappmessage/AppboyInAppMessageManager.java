package com.appboy.ui.inappmessage;

import android.app.Activity;

/**
 * Stands in for the Appboy marketing SDK's AppboyInAppMessageManager: shows in-app messages
 * over the registered activity. This stand-in never receives any, so it only keeps track of
 * that activity.
 */
public class AppboyInAppMessageManager {

    private static final AppboyInAppMessageManager instance = new AppboyInAppMessageManager();

    private Activity activity;

    public static AppboyInAppMessageManager getInstance() {
        return instance;
    }

    public synchronized void registerInAppMessageManager(Activity activity) {
        this.activity = activity;
    }

    public synchronized void unregisterInAppMessageManager(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    /** Shows the next pending message over the registered activity; none is ever pending. */
    public void requestDisplayInAppMessage() {
    }
}
