package com.renmelia.utils;

import android.util.Patterns;

/**
 * String checks shared by the app's forms.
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
}
