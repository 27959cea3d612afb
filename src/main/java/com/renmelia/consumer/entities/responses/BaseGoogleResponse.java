/*
 * Base for responses whose JSON carries a "status" string: it maps that string onto the Status
 * enum and keeps an availability flag. Subclasses call parseJson and setAvailable. The parcel
 * layout is the status name followed by a one-element boolean array.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONObject;

public class BaseGoogleResponse implements Parcelable {

	public enum Status {
		UNKNOWN,
		OK,
		ZERO_RESULTS,
		OVER_QUERY_LIMIT,
		REQUEST_DENIED,
		INVALID_REQUEST;

		/**
		 * Matches the constant names without regard to case, and null, an empty string or any
		 * unlisted text falls through to UNKNOWN. For example, "zero_results" gives ZERO_RESULTS
		 * and "ERROR" gives UNKNOWN.
		 */
		public static Status fromString(String str) {
			for (Status status : values()) {
				if (status.name().equalsIgnoreCase(str)) {
					return status;
				}
			}

			return UNKNOWN;
		}
	}

	protected Status status = Status.UNKNOWN;
	private boolean available = true;

	protected BaseGoogleResponse() {}

	protected BaseGoogleResponse(Parcel in) {
		status = Status.fromString(in.readString());
		// The flag travels as a one-element array, so index 0 is the only value read, and this
		// must mirror the array built in writeToParcel.
		available = in.createBooleanArray()[0];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(status.name());

		boolean[] booleans = new boolean[1];
		booleans[0] = available;

		dest.writeBooleanArray(booleans);
	}

	public boolean isOverQueryLimit() {
		return status == Status.OVER_QUERY_LIMIT;
	}

	public boolean getAvailable() {
		return available;
	}

	protected void setAvailable(boolean available) {
		this.available = available;
	}

	protected void parseJson(JSONObject response) {
		// A null response and a missing "status" key both end as UNKNOWN, because optString yields
		// an empty string for the missing key.
		status = response == null ? Status.UNKNOWN : Status.fromString(response.optString("status")
				.toUpperCase(Locale.US));
	}

	public static final Parcelable.Creator<BaseGoogleResponse> CREATOR = new Parcelable.Creator<BaseGoogleResponse>() {

		@Override
		public BaseGoogleResponse createFromParcel(Parcel in) {
			return new BaseGoogleResponse(in);
		}

		@Override
		public BaseGoogleResponse[] newArray(int size) {
			return new BaseGoogleResponse[size];
		}
	};
}
