/*
 * Reads a credit amount from a JSON reply's payload object and carries it as a single int through
 * Android parcels. Instances come only from fromJson or a parcel, because the value constructor is
 * private.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCreditResponse implements Parcelable {
	
	private int credit;
	
	private AddCreditResponse(int credit) {
		this.credit = credit;
	}

	private AddCreditResponse(Parcel in) {
		credit = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(credit);
	}
	
	public static final Parcelable.Creator<AddCreditResponse> CREATOR = new Parcelable.Creator<AddCreditResponse>() {
		
		@Override
		public AddCreditResponse createFromParcel(Parcel in) {
			return new AddCreditResponse(in);
		}

		@Override
		public AddCreditResponse[] newArray(int size) {
			return new AddCreditResponse[size];
		}
	};
	
	public int getCredit() {
		return credit;
	}
	
	/**
	 * Throws JSONException when "payload" is missing or not an object, or when its "credit" cannot
	 * be read as an int, instead of defaulting to zero.
	 */
	public static AddCreditResponse fromJson(JSONObject json) throws JSONException {
		return new AddCreditResponse(json.getJSONObject("payload").getInt("credit"));
	}
}
