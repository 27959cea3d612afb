/*
 * Holds fares in two levels: a map from service type to PlaceFares, each mapping a place code to a
 * PlaceFare, so getPlaceFare(serviceType, placeCode) does two lookups and returns null when either
 * level lacks the key. fromJson treats every non-empty top-level key as a service type, and each
 * value's "airport" and "train_station" objects as code-to-fare tables merged into one map. Both
 * map types are parceled as a count followed by key and value pairs, and both Parcel constructors
 * read that same layout back.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Simple value object to carry the fares for places
 *
 */
public class PlacesFares implements Parcelable {
	/**
	 * Null until putPlaceFares stores a non-null value; after a Parcel round trip it is an empty
	 * map instead of null.
	 */
	private Map<String, PlaceFares> serviceTypeFares;
	
	public PlacesFares() {}
	
	public PlacesFares(Parcel in) {
		int count = in.readInt();
		serviceTypeFares = new HashMap<String, PlaceFares>(count);
		// Reads exactly the count written first, each key before its value. Example: two entries
		// are written as 2, key1, fares1, key2, fares2.
		while (count-- > 0) {
			serviceTypeFares.put(in.readString(), (PlaceFares) in.readParcelable(PlaceFares.class.getClassLoader()));
		}
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null map writes a count of 0, which the Parcel constructor turns into an empty map.
		dest.writeInt(serviceTypeFares == null ? 0 : serviceTypeFares.size());
		if (serviceTypeFares != null) {
			for (Map.Entry<String, PlaceFares> entry : serviceTypeFares.entrySet()) {
				dest.writeString(entry.getKey());
				dest.writeParcelable(entry.getValue(), flags);
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<PlacesFares> CREATOR = new Parcelable.Creator<PlacesFares>() {
		@Override
		public PlacesFares createFromParcel(Parcel source) {
			return new PlacesFares(source);
		}
		
		@Override
		public PlacesFares[] newArray(int size) {
			return new PlacesFares[size];
		}
	};
	
	public PlaceFares getPlaceFares(String serviceType) {
		return serviceTypeFares == null ? null : serviceTypeFares.get(serviceType);
	}
	
	public PlaceFare getPlaceFare(String serviceType, String placeCode) {
		PlaceFares placeFares = getPlaceFares(serviceType);
		return placeFares == null ? null : placeFares.getPlaceFare(placeCode);
	}
	
	public void putPlaceFares(String serviceType, PlaceFares placeFares) {
		// A null value is dropped, so a service type whose JSON value was not an object never
		// enters the map; a repeated service type replaces the earlier entry.
		if (placeFares != null) {
			if (serviceTypeFares == null) {
				serviceTypeFares = new HashMap<String, PlaceFares>();
			}
			serviceTypeFares.put(serviceType, placeFares);
		}
	}
	
	public static PlacesFares fromJson(JSONObject jsonObject) {
		PlacesFares result = null;
		if (jsonObject != null) {
			result = new PlacesFares();
			Iterator<String> jsonKeys = jsonObject.keys();
			String key;
			while (jsonKeys.hasNext()) {
				key = jsonKeys.next();
				if (!TextUtils.isEmpty(key)) {
					result.putPlaceFares(key, PlaceFares.fromJson(jsonObject.optJSONObject(key)));
				}
			}
		}
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("mapServiceTypesPlaceFares: ").append(serviceTypeFares);
		return builder.toString();
	}

	/**
	 * Pairs a place code with its fare; the code also serves as its key inside PlaceFares.
	 */
	public static class PlaceFare implements Parcelable {
		private String code;
		private double fare;
		
		public PlaceFare() {}
		
		public PlaceFare(String code, double fare) {
			this.code = code;
			this.fare = fare;
		}
		
		public PlaceFare(Parcel in) {
			code = in.readString();
			fare = in.readDouble();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(code);
			dest.writeDouble(fare);
		}

		@Override
		public int describeContents() {
			return 0;
		}
		
		public static final Parcelable.Creator<PlaceFare> CREATOR = new Parcelable.Creator<PlaceFare>() {
			@Override
			public PlaceFare createFromParcel(Parcel source) {
				return new PlaceFare(source);
			}
			
			@Override
			public PlaceFare[] newArray(int size) {
				return new PlaceFare[size];
			}
		};

		public String getCode() {
			return code;
		}

		public double getFare() {
			return fare;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("code: ").append(code);
			builder.append(" fare: ").append(fare);
			return builder.toString();
		}
	}
	
	public static class PlaceFares implements Parcelable {
		private Map<String, PlaceFare> fares;
		
		public PlaceFares() {}
		
		public PlaceFares(Parcel in) {
			int count = in.readInt();
			fares = new HashMap<String, PlaceFare>(count);
			while (count-- > 0) {
				fares.put(in.readString(), (PlaceFare) in.readParcelable(PlaceFare.class.getClassLoader()));
			}
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(fares == null ? 0 : fares.size());
			if (fares != null) {
				for (Map.Entry<String, PlaceFare> entry : fares.entrySet()) {
					dest.writeString(entry.getKey());
					dest.writeParcelable(entry.getValue(), flags);
				}
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}
		
		public static final Parcelable.Creator<PlaceFares> CREATOR = new Parcelable.Creator<PlaceFares>() {
			@Override
			public PlaceFares createFromParcel(Parcel source) {
				return new PlaceFares(source);
			}
			
			@Override
			public PlaceFares[] newArray(int size) {
				return new PlaceFares[size];
			}
		};
		
		public PlaceFare getPlaceFare(String placeCode) {
			return fares == null ? null : fares.get(placeCode);
		}
		
		public void addPlaceFare(PlaceFare placeFare) {
			if (placeFare != null) {
				if (fares == null) {
					fares = new HashMap<String, PlaceFare>();
				}
				// Keyed by the fare's own code, so a later fare with the same code replaces the
				// earlier one.
				fares.put(placeFare.getCode(), placeFare);
			}
		}
		
		public static PlaceFares fromJson(JSONObject jsonObject) {
			PlaceFares result = null;
			if (jsonObject != null) {
				result = new PlaceFares();
				// Missing or non-object sections are skipped, giving an empty PlaceFares rather
				// than null.
				JSONObject jsonAirport = jsonObject.optJSONObject("airport");
				if (jsonAirport != null) {
					Iterator<String> jsonKeys = jsonAirport.keys();
					String key;
					while (jsonKeys.hasNext()) {
						key = jsonKeys.next();
						if (!TextUtils.isEmpty(key)) {
							// A non-numeric fare value falls back to 0.
							result.addPlaceFare(new PlaceFare(key, jsonAirport.optDouble(key, 0)));
						}
					}
				}
				// Train-station fares go into the same map after airport fares, so a code present
				// in both keeps the train-station fare. Example:
				// {"airport":{"X":30},"train_station":{"X":12}} yields X mapped to 12.0.
				JSONObject jsonTrainStation = jsonObject.optJSONObject("train_station");
				if (jsonTrainStation != null) {
					Iterator<String> jsonKeys = jsonTrainStation.keys();
					String key;
					while (jsonKeys.hasNext()) {
						key = jsonKeys.next();
						if (!TextUtils.isEmpty(key)) {
							result.addPlaceFare(new PlaceFare(key, jsonTrainStation.optDouble(key, 0)));
						}
					}
				}
			}
			return result;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("mapPlaceFares: ").append(fares);
			return builder.toString();
		}
	}
}
