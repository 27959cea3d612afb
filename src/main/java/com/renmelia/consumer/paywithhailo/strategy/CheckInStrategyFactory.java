/*
 * Maps between CheckInType values and strategy classes in both directions: create builds the
 * strategy for a type, and typeOf recovers the type using instanceof. A new check-in type needs a
 * branch in both methods, or either method throws IllegalArgumentException.
 */
package com.renmelia.consumer.paywithhailo.strategy;

import android.os.Bundle;
import android.support.annotation.NonNull;

public class CheckInStrategyFactory {

    public static CheckInStrategy create(@NonNull CheckInType type, @NonNull Bundle args) {
        // @NonNull is only an annotation, so null is still checked at runtime and rejected with an
        // exception.
        if (type == null || args == null) {
            throw new IllegalArgumentException(
                    "CheckInStrategyFactory.createFor(type=" + type + ", args=" + args + ")");
        }

        switch (type) {
            case MANUAL:
                return new ManualCheckInStrategy(args);
            case IBEACON:
                return new IBeaconCheckInStrategy(args);
            // No current constant reaches this branch; it rejects any constant added to the enum
            // without a matching strategy.
            default:
                throw
                        new IllegalArgumentException(
                                "CheckInStrategyFactory.createFor(type=" + type + ", args=" + args + ") is unsupported.");
        }
    }

    public static CheckInType typeOf(CheckInStrategy strategy) {
        if (strategy == null) {
            throw new IllegalArgumentException(
                    "CheckInStrategyFactory.typeOf(strategy=null)");
        }

        // instanceof also matches subclasses, so a subclass of either strategy maps to its
        // parent's type.
        if (strategy instanceof ManualCheckInStrategy) {
            return CheckInType.MANUAL;
        } else if (strategy instanceof IBeaconCheckInStrategy) {
            return CheckInType.IBEACON;
        } else {
            throw
                    new IllegalArgumentException(
                            "CheckInStrategyFactory.typeOf(strategy=" + strategy + ") is unrecognized.");
        }
    }
}
