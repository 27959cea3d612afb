/*
 * Holds the fares and places parsed from a response's "payload" object and passes both through a
 * Parcel. parseResponse needs "payload" to be an object, since getJSONObject throws JSONException
 * otherwise, and hands the optional "fares" object and "places" array to PlacesFares.fromJson and
 * Places.fromJson. The Parcel layout is fares and then places, written by writeToParcel and read
 * back in that order by readFromParcel through the Parcel constructor that CREATOR calls.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.entities.Places;
import com.renmelia.consumer.entities.PlacesFares;

import org.json.JSONException;
import org.json.JSONObject;

public class PlacesFaresResponse implements Parcelable {

	private PlacesFares fares;
	private Places places;
	
	public PlacesFaresResponse() {
		super();
	}
	
	public PlacesFaresResponse(Parcel src) {
		readFromParcel(src);
	}

	/**
	 * Must read in the same order writeToParcel writes: fares first, then places.
	 */
	public void readFromParcel(Parcel src) {
		fares = src.readParcelable(PlacesFares.class.getClassLoader());
		places = src.readParcelable(Places.class.getClassLoader());
	}
	
	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeParcelable(fares, arg1);
		dest.writeParcelable(places, arg1);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public PlacesFares getFares() {
		return fares;
	}
	
	public void setFares(PlacesFares fares) {
		this.fares = fares;
	}
	
	public Places getPlaces() {
		return places;
	}
	
	public void setPlaces(Places places) {
		this.places = places;
	}

	public static PlacesFaresResponse parseResponse(JSONObject jobj) throws JSONException {
		final PlacesFaresResponse resp = new PlacesFaresResponse();
		final JSONObject payloadObject = jobj.getJSONObject("payload");
		// optJSONObject and optJSONArray give null when the key is missing or holds another type,
		// and that null is what fromJson receives.
		resp.setFares(PlacesFares.fromJson(payloadObject.optJSONObject("fares")));
		resp.setPlaces(Places.fromJson(payloadObject.optJSONArray("places")));
		return resp;
	}
	
	
    public static final Parcelable.Creator<PlacesFaresResponse> CREATOR = new Parcelable.Creator<PlacesFaresResponse>() {
        @Override
        public PlacesFaresResponse createFromParcel(Parcel in) {
        	return new PlacesFaresResponse(in);
        }
        
        @Override
        public PlacesFaresResponse[] newArray(int size) {
            return new PlacesFaresResponse[size];
        }
    };
	
}
