package com.renmelia.consumer.cities;

import android.content.Context;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A country's telephone numbering: its dialing code and the form of its national numbers.
 */
public class PhoneNumber extends CountryConfig {

    private final String dialingCode;
    private final String trunkPrefix;
    private final Pattern nationalNumber;

    /**
     * @param dialingCode international prefix with '+', e.g. "+81"
     * @param trunkPrefix digits dialled before a national number inside the country ("" if none)
     * @param nationalNumber a national number without trunk prefix
     */
    public PhoneNumber(String countryCode, String currencyCode, String dialingCode,
                       String trunkPrefix, String nationalNumber) {
        super(countryCode, currencyCode);
        this.dialingCode = dialingCode;
        this.trunkPrefix = trunkPrefix;
        this.nationalNumber = Pattern.compile(nationalNumber);
    }

    public String getDialingCode() {
        return dialingCode;
    }

    public String getDiallingCode() {
        return getDialingCode();
    }

    public String getPrefix() {
        return getDialingCode();
    }

    /**
     * Region code for geocoding requests (the country's top level domain, e.g. "jp").
     */
    public String getRegionCode() {
        return getCountryCode().toLowerCase(Locale.US);
    }

    /**
     * The country's name in the language the app is shown in.
     */
    public String getCountryName(Context context) {
        return new Locale("", getCountryCode())
                .getDisplayCountry(context.getResources().getConfiguration().locale);
    }

    /**
     * Returns the national number (no dialing code, no trunk prefix) that number stands for, or
     * null if it is not a valid number of this country. A number starting with '+' must carry this
     * country's dialing code; "+81 90..." and "090..." both give "90..." for Japan.
     */
    public String normalize(String number) {
        if (number == null) {
            return null;
        }
        String national = number;
        if (number.startsWith("+")) {
            if (!number.startsWith(dialingCode)) {
                return null;
            }
            national = number.substring(dialingCode.length());
        } else if (trunkPrefix.length() > 0 && number.startsWith(trunkPrefix)) {
            national = number.substring(trunkPrefix.length());
        }
        return nationalNumber.matcher(national).matches() ? national : null;
    }

    public String parseNumber(String number) {
        return normalize(number);
    }

    public String formatLocalNumber(String number) {
        return normalize(number);
    }
}
