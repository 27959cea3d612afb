/*
 * Turns an array of OpenStreetMap search results into a list of addresses and round-trips the list
 * and a failure flag through Android parcels. Entries are dropped by a name pattern and,
 * optionally, by a bounding box. fromJson is fromJsonInBounds with all four bounds zero, which
 * turns the bounds check off. Each kept entry becomes a HailoGeocodeAddress built from its display
 * name and coordinates, then filled from the same JSON and tagged with the osm source. Any
 * exception stops parsing and sets failed, keeping the addresses collected up to that point.
 */
package com.renmelia.persistance.responses;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.GeocodeRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Response implementation for geocoding by address using OpenStreetMaps.
 */
public class MapQuestGeocoderByAddressResponse implements GeocoderByAddressResponse {

    private static final String tag = MapQuestGeocoderByAddressResponse.class.getSimpleName();

    public static final Parcelable.Creator<MapQuestGeocoderByAddressResponse> CREATOR = new Parcelable.Creator<MapQuestGeocoderByAddressResponse>() {

        @Override
        public MapQuestGeocoderByAddressResponse createFromParcel(Parcel source) {
            return readResponse(source);
        }

        @Override
        public MapQuestGeocoderByAddressResponse[] newArray(int size) {
            return newResponseArray(size);
        }

        public MapQuestGeocoderByAddressResponse readResponse(Parcel source) {
            return new MapQuestGeocoderByAddressResponse(source);
        }

        public MapQuestGeocoderByAddressResponse[] newResponseArray(int size) {
            return new MapQuestGeocoderByAddressResponse[size];
        }

    };

    private List<HailoGeocodeAddress> addresses;
    private boolean failed;

    private MapQuestGeocoderByAddressResponse() {
        addresses = new ArrayList<HailoGeocodeAddress>();
        failed = false;
    }

    private MapQuestGeocoderByAddressResponse(Parcel p) {
        addresses = new ArrayList<HailoGeocodeAddress>();
        failed = false;

        // Reads in the order writeToParcel wrote: the address list, then the failed flag as 1 or
        // 0.
        p.readList(addresses, HailoGeocodeAddress.class.getClassLoader());
        failed = p.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(addresses);
        dest.writeInt(failed ? 1 : 0);
    }

    /**
     * @param resultsArray
     * @param regexpFilter
     * @return the parsed response
     */
    public static MapQuestGeocoderByAddressResponse fromJson(final JSONArray resultsArray, final String regexpFilter) {
        return fromJsonInBounds(resultsArray, regexpFilter, 0, 0, 0, 0);
    }

    /**
     * Parses the results, keeping only addresses within the given bounds when any bound is non-zero.
     * 
     * @param resultsArray
     * @param regexpFilter
     * @return the parsed response
     */
    public static MapQuestGeocoderByAddressResponse fromJsonInBounds(final JSONArray resultsArray, final String regexpFilter, double minLatitude,
            double minLongitude, double maxLatitude, double maxLongitude) {
        MapQuestGeocoderByAddressResponse response = new MapQuestGeocoderByAddressResponse();
        // Bounds apply when any of the four values is non-zero, so passing all zeros, as fromJson
        // does, accepts every location.
        boolean checkBounds = minLatitude != 0 || minLongitude != 0 || maxLatitude != 0 || maxLongitude != 0;

        try {
            for (int i = 0; i < resultsArray.length(); i++) {
                // The cast throws if an element is not a JSON object, and the broad catch turns
                // that into a failed response.
                JSONObject jsonAddress = (JSONObject) resultsArray.get(i);

                // Entries without a display_name are skipped. A named entry is kept when the
                // filter is empty or the name does not match it in full, because Pattern.matches
                // needs the whole name to match, so the regexp describes entries to exclude.
                String name = jsonAddress.optString("display_name", null);
                // Filter addresses using regexp
                if (name != null && (TextUtils.isEmpty(regexpFilter) || notMatchesPattern(name, regexpFilter))) {
                    // Missing coordinates default to 0, which can place the address outside a
                    // requested bounding box.
                    double latitude = jsonAddress.optDouble("lat", 0);
                    double longitude = jsonAddress.optDouble("lon", 0);

                    HailoGeocodeAddress address = new HailoGeocodeAddress(name, latitude, longitude);
                    
                    // Filter out of bounds addresses
                    if (!checkBounds || GeocodeRequest.isWithinBounds(address, minLatitude, minLongitude, maxLatitude, maxLongitude)) {
                        // The bounds test above used only the constructor's coordinates, before
                        // the rest of the JSON was copied in here.
                        address.populateFromOsmJson(jsonAddress);

                        address.setSource("osm");
                        
                        response.addresses.add(address);
                    }
                }
            }
        }
        catch (Exception e) {
            // The catch covers any Exception, including an invalid regexp thrown from
            // Pattern.matches, so a bad filter marks the response failed.
            FileLogger.logErrorException(tag, "Error occurred while resolving address with MapQuest...", e);
            response.failed = true;
        }

        return response;
    }

    private static boolean notMatchesPattern(String name, String regexpArg) {
        // Compiles the pattern anew on every call, once per named result.
        return !Pattern.matches(regexpArg, name);
    }

    /**
     * @return the addresses
     */
    public List<HailoGeocodeAddress> getAddresses() {
        // Returns the stored list itself, not a copy.
        return addresses;
    }

    @Override
    public String toString() {
        return addresses.toString();
    }

}
