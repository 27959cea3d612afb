/*
 * Parses ints with a fallback value and rewrites the non-space text that follows an opening tag.
 */
package com.renmelia.consumer.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {

    public static int parseIntOr(final String value, final int defaultValue) {
        int result;
        try {
            // Any failure, including a null or "12a" input, returns defaultValue.
            result = Integer.parseInt(value);
        } catch (final Exception ignored) {
            result = defaultValue;
        }
        return result;
    }

    public static String replaceBetween(final String input, final String openingTag, final String closingTag, final String replacement) {
        String result = null;
        // Both tags are placed into the pattern as regex text, and \S* only spans non-space
        // characters. replaceBetween("id=abc;", "id=", ";", "X") gives "id=X;".
        final String regexWithClosingTag = openingTag + "\\S*" + closingTag;
        Pattern pattern = Pattern.compile(regexWithClosingTag);
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            result = matcher.replaceAll(openingTag + replacement + closingTag);
        } else if (!TextUtils.isEmpty(closingTag)) {
            pattern = Pattern.compile(openingTag + "\\S*");
            matcher = pattern.matcher(input);
            if (matcher.find()) {
                result = matcher.replaceAll(openingTag + replacement);
            }
        }
        // When no pattern matches, the input is returned unchanged.
        return result != null ? result : input;
    }

}
