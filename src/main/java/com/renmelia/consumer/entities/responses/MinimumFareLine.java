/*
 * One line of a minimum-fare message, holding a bold flag and three long values read from the JSON
 * keys "b", "f", "e" and "s". The parcel methods write and read the fields in the same order, and
 * CREATOR builds an instance through readFromParcel.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.utils.GsonSerializable;

import org.json.JSONObject;

public class MinimumFareLine implements Parcelable, GsonSerializable {
	private		boolean	bold;
	private		long	format;
	private		long	end;
	private		long	start;

	@Override
	public int describeContents() {
        return 0;
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The boolean goes out as a one-element array; readFromParcel takes element 0 and then
		// reads the longs in this order.
		dest.writeBooleanArray(new boolean[]{bold});
    	dest.writeLong(format);
        dest.writeLong(end);
        dest.writeLong(start);
    }
	
	public void readFromParcel(Parcel src) {
		bold = src.createBooleanArray()[0];
		format = src.readLong();
        end = src.readLong();
        start = src.readLong();
    }
	
    public static final Parcelable.Creator<MinimumFareLine> CREATOR = new Parcelable.Creator<MinimumFareLine>() {
        @Override
        public MinimumFareLine createFromParcel(Parcel in) {
        	MinimumFareLine line = new MinimumFareLine();
            line.readFromParcel(in);
            return line;
        }

        @Override
        public MinimumFareLine[] newArray(int size) {
            return new MinimumFareLine[size];
        }
    };

	public void populateFromJson(JSONObject jobj) {
		// Missing keys leave bold false and the three longs 0.
		bold = jobj.optBoolean("b");
		format = jobj.optLong("f");
		end = jobj.optLong("e");
		start = jobj.optLong("s");
	}

}
