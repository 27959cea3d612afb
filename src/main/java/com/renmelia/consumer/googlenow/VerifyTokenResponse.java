/*
 * Holds one flag, whether the server already has a refresh token. It is built from the verify
 * reply's JSON and can be passed between components as a Parcelable.
 */
package com.renmelia.consumer.googlenow;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class VerifyTokenResponse implements Parcelable {

	private boolean hasRefreshToken;

	public VerifyTokenResponse(boolean hasRefreshToken) {
		this.hasRefreshToken = hasRefreshToken;
	}

	public static final Parcelable.Creator<VerifyTokenResponse> CREATOR = new Parcelable.Creator<VerifyTokenResponse>() {

		@Override
		public VerifyTokenResponse createFromParcel(Parcel parcel) {
			return new VerifyTokenResponse(parcel);
		}

		@Override
		public VerifyTokenResponse[] newArray(int size) {
			return new VerifyTokenResponse[size];
		}
	};

	public VerifyTokenResponse(Parcel in) {
		// Reads the single byte written by writeToParcel. Both must keep the same format: 1 for
		// true, and any other byte reads as false.
		hasRefreshToken = in.readByte() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (hasRefreshToken ? 1 : 0));
	}

	public boolean hasRefreshToken() {
		return hasRefreshToken;
	}

	public static VerifyTokenResponse fromJson(JSONObject json) {
		// A missing "hasRefreshToken" key yields false, which GoogleNowService treats as needing a
		// new auth code.
		return new VerifyTokenResponse(json.optBoolean("hasRefreshToken"));
	}

}
