/*
 * Map-camera geometry in degrees: a zoom-scaled closeness test between two points, and a box of a
 * given radius in metres around a point.
 */
package com.renmelia.consumer.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class MapGeometry {

    public static boolean isWithinZoomTolerance(LatLng a, LatLng b, float zoom) {
        if (a == null || b == null) { return false; }

        double tolerance = 0.3;
        // Zoom is clamped to 2–20, then the 0.3-degree tolerance halves per zoom level above 2:
        // zoom 2 gives 0.3 and zoom 12 gives 0.3/1024, about 0.00029.
        zoom = Math.max(Math.min(zoom, 20.0f), 2.0f);
        tolerance = tolerance / Math.pow(2, zoom - 2);

        double lat = b.latitude - a.latitude;
        double lng = b.longitude - a.longitude;

        // Both deltas must be strictly under the tolerance; a null point is never close.
        return (Math.abs(lat) < tolerance && Math.abs(lng) < tolerance);
    }

    public static LatLngBounds boundsAround(LatLng origin, double cameraMeters) {
        // Uses 111325 m per degree of latitude, so 1000 m is about 0.00898 degrees. Longitude
        // degrees are scaled by 1/cos(latitude), which doubles them at latitude 60.
        final double latDegrees = cameraMeters / 111325;
        final double lngDegrees = latDegrees * (1 / Math.cos(Math.toRadians(origin.latitude)));

        return new LatLngBounds(
                new LatLng(origin.latitude - latDegrees, origin.longitude - lngDegrees),
                new LatLng(origin.latitude + latDegrees, origin.longitude + lngDegrees)
        );
    }
}
