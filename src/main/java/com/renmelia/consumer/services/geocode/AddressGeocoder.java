/*
 * Defines the common shape of a forward geocoder. Subclasses turn a text query plus a city's
 * settings into a list of addresses, or into null. Each concrete subclass pairs with a Factory
 * subclass. The factory constructor builds the geocoder through createGeocoder, then injects the
 * shared application and usage tracker before handing it out. A geocoder made outside a factory
 * therefore has both fields null.
 */
package com.renmelia.consumer.services.geocode;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.control.GeocodingUsageTracker;
import com.renmelia.entities.HailoGeocodeAddress;

import java.io.IOException;
import java.util.ArrayList;

public abstract class AddressGeocoder {

    public static enum Provider {
        GOOGLE, HAILO, OSM
    }

    public static abstract class Factory {
        protected final AddressGeocoder geocoder;

        public Factory(HailoApplication application) {
            // createGeocoder runs from this base constructor, before any subclass factory's own
            // fields are initialised, so implementations must not depend on them.
            this.geocoder = createGeocoder();
            geocoder.application = application;
            geocoder.analytics = application.getGeocodingUsageTracker();
        }

        protected abstract AddressGeocoder createGeocoder();

        public AddressGeocoder getGeocoder() {
            return geocoder;
        }
    }

    protected HailoApplication application;
    protected GeocodingUsageTracker analytics;
    protected final String tag = getClass().getSimpleName();

    public abstract boolean isAvailable();

    public abstract ArrayList<HailoGeocodeAddress> geocode(String query, CityConfig cityConfig, boolean useGoogle) throws IOException;

    /**
     * Rejects any address whose formatted text contains "Stop" anywhere (case-sensitive) or
     * exactly equals one of three fixed area names. It expects getFormattedAddress to return
     * non-null text.
     */
    protected boolean isAcceptable(HailoGeocodeAddress address) {
        String addressStr = address.getFormattedAddress();
        return !addressStr.contains("Stop")
            && !addressStr.equals("City of London, UK")
            && !addressStr.equals("Westminster, London, UK")
            && !addressStr.equals("M25, UK");
    }
}
