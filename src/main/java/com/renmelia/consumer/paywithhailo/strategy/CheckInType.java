/*
 * Check-in flows; their ordinals travel in Intent extras, so order matters.
 */
package com.renmelia.consumer.paywithhailo.strategy;

public enum CheckInType {
    MANUAL,
    IBEACON
}
