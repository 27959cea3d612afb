/*
 * Wraps one QuoteContextData built from the response's "payload" object and carries it through a
 * Parcel as a single nested Parcelable. CREATOR rebuilds an instance through the Parcel
 * constructor, which calls readFromParcel.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.entities.QuoteContextData;

import org.json.JSONException;
import org.json.JSONObject;

public class QuoteContextResponse implements Parcelable {

	private QuoteContextData data;
	
	public QuoteContextResponse() {
		super();
	}
	
	public QuoteContextResponse(Parcel src) {
		readFromParcel(src);
	}

	public void readFromParcel(Parcel src) {
		data = src.readParcelable(QuoteContextData.class.getClassLoader());
	}
	
	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		// A null data field is written as a null marker and reads back as null.
		dest.writeParcelable(data, arg1);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public QuoteContextData getData() {
		return data;
	}
	
	public void setData(QuoteContextData data) {
		this.data = data;
	}

	public static QuoteContextResponse parseResponse(JSONObject jobj) throws JSONException {
		final QuoteContextResponse resp = new QuoteContextResponse();
		// getJSONObject throws JSONException when "payload" is missing or not an object, so
		// callers get an exception rather than a response with null data.
		final JSONObject dataObject = jobj.getJSONObject("payload");
		resp.setData(QuoteContextData.fromJson(dataObject));
		return resp;
	}
	
    public static final Parcelable.Creator<QuoteContextResponse> CREATOR = new Parcelable.Creator<QuoteContextResponse>() {
        @Override
        public QuoteContextResponse createFromParcel(Parcel in) {
        	return new QuoteContextResponse(in);
        }

        @Override
        public QuoteContextResponse[] newArray(int size) {
            return new QuoteContextResponse[size];
        }
    };
}
