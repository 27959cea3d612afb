/*
 * Describes a pickup snap point with an enabled flag, a type, a pickup label, coordinates, a
 * radius in metres and directions text. It carries this point between JSON, a Parcel,
 * SharedPreferences and a geocode address. writeToPrefs, readFromPrefs and removeFromPrefs share
 * one key scheme, prefix + "_SnapTo." + field, so a stored value is read back or removed only with
 * the same prefix. The has methods let callers test which optional parts are present before using
 * the getters.
 */
package com.renmelia.consumer.entities;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.GsonSerializable;

import org.json.JSONObject;

public class SnapTo implements Parcelable, GsonSerializable {

    private static final String JSON_KEY_ENABLED = "enabled";
    private static final String JSON_KEY_TYPE = "type";
    private static final String JSON_KEY_PICKUP = "pickup";
    private static final String JSON_KEY_LATITUDE = "latitude";
    private static final String JSON_KEY_LONGITUDE = "longitude";
    private static final String JSON_KEY_RADIUS = "radius";
    private static final String JSON_KEY_DIRECTIONS = "directions";

    private static final String PREF_KEY_PREFIX = "SnapTo.";
    private static final String PREF_KEY_ENABLED = "enabled";
    private static final String PREF_KEY_TYPE = "type";
    private static final String PREF_KEY_PICKUP = "pickup";
    private static final String PREF_KEY_LATITUDE = "latitude";
    private static final String PREF_KEY_LONGITUDE = "longitude";
    /**
     * The preference key is radiusMeters while the JSON key is radius; the two sets of names are
     * independent.
     */
    private static final String PREF_KEY_RADIUSMETERS = "radiusMeters";
    private static final String PREF_KEY_DIRECTIONS = "directions";

    public static final Parcelable.Creator<SnapTo> CREATOR = new Parcelable.Creator<SnapTo>() {

        @Override
        public SnapTo createFromParcel(Parcel in) {
            return new SnapTo(in);
        }

        @Override
        public SnapTo[] newArray(int size) {
            return new SnapTo[size];
        }
    };

    public static enum Type implements GsonSerializable {

        GENERIC, AIRPORT, TRAINSTATION;

        /**
         * Matches case-insensitively and falls back to GENERIC for null, empty or unknown names,
         * so "airport" gives AIRPORT and "bus" gives GENERIC.
         */
        public static Type fromName(String name) {

            for (Type type : Type.values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return GENERIC;
        }

    }

    private boolean enabled;
    private Type type;
    private String pickup;
    private double latitude;
    private double longitude;
    private long radiusMeters;
    private String directions;

    /**
     * type is never left null, because writeToParcel and writeToPrefs call type.name() on it.
     */
    public SnapTo() {
        type = Type.GENERIC;
    }

