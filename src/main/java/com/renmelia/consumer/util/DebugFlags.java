package com.renmelia.consumer.util;

/**
 * Central place to manage flags that allow to debug specific behaviour of the app. All flags
 * should be false by default.
 */
public class DebugFlags {

    /**
     * Always disabled.
     */
    public static boolean isEnabled() {
        // Returns a constant, so every behaviour guarded by this check stays off.
        return false;
    }

}
