/*
 * Location helpers built on the shared com.renmelia.utils.LocationUtils. They measure distance
 * between map points, check coordinates and accuracy, and swap in stored debug locations in debug
 * builds. checkLocationAccess passes a location-settings check through a dialog that can send the
 * user to system settings, then hands the result on to the caller.
 */
package com.renmelia.consumer.utils;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.location.LocationProvider;

/**
 * Adds app-specific location helpers to the shared com.renmelia.utils.LocationUtils.
 */
public class LocationUtils extends com.renmelia.utils.LocationUtils {

    /**
     * Location.distanceBetween writes metres into results[0]. A null point gives Double.MAX_VALUE,
     * so every distance threshold fails for missing points.
     */
    public static double distanceMeters(LatLng a, LatLng b) {
        double distance = Double.MAX_VALUE;

        if (a != null && b != null) {
            float[] results = new float[1];

            Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);

            distance = results[0];
        }

        return distance;
    }

    /**
     * Inclusive threshold: exactly 5 m counts, and a null point never matches.
     */
    public static boolean isWithinFiveMeters(LatLng a, LatLng b) {
        return (distanceMeters(a, b) <= 5);
    }

    /**
     * Non-null, with both coordinates passing SafeNumbers.isFiniteNumber.
     */
    public static boolean isValidLatLng(LatLng latlng) {
        return latlng != null && SafeNumbers.isFiniteNumber(latlng.latitude) && SafeNumbers.isFiniteNumber(latlng.longitude);
    }

    /**
     * Changes the passed Location in place and returns it. A null location comes back untouched.
     */
    public static Location applyStoredLocation(final HailoApplication app, Location location) {
        CustomerPreferences prefs = app.getSettings();
        // in debug builds, replace the location with the stored debug location or debug city
        final int debugCityIndex = prefs.getDebugCityIndex();
        final LatLng debugPhysicalLocation = prefs.getDebugPhysicalLocation();

        // A stored debug point takes precedence over a debug city; -1 as the city index means none
        // is set.
        if (DebugFlags.isEnabled() && debugPhysicalLocation != null && location != null) {
            location.setLongitude(debugPhysicalLocation.longitude);
            location.setLatitude(debugPhysicalLocation.latitude);
        } else if (DebugFlags.isEnabled() && debugCityIndex != -1 && location != null) {
            Location cityLocation = CityRegistry.getCities()[debugCityIndex].getCentroid();
            location.setLongitude(cityLocation.getLongitude());
            location.setLatitude(cityLocation.getLatitude());
        }
        return location;
    }

    /**
     * True for null, for a fix without accuracy, or for an accuracy radius above 100 m.
     */
    public static boolean isInaccurate(Location myLocation) {
        return (null == myLocation || !myLocation.hasAccuracy() || myLocation.getAccuracy() > 100);
    }

    public static void checkLocationAccess(final LocationProvider locationProvider,
                                           final FragmentActivity activity,
                                           final int resolutionRequestCode,
                                           final boolean showDialog,
                                           final LocationProvider.ResolutionCallback callback) {
        // Wraps the caller's callback so the dialog can appear before the state is passed on.
        locationProvider.checkLocationSettings(activity, resolutionRequestCode, new LocationProvider.ResolutionCallback() {
            @Override
            public void onStatusChanged(LocationProvider.SettingsState state) {
                // The dialog appears only when asked for and the settings are UNAVAILABLE. Its
                // first button opens system location settings; the deny button has no listener.
                if (showDialog && state == LocationProvider.SettingsState.UNAVAILABLE) {
                    GenericDialogFragment.newInstance(R.string.location_access, R.string.this_requires_hailo_to_access_location,
                            R.string.open_settings, R.string.deny, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    activity.startActivity(new Intent().setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            }, null, null).show(activity.getSupportFragmentManager(), "location_error");
                }
                // The state is forwarded whether or not a dialog was shown; a null callback is
                // allowed.
                if (callback != null) {
                    callback.onStatusChanged(state);
                }
            }
        });
    }
}
