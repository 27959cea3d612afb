/*
 * Holds a list of geocoded addresses and a failure flag for an address lookup, and round-trips
 * both through an Android Parcel. Instances come only from the two private constructors: one
 * builds an empty response and the other reads a parcel. The parcel layout is the address list
 * followed by the flag as an int.
 */
package com.renmelia.persistance.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.entities.HailoGeocodeAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * Response implementation for geocoding by address using Google Maps.
 */
public class GoogleGeocoderByAddressResponse implements GeocoderByAddressResponse {

    private static final String tag = GoogleGeocoderByAddressResponse.class.getSimpleName();

    /**
     * Both helper methods simply forward to the parcel constructor and to array allocation.
     */
    public static final Parcelable.Creator<GoogleGeocoderByAddressResponse> CREATOR = new Parcelable.Creator<GoogleGeocoderByAddressResponse>() {

        @Override
        public GoogleGeocoderByAddressResponse createFromParcel(Parcel source) {
            return readResponse(source);
        }

        @Override
        public GoogleGeocoderByAddressResponse[] newArray(int size) {
            return newResponseArray(size);
        }

        public GoogleGeocoderByAddressResponse readResponse(Parcel source) {
            return new GoogleGeocoderByAddressResponse(source);
        }

        public GoogleGeocoderByAddressResponse[] newResponseArray(int size) {
            return new GoogleGeocoderByAddressResponse[size];
        }

    };

    private List<HailoGeocodeAddress> addresses;
    private boolean failed;

    private GoogleGeocoderByAddressResponse() {
        addresses = new ArrayList<HailoGeocodeAddress>();
        failed = false;
    }

    private GoogleGeocoderByAddressResponse(Parcel p) {
        addresses = new ArrayList<HailoGeocodeAddress>();
        failed = false;

        // Reads fields back in the order writeToParcel wrote them: first the list, then the failed
        // flag stored as 1 or 0.
        p.readList(addresses, HailoGeocodeAddress.class.getClassLoader());
        failed = p.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(addresses);
        dest.writeInt(failed ? 1 : 0);
    }

    @Override
    public String toString() {
        // Delegates to the list, so the text is the list's bracketed rendering of each address.
        return addresses.toString();
    }

}
