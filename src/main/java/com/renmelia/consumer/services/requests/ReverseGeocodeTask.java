/*
 * Turns a latitude/longitude into an address on a background thread and broadcasts the outcome
 * under the request tag and task id. doInBackground tries up to three sources in order: the app's
 * own geocoding service, then OpenStreetMap when allowOsmFallback is set, then the Android
 * platform Geocoder. A later source is tried only while the address is still null. The static
 * helpers for the first two sources turn any failure into a null result, except that
 * reverseGeocodeHailo throws GeocodeException for a failed or empty reply. A found address gets
 * the requested coordinates and code 0; if no source succeeds, the code is -4 and the address is
 * null.
 */
package com.renmelia.consumer.services.requests;

import android.location.Address;
import android.location.Geocoder;
import android.support.annotation.UiThread;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.GeocodingUsageTracker;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.persistance.responses.GoogleGeocoderByLatLonResponse;
import com.renmelia.persistance.responses.OsmGeocoderByLatLonResponse;
import com.renmelia.async.task.BackgroundTask;
import com.renmelia.utils.FileLogger;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * A task to reverse-geocode a latitude & longitude pair to an address.
 */
public class ReverseGeocodeTask extends BackgroundTask<Void, Void, BaseApiTask.TaskResult> {

    private static final String tag = ReverseGeocodeTask.class.getSimpleName();
    private static final String[] routeLabels = { "Route" };

    private enum GeocoderSource {
        GOOGLE,
        OSM,
        GEOCODER,
        HAILO
    }

    /**
     * Updated to whichever source is being tried at each stage, so it ends up naming the last one
     * attempted.
     */
    private GeocoderSource geocoderSource;

    protected final HailoApplication application;
    protected final String requestTag;
    protected final double latitude;
    protected final double longitude;
    /**
     * The id is passed back in the broadcast so receivers can tell which request a result answers.
     */
    protected final int taskId;
    private boolean allowOsmFallback;

    public ReverseGeocodeTask(HailoApplication application, String requestTag, double lat, double lng, int taskId, boolean allowOsmFallback) {
        this.application = application;
        this.requestTag = requestTag;
        this.latitude = lat;
        this.longitude = lng;
        this.taskId = taskId;
        this.allowOsmFallback = allowOsmFallback;
    }

    @Override
    protected BaseApiTask.TaskResult doInBackground(Void... params) {
        CityConfig cityConfig = CityRegistry.getCityConfig(application);
        HailoGeocodeAddress address = null;

        FileLogger.logDebug(tag, "Trying Taxora geocoding api, latitude = " + latitude + ", longitude = " + longitude
                + ", uniqueTaskId = " + taskId);
        // 1. Call own geocoding service
        geocoderSource = GeocoderSource.HAILO;
        try {
            // A GeocodeException means the service failed or gave an empty reply. Other errors are
            // caught inside reverseGeocodeHailo and also come back as null.
            address = reverseGeocodeHailo(application, cityConfig, this.latitude, this.longitude);
        } catch (GeocodeException geo) {
            FileLogger.logInfo(tag, "Taxora api failed or over the limit, falling back to open street maps.");
            address = null;
        }

        // 2. Fall back to OSM
        if (address == null && allowOsmFallback) {
            FileLogger.logDebug(tag, "Failed to get the address from Taxora api, using open street maps api");
            geocoderSource = GeocoderSource.OSM;
            address = reverseGeocodeOsm(application, this.latitude, this.longitude);
        }
        // 3. If API fails, try the GeoCoder
        if (address == null) {
            FileLogger.logDebug(tag, "Failed to get the address from Taxora and open street maps api, using geocoder");
            geocoderSource = GeocoderSource.GEOCODER;
            try {
                // The Geocoder uses the city's locale and asks for at most one result.
                Geocoder geocoder = new Geocoder(application, cityConfig.getLocale());
                List<Address> addresses = geocoder.getFromLocation(this.latitude, this.longitude, 1);
                // Platform usage is tracked whenever getFromLocation returns, even with no
                // results.
                application.getGeocodingUsageTracker().trackUsage(GeocodingUsageTracker.GeocodingMethod.REVERSE_PLATFORM);

                if (addresses != null && addresses.size() > 0) {
                    // Only the first platform result is used, converted together with the
                    // requested coordinates.
                    address = HailoGeocodeAddress.fromAndroidAddress(addresses.get(0), new LatLng(latitude, longitude));
                    address.setSource("platformGoogle");
                }
            } catch (IOException e) {
                FileLogger.logErrorException(tag, "Geocoder error", e);
                address = null;
            }
        }
        int responseCode = 0;
        if (address == null) {
            responseCode = -4;
        } else {
            // Every address that is delivered gets the requested coordinates, whichever source
            // produced it.
            address.setLatLng(new LatLng(latitude, longitude));
        }

        return new BaseApiTask.TaskResult(responseCode, address);
    }

