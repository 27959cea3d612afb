/*
 * Forward-geocodes a query by running an OsmForwardGeocodeRequest task with retries and copying
 * the addresses out of its response. Its Factory adds chained setters that write enabled and limit
 * onto the geocoder it built. isAvailable returns enabled, so the geocoder stays unavailable
 * unless setEnabled(true) is called. An unsuccessful task result or any exception yields null.
 */
package com.renmelia.consumer.services.geocode;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.control.GeocodingUsageTracker;
import com.renmelia.consumer.services.requests.BaseApiTask;
import com.renmelia.consumer.services.requests.OsmForwardGeocodeRequest;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.persistance.responses.MapQuestGeocoderByAddressResponse;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;

public class OsmGeocoder extends AddressGeocoder {

    public static class Factory extends AddressGeocoder.Factory {

        public Factory(HailoApplication application) {
            super(application);
        }

        @Override
        protected AddressGeocoder createGeocoder() {
            return new OsmGeocoder();
        }

        /**
         * The cast relies on this factory's createGeocoder returning an OsmGeocoder.
         */
        public Factory setEnabled(boolean enabled) {
            ((OsmGeocoder) geocoder).enabled = enabled;
            return this;
        }

        public Factory setLimit(int limit) {
            ((OsmGeocoder) geocoder).limit = limit;
            return this;
        }

    }

    private boolean enabled;
    /**
     * Passed to the request, which sends a limit parameter only when it is positive; the default 0
     * sends none.
     */
    private int limit;

    @Override
    public boolean isAvailable() {
        return enabled;
    }

    @Override
    public ArrayList<HailoGeocodeAddress> geocode(String query, CityConfig cityConfig, boolean useGoogle) {
        try {
            // The cache and retry arguments go to BaseApiTask unchanged, and useGoogle reaches the
            // request as its useCity flag.
            BaseApiTask task = new OsmForwardGeocodeRequest(application, "hailo_osm_forward_geocode", -1, 1, cityConfig, query, useGoogle, limit);
            BaseApiTask.TaskResult res = task.executeWithRetries();
            MapQuestGeocoderByAddressResponse response = !res.isSuccess() ? null : (MapQuestGeocoderByAddressResponse) res.getPayload();

            // Counted whenever the task returns, even when it failed and the response is null.
            analytics.trackUsage(GeocodingUsageTracker.GeocodingMethod.FORWARD_OSM);

            // new ArrayList copies the response's addresses, so the caller gets its own list.
            return response != null ? new ArrayList<HailoGeocodeAddress>(response.getAddresses()) : null;
        } catch (Exception e) {
            FileLogger.logErrorException(tag, "Error calling Hailo OSM Geocoding Api", e);
        }
        return null;
    }

}
