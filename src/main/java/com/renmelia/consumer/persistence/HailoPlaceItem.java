/*
 * A place entry built from a geocoded address, a display name, a place id, an optional subtitle
 * and a long ordering value, and passable between Android components as a Parcel. Coordinates and
 * the formatted address come from the geocoded address when it is present. When it is null they
 * fall back to 0 or an empty string.
 */
package com.renmelia.consumer.persistence;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.entities.HailoGeocodeAddress;

public class HailoPlaceItem extends PlaceItem implements Parcelable {

    private HailoGeocodeAddress geocodeAddress;
    private String name;
    private String placeId;
    /**
     * Filled from the priority argument of the five-argument constructor; the three-argument
     * constructor leaves it at 0.
     */
    private long timestamp;
    private String subtitle;

    /**
     * Parcel constructor
     */
    public HailoPlaceItem(Parcel p) {
        super();
        name = p.readString();
        // Read order must match writeToParcel: name, address, place id, subtitle, timestamp.
        geocodeAddress = p.readParcelable(HailoGeocodeAddress.class.getClassLoader());
        placeId = p.readString();
        subtitle = p.readString();
        timestamp = p.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeParcelable(geocodeAddress, flags);
        dest.writeString(placeId);
        dest.writeString(subtitle);
        dest.writeLong(timestamp);
    }

    public HailoPlaceItem() {
        super();
    }

    public HailoPlaceItem(String placeId, String name, HailoGeocodeAddress address) {
        // Delegates with a null subtitle and priority 0.
        this(placeId, name, address, null, 0);
    }

    public HailoPlaceItem(String placeId, String name, HailoGeocodeAddress address, String subtitle,
            int priority) {
        super();
        this.placeId = placeId;
        this.name = name;
        this.geocodeAddress = address;
        this.subtitle = subtitle;
        this.timestamp = priority;
    }

    public HailoGeocodeAddress getGeocodeAddress() {
        return geocodeAddress;
    }

    @Override
    public String getRefinement() {
        return "";
    }

    public String getPlaceId() {
        return placeId;
    }

    @Override
    public double getLatitude() {
        // An item without an address reports 0 here and in getLongitude.
        return geocodeAddress != null ? geocodeAddress.getLatitude() : 0;
    }

    @Override
    public double getLongitude() {
        return geocodeAddress != null ? geocodeAddress.getLongitude() : 0;
    }

    public String getName() {
        return name;
    }

    public static final Parcelable.Creator<HailoPlaceItem> CREATOR = new Parcelable.Creator<HailoPlaceItem>() {
        @Override
        public HailoPlaceItem createFromParcel(Parcel p) {
            return new HailoPlaceItem(p);
        }

        @Override
        public HailoPlaceItem[] newArray(int size) {
            return new HailoPlaceItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getMarkerIcon() {
        return -1;
    }

    public String getLocalizedName(HailoApplication application) {
        return name;
    }

    public String getFormattedAddress(HailoApplication application) {
        // Builds the address text as a destination for the application's city and returns only its
        // secondary text.
        return (geocodeAddress != null) ? new ViewUtils.AddressText(geocodeAddress,
                ViewUtils.AddressText.AddressKind.DESTINATION,
                CityRegistry.forApplication(application), false, true).getSecondaryText() : "";
    }

    @Override
    public String getId() {
        return name;
    }
}
