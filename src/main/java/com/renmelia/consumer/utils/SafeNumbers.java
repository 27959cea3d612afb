/*
 * Converts strings to numbers and returns a default instead of throwing on null, blank or
 * unparsable input. toScaledLong builds on toScaledDecimal, which multiplies by a scale and rounds
 * to a whole number, and it falls back to the default when the result does not fit in a long.
 */
package com.renmelia.consumer.utils;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renmelia.utils.FileLogger;
import com.renmelia.utils.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Safe number conversion utilities from strings.
 */
public class SafeNumbers extends NumberUtils {

    private static final String TAG = SafeNumbers.class.getSimpleName();

    /**
     * Null or unparsable input returns 0, which cannot be told apart from a parsed "0".
     */
    public static double parseDouble(String s) {
        double result = 0;
        try {
            if (s != null) {
                result = Double.valueOf(s);
            }
        } catch (NumberFormatException e) {
            // Ignore
        }
        return result;
    }

    /**
     * Null or unparsable input, including values outside the long range, returns defaultValue.
     */
    public static long parseLong(String s, long defaultValue) {
        try {
            if (s != null) {
                return Long.parseLong(s);
            }
        } catch (NumberFormatException e) {
            // Ignore
        }
        return defaultValue;
    }

    /**
     * Returns false for both infinities and for NaN.
     */
    public static boolean isFiniteNumber(double d) {
        return (!Double.isInfinite(d) && !Double.isNaN(d));
    }

    @Nullable
    public static BigDecimal toScaledDecimal(@Nullable String scaled, double scale) {
        BigDecimal d = null;
        if (!TextUtils.isEmpty(scaled)) {
            try {
                d = new BigDecimal(scaled)
                        .multiply(new BigDecimal(scale))
                        .setScale(0, RoundingMode.HALF_UP);
            } catch (NumberFormatException e) {
                // Ignore
            }
        }
        return d;
    }

    public static long toScaledLong(@Nullable String scaled, double scale, long defaultValue) {
        final BigDecimal decimal = toScaledDecimal(scaled, scale);
        if (decimal != null) {
            try {
                // longValueExact throws when the rounded value is outside the long range; that
                // case is logged and the default is returned.
                return decimal.longValueExact();
            } catch (ArithmeticException e) {
                FileLogger.logWarnException(TAG, "Error when converting scaled " + scaled + " at scale " + scale
                        + " to unscaled " + decimal, e);
            }
        }
        return defaultValue;
    }
}
