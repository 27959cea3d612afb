/*
 * Describes a pickup zone: an airports discount, an optional AirportFromFares and an ordered list
 * of SnapTo entries, filled by fromJson or rebuilt from a Parcel. getFirstSnapTo exposes only the
 * head of that list, so the order of the JSON array decides which entry callers get.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.utils.GsonSerializable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickupZone implements Parcelable, GsonSerializable {
	
	private static final String JSON_KEY_AIRPORTS_DISCOUNT = "airportsDiscount";
	private static final String JSON_KEY_AIRPORT = "airport";

	private static final String JSON_KEY_SNAP_TO = "snapTo";
	private double airportsDiscount;
	private AirportFromFares airportFromFares;
	/**
	 * Starts empty so addSnapTo works on a fresh zone; the Parcel constructor replaces it with the
	 * list it reads.
	 */
	private List<SnapTo> snapTos = new ArrayList<SnapTo>();
	
	public PickupZone() {}
	
	/**
	 * Must mirror writeToParcel: discount, airport, then the snap-to list.
	 */
	public PickupZone(final Parcel in) {
		airportsDiscount = in.readDouble();
		airportFromFares = in.readParcelable(AirportFromFares.class.getClassLoader());
		snapTos = in.readArrayList(SnapTo.class.getClassLoader());
	}
	
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeDouble(airportsDiscount);
		dest.writeParcelable(airportFromFares, flags);
		dest.writeList(snapTos);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<PickupZone> CREATOR = new Parcelable.Creator<PickupZone>() {
		@Override
		public PickupZone createFromParcel(final Parcel source) {
			return new PickupZone(source);
		}
		
		@Override
		public PickupZone[] newArray(final int size) {
			return new PickupZone[size];
		}
	};
	
	public double getAirportsDiscount() {
		return airportsDiscount;
	}
	
	public void setAirportFromFares(final AirportFromFares airportFromFares) {
		this.airportFromFares = airportFromFares;
	}
	
	public AirportFromFares getAirportFromFares() {
		return airportFromFares;
	}
	
	public void addSnapTo(final SnapTo snapTo) {
		snapTos.add(snapTo);
	}
	
	public SnapTo getFirstSnapTo() {
		// Returns null rather than throwing when nothing was added.
		return snapTos.isEmpty() ? null : snapTos.get(0); 
	}

	public static PickupZone fromJson(JSONObject jsonZone) {
		PickupZone result = new PickupZone();
		// A missing or non-numeric discount falls back to 0.
		result.airportsDiscount = jsonZone.optDouble(JSON_KEY_AIRPORTS_DISCOUNT, 0);
		// Parsed only when the key exists; otherwise the field stays null.
		result.setAirportFromFares(jsonZone.has(JSON_KEY_AIRPORT) ? 
				AirportFromFares.fromJson(jsonZone.optJSONObject(JSON_KEY_AIRPORT)) : null);
		JSONArray jsonSnapTos = jsonZone.optJSONArray(JSON_KEY_SNAP_TO);
		// A missing or non-array value gives length 0, leaving the list empty.
		int length = jsonSnapTos == null ? 0 : jsonSnapTos.length();
		for (int i = 0; i < length; i++) {
			SnapTo snapTo = SnapTo.fromJson(jsonSnapTos.optJSONObject(i));
			// Entries that SnapTo.fromJson turns into null are dropped, so list positions need not
			// match array indices.
			if (snapTo != null) {
				result.addSnapTo(snapTo);
			}
		}
		return result;
	}
			
	@Override
	public String toString() {
		return "airportsDiscount: " + airportsDiscount +
				" airportFromFares: " + airportFromFares;
	}
}