    @Override
    protected void onPostExecute(BaseApiTask.TaskResult taskResult) {
        // Runs after doInBackground and passes its code and address on to deliverAddress.
        deliverAddress(taskResult.getCode(), (HailoGeocodeAddress) taskResult.getPayload());
    }

    @UiThread
    protected void deliverAddress(int responseCode, HailoGeocodeAddress address) {
        // The code, address and task id are broadcast under the tag given at construction.
        BaseApiTask.broadcast(application, this.requestTag, responseCode, address, taskId);
    }

    static HailoGeocodeAddress reverseGeocodeHailo(HailoApplication application, CityConfig cityConfig,
                                                   double latitude, double longitude) throws GeocodeException {

        HailoGeocodeAddress address = null;
        try {
            BaseApiTask.TaskResult result = new GoogleReverseGeocodeRequest(application, "hailo_reverse_geocode",
                    -1, 2, cityConfig, latitude,
                    longitude).executeWithRetries();
            // An unsuccessful result is treated like a missing response and leads to
            // GeocodeException.
            GoogleGeocoderByLatLonResponse response = !result.isSuccess() ? null : (GoogleGeocoderByLatLonResponse) result
                    .getPayload();

            if (response == null || response.isFailed()) {
                throw new GeocodeException();
            }

            address = response.getAddress();
            // A successful reply can still hold a null address. That returns null without an
            // exception, which still lets the OSM fallback run.
            if (address != null) {
                address.setSource("hailo");
            }
            application.getGeocodingUsageTracker().trackUsage(GeocodingUsageTracker.GeocodingMethod.REVERSE_HAILO);
        } catch (GeocodeException e) {
            // GeocodeException is rethrown so the caller can tell it apart, while any other
            // exception is logged and returns null.
            throw e;
        } catch (Exception ex) {
            FileLogger.logErrorException(tag, "Taxora geolocation error", ex);
            address = null;
        }

        return address;
    }

    static HailoGeocodeAddress reverseGeocodeOsm(HailoApplication application, double latitude, double longitude) {

        HailoGeocodeAddress address = null;
        try {
            BaseApiTask.TaskResult result = new OsmReverseGeocodeRequest(application, "hailo_osm_reverse_geocode",
                    -1, 2, latitude, longitude).executeWithRetries();
            OsmGeocoderByLatLonResponse response = !result.isSuccess() ? null : (OsmGeocoderByLatLonResponse) result
                    .getPayload();

            address = response != null ? response.getAddress() : null;

            // An address is accepted only if it exists and has a valid location and address data.
            // Anything else is raised as a JSONException, which the catch below turns into a null
            // return.
            if (address == null || !address.hasValidLocation() || !address.hasAddressData()) {
                throw new JSONException("Invalid response from OSM (Taxora)");
            }
            application.getGeocodingUsageTracker().trackUsage(GeocodingUsageTracker.GeocodingMethod.REVERSE_OSM);
        } catch (Exception ex) {
            FileLogger.logErrorException(tag, "Taxora OSM geolocation error", ex);
            address = null;
        }

        return address;
    }

    /**
     * Signals that the app's own geocoding service failed or returned no usable reply.
     */
    public static class GeocodeException extends Exception {
    }
}
