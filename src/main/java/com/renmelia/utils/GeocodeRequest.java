/*
 * Tracks whether cached geocode data is out of date, using a last-refresh timestamp kept in a
 * BasePreferences store. It also opens HTTP GET connections for forward-geocoding queries, either
 * to the Google Geocoding endpoint or to a caller-given URL. Both request builders send the same
 * query parameters and build a "components" filter from the country, plus the administrative area
 * and locality when they apply. They hand the request to HttpRequestHelper.get with a 10-second
 * timeout. A bounds check then tests whether a resulting address falls inside a latitude and
 * longitude box.
 */
package com.renmelia.utils;

import android.text.TextUtils;
import android.util.Pair;

import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.persistance.BasePreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GeocodeRequest {

    /**
     * Five minutes, or 300000 ms.
     */
    private static final int DEFAULT_CACHE_DURATION = (int) TimeUnit.MINUTES.toMillis(5);

    private int cacheDurationMs = DEFAULT_CACHE_DURATION;

    private BasePreferences timestampStore;

    public GeocodeRequest(BasePreferences timestampStore) {
        this.timestampStore = timestampStore;
    }

    public boolean isStale() {
        final long now = System.currentTimeMillis();
        final long lastRefresh = timestampStore.getLastRefreshTime();
        // The data counts as stale when the stored time is not in the past, for example after the
        // clock has moved back, or once the duration has passed. With lastRefresh at 1000, it
        // becomes stale when now reaches 301000.
        return (lastRefresh >= now || now >= lastRefresh + cacheDurationMs);
    }

    public void markRefreshed() {
        timestampStore.setLastRefreshTime(System.currentTimeMillis());
    }

    public static HttpURLConnection openGoogleGeocode(String address, boolean sensor,
            String region, String administrativeArea, String country, String locality,
            String language, boolean checkLocality) throws IOException {

        // HttpRequestHelper.encodeParams skips any pair whose value is null, so a null region or
        // language is left out of the query.
        List<Pair<String, String>> pairs = new LinkedList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("region", region));
        pairs.add(new Pair<String, String>("sensor", String.valueOf(sensor)));
        pairs.add(new Pair<String, String>("address", address));
        pairs.add(new Pair<String, String>("language", language));

        StringBuilder components = new StringBuilder();
        // The filter is joined with "|". For example, it might read
        // "country:GB|administrative_area:X|locality:Y". The administrative part is added only
        // when it is non-empty, and the locality part only when checkLocality is set.
        components.append("country:").append(country);
        if (!TextUtils.isEmpty(administrativeArea)) {
            components.append("|").append("administrative_area:").append(
                    administrativeArea);
        }
        if (checkLocality) {
            components.append("|").append("locality:").append(locality);
        }

        pairs.add(new Pair<String, String>("components", components.toString()));

        // The pairs are URL-encoded into the query string. The 10000 ms value is used for both the
        // connect timeout and the read timeout, and the caller reads the response from the
        // returned connection.
        return HttpRequestHelper.get("https://maps.googleapis.com/maps/api/geocode/json", 10000,
                pairs, null);
    }

    public static HttpURLConnection openGeocodeUrl(String url, String address, boolean sensor,
            String region, String administrativeArea, String country, String locality,
            String language, boolean checkLocality) throws IOException {

        List<Pair<String, String>> pairs = new LinkedList<Pair<String, String>>();
        pairs.add(new Pair<String, String>("region", region));
        pairs.add(new Pair<String, String>("sensor", String.valueOf(sensor)));
        pairs.add(new Pair<String, String>("address", address));
        pairs.add(new Pair<String, String>("language", language));

        StringBuilder components = new StringBuilder();
        components.append("country:").append(country);
        if (!TextUtils.isEmpty(administrativeArea)) {
            components.append("|").append("administrative_area:").append(
                    administrativeArea);
        }
        if (checkLocality) {
            components.append("|").append("locality:").append(locality);
        }

        pairs.add(new Pair<String, String>("components", components.toString()));
        // This adds a "striploc" parameter with the value "false", which the Google variant does
        // not send.
        pairs.add(new Pair<String, String>("striploc", String.valueOf(false)));

        return HttpRequestHelper.get(url, 10000, pairs, null);
    }

    public static boolean isWithinBounds(HailoGeocodeAddress addr, double minLat, double maxLat,
            double minLon, double maxLon) {
        // A null address never matches. The bounds are inclusive on both ends, and a box with
        // minLon greater than maxLon matches nothing.
        return addr != null && minLat <= addr.getLatitude() && addr.getLatitude() <= maxLat
                && minLon <= addr.getLongitude() && addr.getLongitude() <= maxLon;
    }
}
