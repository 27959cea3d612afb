/*
 * Turns a JSON payload's "serviceTypes" object into FareDetails, attaches the optional "hash"
 * string to it, and carries the result through parcels as one nested Parcelable. readFromParcel is
 * public and is shared with the Parcel constructor.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.entities.FareDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class FareDetailsResponse implements Parcelable {

	private FareDetails fareDetails; 
	
	public FareDetailsResponse() {}
	
	public FareDetailsResponse(Parcel in) {
		readFromParcel(in);
	}

	public void readFromParcel(Parcel in) {
		fareDetails = in.readParcelable(FareDetails.class.getClassLoader());
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(fareDetails, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<FareDetailsResponse> CREATOR = new Parcelable.Creator<FareDetailsResponse>() {

		@Override
		public FareDetailsResponse createFromParcel(Parcel source) {
			return new FareDetailsResponse(source);
		}

		@Override
		public FareDetailsResponse[] newArray(int size) {
			return new FareDetailsResponse[size];
		}
	};
	
	public FareDetails getFareDetails() {
		return fareDetails;
	}
	
	public void setFareDetails(FareDetails fareDetails) {
		this.fareDetails = fareDetails;
	}
	
	/**
	 * Throws JSONException if "payload" or "serviceTypes" is missing. A missing "hash" is not an
	 * error: null is passed as the fallback, so the hash is left null.
	 */
	public static FareDetailsResponse fromJson(JSONObject jObject) throws JSONException {
		FareDetailsResponse r = new FareDetailsResponse();

		JSONObject payload = jObject.getJSONObject("payload");
		JSONObject serviceTypes = payload.getJSONObject("serviceTypes");
		FareDetails fareDetails = FareDetails.fromJson(serviceTypes);
		String fareHash = payload.optString("hash", null);
		fareDetails.setHash(fareHash);
		r.setFareDetails(fareDetails);
		
		return r;
	}
}
