package com.renmelia.consumer.cities;

/**
 * A country the app serves: its ISO 3166 code and the currency its cities charge in.
 */
public class CountryConfig {

    private final String countryCode;
    private final String currencyCode;

    public CountryConfig(String countryCode, String currencyCode) {
        this.countryCode = countryCode;
        this.currencyCode = currencyCode;
    }

    /**
     * ISO 3166 alpha-2 code, e.g. "JP".
     */
    public String getCountryCode() {
        return countryCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Subunits per whole unit of the country's currency, e.g. 100 for EUR and 1 for JPY.
     */
    public double getCurrencyScale() {
        return CurrencyRegistry.findByCode(currencyCode).getSubunitsPerUnit();
    }
}
