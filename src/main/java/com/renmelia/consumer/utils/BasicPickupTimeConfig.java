/*
 * Works out which pickup times fall between start plus lead and start plus lead plus window, and
 * offers them as days, then hours, then minutes in step-sized intervals. Hour and minute lists
 * depend on whether the asked day is the lead day, the window-end day or a day in between. Each of
 * these checks rebuilds the needed instant from a minute-truncated copy of startTime, so the
 * stored Calendar is never modified. The config is Parcelable and writes a start time of 0 to
 * stand for a missing startTime.
 */
package com.renmelia.consumer.utils;

import android.os.Parcel;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BasicPickupTimeConfig implements PickupTimeConfig {

    private final Calendar startTime;

    /**
     * Minute options are spaced by this many minutes; it must be positive, since buildRange adds
     * it in a loop and getMinuteOptions takes the remainder by it.
     */
    private final int stepMinutes;
    private final int windowMinutes;
    private final int leadMinutes;

    public BasicPickupTimeConfig(Calendar startTime, int stepMinutes, int leadMinutes, int windowMinutes) {
        this.startTime = startTime;
        this.stepMinutes = stepMinutes;
        this.leadMinutes = leadMinutes;
        this.windowMinutes = windowMinutes;
    }

    private BasicPickupTimeConfig(Parcel in) {
        final long startTimeMillis = in.readLong();
        // A stored 0 is the marker writeToParcel uses for a null startTime.
        if (startTimeMillis != 0) {
            this.startTime = Calendar.getInstance();
            this.startTime.setTimeInMillis(startTimeMillis);
        } else {
            this.startTime = null;
        }
        // The read order of step, window and lead must match writeToParcel, which differs from the
        // constructor's argument order.
        this.stepMinutes = in.readInt();
        this.windowMinutes = in.readInt();
        this.leadMinutes = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime != null ? startTime.getTimeInMillis() : 0);
        dest.writeInt(stepMinutes);
        dest.writeInt(windowMinutes);
        dest.writeInt(leadMinutes);
    }

    @Override
    public boolean isAvailableAt(@NonNull Calendar pickupTime) {
        return isAvailableAtMillis(pickupTime.getTimeInMillis());
    }

    @Override
    public boolean isAvailableAtMillis(long targetTimeMillis) {
        // Start 10:00 with lead 30 and window 120 gives 10:30 to 12:30, and both ends are
        // accepted.
        final long timeFrom = startTime.getTimeInMillis() + TimeUnit.MINUTES.toMillis(leadMinutes);
        final long timeTo = timeFrom + TimeUnit.MINUTES.toMillis(windowMinutes);
        return targetTimeMillis >= timeFrom && targetTimeMillis <= timeTo;
    }

    /** Gets the list of days on which a pickup is possible, in chronological order. */
    @Override
    public List<TimeSlot<Calendar>> getPickupTimes() {
        final ArrayList<TimeSlot<Calendar>> result = new ArrayList<>();
        final Calendar movingDate = copyOfStartTime();
        movingDate.add(Calendar.MINUTE, leadMinutes);
        // Skip ahead one step if no hours are left on the lead day
        if (getHourOptions(movingDate).size() == 0) {
            // For example, with step 15 and a lead time of 23:50, the lead hour would start at 24,
            // so the lead day has no hours and the walk begins at 00:05 on the next day.
            movingDate.add(Calendar.MINUTE, stepMinutes);
        }
        // Window end, counted from the (possibly advanced) lead time
        final Calendar end = truncateToMinute(movingDate);
        // The loop below adds one day per pass, keeping the time of day of movingDate, until the
        // day of end is passed.
        end.add(Calendar.MINUTE, windowMinutes);
        // Add each day up to and including the end day, which may fall in a later year
        while ((movingDate.get(Calendar.DAY_OF_YEAR) <= end.get(Calendar.DAY_OF_YEAR) && movingDate.get(Calendar.YEAR) == end.get(Calendar.YEAR))
                || movingDate.get(Calendar.YEAR) < end.get(Calendar.YEAR)) {
            result.add(new TimeSlot<>(truncateToMinute(movingDate)));
            movingDate.add(Calendar.DATE, 1);
        }
        return result;
    }

    /** Gets the time on the given day from start + lead time, to start + lead + window time */
    @Override
    public List<TimeSlot<Integer>> getHourOptions(Calendar day) {
        final List<TimeSlot<Integer>> result;
        // The lead day is checked first. If the lead and the window end fall on the same day,
        // hours run to the end hour.
        if (isOnLeadDay(day)) {
            final Calendar copyOfLeadTime = copyOfStartTime();
            copyOfLeadTime.add(Calendar.MINUTE, leadMinutes);
            final int midnight = 23;
            // The last hour is the end hour only when the window also ends on the lead day;
            // otherwise the list runs to hour 23.
            final int lastHour = isOnWindowEndDay(day) ? hourAt(leadMinutes + windowMinutes) : midnight;
            final int leadHour = copyOfLeadTime.get(Calendar.HOUR_OF_DAY);
            // A lead minute in the last step of the hour leaves no minute option in that hour, so
            // the list starts at the next hour. With step 15, a lead time of 10:50 gives 50 >= 45
            // and starts at 11, which matches getMinuteOptions, whose first minute would be 60.
            if (copyOfLeadTime.get(Calendar.MINUTE) >= (60 - stepMinutes)) {
                result = hourRange(leadHour + 1, lastHour);
            } else {
                result = hourRange(leadHour, lastHour);
            }
        } else if (isOnWindowEndDay(day)) { // On the window end day, hours run from 0 up to the end hour
            // The end here is start + leadMinutes + windowMinutes.
            final Calendar haildate = copyOfStartTime();
            haildate.add(Calendar.MINUTE, leadMinutes + windowMinutes);
            // A window ending at 02:40 gives hours 0 to 2.
            result = hourRange(0, haildate.get(Calendar.HOUR_OF_DAY));
        } else { // We're on a day between the lead day and the window end day, so all hours are open
            final int midnight = 23;
            result = hourRange(0, midnight);
        }
        return result;
    }

    private boolean isOnWindowEndDay(Calendar day) {
        final Calendar windowEndDay = copyOfStartTime();
        windowEndDay.add(Calendar.MINUTE, leadMinutes + windowMinutes);
        // Days are matched by day of year and year in each Calendar's own time zone.
        return (day.get(Calendar.DAY_OF_YEAR) == windowEndDay.get(Calendar.DAY_OF_YEAR) && day.get(Calendar.YEAR) == windowEndDay.get(Calendar.YEAR));
    }

    private boolean isOnLeadDay(Calendar day) {
        final Calendar leadDay = copyOfStartTime();
        leadDay.add(Calendar.MINUTE, leadMinutes);
        return (leadDay.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR) && leadDay.get(Calendar.YEAR) == day.get(Calendar.YEAR));
    }

    /** Returns a copy with seconds and milliseconds cleared */
    private Calendar truncateToMinute(Calendar cal) {
        final Calendar result = Calendar.getInstance();
        result.setTimeInMillis(cal.getTimeInMillis());
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    private Calendar copyOfStartTime() {
        return truncateToMinute(startTime);
    }

    /**
     * Returns the hour of day at startTime plus offsetMinutes, used to recognise the lead hour and
     * the end hour.
     */
    private int hourAt(int offsetMinutes) {
        final Calendar copy = copyOfStartTime();
        copy.add(Calendar.MINUTE, offsetMinutes);
        return copy.get(Calendar.HOUR_OF_DAY);
    }

    @Override
    public List<TimeSlot<Integer>> getMinuteOptions(Calendar day, int hour) {
        final List<TimeSlot<Integer>> result;
        if (isOnLeadDay(day) && hour == hourAt(leadMinutes)) {
            final Calendar copyOfLeadTime = copyOfStartTime();
            copyOfLeadTime.add(Calendar.MINUTE, leadMinutes);
            // The first minute is the next step multiple strictly after the lead minute. With step
            // 15, 10:20 gives 20 - 5 + 15 = 30, so the options are 30 and 45, and 10:30 gives 45.
            final int minuteMargin = copyOfLeadTime.get(Calendar.MINUTE) % stepMinutes;
            final int startMinute = copyOfLeadTime.get(Calendar.MINUTE) - minuteMargin + stepMinutes;
            result = minuteRange(startMinute, 60 - stepMinutes);
        } else if (isOnWindowEndDay(day) && hour == hourAt(leadMinutes + windowMinutes)) {
            final Calendar copyOfEndTime = copyOfStartTime();
            copyOfEndTime.add(Calendar.MINUTE, leadMinutes + windowMinutes);
            final int minuteMargin = copyOfEndTime.get(Calendar.MINUTE) % stepMinutes;
            // With step 15 and an end time of 12:40: 40 % 15 = 10, the last full step is 30, and
            // max(30, min(15, 40)) = 30 gives 0, 15 and 30. An end time of 12:10 gives max(0, 10)
            // = 10, which yields only 0.
            final int lastFullMinute = copyOfEndTime.get(Calendar.MINUTE) - minuteMargin;
            result = minuteRange(0, Math.max(lastFullMinute, Math.min(stepMinutes, copyOfEndTime.get(Calendar.MINUTE))));
        } else {
            // Any other hour gets every step from 0 to 60 - step, for example 0, 15, 30 and 45 for
            // step 15.
            result = minuteRange(0, 60 - stepMinutes);
        }
        return result;
    }

    private List<TimeSlot<Integer>> minuteRange(int from, int to) {
        return buildRange(from, to, stepMinutes);
    }

    private List<TimeSlot<Integer>> hourRange(int from, int to) {
        return buildRange(from, to, 1);
    }

    /**
     * Both ends are inclusive, and the list is empty when start is greater than end.
     */
    private List<TimeSlot<Integer>> buildRange(int start, int end, int step) {
        final List<TimeSlot<Integer>> result = new ArrayList<>();
        for (int option = start; option <= end; option += step) {
            result.add(new TimeSlot<>(option));
        }
        return result;
    }

    public static final Creator<BasicPickupTimeConfig> CREATOR = new Creator<BasicPickupTimeConfig>() {
        @Override
        public BasicPickupTimeConfig createFromParcel(Parcel in) {
            return new BasicPickupTimeConfig(in);
        }

        @Override
        public BasicPickupTimeConfig[] newArray(int size) {
            return new BasicPickupTimeConfig[size];
        }
    };
}
