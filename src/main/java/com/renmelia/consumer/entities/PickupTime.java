/*
 * Holds a requested pickup time as either an absolute Calendar or an integer delta; each factory
 * sets only one of the two. A value counts as set when the delta is nonzero or a date is present,
 * so createEmpty and fromCalendar(null) both give an unset value. Instances travel through a
 * Parcel and clone deeply, so copies never share the mutable Calendar.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.utils.AppUtils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class PickupTime implements Parcelable, Cloneable {
	
	private Calendar date;
	private int delta;
	
	private PickupTime(Calendar date) {
		this.date = date;
	}
	
	private PickupTime(int delta) {
		this.delta = delta;
	}
	
	/**
	 * Reads delta then date, the order writeToParcel writes them; changing either side corrupts
	 * the restored value.
	 */
	public PickupTime(final Parcel in) {
		delta = in.readInt();
		date = (Calendar) in.readSerializable();
	}
	
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(delta);
		dest.writeSerializable(date);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<PickupTime> CREATOR = new Parcelable.Creator<PickupTime>() {
		@Override
		public PickupTime createFromParcel(final Parcel source) {
			return new PickupTime(source);
		}
		
		@Override
		public PickupTime[] newArray(final int size) {
			return new PickupTime[size];
		}
	};
	
	public static PickupTime createEmpty() {
		return new PickupTime(0);
	}
	
	public static PickupTime fromCalendar(final Calendar date) {
		return new PickupTime(date);
	}
	
	public boolean isSet() {
		return delta != 0 || hasDate();
	}
	
	public boolean isUnset() {
		return !isSet();
	}
	
	/**
	 * Requires hasDate() to be true, since date is dereferenced directly.
	 */
	public long getTimeMillis() {
		return date.getTimeInMillis();
	}
	
	/**
	 * Truncates toward zero, so 1500 ms gives 1 second.
	 */
	public long getTimeSeconds() {
		return TimeUnit.MILLISECONDS.toSeconds(date.getTimeInMillis());
	}

	public boolean hasDate() {
		return date != null;
	}

	public int getDelta() {
		return delta;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("delta: ").append(delta);
		builder.append(" date: ").append(date);
		return builder.toString();
	}

	@Override
	public Object clone() {
		try {
			PickupTime result = (PickupTime) super.clone();
			// Calendar is mutable, so the copy gets its own instance; a shallow clone would let
			// changes to one date show in the other.
			result.date = date == null ? null : (Calendar) date.clone();
			return result;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		} else {
			PickupTime other = (PickupTime) obj;
			// Compares the dates through AppUtils.areEqual before the deltas; both must match.
			if (!AppUtils.areEqual(date, other.date)) {
				return false;
			} else if (delta != other.delta) {
				return false;
			}
			return true;
		}
	}
}
