package com.renmelia.persistance.responses;

import android.os.Parcelable;

/**
 * Geocoder response for a geocode generated using lat, lon
 * pair.
 */
public interface GeocoderByLatLonResponse extends Parcelable {

}
