/*
 * Holds a minimum-fare response: two optional display lines, a currency, an enabled flag, the fare
 * amount and several message strings. populateFromJson fills it from a JSON object with short
 * keys, building a nested MinimumFareLine for "l1" and "l2" when present. writeToParcel and
 * readFromParcel move the same fields through a Parcel in one fixed order, and CREATOR rebuilds an
 * instance by running readFromParcel on a fresh object, so the two parcel methods must stay in
 * step field for field.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.utils.GsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MinimumFare implements Parcelable, GsonSerializable {
	
	/**
	 * Null when the JSON had no "l1" object; writeParcelable and readParcelable carry that null
	 * across a Parcel.
	 */
	private MinimumFareLine line1;
	private MinimumFareLine line2;

	private String currency;
	private boolean enabled;
	private double fare;
	private String messageDate1;
	private String messageDate2;
	private String message;
	private String title;
	private String shortMessage;
	
	public boolean isEnabled() {
		return enabled;
	}

	public double getFare() {
		return fare;
	}

	@Override
	public int describeContents() {
        return 0;
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here is the wire layout that readFromParcel reads back; any added field
		// needs the same slot in both methods.
		dest.writeParcelable(line1, 0);
		dest.writeParcelable(line2, 0);
		dest.writeString(currency);
		// The flag travels as a one-element boolean array, which readFromParcel unpacks with
		// createBooleanArray()[0].
		dest.writeBooleanArray(new boolean[]{enabled});
    	dest.writeDouble(fare);
		dest.writeString(messageDate1);
		dest.writeString(messageDate2);
		dest.writeString(message);
		dest.writeString(title);
		dest.writeString(shortMessage);
    }
	
	public void readFromParcel(Parcel src) {
		line1 = src.readParcelable(MinimumFareLine.class.getClassLoader());
		line2 = src.readParcelable(MinimumFareLine.class.getClassLoader());
		currency = src.readString();
		// Takes element 0 of the array written by writeToParcel; reading out of order would shift
		// every later field.
		enabled = src.createBooleanArray()[0];
		fare = src.readDouble();
		messageDate1 = src.readString();
		messageDate2 = src.readString();
		message = src.readString();
		title = src.readString();
		shortMessage = src.readString();
    }
	
    public static final Parcelable.Creator<MinimumFare> CREATOR = new Parcelable.Creator<MinimumFare>() {
        @Override
        public MinimumFare createFromParcel(Parcel in) {
        	MinimumFare line = new MinimumFare();
            line.readFromParcel(in);
            return line;
        }

        @Override
        public MinimumFare[] newArray(int size) {
            return new MinimumFare[size];
        }
    };

	public void populateFromJson(JSONObject jobj) throws JSONException {
		// isNull is true both for a missing key and for a JSON null, so in either case the line
		// stays null.
		if (!jobj.isNull("l1")) {
			line1 = new MinimumFareLine();
			line1.populateFromJson(jobj.getJSONObject("l1"));
		}
		
		if (!jobj.isNull("l2")) {
			line2 = new MinimumFareLine();
			line2.populateFromJson(jobj.getJSONObject("l2"));
		}
		
		// Each string field is assigned only when its key holds a non-null value, so a missing or
		// null value leaves the field null rather than taking optString's fallback.
		if (!jobj.isNull("cur")) {
			currency = jobj.optString("cur");
		}
		
		// No guard here: a missing "e" gives false and a missing "f" gives NaN from optDouble.
		enabled = jobj.optBoolean("e");
		fare = jobj.optDouble("f");

		if (!jobj.isNull("min_fare_date_1")) {
			messageDate1 = jobj.optString("min_fare_date_1");
		}

		if (!jobj.isNull("min_fare_date_2")) {
			messageDate2 = jobj.optString("min_fare_date_2");
		}

		if (!jobj.isNull("min_fare_message")) {
			message = jobj.optString("min_fare_message");
		}

		if (!jobj.isNull("min_fare_title")) {
			title = jobj.optString("min_fare_title");
		}

		if (!jobj.isNull("min_fare_short_msg")) {
			shortMessage = jobj.optString("min_fare_short_msg");
		}
	}

}
