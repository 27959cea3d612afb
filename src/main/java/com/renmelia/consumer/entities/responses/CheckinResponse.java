/*
 * Wraps one Checkin, parsed from the "checkin" object under a JSON payload, and passes it through
 * parcels as a single nested Parcelable.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.entities.Checkin;

import org.json.JSONObject;

public class CheckinResponse implements Parcelable {
	
	private final Checkin checkin;
	
	public CheckinResponse(Checkin checkin) {
		this.checkin = checkin;
	}

	private CheckinResponse(Parcel in) {
		checkin = in.readParcelable(Checkin.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(checkin, flags);
	}
	
	public static final Parcelable.Creator<CheckinResponse> CREATOR = new Parcelable.Creator<CheckinResponse>() {
		
		@Override
		public CheckinResponse createFromParcel(Parcel in) {
			return new CheckinResponse(in);
		}

		@Override
		public CheckinResponse[] newArray(int size) {
			return new CheckinResponse[size];
		}
	};
	
	public Checkin getCheckin() {
		return checkin;
	}
	
	/**
	 * Returns null, not an empty response, when the JSON or its "payload" object is absent. When a
	 * payload exists, a response is always built around whatever Checkin.fromJson returns for the
	 * "checkin" entry, even if that entry is missing.
	 */
	public static CheckinResponse fromJson(JSONObject jObject) {
        if (jObject != null) {
            JSONObject payload = jObject.optJSONObject("payload");
            if (payload != null) {
				Checkin checkin = Checkin.fromJson(payload.optJSONObject("checkin"));
                return new CheckinResponse(checkin);
            }
        }
        
        return null;
	}
}
