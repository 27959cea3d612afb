/*
 * Carries one token string between Android components as a Parcelable. Callers build it through
 * fromToken, and CREATOR rebuilds it from a parcel.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class AddCardResult implements Parcelable {

	public static final Parcelable.Creator<AddCardResult> CREATOR = new Parcelable.Creator<AddCardResult>() {
		public AddCardResult createFromParcel(Parcel in) {
			return new AddCardResult(in);
		}

		public AddCardResult[] newArray(int size) {
			return new AddCardResult[size];
		}
	};
	
	private String token;
	
	private AddCardResult(String token) {
		this.token = token;
	}
	
	private AddCardResult(Parcel in) {
		// Reads the single string that writeToParcel writes; if fields are added, both methods
		// must read and write them in the same order.
		token = in.readString();
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(token);
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getToken() {
		return token;
	}
	
	public static AddCardResult fromToken(String token) {
		return new AddCardResult(token);
	}

}
