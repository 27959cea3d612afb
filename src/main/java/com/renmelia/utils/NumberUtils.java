package com.renmelia.utils;

/**
 * Base of the app's number helpers (see SafeNumbers), which are all static. It has no instances.
 */
public class NumberUtils {

    protected NumberUtils() {
    }
}
