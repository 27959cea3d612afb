/*
 * Reads the boolean "upgrade" flag from a reply's "payload" object and passes it through parcels
 * as a one-element boolean array.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUpgradeResponse implements Parcelable {

	private boolean upgrade;

	// parcelable stuff
	private GetUpgradeResponse(Parcel in) {
		// Reads back the one-element array written by writeToParcel, where index 0 holds the flag.
		upgrade = in.createBooleanArray()[0];
	}

	public static final Parcelable.Creator<GetUpgradeResponse> CREATOR = new Parcelable.Creator<GetUpgradeResponse>() {
		
		@Override
		public GetUpgradeResponse createFromParcel(Parcel in) {
			return new GetUpgradeResponse(in);
		}

		@Override
		public GetUpgradeResponse[] newArray(int size) {
			return new GetUpgradeResponse[size];
		}
	};


	@Override
	public void writeToParcel(Parcel out, int i) {
		out.writeBooleanArray(new boolean[] {upgrade});
		
	}
	// end parcelable stuff

	private GetUpgradeResponse(boolean upgrade) {
		super();
		this.upgrade = upgrade;
	}

	public boolean getUpgrade() {
		return upgrade;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static GetUpgradeResponse fromJson(JSONObject jObj) throws JSONException {
		// getJSONObject and getBoolean throw JSONException when "payload" or "upgrade" is missing
		// or of the wrong type, so no response is built then.
		JSONObject payload = jObj.getJSONObject("payload");
		return new GetUpgradeResponse(payload.getBoolean("upgrade"));
	}
}
