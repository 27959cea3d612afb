/*
 * Forward-geocodes a query through a connection from GeocodeRequest.openGoogleGeocode and turns
 * each entry of the reply's results array into a HailoGeocodeAddress tagged with source google.
 * geocode opens the connection, fetchResults connects, reads and always disconnects, and
 * parseResults filters and de-duplicates. A GeocodeException raised on an over-quota status or
 * unparseable JSON reaches geocode, which marks the application's shared GeocodeRequest refreshed
 * and returns null. Other errors are logged and also give null.
 */
package com.renmelia.consumer.services.geocode;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.control.GeocodingUsageTracker;
import com.renmelia.consumer.messaging.BridgeTokenRequest;
import com.renmelia.consumer.services.requests.ReverseGeocodeTask;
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

public class GoogleGeocoder extends AddressGeocoder {

    public static class Factory extends AddressGeocoder.Factory {

        public Factory(HailoApplication application) {
            super(application);
        }

        @Override
        protected AddressGeocoder createGeocoder() {
            return new GoogleGeocoder();
        }

    }

    @Override
    public boolean isAvailable() {
        // Returns whatever isStale reports on the application's GeocodeRequest, the same object
        // geocode marks refreshed after a GeocodeException.
        return application.getGeocodeRequest().isStale();
    }

    @Override
    public ArrayList<HailoGeocodeAddress> geocode(String query, CityConfig cityConfig, boolean useGoogle) throws IOException {
        ArrayList<HailoGeocodeAddress> addresses;
        try {
            // The query goes with the city's ccTLD, administrative area, country code, English
            // name and language; useGoogle is forwarded unchanged.
            HttpURLConnection connection = GeocodeRequest.openGoogleGeocode(query, true, cityConfig.getCountryCctld(), cityConfig.getAdministrativeArea(),
                    cityConfig.getCountryCode(), cityConfig.getEnglishName(), cityConfig.getLanguage(), useGoogle);

            addresses = fetchResults(connection);
        } catch (ReverseGeocodeTask.GeocodeException e) {
            if (e != null) {
                application.getGeocodeRequest().markRefreshed();
            }
            addresses = null;
        }
        return addresses;
    }

    private ArrayList<HailoGeocodeAddress> fetchResults(HttpURLConnection connection) throws ReverseGeocodeTask.GeocodeException {
        ArrayList<HailoGeocodeAddress> addresses = null;
        try {
            // get the input stream and start reading it
            connection.connect();
            // A null body ends the call with null rather than an empty list, so callers can tell
            // no response from no matches.
            String respBody = BridgeTokenRequest.readResponseBody(connection);
            if (respBody == null) {
                return addresses;
            }

            JSONObject json = new JSONObject(respBody);

            addresses = parseResults(json);

        } catch (ReverseGeocodeTask.GeocodeException ge) {
            // Rethrown as is so it escapes the general catch below and reaches geocode.
            throw ge;
        } catch (JSONException ex) {
            // Malformed JSON is treated like an over-quota reply, so geocode also marks the
            // request refreshed for it.
            throw new ReverseGeocodeTask.GeocodeException();
        } catch (Exception ex) {
            // Any other failure, such as an IOException from connect, is logged and swallowed,
            // returning null without touching the shared GeocodeRequest.
            FileLogger.logErrorException(tag, "Error calling Google Geocoding Api", ex);
        } finally {
            // disconnect from the current connection
            connection.disconnect();
        }

        return addresses;
    }

    private ArrayList<HailoGeocodeAddress> parseResults(JSONObject json) throws ReverseGeocodeTask.GeocodeException, JSONException {
        // exit if we've hit our query limit
        String status = json.optString("status", "");
        // Checked before results are read, so an over-quota reply throws even if it carries a
        // results array; a missing status becomes an empty string and passes.
        if (status != null && status.equals("OVER_QUERY_LIMIT")) {
            throw new ReverseGeocodeTask.GeocodeException();
        }

        // collect the results, removing duplicates
        ArrayList<HailoGeocodeAddress> addresses = new ArrayList<HailoGeocodeAddress>();
        Set<String> seenTexts = new HashSet<String>();
        // getJSONArray throws JSONException if results is absent, which fetchResults turns into a
        // GeocodeException.
        JSONArray results = json.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject item = results.getJSONObject(i);

            HailoGeocodeAddress address = new HailoGeocodeAddress();
            address.mergeFromGoogleJson(item);
            address.setSource("google");

            String text = address.getFormattedAddress();
            // Keeps the first acceptable address for each formatted text; e.g. results A, B, A
            // yield [A, B].
            if (isAcceptable(address) && !seenTexts.contains(text)) {
                seenTexts.add(text);
                addresses.add(address);
            }
        }

        // Usage is counted only after a successful parse, including when every result was filtered
        // out.
        analytics.trackUsage(GeocodingUsageTracker.GeocodingMethod.FORWARD_GOOGLE);

        return addresses;
    }
}
