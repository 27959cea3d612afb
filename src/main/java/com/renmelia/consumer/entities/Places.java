/*
 * Wraps a lazily created list of Place entries parsed from a JSON array or restored from a Parcel,
 * and answers lookups by linear scan: all places of a category, optionally only usable ones, or
 * the first place whose code matches ignoring case. Each Place keeps its category as raw text and
 * maps it to PlaceCategory on every read, with unmatched text falling to UNKNOWN. Missing JSON
 * coordinates become NaN, which makes a place unusable.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.GsonSerializable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Simple value object to carry a list of places
 *
 */
public class Places implements Parcelable, GsonSerializable {
	/**
	 * Stays null until the first non-null addPlace or a Parcel read, so every reader checks for
	 * null first.
	 */
	private ArrayList<Place> listPlaces;
	
	public Places() {}
	
	public Places(Parcel in) {
		// createTypedArrayList pairs with writeTypedList in writeToParcel.
		listPlaces = in.createTypedArrayList(Place.CREATOR);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(listPlaces);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<Places> CREATOR = new Parcelable.Creator<Places>() {
		@Override
		public Places createFromParcel(Parcel source) {
			return new Places(source);
		}
		
		@Override
		public Places[] newArray(int size) {
			return new Places[size];
		}
	};
	
	/**
	 * Find all {@link com.renmelia.consumer.entities.Places.Place}s matching the required
	 * category, using a linear scan of {@code listPlaces}
	 * @param category the category to match
	 * @param usableOnly whether to keep only usable places
	 * @return the {@link com.renmelia.consumer.entities.Places.Place}s for the given category
	 */
	public List<Place> getPlacesByCategory(Place.PlaceCategory category, boolean usableOnly) {
		List<Place> result = new ArrayList<Place>();
		if (listPlaces != null) {
			for (Place place : listPlaces) {
				// Null entries are skipped; the comparison goes through getCategory, so a stored
				// "airport" matches AIRPORT.
				if (place != null && place.getCategory() == category) {
					// With usableOnly false every place of the category is kept; with true only
					// those with a non-empty name and both coordinates.
					if (!usableOnly || place.isUsable()) {
						result.add(place);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Find a {@link com.renmelia.consumer.entities.Places.Place} matching the required
	 * code (ignoring case), using a linear scan of {@code listPlaces}
	 * @param code the code to match
	 * @return the {@link com.renmelia.consumer.entities.Places.Place} for the code, or null
	 */
	public Place findPlaceByCode(String code) {
		// A null or empty code returns null without scanning.
		if (listPlaces != null && !TextUtils.isEmpty(code)) {
			for (Place place : listPlaces) {
				// The first match wins, so with duplicate codes later entries are never returned.
				if (place != null && code.equalsIgnoreCase(place.getCode())) {
					return place;
				}
			}
		}
		return null;
	}
	
	public void addPlace(Place place) {
		// Null places are ignored, which lets fromJson pass through the null that Place.fromJson
		// returns for a non-object array entry.
		if (place != null) {
			if (listPlaces == null) {
				listPlaces = new ArrayList<Place>();
			}
			listPlaces.add(place);
		}
	}

	public static Places fromJson(JSONArray jsonListPlaces) {
		Places result = new Places();
		// A null array yields an empty Places whose list is still null.
		int length = jsonListPlaces == null ? 0 : jsonListPlaces.length();
		for (int i = 0; i < length; i++) {
			result.addPlace(Place.fromJson(jsonListPlaces.optJSONObject(i)));
		}
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("listPlaces: ").append(listPlaces);
		return builder.toString();
	}
	
	public static class Place implements Parcelable, GsonSerializable {
		private static final String JSON_KEY_CODE = "code";
		private static final String JSON_KEY_NAME = "name";
		private static final String JSON_KEY_CATEGORY = "category";
		private static final String JSON_KEY_LATITUDE = "latitude";
		private static final String JSON_KEY_LONGITUDE = "longitude";
		
		private String code;
		private String name;
		private String category;
		private double latitude;
		private double longitude;
		
		public Place() {}

		/**
		 * Reads code, name, category, latitude and longitude in the order writeToParcel writes
		 * them.
		 */
		public Place(Parcel in) {
			code = in.readString();
			name = in.readString();
			category = in.readString();
			latitude = in.readDouble();
			longitude = in.readDouble();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(code);
			dest.writeString(name);
			dest.writeString(category);
			dest.writeDouble(latitude);
			dest.writeDouble(longitude);
		}

		@Override
		public int describeContents() {
			return 0;
		}
		
		public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
			@Override
			public Place createFromParcel(Parcel source) {
				return new Place(source);
			}
			
			@Override
			public Place[] newArray(int size) {
				return new Place[size];
			}
		};
		
		public boolean hasCode() {
			return !TextUtils.isEmpty(code);
		}
		
		public String getCode() {
			return code;
		}
		
		public boolean hasName() {
			return !TextUtils.isEmpty(name);
		}
		
		public String getName() {
			return name;
		}
		
		public PlaceCategory getCategory() {
			// Parsed on each call rather than cached; an empty or unrecognised string gives
			// UNKNOWN.
			return PlaceCategory.fromString(category);
		}
		
		public double getLatitude() {
			return latitude;
		}
		
		public double getLongitude() {
			return longitude;
		}
		
		public boolean hasCoordinates() {
			// NaN marks a missing coordinate; a Place from the no-arg constructor holds 0.0 for
			// both and so counts as having coordinates.
			return !Double.isNaN(latitude) &&
					!Double.isNaN(longitude);
		}
		
		public HailoGeocodeAddress toGeocodeAddress() {
			final HailoGeocodeAddress geocodeAddress = 
					new HailoGeocodeAddress(
							getName(), 
							getLatitude(), 
							getLongitude());
			// The place-name field is added only for a non-empty name, while the constructor
			// always receives getName().
			if (hasName()) {
				geocodeAddress.putField(HailoGeocodeAddress.PLACE_NAME, getName());
			}
			geocodeAddress.setSource("hailoPlaces");
			return geocodeAddress;
		}
		
		public boolean isUsable() {
			// the code is not checked
			return hasName() && hasCoordinates();
		}
		
		public static Place fromJson(JSONObject jsonObject) {
			Place result = null;
			if (jsonObject != null) {
				result = new Place();
				// optString yields an empty string for a missing key, so code, name and category
				// are never null here; a missing name makes hasName false.
				result.code = jsonObject.optString(JSON_KEY_CODE);
				result.name = jsonObject.optString(JSON_KEY_NAME);
				result.category = jsonObject.optString(JSON_KEY_CATEGORY);
				// Example: an object without "latitude" stores NaN, so hasCoordinates and isUsable
				// both return false.
				result.latitude = jsonObject.optDouble(JSON_KEY_LATITUDE, Double.NaN);
				result.longitude = jsonObject.optDouble(JSON_KEY_LONGITUDE, Double.NaN);
			}
			return result;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("code: ").append(code);
			builder.append(" name: ").append(name);
			builder.append(" category: ").append(category);
			builder.append(" latitude: ").append(latitude);
			builder.append(" longitude: ").append(longitude);
			return builder.toString();
		}

		public enum PlaceCategory {
			UNKNOWN, AIRPORT, TRAIN_STATION;
			
			public static PlaceCategory fromString(String token) {
				for (PlaceCategory category : values()) {
					// Case-insensitive, so "Train_Station" gives TRAIN_STATION; a null token
					// matches nothing and falls to UNKNOWN.
					if (category.name().equalsIgnoreCase(token)) {
						return category;
					}
				}
				return UNKNOWN; 
			}
		}
	}
}
