/*
 * Forward-geocodes a query against the app's own backend at the base URL plus /geocode/search and
 * converts the payload into HailoGeocodeAddress objects tagged with source hailo. geocode opens
 * the connection, and fetchResults connects, reads and always disconnects. parseResults takes the
 * placemarks array when it is present and non-empty, otherwise the googleforward array, and parses
 * each with the matching populate or merge method. Failures while fetching or parsing are logged
 * and give null, and isAvailable always returns true.
 */
package com.renmelia.consumer.services.geocode;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.control.GeocodingUsageTracker;
import com.renmelia.consumer.messaging.BridgeTokenRequest;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.GeocodeRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HailoGeocoder extends AddressGeocoder {

    public static class Factory extends AddressGeocoder.Factory {

        public Factory(HailoApplication application) {
            super(application);
        }

        @Override
        protected AddressGeocoder createGeocoder() {
            return new HailoGeocoder();
        }

    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public ArrayList<HailoGeocodeAddress> geocode(String query, CityConfig cityConfig, boolean useGoogle) throws IOException {
        // Unlike in GoogleGeocoder, nothing thrown while opening the connection is caught here; it
        // propagates to the caller.
        HttpURLConnection connection = GeocodeRequest.openGeocodeUrl(ApiRequest.getBaseUrl(application) + "/geocode/search", query, true,
                cityConfig.getCountryCctld(), cityConfig.getAdministrativeArea(), cityConfig.getCountryCode(), cityConfig.getEnglishName(), cityConfig.getLanguage(), useGoogle);

        ArrayList<HailoGeocodeAddress> addresses = fetchResults(connection);

        return addresses;
    }

    private ArrayList<HailoGeocodeAddress> fetchResults(HttpURLConnection connection) {
        ArrayList<HailoGeocodeAddress> addresses = null;
        try {
            // get the input stream and start reading it
            connection.connect();
            String respBody = BridgeTokenRequest.readResponseBody(connection);
            // A null body returns null, as does any exception caught below.
            if (respBody == null) {
                return addresses;
            }

            JSONObject json = new JSONObject(respBody);

            addresses = parseResults(json);

        } catch (Exception ex) {
            // JSON syntax errors, a missing payload or googleforward key, and network errors all
            // end here as a logged null result.
            FileLogger.logErrorException(tag, "Error calling Hailo Geocoding Api", ex);
        } finally {
            // disconnect from the current connection
            connection.disconnect();
        }

        return addresses;
    }

    private ArrayList<HailoGeocodeAddress> parseResults(JSONObject json) throws JSONException {
        // collect the results, removing duplicates
        ArrayList<HailoGeocodeAddress> addresses = new ArrayList<HailoGeocodeAddress>();
        Set<String> seenTexts = new HashSet<String>();
        JSONObject payload = json.getJSONObject("payload");

        // Usage is tracked as soon as the payload object exists, before the source arrays are
        // checked, so a reply that later fails to parse is still counted.
        analytics.trackUsage(GeocodingUsageTracker.GeocodingMethod.FORWARD_HAILO);

        JSONArray results = null;
        boolean fromPlacemarks = false;
        // placemarks wins only when it is a non-empty array; an explicit JSON null, a non-array
        // value or an empty array falls through to googleforward.
        if (!payload.isNull("placemarks")) {
            results = payload.optJSONArray("placemarks");
            fromPlacemarks = results != null && results.length() > 0;
        }
        if (!fromPlacemarks) {
            // getJSONArray throws if googleforward is missing or not an array, and fetchResults
            // catches that and returns null.
            results = payload.getJSONArray("googleforward");
        }

        if (results == null) {
            return null;
        }

        for (int i = 0; i < results.length(); i++) {
            JSONObject item = results.getJSONObject(i);

            HailoGeocodeAddress address = new HailoGeocodeAddress();
            // Placemark items use the backend's own format, while googleforward items go through
            // the same merge as GoogleGeocoder's results.
            if (fromPlacemarks) {
                address.populateFromHailoJson(item);
            } else {
                address.mergeFromGoogleJson(item);
            }
            address.setSource("hailo");

            String text = address.getFormattedAddress();
            // Same filtering and first-wins de-duplication by formatted text as GoogleGeocoder.
            if (isAcceptable(address) && !seenTexts.contains(text)) {
                seenTexts.add(text);
                addresses.add(address);
            }
        }

        return addresses;
    }
}
