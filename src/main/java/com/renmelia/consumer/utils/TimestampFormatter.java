package com.renmelia.consumer.utils;

import android.content.Context;

import com.renmelia.utils.DateTimeUtils;

import java.util.Calendar;

public final class TimestampFormatter extends DateTimeUtils {

    /**
     * Formats the timestamp as a time if it is today, otherwise as day, month and time.
     *
     * @param context context
     * @param timestamp timestamp in milliseconds
     * @return the formatted {@link String timestamp}
     */
    public static String formatTimestamp(Context context, long timestamp) {
        long now = System.currentTimeMillis();
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(now);
        Calendar timestampDate = Calendar.getInstance();
        timestampDate.setTimeInMillis(timestamp);
        // Both the year and the day of the year must match in the default time zone. Matching the
        // day of the year alone would treat the same date in another year as today, and a later
        // time today also counts as today.
        if ((currentDate.get(Calendar.YEAR) == timestampDate.get(Calendar.YEAR))
                && (currentDate.get(Calendar.DAY_OF_YEAR) == timestampDate.get(Calendar.DAY_OF_YEAR))) {
            return formatTime(context, timestamp);
        }
        return formatDayMonthAndTime(context, timestamp);
    }

}
