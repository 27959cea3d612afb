/*
 * Carries prebooking state: a status plus three second-valued integers for pickup time, refresh
 * interval and edit expiry, parsed by fromJson or restored from a Parcel. Equality covers all four
 * fields and hashCode folds the same four, so equal instances hash alike.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.renmelia.consumer.trips.PreBookedTrip.PreBookStatus;
import com.renmelia.utils.GsonSerializable;

import org.json.JSONObject;

public class PrebookData implements Parcelable, GsonSerializable {
	private PreBookStatus status;
	
	private int pickupTimeSeconds;
	
	private int refreshIntervalSeconds;
	
	private int editExpiryTimeSeconds;
	
	/**
	 * Leaves status null and the three times at 0.
	 */
	PrebookData() {}

	public PrebookData(PreBookStatus status, int pickupTimeSeconds, int refreshIntervalSeconds,
                       int editExpiryTimeSeconds) {
		this.status = status;
		this.pickupTimeSeconds = pickupTimeSeconds;
		this.refreshIntervalSeconds = refreshIntervalSeconds;
		this.editExpiryTimeSeconds = editExpiryTimeSeconds;
	}
	
	public PrebookData(final Parcel in) {
		// The status travels as its ordinal, so both sides must share the same PreBookStatus
		// constant order; reordering the enum changes what is restored.
		status = PreBookStatus.values()[in.readInt()];
		pickupTimeSeconds = in.readInt();
		refreshIntervalSeconds = in.readInt();
		editExpiryTimeSeconds = in.readInt();
	}
	
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Requires a non-null status, since ordinal() is called on it.
		dest.writeInt(status.ordinal());
		dest.writeInt(pickupTimeSeconds);
		dest.writeInt(refreshIntervalSeconds);
		dest.writeInt(editExpiryTimeSeconds);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<PrebookData> CREATOR = new Parcelable.Creator<PrebookData>() {
		@Override
		public PrebookData createFromParcel(final Parcel source) {
			return new PrebookData(source);
		}
		
		@Override
		public PrebookData[] newArray(final int size) {
			return new PrebookData[size];
		}
	};
	
	public static PrebookData fromJson(@Nullable JSONObject jsonObject) {
		PrebookData result = null;
		// A null object gives null rather than an instance with defaults.
		if (jsonObject != null) {
			PreBookStatus status = PreBookStatus.fromString(jsonObject.optString("status"));
			// optInt returns 0 for a missing or non-numeric key, so absent times read as 0.
			int pickupTime = jsonObject.optInt("pickup_time");
			int interval = jsonObject.optInt("interval");
			int editExpiry = jsonObject.optInt("edit_expiry");
			result = new PrebookData(status, pickupTime, interval, editExpiry);
		}
		return result;
	}
	
	public PreBookStatus getStatus() {
		return status;
	}

	public int getPickupTimeSeconds() {
		return pickupTimeSeconds;
	}
	
	public int getRefreshIntervalSeconds() {
		return refreshIntervalSeconds;
	}

	public int getEditExpiryTimeSeconds() {
		return editExpiryTimeSeconds;
	}
	
	public boolean hasEditExpiry() {
		// Zero, which fromJson stores when "edit_expiry" is absent, means no expiry; negative
		// values also count as none.
		return getEditExpiryTimeSeconds() > 0;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("status: ").append(status);
		builder.append(" pickupTimeSeconds: ").append(pickupTimeSeconds);
		builder.append(" refreshIntervalSeconds: ").append(refreshIntervalSeconds);
		builder.append(" editExpiryTimeSeconds: ").append(editExpiryTimeSeconds);
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds each field with the multiplier 31; a null status contributes 0.
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + pickupTimeSeconds;
		result = prime * result + refreshIntervalSeconds;
		result = prime * result + editExpiryTimeSeconds;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PrebookData other = (PrebookData) obj;
		// Enum constants are singletons, so identity comparison is enough.
		if (status != other.status)
			return false;
		if (pickupTimeSeconds != other.pickupTimeSeconds)
			return false;
		if (refreshIntervalSeconds != other.refreshIntervalSeconds)
			return false;
		if (editExpiryTimeSeconds != other.editExpiryTimeSeconds)
			return false;
		return true;
	}
}
