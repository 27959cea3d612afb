/*
 * Produces identifiers as the string form of a random version 4 UUID, a new one per call.
 */
package com.renmelia.consumer.util;

import com.renmelia.screen.ScreenMetrics;

import java.util.UUID;

public class UniqueIdGenerator extends ScreenMetrics {

    /**
     * Generates a random unique id.
     */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

}
