/*
 * Marker type for the result of geocoding an address, which can be passed through an Android
 * Parcel.
 */
package com.renmelia.persistance.responses;

import android.os.Parcelable;

public interface GeocoderByAddressResponse extends Parcelable {

}
