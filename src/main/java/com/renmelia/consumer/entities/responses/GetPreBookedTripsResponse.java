/*
 * Holds the list of pre-booked trips decoded from a JSON reply and carries it across Android
 * parcels. fromJson fills the list from the "payload" array. writeToParcel and the parcel
 * constructor must handle that one list in the same form.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.trips.PreBookedTrip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPreBookedTripsResponse implements Parcelable {

	private List<PreBookedTrip> trips = new ArrayList<PreBookedTrip>();
	

	// parcelable stuff
	@SuppressWarnings("unchecked")
	private GetPreBookedTripsResponse(Parcel in) {
		// readList appends into the existing list, so it relies on the field initializer having
		// created trips before this constructor body runs.
		in.readList(trips, PreBookedTrip.class.getClassLoader());
	}

	public static final Parcelable.Creator<GetPreBookedTripsResponse> CREATOR = new Parcelable.Creator<GetPreBookedTripsResponse>() {
		
		@Override
		public GetPreBookedTripsResponse createFromParcel(Parcel in) {
			return new GetPreBookedTripsResponse(in);
		}

		@Override
		public GetPreBookedTripsResponse[] newArray(int size) {
			return new GetPreBookedTripsResponse[size];
		}
	};


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeList(trips);
	}
	// end parcelable stuff


	private GetPreBookedTripsResponse(List<PreBookedTrip> trips) {
		super();
		this.trips = trips;
	}

	/**
	 * Declared to return Parcelable, so callers must cast the result to reach getTrips.
	 */
	public static Parcelable fromJson(JSONObject jObj) {
		JSONArray tripsArray = jObj.optJSONArray("payload");
		List<PreBookedTrip> trips = new ArrayList<PreBookedTrip>();
		// A missing or non-array "payload" leaves tripsArray null and yields an empty list;
		// entries that PreBookedTrip.fromJson turns into null are dropped.
		for (int i = 0; tripsArray != null && i < tripsArray.length(); i++) {
			PreBookedTrip t = PreBookedTrip.fromJson(tripsArray.optJSONObject(i));
			if (t != null) {
				trips.add(t);
			}
		}

		return new GetPreBookedTripsResponse(trips);
	}
	
	public List<PreBookedTrip> getTrips() {
		return trips;
	}
	
}
