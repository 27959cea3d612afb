package com.renmelia.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * String checks shared by the app's forms, and text helpers: number text for request parameters,
 * digit checks and filters, capitalisation and host prefixes.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True when the whole text has the form of an email address (name@domain.tld). Null is false.
     */
    public static boolean matchesEmailPattern(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Plain decimal text with a dot whatever the device locale, at least one and at most 7
     * decimals and no exponent: 51.5 gives "51.5", 0 gives "0.0".
     */
    public static String formatDouble(double value) {
        DecimalFormat format = new DecimalFormat("0.0######", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(value);
    }

    /**
     * True for a non-empty text of ASCII digits only.
     */
    public static boolean isDigits(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * An input filter that drops every typed or pasted character that is not a digit.
     */
    public static InputFilter digitsOnlyFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder digits = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    if (Character.isDigit(source.charAt(i))) {
                        digits.append(source.charAt(i));
                    }
                }
                // null keeps the source as it is
                return digits.length() == end - start ? null : digits;
            }
        };
    }

    /**
     * The text with its first letter in upper case, e.g. "used" gives "Used".
     */
    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * Puts prefix in front of the host of url: ("https://api.example.com/v1", "secure-") gives
     * "https://secure-api.example.com/v1". A url without a scheme gets the prefix at its start.
     */
    public static String prefixHost(String url, String prefix) {
        int hostStart = url.indexOf("://");
        hostStart = hostStart < 0 ? 0 : hostStart + 3;
        return url.substring(0, hostStart) + prefix + url.substring(hostStart);
    }
}
