package com.renmelia.consumer.utils;

import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Calendar;
import java.util.List;

/**
 * Parcelable, so implementations must read fields back in exactly the order they write them.
 */
public interface PickupTimeConfig extends Parcelable {

    /** Gets the list of days on which a pickup is possible, in chronological order, each marked
     * as enabled or disabled. */
    List<TimeSlot<Calendar>> getPickupTimes();

    /** Gets the time on the given day from start + lead time, to start + window time */
    List<TimeSlot<Integer>> getHourOptions(Calendar day);

    /** Gets the minute options within the given hour of the given day */
    List<TimeSlot<Integer>> getMinuteOptions(Calendar day, int hour);

    /** Does this pickupTime config accept the given date time? */
    boolean isAvailableAt(Calendar pickupTime);

    /** Does this pickupTime config accept the given date time? */
    boolean isAvailableAtMillis(long targetTimeMillis);

    /** A wrapper class for a time value of some kind, which can be enabled or disabled. */
    class TimeSlot <T extends Comparable<T>> implements Comparable {
        private final T value;
        private boolean enabled;

        @Override
        public int compareTo(@NonNull Object o) {
            // The argument is cast to T, so compareTo expects a raw value, not another TimeSlot.
            return compareValue((T) o);
        }

        public TimeSlot(T value, boolean enabled) {
            this.value = value;
            this.enabled = enabled;
        }

        public TimeSlot(T value) {
            this(value, true);
        }

        public T getValue() {
            return value;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Slots are mutable, so the filters disable them in place inside the lists they return.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public int compareValue(@NonNull T rhs) {
            return value.compareTo(rhs);
        }

        @Override
        public String toString() {
            // The enabled flag is appended so disabled slots show in logs.
            return value.toString() + " enabled=" + enabled;
        }
    }
}
