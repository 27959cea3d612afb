/*
 * Wraps a single reverse-geocoded address built from an OpenStreetMap JSON object and carries it
 * through Android parcels. fromJson hands the whole object to HailoGeocodeAddress.fromOsmJson and
 * tags a non-null result with the osm source. Unlike the Google counterpart there is no failure
 * flag, so callers can tell an empty result only by a null address. The parcel holds just the
 * address, which may be null.
 */
package com.renmelia.persistance.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.entities.HailoGeocodeAddress;

import org.json.JSONObject;

/**
 * Response implementation for geocoding by Lat, Lon using Open Street Maps.
 */
public class OsmGeocoderByLatLonResponse implements GeocoderByLatLonResponse {

    public static final Parcelable.Creator<OsmGeocoderByLatLonResponse> CREATOR = new Parcelable.Creator<OsmGeocoderByLatLonResponse>() {

        @Override
        public OsmGeocoderByLatLonResponse createFromParcel(Parcel source) {
            return readResponse(source);
        }

        @Override
        public OsmGeocoderByLatLonResponse[] newArray(int size) {
            return newResponseArray(size);
        }

        public OsmGeocoderByLatLonResponse readResponse(Parcel source) {
            return new OsmGeocoderByLatLonResponse(source);
        }

        public OsmGeocoderByLatLonResponse[] newResponseArray(int size) {
            return new OsmGeocoderByLatLonResponse[size];
        }

    };

    private HailoGeocodeAddress address;

    private OsmGeocoderByLatLonResponse() {

    }

    private OsmGeocoderByLatLonResponse(Parcel p) {
        address = p.readParcelable(HailoGeocodeAddress.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(address, 0);
    }

    /**
     * @param jsonObject
     * @return the parsed response
     */
    public static OsmGeocoderByLatLonResponse fromJson(final JSONObject jsonObject) {
        OsmGeocoderByLatLonResponse response = new OsmGeocoderByLatLonResponse();

        response.address = HailoGeocodeAddress.fromOsmJson(jsonObject);
        // The null check leaves a null address as is rather than tagging it.
        if (response.address != null) {
            response.address.setSource("osm");
        }

        return response;
    }

    /**
     * @return the address
     */
    public HailoGeocodeAddress getAddress() {
        return address;
    }

}
