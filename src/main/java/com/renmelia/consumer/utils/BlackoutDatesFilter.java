/*
 * Wraps another PickupTimeConfig and drops or disables the days, hours and minutes that fall
 * inside any BlackoutPeriod. A minute is blacked out when a period is active at that time. An hour
 * counts as blacked out when none of its minutes survive, and a day when none of its hours
 * survive. Each level calls the level below with removal on, so disabled entries are not counted
 * as eligible. The class is Parcelable, with the wrapped config written first and then the period
 * count, or -1 for a null list.
 */
package com.renmelia.consumer.utils;

import android.os.Parcel;
import android.support.annotation.NonNull;

import com.renmelia.consumer.trips.BlackoutPeriod;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BlackoutDatesFilter implements PickupTimeConfig {

    private PickupTimeConfig basePickupConfig;
    /**
     * May be null, in which case nothing is blacked out.
     */
    private List<BlackoutPeriod> blackoutPeriods;

    /**
     * Chooses between removing and disabling; it is not written to the parcel, so a restored
     * instance starts with false.
     */
    private boolean removeBlackedOut;

    public BlackoutDatesFilter(PickupTimeConfig pickupTimeConfig,
                               List<BlackoutPeriod> blackoutPeriods) {
        this.basePickupConfig = pickupTimeConfig;
        this.blackoutPeriods = blackoutPeriods;
    }

    private BlackoutDatesFilter(Parcel in) {
        basePickupConfig = in.readParcelable(PickupTimeConfig.class.getClassLoader());
        int blackoutPeriodCount = in.readInt();
        // A count of -1 leaves the list null, as written for a null list.
        if (blackoutPeriodCount > -1) {
            blackoutPeriods = new ArrayList<>(blackoutPeriodCount);
            for (int i=0; i < blackoutPeriodCount; i++) {
                blackoutPeriods.add((BlackoutPeriod) in.readParcelable(BlackoutPeriod.class.getClassLoader()));
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(basePickupConfig, flags);
        if (blackoutPeriods != null) {
            dest.writeInt(blackoutPeriods.size());
            for (BlackoutPeriod blackoutPeriod : blackoutPeriods) {
                dest.writeParcelable(blackoutPeriod, flags);
            }
        } else {
            dest.writeInt(-1);
        }
    }

    @Override
    public List<TimeSlot<Calendar>> getPickupTimes() {
        // The list returned by the wrapped config is changed in place and returned.
        final List<TimeSlot<Calendar>> allResults = basePickupConfig.getPickupTimes();
        // Going from the end keeps the indices still to be visited valid when an entry is removed.
        for (int i = allResults.size() - 1; i >= 0; --i) {
            TimeSlot<Calendar> slot = allResults.get(i);
            // Passing true means only hours that survive removal count, so a day whose hours are
            // all merely disabled still counts as having none.
            final List<TimeSlot<Integer>> eligibleHours = getHourOptionsFiltered(slot.getValue(),
                    true);
            if (eligibleHours.isEmpty()) {
                if (removeBlackedOut) {
                    allResults.remove(i);
                } else {
                    slot.setEnabled(false);
                }
            }
        }
        return allResults;
    }

    @Override
    public List<TimeSlot<Integer>> getHourOptions(Calendar day) {
        return getHourOptionsFiltered(day, removeBlackedOut);
    }

    public List<TimeSlot<Integer>> getHourOptionsFiltered(Calendar day, boolean remove) {
        final List<TimeSlot<Integer>> allResults = basePickupConfig.getHourOptions(day);
        for (int i = allResults.size() - 1; i >= 0; --i) {
            final TimeSlot<Integer> slot = allResults.get(i);
            final List<TimeSlot<Integer>> eligibleMinutes = getMinuteOptionsFiltered(day,
                    slot.getValue(), true);
            if (eligibleMinutes.isEmpty()) {
                if (remove) {
                    allResults.remove(i);
                } else {
                    slot.setEnabled(false);
                }
            }
        }
        return allResults;
    }

    @Override
    public List<TimeSlot<Integer>> getMinuteOptions(Calendar day, int hour) {
        return getMinuteOptionsFiltered(day, hour, removeBlackedOut);
    }

    public List<TimeSlot<Integer>> getMinuteOptionsFiltered(Calendar day, int hour,
                                                            boolean remove) {
        final List<TimeSlot<Integer>> allResults = basePickupConfig.getMinuteOptions(day, hour);
        // The clone keeps the caller's day from changing; each pass then overwrites only the
        // minute.
        final Calendar candidateTime = (Calendar) day.clone();
        candidateTime.set(Calendar.HOUR_OF_DAY, hour);
        for (int i = allResults.size() - 1; i >= 0; --i) {
            final TimeSlot<Integer> slot = allResults.get(i);
            candidateTime.set(Calendar.MINUTE, slot.getValue());
            if (isBlackedOut(candidateTime)) {
                if (remove) {
                    allResults.remove(i);
                } else {
                    slot.setEnabled(false);
                }
            }
        }
        return allResults;
    }

    private boolean isBlackedOut(Calendar day) {
        // Blacked out if any period is active. A null or empty list blacks out nothing.
        if (blackoutPeriods == null) {
            return false;
        }
        for (BlackoutPeriod blackoutPeriod : blackoutPeriods) {
            if (blackoutPeriod.isActiveAt(day)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isAvailableAt(@NonNull Calendar pickupTime) {
        return isAvailableAtMillis(pickupTime.getTimeInMillis());
    }

    @Override
    public boolean isAvailableAtMillis(long targetTimeMillis) {
        final Calendar pickupCal = Calendar.getInstance();
        pickupCal.setTimeInMillis(targetTimeMillis);
        // A time must be accepted by the wrapped config and must also lie outside every blackout
        // period.
        return basePickupConfig.isAvailableAtMillis(targetTimeMillis) && !isBlackedOut(pickupCal);
    }

    public static final Creator<BlackoutDatesFilter> CREATOR = new Creator<BlackoutDatesFilter>() {
        @Override
        public BlackoutDatesFilter createFromParcel(Parcel in) {
            return new BlackoutDatesFilter(in);
        }

        @Override
        public BlackoutDatesFilter[] newArray(int size) {
            return new BlackoutDatesFilter[size];
        }
    };
}
