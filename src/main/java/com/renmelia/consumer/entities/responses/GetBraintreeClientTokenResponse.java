/*
 * Takes the client token from a JSON reply whose "payload" is the token string itself rather than
 * an object, and moves it through parcels as one string. Instances come only from fromJson or a
 * parcel, because every constructor is private.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetBraintreeClientTokenResponse implements Parcelable {
	
	private String clientToken;
	
	private GetBraintreeClientTokenResponse() {}
	
	private GetBraintreeClientTokenResponse(String clientToken) {
		this.clientToken = clientToken;
	}
	
	private GetBraintreeClientTokenResponse(Parcel in) {
		clientToken = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(clientToken);
	}
	
	public static final Creator<GetBraintreeClientTokenResponse> CREATOR = new Creator<GetBraintreeClientTokenResponse>() {
		
		@Override
		public GetBraintreeClientTokenResponse createFromParcel(Parcel source) {
			return new GetBraintreeClientTokenResponse(source);
		}

		@Override
		public GetBraintreeClientTokenResponse[] newArray(int size) {
			return new GetBraintreeClientTokenResponse[size];
		}
	};
	
	public String getClientToken() {
		return clientToken;
	}
	
	/**
	 * getString throws JSONException when "payload" is absent. The token string is stored as
	 * given, with no decoding done here.
	 */
	public static GetBraintreeClientTokenResponse fromJson(JSONObject jObject) throws JSONException {
		String encodedClientToken = jObject.getString("payload");
		return new GetBraintreeClientTokenResponse(encodedClientToken);
	}
}
