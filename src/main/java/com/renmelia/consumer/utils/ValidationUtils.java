/*
 * Holds light input checks for email addresses, length limits and required text fields.
 */
package com.renmelia.consumer.utils;

import android.text.TextUtils;
import android.widget.TextView;

public class ValidationUtils {

    /**
     * Domain suffixes that get an email rejected, kept as one comma-joined string that is split
     * into an array.
     */
    private static final String[] badEmailDomains = (
    // hotmail domains
    "@hotmal.com,@hotmall.com,@hotmal.co.uk,@hotmail.co,@hotmai.con,"
    // yahoo domains
    + "@yaho.com,@yahoo.con,@yaho.con,@yaho.co,@yahoo.,@yah00.com,@yah00.com,"
    // gmail domains
    + "@gmale.com,@gmal.com,@gmal.con,@gmal.co,@gmail.co,@gmail.con,@gmail.co.uk,"
    // aol domains
    + "@aol.co,@aol.con")

    .split(",");

    public static boolean isValidEmail(String email) {
        if (email == null || email.length() < 1)
            return false;

        // Quick email check
        for (String domain : badEmailDomains) {
            if (email.endsWith(domain)) {
                return false;
            }
        }

        return true;
    }

    public static boolean hasValidLength(String string) {
        if (string != null) {
            int length = string.length();
            // Bounds are inclusive, so 5 and 15 characters pass and 4 or 16 do not.
            return length >= 5 && length <= 15;
        }
        return false;
    }

    public static boolean allFilled(TextView... texts) {
        if (texts == null || texts.length == 0)
            return false;

        // Walks from last to first and stops at the first empty field; a null or empty array
        // counts as not filled.
        for (int i = texts.length - 1; i >= 0; i--) {
            if (TextUtils.isEmpty(texts[i].getText())) {
                return false;
            }
        }
        return true;
    }

}
