/*
 * Holds the server's pre-booking rules: whether pre-booking is allowed, the booking window bounds,
 * blackout periods and an alert period. fromJson reads every value with a default, so missing keys
 * never make it fail. It converts window and blackout bounds from seconds to milliseconds but
 * leaves the alert period in seconds. getDefault builds the same defaults directly. The object is
 * parcelled in a fixed field order that the Parcel constructor mirrors.
 */
package com.renmelia.consumer.trips;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.utils.GsonSerializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreBookingConfig implements Parcelable, GsonSerializable {

    /**
     * In seconds and stored unconverted, unlike the window defaults.
     */
    public static final long DEFAULT_ALERT_PERIOD = 3600L; // 1 hr
    /**
     * The window defaults are seconds, and every path that stores them multiplies by 1000.
     */
    protected static final long DEFAULT_FROM_VALUE_SEC = 30L; //30s
    protected static final long DEFAULT_TO_VALUE_SEC = 345600L; //4 days
    private static final String JSON_KEY_FROM = "from";
    private static final String JSON_KEY_TO = "to";
    private static final String JSON_KEY_ALLOWED = "allowed";
    private static final String JSON_KEY_ALERT_PERIOD = "alertPeriod";
    private static final String BLACKOUT_PERIODS = "blackoutPeriods";
    private static final String WINDOW = "window";
    private static final boolean DEFAULT_VALUE_ALLOWED = false;

    private boolean allowed;
    /**
     * Window bounds in milliseconds. By default they are 30000 and 345600000.
     */
    private long from;
    private long to;
    private long alertPeriod; //in SECONDS
    /**
     * getDefault stores an immutable empty list. The lists built by fromJson and by the Parcel
     * constructor are ArrayLists.
     */
    private List<BlackoutPeriod> blackoutPeriods;

    private PreBookingConfig() {}

    protected PreBookingConfig(boolean allowed, long from, long to, List<BlackoutPeriod> blackoutPeriods, long alertPeriod) {
        this.allowed = allowed;
        this.from = from;
        this.to = to;
        this.blackoutPeriods = blackoutPeriods;
        this.alertPeriod = alertPeriod;
    }

    private PreBookingConfig(Parcel parcel) {
        // The boolean travels as a one-element array, so it is read back the same way and element
        // 0 is taken.
        this.allowed = parcel.createBooleanArray()[0];
        this.from = parcel.readLong();
        this.to = parcel.readLong();
        // Reads the list written by writeList, using BlackoutPeriod's class loader to rebuild each
        // element.
        this.blackoutPeriods = parcel.readArrayList(BlackoutPeriod.class.getClassLoader());
        this.alertPeriod = parcel.readLong();
    }

    public static PreBookingConfig getDefault() {
        return new PreBookingConfig(DEFAULT_VALUE_ALLOWED, DEFAULT_FROM_VALUE_SEC * 1000L, DEFAULT_TO_VALUE_SEC * 1000L, Collections.<BlackoutPeriod>emptyList(), DEFAULT_ALERT_PERIOD);
    }

    public static PreBookingConfig fromJson(JSONObject json) {
        boolean allowed = json.optBoolean(JSON_KEY_ALLOWED, DEFAULT_VALUE_ALLOWED);
        List<BlackoutPeriod> blackoutPeriods = parseBlackoutPeriods(json.optJSONArray(BLACKOUT_PERIODS));

        JSONObject window;
        // Without a window object both bounds fall back to their defaults.
        if (json.optJSONObject(WINDOW) != null) {
            window = json.optJSONObject(WINDOW);
        } else {
            window = new JSONObject();
        }
        // For example, a window of {"from": 60} gives from = 60000 ms and to = 345600 * 1000 =
        // 345600000 ms.
        long from = window.optLong(JSON_KEY_FROM, DEFAULT_FROM_VALUE_SEC) * 1000L;
        long to = window.optLong(JSON_KEY_TO, DEFAULT_TO_VALUE_SEC) * 1000L;
        long alertPeriod = json.optLong(JSON_KEY_ALERT_PERIOD, DEFAULT_ALERT_PERIOD); //returned in seconds
        return new PreBookingConfig(allowed, from, to, blackoutPeriods, alertPeriod);
    }

    private static List<BlackoutPeriod> parseBlackoutPeriods(JSONArray blackoutPeriodsJson) {
        // Never returns null. An absent array yields an empty list.
        List<BlackoutPeriod> blackoutPeriods = new ArrayList<>();
        if (blackoutPeriodsJson != null) {
            for (int i = 0; i < blackoutPeriodsJson.length(); i++) {
                BlackoutPeriod currentPeriod;
                JSONObject obj = blackoutPeriodsJson.optJSONObject(i);
                // Entries that aren't objects, or that lack either bound, are skipped without any
                // error.
                if (obj != null && obj.has(JSON_KEY_FROM) && obj.has(JSON_KEY_TO)) {
                    // For example, from 100 and to 200 become a period of 100000 to 200000 ms.
                    long from = obj.optLong(JSON_KEY_FROM) * 1000L;
                    long to = obj.optLong(JSON_KEY_TO) * 1000L;
                    currentPeriod = new BlackoutPeriod(from, to);
                    blackoutPeriods.add(currentPeriod);
                }
            }
        }
        return blackoutPeriods;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Field order here is the read order of the Parcel constructor: allowed, from, to,
        // blackout list, alert period.
        parcel.writeBooleanArray(new boolean[]{this.allowed});
        parcel.writeLong(this.from);
        parcel.writeLong(this.to);
        parcel.writeList(this.blackoutPeriods);
        parcel.writeLong(this.alertPeriod);
    }

    public boolean isAllowed() {
        return allowed;
    }

    public long getFrom() {
        return from;
    }

    public List<BlackoutPeriod> getBlackoutPeriods() {
        return blackoutPeriods;
    }

    public long getTo() {
        return to;
    }

    public long getAlertPeriod() {
        return alertPeriod;
    }

    public static final Creator<PreBookingConfig> CREATOR = new Creator<PreBookingConfig>() {

        @Override
        public PreBookingConfig[] newArray(int size) {
            return new PreBookingConfig[size];
        }

        @Override
        public PreBookingConfig createFromParcel(Parcel in) {
            return new PreBookingConfig(in);
        }
    };
}
