/*
 * Converts between Android Location and Maps LatLng objects, passing null through as null. Each
 * Location built here carries only a latitude and a longitude, and its other fields keep their
 * defaults.
 */
package com.renmelia.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class LocationUtils {

    public static LatLng toLatLng(Location location){
        if(location == null){
            return null;
        }
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static Location toLocation(LatLng latLng) {
        if(latLng == null){
            return null;
        }
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Unlike toLocation, this has no null case, because the coordinates are primitive doubles.
     */
    public static Location createLocation(double latitude, double longitude){
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
