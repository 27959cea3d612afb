package com.b.a.c;

import android.util.Log;

/**
 * Stands in for the crash reporter's core (obfuscated as com.b.a.c.f): the user and key values
 * attached to reports. This stand-in writes them to the device log, unless it was built
 * disabled.
 */
public class f {

    private static final String TAG = "CrashReporter";

    private final boolean disabled;

    private f(boolean disabled) {
        this.disabled = disabled;
    }

    /** Sets the user the reports belong to. */
    public void a(String userId) {
        if (!disabled) {
            Log.i(TAG, "user " + userId);
        }
    }

    /** Sets a key value attached to the reports. */
    public void a(String key, String value) {
        if (!disabled) {
            Log.i(TAG, key + " = " + value);
        }
    }

    /** Builds a core. */
    public static class a_2 {

        private boolean disabled;

        public a_2 a(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public f a() {
            return new f(disabled);
        }
    }
}
