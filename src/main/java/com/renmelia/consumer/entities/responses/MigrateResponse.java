/*
 * Holds the migration value and token from a migration JSON reply, and hands parcel reading and
 * writing to MigrateResponseParcel in the same package.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class MigrateResponse implements Parcelable {

	String migrationToken;
	
	String migration;

	public String getMigration() {
		return migration;
	}


	public String getMigrationToken() {
		return migrationToken;
	}

	/**
	 * Returns null when the input or its "payload" object is missing. "migration" is read from the
	 * payload, while "migrationToken" comes from the top level, and each becomes an empty string
	 * when absent.
	 */
	public static MigrateResponse fromJson(JSONObject jObj) {
		if (jObj != null) {
			JSONObject payload = jObj.optJSONObject("payload");
			if (payload != null) {
				MigrateResponse m = new MigrateResponse();
				m.migration = payload.optString("migration");
				m.migrationToken = jObj.optString("migrationToken");
				return m;
			}
		}

		return null;
	}
	
	//parcelable stuff
	public static final Parcelable.Creator<MigrateResponse> CREATOR = new Parcelable.Creator<MigrateResponse>() {
		
		@Override
		public MigrateResponse createFromParcel(Parcel in) {
			// Starts from an empty instance that MigrateResponseParcel fills; the fields have
			// package access, so that class can set them directly.
			MigrateResponse out = new MigrateResponse();
			MigrateResponseParcel.readFromParcel(out, in);
			return out;
		}

		@Override
		public MigrateResponse[] newArray(int size) {
			return new MigrateResponse[size];
		}
	};
	
	
	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel parcel, int i) {
		MigrateResponseParcel.writeToParcel(this, parcel, i);
	}
	//end parcelable stuff
}
