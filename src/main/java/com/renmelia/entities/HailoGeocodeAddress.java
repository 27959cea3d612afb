/*
 * Holds one geocoded address as a formatted string, a coordinate pair, a location type, an
 * optional list of place types and a string map of named address parts keyed by the constants
 * below. Factory and populate methods fill that map from an Android Address, Google geocoder JSON,
 * OSM JSON or a camelCase JSON form. Other methods write it to and read it from Parcel, JSON,
 * SharedPreferences under a caller prefix, and ContentValues/Cursor columns with coordinates
 * scaled by 1E6. putField is the central writer: an empty or null value deletes the key instead of
 * storing it. The JSON, preference and cursor read paths go through setFieldsFromJson, which
 * replaces the whole map.
 */
package com.renmelia.entities;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.GeocodeAddressFormatter;
import com.renmelia.utils.GsonSerializable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HailoGeocodeAddress implements Parcelable, GsonSerializable {

	/**
	 * Quality of the coordinate fix. fromName matches names ignoring case and returns UNKNOWN for
	 * null or any unmatched text, so stored or remote values never make it throw.
	 */
	public static enum LocationType implements GsonSerializable {
		UNKNOWN, APPROXIMATE, GEOMETRIC_CENTER, RANGE_INTERPOLATED, ROOFTOP;

		public static LocationType fromName(String name) {
			for (LocationType type : values()) {
				if (type.name().equalsIgnoreCase(name))
					return type;
			}
			return UNKNOWN;
		}
	}

	private static final String TAG = HailoGeocodeAddress.class.getSimpleName();

	/**
	 * Sentinel for "no coordinate". Double.MIN_VALUE is the smallest positive double, not a
	 * negative number. hasValidLocation compares against it with an exact !=, and the JSON, OSM
	 * and camelCase readers fall back to it when a coordinate key is absent.
	 */
	public static final double LAT_LON_INVALID_VALUE = Double.MIN_VALUE;

	/**
	 * Keys of the fields map, shared by every reader and writer below. Renaming one changes what
	 * is stored in preferences, cursors and JSON under that key.
	 */
	public static final String BUILDING_NAME = "building_name";
	public static final String REFINEMENT = "refinement";
	public static final String NUMBER = "number";
	public static final String ESTABLISHMENT = "establishment";
	public static final String STREET_NAME = "street_name";
	public static final String STREET_NAME_SHORT = "street_name_short";
	public static final String SUBLOCALITY_LEVEL_4 = "sublocality_level_4";
	public static final String SUBLOCALITY_LEVEL_3 = "sublocality_level_3";
	public static final String SUBLOCALITY_LEVEL_2 = "sublocality_level_2";
	public static final String SUBLOCALITY_LEVEL_1 = "sublocality_level_1";
	public static final String NEIGHBORHOOD = "neighborhood";
	public static final String SUBLOCALITY = "sublocality";
	public static final String LOCALITY = "locality";
	public static final String LOCALITIES_SEQ = "localitiesSeq";
	public static final String ADMINISTRATIVE_AREA_LEVEL_1 = "administrative_area_level_1";
	public static final String ADMINISTRATIVE_AREA_LEVEL_2 = "administrative_area_level_2";
	public static final String ADMINISTRATIVE_AREA_LEVEL_3 = "administrative_area_level_3";
	public static final String POSTAL_CODE = "postal_code";
	public static final String COUNTRY_NAME = "country_name";
	public static final String COUNTRY_CODE = "country_code";
	public static final String FORMATTED_ADDRESS = "formatted_address";
	public static final String CLOSEST_CROSS_STREET = "closest_xstreet";
	public static final String SECOND_CROSS_STREET = "second_cross_street";
	public static final String PLACE_NAME = "place_name";
	public static final String SOURCE = "source";

	/**
	 * Key under which place types appear in JSON. They are kept in the separate googlePlaceTypes
	 * list, never in the fields map.
	 */
	public static final String GOOGLE_PLACE_TYPES = "googlePlaceTypes";

	public static final String SOURCE_GOOGLE = "google";
	public static final String SOURCE_OSM = "osm";
	public static final String SOURCE_HAILO = "hailo";
	public static final String SOURCE_HAILO_PLACES = "hailoPlaces";
	public static final String SOURCE_GOOGLE_PLACES = "googlePlaces";
	public static final String SOURCE_GOOGLE_PLACES_SEARCH = "googlePlacesSearch";
	public static final String SOURCE_PLATFORM_GOOGLE = "platformGoogle";

	/**
	 * Candidate OSM keys are tried in list order by setFirstNonEmptyOsmValue, so earlier entries
	 * win when several are present.
	 */
	private static final List<String> OSM_BUILDING_KEYS = Arrays.asList("building", "attraction", "bank", "bar", "cafe",
			"cinema", "clinic", "convenience", "dentist", "doctors", "embassy", "hospital", "house", "hotel", "library",
			"nightclub", "nursing_home", "pharmacy", "place_of_worship", "pub", "restaurant", "school", "theatre",
			"townhall", "university");
	private static final List<String> OSM_STREET_NAME_KEYS = Arrays.asList("road", "pedestrian", "footway");
	private static final List<String> OSM_NEIGHBOURHOOD_KEYS = Arrays.asList("neighbourhood", "city_district");
	private static final List<String> OSM_LOCALITY_KEYS = Arrays.asList("city", "town");
	/**
	 * Keys that hasAddressData ignores, so an address holding only a source tag counts as empty.
	 */
	private static final Set<String> NON_ADDRESS_FIELDS = new HashSet<String>(Arrays.asList(SOURCE));

	/**
	 * Top-level keys read by fromJson. The field map sits nested under FIELDS_KEY.
	 */
	private static final String FORMATTED_ADDRESS_KEY = "formattedAddress";
	private static final String LATITUDE_KEY = "latitude";
	private static final String LONGITUDE_KEY = "longitude";
	private static final String FIELDS_KEY = "fields";

	private String formattedAddress;
	private double latitude = LAT_LON_INVALID_VALUE;
	private double longitude = LAT_LON_INVALID_VALUE;
	/**
	 * Field values written through putField are never empty. setFieldsFromJson stores values as it
	 * reads them and skips that check.
	 */
	private HashMap<String, String> fields = new HashMap<String, String>();
	private LocationType locationType = LocationType.UNKNOWN;
	/**
	 * Stays null rather than empty when no types are known, as setGooglePlaceTypesFromJson only
	 * creates the list on its first non-empty entry.
	 */
	private List<String> googlePlaceTypes;

	public HailoGeocodeAddress() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes: string, two doubles, pair count, key/value
	 * pairs, location type name, string list. Any change to one side must be mirrored in the
	 * other.
	 */
	public HailoGeocodeAddress(Parcel in) {
		this.formattedAddress = in.readString();
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
		int numFields = in.readInt();
		for (int i = 0; i < numFields; ++i) {
			this.fields.put(in.readString(), in.readString());
		}
		this.locationType = LocationType.fromName(in.readString());
		this.googlePlaceTypes = in.createStringArrayList();
	}

	public HailoGeocodeAddress(String formattedAddr, double latitude, double longitude) {
		this.formattedAddress = formattedAddr;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Returns null for null input. Absent coordinates become LAT_LON_INVALID_VALUE and
	 * formattedAddress stays null. Location type is not read and keeps UNKNOWN.
	 */
	public static HailoGeocodeAddress fromJson(JSONObject json) {
		HailoGeocodeAddress ret = null;
		if (json != null) {
			ret = new HailoGeocodeAddress();
			ret.setFieldsFromJson(json.optJSONObject(FIELDS_KEY));
			ret.formattedAddress = json.optString(FORMATTED_ADDRESS_KEY, null);
			ret.setLatitude(json.optDouble(LATITUDE_KEY, LAT_LON_INVALID_VALUE));
			ret.setLongitude(json.optDouble(LONGITUDE_KEY, LAT_LON_INVALID_VALUE));
		}
		return ret;
	}

	/**
	 * Null or empty text gives null. Malformed text makes the JSONObject constructor throw
	 * JSONException to the caller.
	 */
	public static HailoGeocodeAddress fromJsonString(String json) throws JSONException {
		if (json == null || json.length() == 0) {
			return null;
		}

		return HailoGeocodeAddress.fromJson(new JSONObject(json));
	}

	/**
	 * A null argument, or text that fails to parse, is logged and leaves the current map
	 * untouched, because setFieldsFromJson is never reached.
	 */
	public void setFieldsFromJsonString(String json) {
		if (json != null) {
			try {
				setFieldsFromJson(new JSONObject(json));
			} catch (JSONException e) {
				FileLogger.logErrorException(TAG, "Could not populate from  fields json: " + json, e);
			}
		}
	}

	/**
	 * The map is replaced before anything is read, so a null json still empties it. If getString
	 * throws partway, entries read before the failure stay and the rest are lost. The place-types
	 * key is routed to the list instead of the map.
	 */
	public void setFieldsFromJson(JSONObject json) {
		fields = new HashMap<String, String>();
		if (json != null) {
			try {
				for (@SuppressWarnings("unchecked")
				Iterator<String> iter = (Iterator<String>) json.keys(); iter.hasNext();) {
					String key = iter.next();
					if (key.equals(GOOGLE_PLACE_TYPES)) {
						setGooglePlaceTypesFromJson(json.optJSONArray(GOOGLE_PLACE_TYPES));
					} else {
						fields.put(key, json.getString(key));
					}
				}
			} catch (JSONException e) {
				FileLogger.logErrorException(TAG, "Could not read fields as json map", e);
			}
		}
	}

	public String toJsonString() {
		JSONObject json = toJsonObject();
		return json == null ? null : json.toString();
	}

	/**
	 * Serializes only the field map and the place types, not the formatted address, coordinates or
	 * location type. The object is created lazily, so an address with no fields and no types
	 * yields null. Example: fields {number: "10"} and no types give {"number":"10"}.
	 */
	public JSONObject toJsonObject() {
		JSONObject json = null;

		for (String key : fields.keySet()) {
			try {
				if (json == null)
					json = new JSONObject();
				json.put(key, fields.get(key));
			} catch (JSONException e) {
				FileLogger.logErrorException(TAG, "Could not add field:" + key + " to json map", e);
			}
		}

		// An empty list is skipped, which matches setGooglePlaceTypesFromJson turning an absent
		// array back into null.
		if (googlePlaceTypes != null && !googlePlaceTypes.isEmpty()) {
			try {
				if (json == null)
					json = new JSONObject();
				json.put(GOOGLE_PLACE_TYPES, new JSONArray(googlePlaceTypes));
			} catch (JSONException e) {
				FileLogger.logErrorException(TAG, "Could not add field:" + GOOGLE_PLACE_TYPES + " to json map", e);
			}
		}

		return json;
	}

	public static final Parcelable.Creator<HailoGeocodeAddress> CREATOR = new Parcelable.Creator() {
		public HailoGeocodeAddress createFromParcel(Parcel in) {
			return new HailoGeocodeAddress(in);
		}

		public HailoGeocodeAddress[] newArray(int size) {
			return new HailoGeocodeAddress[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order is the contract the Parcel constructor depends on.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(formattedAddress);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		// The count goes first so the reader knows how many key/value pairs follow.
		out.writeInt(fields.size());
		for (String key : fields.keySet()) {
			out.writeString(key);
			out.writeString(fields.get(key));
		}
		out.writeString(locationType.name());
		out.writeStringList(googlePlaceTypes);
	}

	/**
	 * Empty or null values remove the key. Example: putField(NUMBER, "") deletes any stored
	 * number. The Android, OSM and camelCase readers rely on this to pass through possibly-null
	 * getters without storing blanks.
	 */
	public void putField(String key, String val) {
		if (TextUtils.isEmpty(val)) {
			fields.remove(key);
		} else {
			fields.put(key, val);
		}
	}

	public String getField(String key) {
		return fields.get(key);
	}

	public String getFormattedAddress() {
		return formattedAddress;
	}

	public void setFormattedAddress(String formattedAddress) {
		this.formattedAddress = formattedAddress;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * A null argument leaves both coordinates unchanged.
	 */
	public void setLatLng(LatLng latlng) {
		if (latlng != null) {
			this.latitude = latlng.latitude;
			this.longitude = latlng.longitude;
		}
	}

	/**
	 * Builds a new LatLng on each call without checking hasValidLocation, so sentinel values pass
	 * straight through.
	 */
	public LatLng getLatLng() {
		return new LatLng(latitude, longitude);
	}

	/**
	 * An exact 0.0 on either axis also counts as no location, as does the MIN_VALUE sentinel.
	 */
	public boolean hasValidLocation() {
		return this.latitude != LAT_LON_INVALID_VALUE && this.longitude != LAT_LON_INVALID_VALUE
				&& this.latitude != 0.0d && this.longitude != 0.0d;
	}

	public LocationType getLocationType() {
		return locationType;
	}

	public void setLocationType(LocationType locationType) {
		this.locationType = locationType;
	}

	/**
	 * The source is stored in the field map under SOURCE, so it travels with every serialization
	 * of the fields but is ignored by hasAddressData.
	 */
	public String getSource() {
		return getField(SOURCE);
	}

	public void setSource(String source) {
		putField(SOURCE, source);
	}

	public void setGooglePlaceTypes(List<String> googlePlaceTypes) {
		this.googlePlaceTypes = googlePlaceTypes;
	}

	/**
	 * Always resets the list first. Entries that optString turns into empty strings are skipped,
	 * so the result is either null or a non-empty list.
	 */
	public void setGooglePlaceTypesFromJson(JSONArray jsonTypes) {
		googlePlaceTypes = null;
		if (jsonTypes != null) {
			int numTypes = jsonTypes.length();
			for (int i = 0; i < numTypes; ++i) {
				String type = jsonTypes.optString(i);
				if (!TextUtils.isEmpty(type)) {
					if (googlePlaceTypes == null) {
						googlePlaceTypes = new ArrayList<String>();
					}
					googlePlaceTypes.add(type);
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("formattedAddr: " + this.formattedAddress);
		sb.append(" lat: " + this.latitude);
		sb.append(" lon: " + this.longitude);
		sb.append(" locationType: " + this.locationType);
		for (String key : fields.keySet()) {
			sb.append(" " + key + ": " + fields.get(key));
		}
		// Prints "null" when no types are held.
		sb.append(" " + GOOGLE_PLACE_TYPES + ": " + googlePlaceTypes);
		return sb.toString();
	}

	/**
	 * Suffixes appended to a caller prefix so several addresses can share one preferences file.
	 * Values already saved are found only under these exact strings.
	 */
	private static final String PREFERENCE_KEY_FORMATTED_ADDRESS = "preference_key_formatted_address";
	private static final String PREFERENCE_KEY_LATITUDE = "preferene_key_latitude";
	private static final String PREFERENCE_KEY_LONGITUDE = "preferene_key_longitude";
	private static final String PREFERENCE_KEY_FIELDS_MAP = "preferene_key_fields_map";
	private static final String PREFERENCE_KEY_LOCATION_TYPE = "preference_key_location_type";

	/**
	 * Only stages the writes; the caller must commit or apply the editor. Coordinates are stored
	 * as decimal strings.
	 */
	public void saveToPreferences(String prefix, SharedPreferences.Editor editor) {
		editor.putString(prefix + PREFERENCE_KEY_FORMATTED_ADDRESS, formattedAddress);
		editor.putString(prefix + PREFERENCE_KEY_LATITUDE, String.valueOf(latitude));
		editor.putString(prefix + PREFERENCE_KEY_LONGITUDE, String.valueOf(longitude));
		// The stored JSON holds the field map and place types, and may be null when both are
		// empty.
		editor.putString(prefix + PREFERENCE_KEY_FIELDS_MAP, toJsonString());
		editor.putString(prefix + PREFERENCE_KEY_LOCATION_TYPE, locationType.name());
	}

	/**
	 * Returns null when no formatted address and no address field were stored, so coordinates or a
	 * source alone do not produce a result. An empty stored location type yields UNKNOWN.
	 */
	public static HailoGeocodeAddress loadFromPreferences(String prefix, SharedPreferences prefs) {
		HailoGeocodeAddress addr = new HailoGeocodeAddress();
		addr.setFormattedAddress(prefs.getString(prefix + PREFERENCE_KEY_FORMATTED_ADDRESS, null));
		// Absent coordinate keys fall back to these fixed default strings rather than to
		// LAT_LON_INVALID_VALUE. A stored string that is not a number makes parseDouble throw
		// NumberFormatException.
		addr.setLatitude(Double.parseDouble(prefs.getString(prefix + PREFERENCE_KEY_LATITUDE, "51.486505")));
		addr.setLongitude(Double.parseDouble(prefs.getString(prefix + PREFERENCE_KEY_LONGITUDE, "-0.08880")));
		addr.setFieldsFromJsonString(prefs.getString(prefix + PREFERENCE_KEY_FIELDS_MAP, null));
		addr.setLocationType(LocationType.fromName(prefs.getString(prefix + PREFERENCE_KEY_LOCATION_TYPE, "")));

		if (!addr.hasAddressData()) {
			addr = null;
		}

		return addr;
	}

	/**
	 * Removes the same five prefixed keys that saveToPreferences writes. The caller commits the
	 * editor.
	 */
	public static void clearPreferences(String prefix, SharedPreferences.Editor editor) {
		editor.remove(prefix + PREFERENCE_KEY_FORMATTED_ADDRESS);
		editor.remove(prefix + PREFERENCE_KEY_LATITUDE);
		editor.remove(prefix + PREFERENCE_KEY_LONGITUDE);
		editor.remove(prefix + PREFERENCE_KEY_FIELDS_MAP);
		editor.remove(prefix + PREFERENCE_KEY_LOCATION_TYPE);
	}

	/**
	 * Maps Android Address getters onto field keys. Getters returning null or empty simply leave
	 * their key absent through putField. A null ll keeps the sentinel coordinates. The address
	 * itself must not be null.
	 */
	public static HailoGeocodeAddress fromAndroidAddress(Address address, LatLng ll) {
		HailoGeocodeAddress hailoAddr = new HailoGeocodeAddress();
		hailoAddr.setLatLng(ll);

		hailoAddr.putField(HailoGeocodeAddress.BUILDING_NAME, address.getPremises());
		hailoAddr.putField(HailoGeocodeAddress.NUMBER, address.getSubThoroughfare());
		hailoAddr.putField(HailoGeocodeAddress.STREET_NAME, address.getThoroughfare());
		// Android gives no short street form, so the full thoroughfare fills both street keys.
		hailoAddr.putField(HailoGeocodeAddress.STREET_NAME_SHORT, address.getThoroughfare());
		hailoAddr.putField(HailoGeocodeAddress.ADMINISTRATIVE_AREA_LEVEL_1, address.getAdminArea());
		hailoAddr.putField(HailoGeocodeAddress.ADMINISTRATIVE_AREA_LEVEL_2, address.getSubAdminArea());
		hailoAddr.putField(HailoGeocodeAddress.POSTAL_CODE, address.getPostalCode());
		hailoAddr.putField(HailoGeocodeAddress.COUNTRY_NAME, address.getCountryName());
		hailoAddr.putField(HailoGeocodeAddress.COUNTRY_CODE, address.getCountryCode());

		// inferred fields
		hailoAddr.putField(HailoGeocodeAddress.LOCALITY, address.getLocality());
		hailoAddr.putField(HailoGeocodeAddress.SUBLOCALITY, address.getSubLocality());
		// Neighbourhood and sublocality receive the same value here.
		hailoAddr.putField(HailoGeocodeAddress.NEIGHBORHOOD, address.getSubLocality());
		if (TextUtils.isEmpty(address.getPostalCode()) && TextUtils.isEmpty(address.getSubLocality())) {
			// try to assign ADMINISTRATIVE_AREA_LEVEL_3 from the second address
			// line if there is no postal code and no sublocality
			if (address.getMaxAddressLineIndex() >= 1) {
				hailoAddr.putField(HailoGeocodeAddress.ADMINISTRATIVE_AREA_LEVEL_3, address.getAddressLine(1));
			}
		}

		// take the street number from the first address line when it is
		// missing
		if (TextUtils.isEmpty(address.getSubThoroughfare()) && address.getMaxAddressLineIndex() >= 0
				&& address.getAddressLine(0) != null) {
			// Example: "12 High Street" splits into ["12", "High", "Street"]. Its first part
			// starts with a digit, so NUMBER becomes "12". "12A Road" gives "12A", because the
			// pattern checks only the first character. A single-token line is ignored.
			String[] parts = address.getAddressLine(0).split(" ");
			// this handles case where they address line looks something like
			// 123 GoodStreet Anytown .. etc. It does not handle when
			// the subthoroughfare name appears after the street
			if (parts.length >= 2 && parts[0].matches("[0-9].*")) {
				hailoAddr.putField(HailoGeocodeAddress.NUMBER, parts[0]);
			}
		}

		// concatenate address lines and set the formatted address string to
		// this
		StringBuilder builder = new StringBuilder();
		// Joins all address lines with ", ". Example: lines "1 A St" and "Town" give "1 A St,
		// Town". With no lines the maximum index is -1, the loop never runs, and formattedAddress
		// keeps its earlier value.
		for (int i = 0; i <= address.getMaxAddressLineIndex(); ++i) {
			if (i > 0) {
				builder.append(", ");
			}
			builder.append(address.getAddressLine(i));
		}
		if (builder.length() > 0) {
			hailoAddr.setFormattedAddress(builder.toString());
		}

		// custom case to fill up extra keys from android address line component
		// information
		hailoAddr.putField(HailoGeocodeAddress.SUBLOCALITY_LEVEL_1, address.getSubLocality());
		hailoAddr.putField(HailoGeocodeAddress.SUBLOCALITY_LEVEL_2, address.getThoroughfare());
		hailoAddr.putField(HailoGeocodeAddress.SUBLOCALITY_LEVEL_3, address.getSubThoroughfare());
		hailoAddr.putField(HailoGeocodeAddress.SUBLOCALITY_LEVEL_4, address.getFeatureName());

		// if we have a line which contains locality and sublocation then parse
		// that from there
		String line1 = (address.getMaxAddressLineIndex() >= 1) ? address.getAddressLine(1) : null;
		String locality = address.getLocality();
		String sublocality = address.getSubLocality();
		int indexOfLocality = -1;
		if (!TextUtils.isEmpty(line1) && !TextUtils.isEmpty(locality)) {
			indexOfLocality = line1.indexOf(locality);
		}
		int indexOfSublocality = -1;
		if (indexOfLocality >= 0 && !TextUtils.isEmpty(sublocality)) {
			// The sublocality is searched for only from the locality's position onward, so it must
			// appear after the locality.
			indexOfSublocality = line1.indexOf(sublocality, indexOfLocality);
		}
		// Requires the sublocality to start past the end of the locality. Example: line1 "Foo Bar
		// Baz", locality "Foo", sublocality "Baz" give positions 0 and 8, and 8 > 3, so
		// LOCALITIES_SEQ becomes "Foo Bar " including the trailing space. Otherwise the plain
		// locality is used.
		if (indexOfLocality >= 0 && indexOfSublocality > (indexOfLocality + locality.length())) {
			hailoAddr.putField(HailoGeocodeAddress.LOCALITIES_SEQ,
					line1.substring(indexOfLocality, indexOfSublocality));
		} else {
			hailoAddr.putField(HailoGeocodeAddress.LOCALITIES_SEQ, address.getLocality());
		}

		return hailoAddr;
	}

	/**
	 * Coordinates are stored multiplied by 1E6, so 51.5 becomes 51500000.0. Location type is not
	 * written. The JSON column may be null. A null values argument is ignored.
	 */
	public void writeToContentValues(ContentValues values) {
		if (values != null) {
			values.put("formatedaddress", formattedAddress);
			values.put("latitude", latitude * 1E6);
			values.put("longitude", longitude * 1E6);
			values.put("address_fields_json_map", toJsonString());
		}
	}

	/**
	 * Reads the cursor's current row, so the caller must have positioned it. Coordinates are
	 * divided back by 1E6. Any exception, such as one from a missing column, is logged and yields
	 * null rather than a partial address.
	 */
	public static HailoGeocodeAddress fromCursor(Cursor cursor) {
		HailoGeocodeAddress hailoAddr = null;
		if (cursor != null) {
			try {
				hailoAddr = new HailoGeocodeAddress();
				hailoAddr.setFormattedAddress(cursor.getString(cursor.getColumnIndex("formatedaddress")));
				hailoAddr.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")) / 1E6);
				hailoAddr.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")) / 1E6);
				hailoAddr.setFieldsFromJsonString(cursor.getString(cursor.getColumnIndex("address_fields_json_map")));
			} catch (Exception e) {
				FileLogger.logErrorException(TAG, "Unable to create address", e);
				hailoAddr = null;
			}
		}
		return hailoAddr;
	}

	public void mergeFromGoogleJson(JSONObject googleResult) throws JSONException {
		mergeFromGoogleJsonFiltered(googleResult, null);
	}

	/**
	 * Fills only fields that are still absent, so values already present win. Within one result,
	 * the first component of each type wins except for the two override flags below. Throws
	 * JSONException when geometry lacks a "location" object or its lat/lng. Types listed in
	 * ignoreComponents are skipped.
	 */
	public void mergeFromGoogleJsonFiltered(JSONObject googleResult, List<String> ignoreComponents)
			throws JSONException {
		JSONObject geometry = googleResult.optJSONObject("geometry");
		// Coordinates and location type are taken from the result only when the current location
		// is invalid.
		if (geometry != null && !this.hasValidLocation()) {
			JSONObject latlng = geometry.getJSONObject("location");
			if (latlng != null) {
				this.setLatitude(latlng.getDouble("lat"));
				this.setLongitude(latlng.getDouble("lng"));
			}
			// A missing location_type gives "" and therefore UNKNOWN.
			this.setLocationType(LocationType.fromName(geometry.optString("location_type").toUpperCase(Locale.US)));
		}

		StringBuilder sbLocality = null;
		boolean pointOfInterestFound = false, hasPostalCode = false;
		JSONArray addressComponents = googleResult.optJSONArray("address_components");
		for (int i = 0; addressComponents != null && i < addressComponents.length(); ++i) {
			JSONObject addressComponent = addressComponents.optJSONObject(i);
			if (addressComponent != null) {
				JSONArray types = addressComponent.optJSONArray("types");
				if (types != null) {
					for (int j = 0; j < types.length(); ++j) {
						String type = types.optString(j);
						if (ignoreComponents != null && ignoreComponents.indexOf(type) >= 0) {
							continue;
						}
						if (this.getField(STREET_NAME) == null && "route".equals(type)) {
							this.putField(STREET_NAME, addressComponent.optString("long_name"));
						}
						if (this.getField(STREET_NAME_SHORT) == null && "route".equals(type)) {
							this.putField(STREET_NAME_SHORT, addressComponent.optString("short_name"));
						}
						// A premise name is a fallback that a later point_of_interest may replace.
						// Example: [premise "Block A", point_of_interest "Museum"] ends with
						// "Museum". In the reverse order, "Museum" is set first and the premise is
						// skipped.
						if ((this.getField(BUILDING_NAME) == null || pointOfInterestFound)
								&& "point_of_interest".equals(type)) {
							this.putField(BUILDING_NAME, addressComponent.optString("long_name"));
							pointOfInterestFound = false;
						}
						if (this.getField(BUILDING_NAME) == null && "premise".equals(type)) {
							this.putField(BUILDING_NAME, addressComponent.optString("long_name"));
							pointOfInterestFound = true;
						}
						if (this.getField(NUMBER) == null && "street_number".equals(type)) {
							this.putField(NUMBER, addressComponent.optString("long_name"));
						}
						if (this.getField(ESTABLISHMENT) == null && "establishment".equals(type)) {
							this.putField(ESTABLISHMENT, addressComponent.optString("long_name"));
						}
						if (this.getField(ADMINISTRATIVE_AREA_LEVEL_1) == null
								&& "administrative_area_level_1".equals(type)) {
							this.putField(ADMINISTRATIVE_AREA_LEVEL_1, addressComponent.optString("long_name"));
						}
						if (this.getField(ADMINISTRATIVE_AREA_LEVEL_2) == null
								&& "administrative_area_level_2".equals(type)) {
							this.putField(ADMINISTRATIVE_AREA_LEVEL_2, addressComponent.optString("long_name"));
						}
						if (this.getField(ADMINISTRATIVE_AREA_LEVEL_3) == null
								&& "administrative_area_level_3".equals(type)) {
							this.putField(ADMINISTRATIVE_AREA_LEVEL_3, addressComponent.optString("long_name"));
						}
						// Same override scheme: postal_town fills POSTAL_CODE only as a fallback.
						// Example: [postal_town "Town", postal_code "AB1"] ends with "AB1".
						if ((this.getField(POSTAL_CODE) == null || hasPostalCode) && "postal_code".equals(type)) {
							this.putField(POSTAL_CODE, addressComponent.optString("long_name"));
							hasPostalCode = false;
						}
						if (this.getField(POSTAL_CODE) == null && "postal_town".equals(type)) {
							this.putField(POSTAL_CODE, addressComponent.optString("long_name"));
							hasPostalCode = true;
						}
						if (this.getField(COUNTRY_NAME) == null && "country".equals(type)) {
							this.putField(COUNTRY_NAME, addressComponent.optString("long_name"));
						}
						if (this.getField(COUNTRY_CODE) == null && "country".equals(type)) {
							this.putField(COUNTRY_CODE, addressComponent.optString("short_name"));
						}
						if (this.getField(LOCALITY) == null && "locality".equals(type)) {
							this.putField(LOCALITY, addressComponent.optString("long_name"));
						}
						// Collects every locality name, each later one inserted at the front with
						// no separator. Example: "A" then "B" gives "BA". It is used only if
						// LOCALITIES_SEQ is still absent.
						if ("locality".equals(type)) {
							if (sbLocality == null) {
								sbLocality = new StringBuilder(addressComponent.optString("long_name"));
							} else {
								sbLocality.insert(0, addressComponent.optString("long_name"));
							}
						}
						if (this.getField(SUBLOCALITY) == null && "sublocality".equals(type)) {
							this.putField(SUBLOCALITY, addressComponent.optString("long_name"));
						}
						if (this.getField(NEIGHBORHOOD) == null && "neighborhood".equals(type)) {
							this.putField(NEIGHBORHOOD, addressComponent.optString("long_name"));
						}
						if (this.getField(SUBLOCALITY_LEVEL_1) == null && "sublocality_level_1".equals(type)) {
							this.putField(SUBLOCALITY_LEVEL_1, addressComponent.optString("long_name"));
						}
						if (this.getField(SUBLOCALITY_LEVEL_2) == null && "sublocality_level_2".equals(type)) {
							this.putField(SUBLOCALITY_LEVEL_2, addressComponent.optString("long_name"));
						}
						if (this.getField(SUBLOCALITY_LEVEL_3) == null && "sublocality_level_3".equals(type)) {
							this.putField(SUBLOCALITY_LEVEL_3, addressComponent.optString("long_name"));
						}
						if (this.getField(SUBLOCALITY_LEVEL_4) == null && "sublocality_level_4".equals(type)) {
							this.putField(SUBLOCALITY_LEVEL_4, addressComponent.optString("long_name"));
						}
					}
				}
			}
		}

		if (this.getField(LOCALITIES_SEQ) == null && sbLocality != null) {
			this.putField(LOCALITIES_SEQ, sbLocality.toString());
		}

		// optString returns "" for a missing key, so formattedAddress may end as an empty string
		// rather than null.
		if (this.getFormattedAddress() == null || this.getFormattedAddress().length() == 0) {
			this.setFormattedAddress(googleResult.optString(FORMATTED_ADDRESS));
		}
	}

	public static HailoGeocodeAddress fromOsmJson(JSONObject addrObj) {
		HailoGeocodeAddress ret = null;

		if (addrObj != null) {
			ret = new HailoGeocodeAddress();
			ret.populateFromOsmJson(addrObj);
		}

		return ret;
	}

	/**
	 * Returns the value stored, or null. When every candidate key is empty, nothing is written and
	 * any earlier value for fieldName stays.
	 */
	private String setFirstNonEmptyOsmValue(String fieldName, JSONObject json, List<String> osmKeys) {
		String value = null;
		for (String key : osmKeys) {
			value = json.optString(key, null);
			if (!TextUtils.isEmpty(value)) {
				putField(fieldName, value);
				return value;
			}
		}
		return null;
	}

	/**
	 * Overwrites formattedAddress and both coordinates unconditionally; missing lat/lon become the
	 * sentinel. Direct putField calls with an absent key remove existing values.
	 */
	public void populateFromOsmJson(JSONObject addrObj) {
		if (addrObj != null) {
			this.formattedAddress = addrObj.optString("display_name", null);
			this.setLatitude(addrObj.optDouble("lat", Double.MIN_VALUE));
			this.setLongitude(addrObj.optDouble("lon", Double.MIN_VALUE));

			JSONObject addressJson = addrObj.optJSONObject("address");
			if (addressJson != null) {
				this.setFirstNonEmptyOsmValue(HailoGeocodeAddress.BUILDING_NAME, addressJson, OSM_BUILDING_KEYS);
				this.putField(HailoGeocodeAddress.NUMBER, addressJson.optString("house_number", null));

				String street = this.setFirstNonEmptyOsmValue(HailoGeocodeAddress.STREET_NAME, addressJson,
						OSM_STREET_NAME_KEYS);
				// Reuses the chosen street, so a null result deletes any stored short name.
				this.putField(HailoGeocodeAddress.STREET_NAME_SHORT, street);

				this.setFirstNonEmptyOsmValue(HailoGeocodeAddress.NEIGHBORHOOD, addressJson, OSM_NEIGHBOURHOOD_KEYS);
				this.putField(HailoGeocodeAddress.SUBLOCALITY, addressJson.optString("suburb", null));
				this.setFirstNonEmptyOsmValue(HailoGeocodeAddress.LOCALITY, addressJson, OSM_LOCALITY_KEYS);
				this.putField(HailoGeocodeAddress.ADMINISTRATIVE_AREA_LEVEL_3,
						addressJson.optString("county", null));

				this.putField(HailoGeocodeAddress.POSTAL_CODE, addressJson.optString("postcode", null));
				this.putField(HailoGeocodeAddress.COUNTRY_NAME, addressJson.optString("country", null));
				// optString gives "" when country_code is absent, which stays empty after
				// uppercasing and removes the key. Example: "fr" becomes "FR".
				this.putField(HailoGeocodeAddress.COUNTRY_CODE,
						addressJson.optString("country_code").toUpperCase(Locale.US));
			}
		}
	}

	public static HailoGeocodeAddress fromHailoJson(JSONObject json) {
		HailoGeocodeAddress ret = null;

		if (json != null) {
			ret = new HailoGeocodeAddress();
			ret.populateFromHailoJson(json);
		}

		return ret;
	}

	/**
	 * Maps camelCase JSON keys to field keys. Both populateFromHailoJson and toHailoJson iterate
	 * it, so one entry governs both directions.
	 */
	private static final Map<String, String> mapHailoJsonKeys = new HashMap<String, String>();
	static {
		mapHailoJsonKeys.put("refinement", HailoGeocodeAddress.REFINEMENT);
		mapHailoJsonKeys.put("buildingName", HailoGeocodeAddress.BUILDING_NAME);
		mapHailoJsonKeys.put("streetNumber", HailoGeocodeAddress.NUMBER);
		mapHailoJsonKeys.put("establishment", HailoGeocodeAddress.ESTABLISHMENT);
		mapHailoJsonKeys.put("streetName", HailoGeocodeAddress.STREET_NAME);
		mapHailoJsonKeys.put("streetNameShort", HailoGeocodeAddress.STREET_NAME_SHORT);
		mapHailoJsonKeys.put("neighborhood", HailoGeocodeAddress.NEIGHBORHOOD);
		mapHailoJsonKeys.put("subLocality", HailoGeocodeAddress.SUBLOCALITY);
		mapHailoJsonKeys.put("subLocality1", HailoGeocodeAddress.SUBLOCALITY_LEVEL_1);
		mapHailoJsonKeys.put("subLocality2", HailoGeocodeAddress.SUBLOCALITY_LEVEL_2);
		mapHailoJsonKeys.put("subLocality3", HailoGeocodeAddress.SUBLOCALITY_LEVEL_3);
		mapHailoJsonKeys.put("subLocality4", HailoGeocodeAddress.SUBLOCALITY_LEVEL_4);
		mapHailoJsonKeys.put("locality", HailoGeocodeAddress.LOCALITY);
		mapHailoJsonKeys.put("localitiesSeq", HailoGeocodeAddress.LOCALITIES_SEQ);
		mapHailoJsonKeys.put("administrativeArea1", HailoGeocodeAddress.ADMINISTRATIVE_AREA_LEVEL_1);
		mapHailoJsonKeys.put("administrativeArea2", HailoGeocodeAddress.ADMINISTRATIVE_AREA_LEVEL_2);
		mapHailoJsonKeys.put("administrativeArea3", HailoGeocodeAddress.ADMINISTRATIVE_AREA_LEVEL_3);
		mapHailoJsonKeys.put("postCode", HailoGeocodeAddress.POSTAL_CODE);
		mapHailoJsonKeys.put("countryName", HailoGeocodeAddress.COUNTRY_NAME);
		mapHailoJsonKeys.put("countryCode", HailoGeocodeAddress.COUNTRY_CODE);
		mapHailoJsonKeys.put("placeName", HailoGeocodeAddress.PLACE_NAME);
		mapHailoJsonKeys.put("source", HailoGeocodeAddress.SOURCE);
	}

	/**
	 * Each mapped key absent from the JSON removes its field through putField, so mapped fields
	 * end up mirroring the JSON. Fields outside the map are kept. Place types are reset by the
	 * JSON array, becoming null when it is missing.
	 */
	public void populateFromHailoJson(JSONObject addrObj) {
		if (addrObj != null) {
			this.formattedAddress = addrObj.optString("formattedAddress", null);
			this.setLatitude(addrObj.optDouble("latitude", Double.MIN_VALUE));
			this.setLongitude(addrObj.optDouble("longitude", Double.MIN_VALUE));
			this.setGooglePlaceTypesFromJson(addrObj.optJSONArray(GOOGLE_PLACE_TYPES));
			for (String key : mapHailoJsonKeys.keySet()) {
				this.putField(mapHailoJsonKeys.get(key), addrObj.optString(key, null));
			}
		}
	}

	/**
	 * Writes coordinates only when valid and skips empty values. Location type is not included.
	 * Example: an address with only NUMBER "5" and no valid location gives {"streetNumber":"5"}.
	 */
	public JSONObject toHailoJson() throws JSONException {
		JSONObject jo = new JSONObject();
		if (this.hasValidLocation()) {
			jo.put("latitude", this.getLatitude());
			jo.put("longitude", this.getLongitude());
		}
		if (!TextUtils.isEmpty(formattedAddress)) {
			jo.put("formattedAddress", formattedAddress);
		}
		if (googlePlaceTypes != null && googlePlaceTypes.size() > 0) {
			jo.put(GOOGLE_PLACE_TYPES, new JSONArray(googlePlaceTypes));
		}

		for (String key : mapHailoJsonKeys.keySet()) {
			String val = this.getField(mapHailoJsonKeys.get(key));
			if (!TextUtils.isEmpty(val)) {
				jo.put(key, val);
			}
		}

		return jo;
	}

	/**
	 * True when the formatted address is non-empty or any field other than SOURCE is non-empty.
	 * Example: fields {source: "google"} alone give false.
	 */
	public boolean hasAddressData() {
		if (formattedAddress != null && formattedAddress.length() > 0) {
			return true;
		} else {
			for (String key : this.fields.keySet()) {
				if (!NON_ADDRESS_FIELDS.contains(key) && !TextUtils.isEmpty(this.fields.get(key))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Coordinates, location type and place types are kept.
	 */
	public void clear() {
		this.fields = new HashMap<String, String>();
		this.formattedAddress = null;
	}

	/**
	 * Builds a new instance instead of calling super.clone. It copies the map entries into the new
	 * instance's own map and copies the type list, so later changes to either object do not reach
	 * the other.
	 */
	@Override
	public Object clone() {
		HailoGeocodeAddress geocodeAddress = new HailoGeocodeAddress(this.formattedAddress, this.latitude,
				this.longitude);
		for (String key : this.fields.keySet()) {
			geocodeAddress.fields.put(key, this.fields.get(key));
		}
		geocodeAddress.setLocationType(locationType);
		geocodeAddress
				.setGooglePlaceTypes(googlePlaceTypes == null ? null : new ArrayList<String>(googlePlaceTypes));
		return geocodeAddress;
	}

	private int countNonEmptyFields() {
		int count = 0;
		for (String key : fields.keySet()) {
			String value = fields.get(key);
			if (value != null && value.length() > 0) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Compares the counts of non-empty values first, then walks this object's keys. A key empty or
	 * missing on both sides passes; any other pair must be equal. Example: {a: "1", b: ""} against
	 * {a: "1"} gives counts 1 and 1, a matches, b is empty on both, so the result is true. The
	 * argument must not be null.
	 */
	public boolean hasSameFieldsAs(HailoGeocodeAddress address) {
		if (countNonEmptyFields() == address.countNonEmptyFields()) {
			for (String key : fields.keySet()) {
				String value1 = fields.get(key);
				String value2 = address.fields.get(key);
				int l1 = (value1 == null ? 0 : value1.length());
				int l2 = (value2 == null ? 0 : value2.length());

				if (l1 == 0 && l2 == 0) {
					continue;
				} else if ((value1 == null || value1.equals(value2)) && (value2 == null || value2.equals(value1))) {
					continue;
				}

				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Counts letters and digits and ignores everything else, with ties counting as numeric.
	 * Examples: "12A" gives 2 ≥ 1 and is true; "Flat B" gives 0 ≥ 5 and is false; "" and "-" give
	 * 0 ≥ 0 and are true. A null string throws.
	 */
	public static boolean isMostlyNumeric(String str) {
		int numberOfNums = 0;
		int numberOfAlpha = 0;
		for (int i = 0; i < str.length(); i++) {
			Character chr = str.charAt(i);
			if (Character.isLetter(chr)) {
				numberOfAlpha++;
			} else if (Character.isDigit(chr)) {
				numberOfNums++;
			}
		}
		return numberOfNums >= numberOfAlpha;
	}

	/**
	 * Routes the refinement to either NUMBER or BUILDING_NAME and clears the other. Example: "12A"
	 * sets NUMBER and removes BUILDING_NAME. Null or "" removes all three keys, since putField
	 * drops empty values.
	 */
	public void setRefinement(String refinement) {
		this.putField(REFINEMENT, refinement);
		if (refinement != null && isMostlyNumeric(refinement)) {
			this.putField(BUILDING_NAME, (String) null);
			this.putField(NUMBER, refinement);
		} else {
			this.putField(BUILDING_NAME, refinement);
			this.putField(NUMBER, (String) null);
		}
	}

	public String format(String lang) {
		return GeocodeAddressFormatter.formatAddress(this, lang);
	}

	/**
	 * Prefixes the refinement unless the formatted address already contains it. Example:
	 * refinement "Flat 2" with "1 A St" gives "Flat 2, 1 A St"; with "Flat 2, 1 A St" it returns
	 * that string unchanged. A null formatted address returns the refinement alone.
	 */
	public String getDisplayAddress() {
		String ret = null;
		String aptAddress = getField(REFINEMENT);
		if (aptAddress != null) {
			if (formattedAddress == null || !formattedAddress.contains(aptAddress)) {
				ret = aptAddress;
			}
		}

		if (ret == null) {
			ret = formattedAddress;
		} else if (formattedAddress != null) {
			ret = ret + ", " + formattedAddress;
		}

		return ret;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o == this)
			return true;
		if (!(o instanceof HailoGeocodeAddress)) {
			return false;
		}

		HailoGeocodeAddress compObj = (HailoGeocodeAddress) o;
		String objFormattedAddress = compObj.getFormattedAddress();

		// Coordinates match within 0.00001 degrees on each axis. Example: latitudes 10.000001 and
		// 10.000009 differ by 0.000008 and count as equal. Formatted address, location type and
		// type lists must match exactly.
		if ((formattedAddress == null && objFormattedAddress != null) || (formattedAddress != null && objFormattedAddress == null)
				|| (formattedAddress != null && objFormattedAddress != null && !formattedAddress.equals(objFormattedAddress))
				|| (Math.abs(latitude - compObj.getLatitude()) > 0.00001d)
				|| (Math.abs(longitude - compObj.getLongitude()) > 0.00001d)
				|| (locationType != compObj.locationType)
				|| ((googlePlaceTypes == null) ^ (compObj.googlePlaceTypes == null))
				|| (googlePlaceTypes != null && !googlePlaceTypes.equals(compObj.googlePlaceTypes))
				|| ((fields == null) ^ (compObj.fields == null))) {
			return false;
		}

		if (fields == null) {
			return true;
		}

		// Equal sizes plus a match for every own key mean neither map holds a key the other lacks,
		// provided no value is null.
		if (fields.size() != compObj.fields.size()) {
			return false;
		}

		for (String key : fields.keySet()) {
			String myValue = fields.get(key);
			String theirValue = compObj.fields.get(key);
			if (((myValue == null) ^ (theirValue == null)) || (myValue != null && !myValue.equals(theirValue))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Coordinates are left out because equals matches them within a tolerance, and only the size
	 * of the fields map is used.
	 */
	@Override
	public int hashCode() {
		// Each part hashed here is compared exactly in equals, so equal objects always produce
		// equal hashes.
		int result = formattedAddress == null ? 0 : formattedAddress.hashCode();
		result = 31 * result + (locationType == null ? 0 : locationType.hashCode());
		result = 31 * result + (googlePlaceTypes == null ? 0 : googlePlaceTypes.hashCode());
		result = 31 * result + (fields == null ? 0 : fields.size());
		return result;
	}

}
