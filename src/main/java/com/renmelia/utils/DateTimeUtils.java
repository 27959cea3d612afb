/*
 * Formats timestamps, dates and durations for display, following the device's default locale and,
 * for times, its 24-hour setting. Each public formatter resolves its pattern through a private
 * ensure method, which first calls ensureLocaleState and then builds and caches a formatter per
 * time zone ID in one of several static maps. A change of locale, or of the 24-hour flag seen
 * through a Context, clears every map, so formatters are rebuilt with the new rules on their next
 * use. Year-free and shortened variants start from a locale's standard pattern and edit it with
 * stripYear, shortenWeekday and shortenMonth. A per-language fallback is used when an edited
 * pattern is rejected.
 */
package com.renmelia.utils;

import android.content.Context;

import com.renmelia.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DateTimeUtils {
    private static final String TAG = DateTimeUtils.class.getSimpleName();
    /**
     * The locale the cached formatters were built for. It is null until the first ensure call, and
     * a null value forces the caches to be cleared.
     */
    private static Locale cachedLocale = null;
    /**
     * The 24-hour setting last read through a Context. Calls that pass no Context reuse this value
     * instead of reading it again.
     */
    private static boolean cached24HourFormat;
    /**
     * Each cache maps a TimeZone ID to a formatter already set to that zone, so the same zone
     * reuses one formatter until clearCaches runs.
     */
    private static final Map<String, DateFormat> fullFormatCache = new HashMap<String, DateFormat>();
    private static final Map<String, DateFormat> timeFormatCache = new HashMap<String, DateFormat>();
    private static final Map<String, DateFormat> dateFormatCache = new HashMap<String, DateFormat>();
    private static final Map<String, DateFormat> dateTimeFormatCache = new HashMap<String, DateFormat>();
    private static final Map<String, DateFormat> dateNoYearCache = new HashMap<String, DateFormat>();
    private static final Map<String, DateFormat> shortDateCache = new HashMap<String, DateFormat>();
    private static final Map<String, DateFormat> dayMonthCache = new HashMap<String, DateFormat>();
    private static final Map<String, DateFormat> monthNameCache = new HashMap<String, DateFormat>();

    /**
     * Formats a duration (provided in milliseconds) into a readable format,
     * i.e. 2 minutes 30 seconds / 2 minutes / 30 seconds
     *
     * @param duration the duration in milliseconds
     * @return a readable duration
     */
    public static String formatDuration(Context context, long duration) {
        // Whole seconds are kept and milliseconds are truncated. For example, 150500 ms becomes
        // 150 s, which gives 2 minutes and a 30-second fragment.
        duration /= 1000;
        final long minutes = duration / 60;
        final long secondsFragment = duration % 60;
        String str = "";
        if (minutes > 0) {
            str += context.getResources().getQuantityString(R.plurals.minute, (int) minutes, minutes);
        }
        // Seconds are shown when there is a remainder, or when there are no minutes at all. So
        // 120000 ms gives only the minutes text, and anything under 1000 ms gives a zero-seconds
        // text.
        if (secondsFragment > 0 || minutes == 0) {
            if (minutes > 0) {
                str += " ";
            }
            str += context.getResources().getQuantityString(R.plurals.second, (int) secondsFragment, secondsFragment);
        }
        return str;
    }

    /**
     * Lazily ensure that the TIME format exists and is correct for the user's
     * current locale settings.
     */
    private static void ensureTimeFormat(Context context, TimeZone timeZone) {
        ensureLocaleState(context);

        if (!timeFormatCache.containsKey(timeZone.getID())) {
            // Android's time format follows the user's 24-hour setting, which is why this path
            // passes the Context to ensureLocaleState.
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            timeFormat.setTimeZone(timeZone);
            timeFormatCache.put(timeZone.getID(), timeFormat);
        }
    }

    public static String formatTime(Context context, long timeMillis) {
        return formatTimeInZone(context, timeMillis, TimeZone.getDefault());
    }

    public static String formatTimeInZone(Context context,long timeMillis, TimeZone timeZone) {
        ensureTimeFormat(context, timeZone);
        return timeFormatCache.get(timeZone.getID()).format(new Date(timeMillis));
    }

    /**
     * Lazily ensure that the DATE format exists and is correct for the user's
     * current locale settings.
     */
    private static void ensureDateFormat(TimeZone timeZone) {
        // With a null Context, only a locale change can clear the caches. The 24-hour flag keeps
        // its last value read through a Context.
        ensureLocaleState(null);

        if (!dateFormatCache.containsKey(timeZone.getID())) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            dateFormat.setTimeZone(timeZone);
            dateFormatCache.put(timeZone.getID(), dateFormat);
        }
    }

    public static String formatDate(long timeMillis) {
        return formatDateInZone(timeMillis,TimeZone.getDefault());
    }

    public static String formatDateInZone(long timeMillis, TimeZone timeZone) {
        ensureDateFormat(timeZone);
        return dateFormatCache.get(timeZone.getID()).format(new Date(timeMillis));
    }

    public static String formatTimeAndDate(Context context, long timeMillis) {
        return formatTimeAndDateInZone(context, timeMillis, TimeZone.getDefault());
    }

    public static String formatTimeAndDateInZone(Context context, long timeMillis, TimeZone timeZone) {
        // The time comes first, then the date, joined by a comma. formatDateAndTimeInZone uses the
        // reverse order.
        return formatTimeInZone(context, timeMillis, timeZone) + ", " + formatDateInZone(timeMillis, timeZone);
    }

    public static String formatTimeAndDateNoYearInZone(Context context, long timeMillis, TimeZone timeZone) {
        return formatTimeInZone(context, timeMillis, timeZone) + ", " + formatDateNoYearInZone(timeMillis, timeZone);
    }

    /**
     * Lazily ensure that the DATE format without year exists and is correct for the user's
     * current locale settings.
     */
    private static void ensureDateNoYearFormat(TimeZone timeZone) {
        ensureLocaleState(null);

        if (!dateNoYearCache.containsKey(timeZone.getID())) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            dateFormat.setTimeZone(timeZone);
            // The MEDIUM date pattern is edited so that the year and its separators are removed.
            // The formatter is then cached in that edited form.
            dateFormat = stripYear(dateFormat);
            dateNoYearCache.put(timeZone.getID(), dateFormat);
        }
    }

    public static String formatDateNoYearInZone(long timeMillis, TimeZone timeZone) {
        ensureDateNoYearFormat(timeZone);
        return dateNoYearCache.get(timeZone.getID()).format(new Date(timeMillis));
    }

    public static String formatDateAndTime(Context context, long timeMillis) {
        return formatDateAndTimeInZone(context, timeMillis, TimeZone.getDefault());
    }

    public static String formatDateAndTimeInZone(Context context, long timeMillis, TimeZone timeZone) {
        StringBuilder sb = new StringBuilder(formatDateInZone(timeMillis, timeZone));
        sb.append(", ").append(formatTimeInZone(context,timeMillis, timeZone));
        return sb.toString();
    }

    private static void ensureShortDateFormat(TimeZone timeZone) {
        ensureLocaleState(null);

        if (!shortDateCache.containsKey(timeZone.getID())) {
            // The FULL style keeps the weekday and the full month name, and only the year is
            // removed. This differs from dayMonthCache, which also shortens both names.
            DateFormat formatter = DateFormat.getDateInstance(DateFormat.FULL);
            formatter.setTimeZone(timeZone);
            formatter = stripYear(formatter);
            shortDateCache.put(timeZone.getID(), formatter);
        }
    }

    public static String formatShortDate(long timeMillis) {
        return formatShortDateInZone(timeMillis, TimeZone.getDefault());
    }

    public static String formatShortDateInZone(long timeMillis, TimeZone timeZone) {
        ensureShortDateFormat(timeZone);
        return shortDateCache.get(timeZone.getID()).format(new Date(timeMillis));
    }

    public static String formatDayMonthAndTime(Context context, long timeMillis) {
        return formatDayMonthAndTimeInZone(context, timeMillis, TimeZone.getDefault());
    }

    public static String formatDayMonthAndTimeInZone(Context context, long timeMillis, TimeZone timeZone) {
        ensureDayMonthFormat(timeZone);

        // Unlike the comma-joined formatters, the day-month text and the time are joined by a
        // single space.
        return joinDateAndTime(context,timeMillis, dayMonthCache.get(timeZone.getID()), timeZone);
    }

    private static String joinDateAndTime(Context context, long timeMillis, DateFormat dateFormat, TimeZone timeZone) {
        final StringBuilder joinedDateAndTime = new StringBuilder();
        joinedDateAndTime.append( dateFormat.format(new Date(timeMillis))).append(" ").append(formatTimeInZone(context,timeMillis, timeZone));
        return joinedDateAndTime.toString();
    }

    public static String formatDayMonth(long timeMillis) {
        return formatDayMonthInZone(timeMillis, TimeZone.getDefault());
    }

    public static String formatDayMonthInZone(long timeMillis, TimeZone timeZone) {
        ensureDayMonthFormat(timeZone);
        return dayMonthCache.get(timeZone.getID()).format(new Date(timeMillis));
    }

    /**
     * Lazily ensure that the ShortDayMonth format exists and is correct for the user's
     * current locale settings.
     */
    private static void ensureDayMonthFormat(TimeZone timeZone) {
        ensureLocaleState(null);
        if (!dayMonthCache.containsKey(timeZone.getID())) {
            DateFormat formatter;
            // cachedLocale is non-null here, because ensureLocaleState sets it on the line above.
            if ("ja".equalsIgnoreCase(cachedLocale.getLanguage())) {
                // Explicit month/day/weekday pattern for Japanese.
                formatter = new SimpleDateFormat("M\u6708d\u65e5(EEE)", Locale.getDefault());
            } else {
                formatter = DateFormat.getDateInstance(DateFormat.FULL);
            }
            formatter.setTimeZone(timeZone);
            // The year is stripped first, then the weekday and month names are shortened. For
            // example, "EEEE, MMMM d, y" becomes "EEEE, MMMM d", then "EEE, MMMM d", then "EEE,
            // MMM d".
            formatter = shortenMonth(shortenWeekday(stripYear(formatter)));
            dayMonthCache.put(timeZone.getID(), formatter);
        }
    }

    /**
     * Lazily ensure that the Month format exists and is correct for the user's current locale settings.
     */
    private static void ensureMonthNameFormat(TimeZone timeZone) {
        ensureLocaleState(null);
        if (!monthNameCache.containsKey(timeZone.getID())) {
            SimpleDateFormat formatter;
            // Japanese gets the full month pattern "MMMM". Other languages get the abbreviated
            // "MMM".
            if ("ja".equalsIgnoreCase(cachedLocale.getLanguage())) {
                // Full month name for Japanese.
                formatter = new SimpleDateFormat("MMMM", Locale.getDefault());
            } else {
                formatter = new SimpleDateFormat("MMM", Locale.getDefault());
            }
            formatter.setTimeZone(timeZone);
            monthNameCache.put(timeZone.getID(), formatter);
        }
    }

    public static String formatMonthNameInZone(long timeMillis, TimeZone timeZone) {
        ensureMonthNameFormat(timeZone);
        // The month name is upper-cased using the default locale's casing rules.
        return monthNameCache.get(timeZone.getID()).format(new Date(timeMillis)).toUpperCase(Locale.getDefault());
    }

    private static DateFormat shortenWeekday(final DateFormat dateFormat) {
        // The cast requires a SimpleDateFormat. Any other DateFormat subclass would throw
        // ClassCastException.
        final SimpleDateFormat formatter = (SimpleDateFormat) dateFormat;
        final String pattern = formatter.toPattern();
        // Only a run of exactly four E's is replaced. Patterns that already use one to three E's
        // pass through unchanged.
        formatter.applyPattern(pattern.replace("EEEE", "EEE"));
        return formatter;
    }

    private static DateFormat shortenMonth(final DateFormat dateFormat) {
        final SimpleDateFormat formatter = (SimpleDateFormat) dateFormat;
        final String pattern = formatter.toPattern();
        formatter.applyPattern(pattern.replace("MMMM", "MMM"));
        return formatter;
    }

    private static DateFormat stripYear(DateFormat dateFormat) {
        SimpleDateFormat formatter = (SimpleDateFormat) dateFormat;
        try {
            String pattern = formatter.toPattern();
            // The regex removes each run of y letters together with the non-letter characters
            // around it. For example, "MMM d, y" becomes "MMM d". Letters inside quoted literals
            // count as letters too, so "d 'de' MMMM 'de' y" loses "' y", which leaves an
            // unbalanced quote.
            pattern = pattern.replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", "");
            formatter.applyPattern(pattern);
        } catch (IllegalArgumentException ex) {
            formatter = (SimpleDateFormat) localizedStripYear(dateFormat, ex);
        }
        return formatter;
    }

    public static boolean isSameDay(long thisDayMillis, long otherDayMillis, TimeZone timeZone) {
        // The Calendar starts in the default zone, and isCalendarSameDay then replaces that zone
        // with the one given.
        final Calendar thisDay = Calendar.getInstance();
        thisDay.setTimeInMillis(thisDayMillis);
        return isCalendarSameDay(thisDay, otherDayMillis, timeZone);
    }

    public static boolean isCalendarSameDay(Calendar thisDay, long otherDayMillis, TimeZone timeZone) {
        // Both days are compared by day of year and year in the given time zone.
        final Calendar otherDay = Calendar.getInstance();
        otherDay.setTimeInMillis(otherDayMillis);
        otherDay.setTimeZone(timeZone);
        // This changes the time zone of the caller's Calendar in place.
        thisDay.setTimeZone(timeZone);
        // Two instants are on the same day only when both the day of the year and the year match
        // in the given zone. The same date in different years does not match.
        return thisDay.get(Calendar.DAY_OF_YEAR) == otherDay.get(Calendar.DAY_OF_YEAR)
                && thisDay.get(Calendar.YEAR) == otherDay.get(Calendar.YEAR);
    }

    /**
     * Very locale specific date strings where DAY DATE MONTH format is used.
     *
     * @param dateFormat The original DateFormat
     * @return A DateFormat stripped of yearly information.
     */
    private static DateFormat localizedStripYear(DateFormat dateFormat, Exception e) {
        final SimpleDateFormat formatter = (SimpleDateFormat) dateFormat;
        try {
            // The fallback pattern is chosen by the current default locale's language, not by
            // cachedLocale.
            final String lang = Locale.getDefault().getLanguage();
            if ("es".equalsIgnoreCase(lang)) {
                formatter.applyPattern("EEEE d 'de' MMMM");
            } else if ("pt".equalsIgnoreCase(lang)) {
                formatter.applyPattern("EEEE, d 'de' MMMM");
            } else if ("ca".equalsIgnoreCase(lang)) {
                formatter.applyPattern("EEEE d MMMM");
            } else if ("eu".equalsIgnoreCase(lang)) {
                formatter.applyPattern("EEEE, MMMM'ren' dd'a'");
            } else if ("lv".equalsIgnoreCase(lang)) {
                formatter.applyPattern("EEEE, d. MMMM");
            } else if ("lt".equalsIgnoreCase(lang)) {
                formatter.applyPattern("'m'. MMMM d 'd'., EEEE");
            } else if ("ru".equalsIgnoreCase(lang)) {
                formatter.applyPattern("EEEE, d MMMM");
            } else if ("uk".equalsIgnoreCase(lang)) {
                formatter.applyPattern("EEEE, d MMMM");
            }else {
                // For languages without a fallback, the problem is logged and the formatter is
                // returned as it stands.
                FileLogger.logError(TAG, "DateTime stripping YEAR, pattern = " + formatter.toPattern() + "  (locale language = " + lang + ")");
            }
        } catch (IllegalArgumentException ex) {
            // This catch runs if a fallback pattern is itself rejected. The failure is logged and
            // the formatter is still returned.
            FileLogger.logError(TAG, "pattern " + formatter.toPattern() + " locale " + Locale.getDefault().getDisplayLanguage() + " "
                + Locale.getDefault().getDisplayCountry());
        }
        return formatter;
    }

    /**
     * Observe changes in locale to maintain our unique-per-locale formats.
     */
    private static void ensureLocaleState(Context context) {
        final Locale currentLocale = Locale.getDefault();
        final boolean is24HourFormat;
        if (context != null) {
            is24HourFormat = android.text.format.DateFormat.is24HourFormat(context);
        } else {
            is24HourFormat = cached24HourFormat;
        }
        // Locales are compared by their string form, ignoring case. Any difference in locale or in
        // the 24-hour flag updates both cached values and empties every cache.
        if (cachedLocale == null || !cachedLocale.toString().equalsIgnoreCase(currentLocale.toString())
            || is24HourFormat != cached24HourFormat) {
            cachedLocale = currentLocale;
            cached24HourFormat = is24HourFormat;
            clearCaches();
        }
    }


    /**
     * Reset all DateFormat caches, so that they can be created again with new
     * rules if necessary.
     */
    private static void clearCaches() {
        fullFormatCache.clear();
        timeFormatCache.clear();
        dateFormatCache.clear();
        dateTimeFormatCache.clear();
        dateNoYearCache.clear();
        shortDateCache.clear();
        dayMonthCache.clear();
        monthNameCache.clear();
    }
}
