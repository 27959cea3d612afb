package com.renmelia.consumer.utils;

/**
 * Logging hooks that do nothing.
 */
public class LogStub {

    /**
     * The argument is never read, so null is accepted.
     */
    public static void logInfo(String value) {
    }

    public static void logWarning(String value) {
    }

    public static void logDebug(String value) {
    }
    
}
