/*
 * Keeps the stored city in step with the device location. Switching happens only when there is no
 * active booking. checkCityChanged maps the Location to a city index and compares it with the
 * index saved in preferences. On a change it saves the new city, refreshes credits for logged-in
 * users and resets pricing data. It then refreshes feature flags, tracks the location and
 * broadcasts REGION_CHANGE through the session manager. LocationChangeListener is the receiving
 * side: it filters session events down to that one and passes on the Location.
 */
package com.renmelia.consumer.control;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.requests.CreditsTask;
import com.renmelia.utils.FileLogger;

public class CityChangeHandler {

    public static abstract class LocationChangeListener implements SessionManager.SessionListener {

        /**
         * Final, so subclasses only ever see region changes. Event data that is not a Location
         * arrives as null.
         */
        @Override
        public final void onSessionEvent(SessionManager.SessionEvent event, Object data) {
            if (SessionManager.SessionEvent.REGION_CHANGE == event) {
                onRegionChanged(data != null && data instanceof Location ? (Location)data : null);
            }
        }

        /**
         * Report that the region has changed
         *
         * @param currentLocation   New location where user currently is, or null if unknown
         */
        public abstract void onRegionChanged(@Nullable Location currentLocation);
    }

    private final static String TAG = CityChangeHandler.class.getSimpleName();

    private final HailoApplication application;
    private final CustomerPreferences prefs;
    private final OrderStateMachine stateMachine;

    public CityChangeHandler(@NonNull HailoApplication app) {
        this.application = app;
        this.stateMachine = app.getStateManager();
        this.prefs = app.getSettings();
    }

    public void checkCityChanged(@Nullable Location location) {
        if (location != null) {
            int registeredCityIndex = prefs.getCurrentCityIndex();
            // An index of -1 means the location matches no known city. The "?" placeholders below
            // exist only for the log line and keep -1 from indexing the city array.
            int realCityIndex = CityRegistry.findCityIndex(application, location);

            String registeredCity = registeredCityIndex == -1 ? "?" : CityRegistry.getCities()[registeredCityIndex].getCityCode();
            String realCity = realCityIndex == -1 ? "?" : CityRegistry.getCities()[realCityIndex].getCityCode();

            FileLogger.logDebug(TAG, "checkCurrentCityChanged(), registeredCity = " + registeredCity
                    + ", realCity = " + realCity
                    + ", is in booking = " + application.getStateManager().isDriverAssigned());

            // Only accept change if not in the middle of a booking
            if (registeredCityIndex != realCityIndex && !stateMachine.isDriverAssigned()) {
                // A move into no city is also stored, as -1.
                prefs.setCurrentCityIndex(realCityIndex);
                // The last visited city is updated only when leaving a known city. The value
                // written is the new city's code, which is "?" when the new index is -1.
                if (registeredCityIndex != -1) {
                    prefs.setLastVisitedCity(realCity);

                }

                if (prefs.isLoggedIn()) {
                    new CreditsTask(application, "com.renmelia.consumer.broadcast.get_credits", true).execute();
                }

                // These resets and the flag refresh run before REGION_CHANGE is broadcast on the
                // last line of this block.
                PricingManager pricingManager = application.getPricingManager();
                pricingManager.resetCharges();
                pricingManager.resetPricingInfo();
                application.getFeatureFlags().refresh();
                application.trackLocation(location);
                application.getSessionManager().onSessionEvent(SessionManager.SessionEvent.REGION_CHANGE, location);
            }
        }
    }
}
