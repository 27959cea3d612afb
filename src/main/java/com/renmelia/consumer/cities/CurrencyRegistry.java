package com.renmelia.consumer.cities;

import java.util.Currency;

/**
 * Looks currencies up by ISO 4217 code, using the platform's currency data.
 */
public class CurrencyRegistry {

    /**
     * Returns null for a null or unknown code.
     */
    public static CurrencyInfo findByCode(String currencyCode) {
        if (currencyCode == null) {
            return null;
        }
        try {
            int digits = Currency.getInstance(currencyCode).getDefaultFractionDigits();
            // Pseudo-currencies report -1 digits; they are counted in whole units.
            return new CurrencyInfo(Math.pow(10, Math.max(digits, 0)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
