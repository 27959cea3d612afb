/*
 * Holds a closed time range in milliseconds and tests whether a calendar instant falls inside it.
 * PreBookingConfig builds these from JSON seconds multiplied by 1000. Instances are parcelled by
 * writing from and then to, which the Parcel constructor reads back in the same order. Two periods
 * are equal when both bounds match.
 */
package com.renmelia.consumer.trips;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.utils.GsonSerializable;

import java.util.Calendar;

public class BlackoutPeriod implements Parcelable, GsonSerializable {

    private long from;
    private long to;

    /**
     * Both bounds stay 0 when this constructor is used.
     */
    private BlackoutPeriod() { }

    public BlackoutPeriod(long from, long to) {
        this.from = from;
        this.to = to;
    }

    /**
     * Reads the two longs in the order writeToParcel writes them: from first, then to.
     */
    public BlackoutPeriod(Parcel parcel) {
        this.from = parcel.readLong();
        this.to = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(from);
        out.writeLong(to);
    }


    /**
     * Both ends are inclusive. With from = 1000 and to = 2000, an instant of exactly 2000 ms
     * counts as active, and 2001 does not.
     */
    public boolean isActiveAt(Calendar calendar) {
        return calendar.getTimeInMillis() >= from && calendar.getTimeInMillis() <= to;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BlackoutPeriod that = (BlackoutPeriod) o;

        if (from != that.from) return false;
        return to == that.to;
    }

    @Override
    public int hashCode() {
        // Folds each 64-bit bound into 32 bits by XOR-ing its high and low halves, then combines
        // the two with the usual factor of 31.
        int result = (int) (from ^ (from >>> 32));
        result = 31 * result + (int) (to ^ (to >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "BlackoutPeriod{" +
                "from=" + from +
                ", to=" + to +
                '}';
    }

    public static final Creator<BlackoutPeriod> CREATOR = new Creator<BlackoutPeriod>() {

        @Override
        public BlackoutPeriod[] newArray(int size) {
            return new BlackoutPeriod[size];
        }

        @Override
        public BlackoutPeriod createFromParcel(Parcel in) {
            return new BlackoutPeriod(in);
        }
    };
}