    public SnapTo(Parcel in) {
        // Reads in the same order writeToParcel writes; the enabled flag is element 0 of a
        // one-element boolean array.
        enabled = in.createBooleanArray()[0];
        // Going through fromName means an unknown stored name becomes GENERIC rather than failing.
        type = Type.fromName(in.readString());
        pickup = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        radiusMeters = in.readLong();
        directions = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(new boolean[] { enabled });
        dest.writeString(type.name());
        dest.writeString(pickup);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(radiusMeters);
        dest.writeString(directions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToPrefs(final String prefix,
            final SharedPreferences.Editor prefsEditor,
            final boolean apply) {

        // With prefix "home" this key is "home_SnapTo.enabled".
        prefsEditor.putBoolean(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_ENABLED, enabled);
        prefsEditor.putString(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_TYPE, type.name());
        prefsEditor.putString(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_PICKUP, pickup);
        // Coordinates are stored as floats, so readFromPrefs returns them with float precision
        // rather than the full double.
        prefsEditor.putFloat(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_LATITUDE, (float) latitude);
        prefsEditor.putFloat(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_LONGITUDE,
                (float) longitude);
        prefsEditor.putLong(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_RADIUSMETERS, radiusMeters);
        prefsEditor.putString(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_DIRECTIONS, directions);
        if (apply) {
            prefsEditor.apply();
        }
    }

    public static SnapTo readFromPrefs(final String prefix, final SharedPreferences prefs) {

        final SnapTo snapTo = new SnapTo();
        snapTo.enabled = prefs.getBoolean(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_ENABLED, false);
        snapTo.type = Type.fromName(prefs.getString(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_TYPE,
                null));
        snapTo.pickup = prefs.getString(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_PICKUP, null);
        // Missing coordinates read back as 0, not NaN, so hasLatLng is true for an instance
        // restored without saved coordinates.
        snapTo.latitude = prefs.getFloat(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_LATITUDE, 0f);
        snapTo.longitude = prefs.getFloat(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_LONGITUDE, 0f);
        snapTo.radiusMeters = prefs.getLong(
                prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_RADIUSMETERS, 0l);
        snapTo.directions = prefs.getString(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_DIRECTIONS,
                null);
        return snapTo;
    }

    public static void removeFromPrefs(final String prefix,
            final SharedPreferences.Editor prefsEditor, final boolean apply) {

        prefsEditor.remove(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_ENABLED);
        prefsEditor.remove(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_TYPE);
        prefsEditor.remove(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_PICKUP);
        prefsEditor.remove(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_LATITUDE);
        prefsEditor.remove(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_LONGITUDE);
        prefsEditor.remove(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_RADIUSMETERS);
        prefsEditor.remove(prefix + "_" + PREF_KEY_PREFIX + PREF_KEY_DIRECTIONS);

        if (apply) {
            prefsEditor.apply();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Type getType() {
        return type;
    }

    public boolean hasPickup() {
        return !TextUtils.isEmpty(pickup);
    }

    public String getPickup() {
        return pickup;
    }

    /**
     * Coordinates are NaN only when fromJson found no numeric latitude or longitude. The default
     * constructor and readFromPrefs give 0, which counts as present.
     */
    public boolean hasLatLng() {

        // this is not a lat/long
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return false;
        }
        else {
            return true;
        }
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public boolean hasRadius() {
        // A radius of 0, the default from JSON, from preferences and from the constructor, counts
        // as none.
        return radiusMeters > 0;
    }

    public long getRadiusMeters() {
        return radiusMeters;
    }

    public boolean hasDirections() {
        return !TextUtils.isEmpty(directions);
    }

    public String getDirections() {
        return directions;
    }

    /**
     * The pickup string is passed to the address as given, even if it is null or empty. It is also
     * set as the refinement, but only when it is non-empty.
     */
    public HailoGeocodeAddress toGeocodeAddress() {
        HailoGeocodeAddress address = new HailoGeocodeAddress(getPickup(),
                latitude, longitude);
        if (hasPickup()) {
            address.setRefinement(getPickup());
        }
        return address;
    }

    public static SnapTo fromJson(JSONObject jsonObject) {
        // Unlike readFromPrefs, a null object here yields null rather than an empty instance.
        SnapTo snapTo = null;
        if (jsonObject != null) {
            snapTo = new SnapTo();
            snapTo.enabled = jsonObject.optBoolean(JSON_KEY_ENABLED);
            snapTo.type = Type.fromName(jsonObject.optString(JSON_KEY_TYPE));
            // optString returns "" for a missing key, so pickup and directions become empty rather
            // than null, and their has checks return false.
            snapTo.pickup = jsonObject.optString(JSON_KEY_PICKUP);
            // NaN defaults mark missing coordinates for hasLatLng.
            snapTo.latitude = jsonObject.optDouble(JSON_KEY_LATITUDE, Double.NaN);
            snapTo.longitude = jsonObject.optDouble(JSON_KEY_LONGITUDE, Double.NaN);
            snapTo.radiusMeters = jsonObject.optLong(JSON_KEY_RADIUS, 0l);
            snapTo.directions = jsonObject.optString(JSON_KEY_DIRECTIONS);
        }
        return snapTo;
    }

    @Override
    public String toString() {
        String output = "";
        output += "enabled: " + enabled;
        output += " type: " + type;
        output += " pickup: " + pickup;
        output += " latitude: " + latitude;
        output += " longitude: " + longitude;
        output += " radiusMeters: " + radiusMeters;
        output += " directions: " + directions;
        return output;
    }
}
