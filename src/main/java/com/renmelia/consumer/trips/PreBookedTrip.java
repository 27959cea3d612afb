/*
 * Immutable description of a pre-booked trip, built either from a server JSON object by fromJson
 * or from a Parcel. fromJson needs id, pickup, destination, the pickup time, the fare object,
 * service type, payment type and city, and returns null if any is missing. Missing optional text
 * fields become empty strings. writeToParcel and the Parcel constructor must list fields in the
 * same order, and that order differs from the declaration order. The nested PreBookStatus maps
 * status text to enum values.
 */
package com.renmelia.consumer.trips;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.GsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PreBookedTrip implements Parcelable {

    private static final String TAG = PreBookedTrip.class.getName();
    private final String id;
    private final HailoGeocodeAddress pickup;
    private final HailoGeocodeAddress destination;
    /**
     * Pickup time in milliseconds. fromJson multiplies the JSON value, given in seconds, by 1000.
     */
    private final long time;
    /**
     * The fixed-fare amount, or 0 when the fare type is not fixed.
     */
    private final double fare;
    private final String serviceType;
    private final String city;
    private final String organizationName;
    private final String costCentreId;
    private final String reference;
    private final String note;
    private final String paymentType;
    private final String flightNo;

    public PreBookedTrip(final String id,
                         final HailoGeocodeAddress pickup,
                         final HailoGeocodeAddress destination,
                         final long time,
                         final double fare,
                         final String serviceType,
                         final String city,
                         final String paymentType,
                         final String organizationName,
                         final String costCentreId,
                         final String reference,
                         final String note,
                         final String flightNo) {
        this.id = id;
        this.pickup = pickup;
        this.destination = destination;
        this.time = time;
        this.fare = fare;
        this.serviceType = serviceType;
        this.city = city;
        this.paymentType = paymentType;
        this.organizationName = organizationName;
        this.costCentreId = costCentreId;
        this.reference = reference;
        this.note = note;
        this.flightNo = flightNo;
    }

    /**
     * Java evaluates arguments left to right, so this argument list is the wire order. It must
     * match writeToParcel field for field, including paymentType before organizationName.
     */
    private PreBookedTrip(final Parcel in) {
        this(in.readString(), //id
                in.<HailoGeocodeAddress>readParcelable(HailoGeocodeAddress.class.getClassLoader()), //pickup
                in.<HailoGeocodeAddress>readParcelable(HailoGeocodeAddress.class.getClassLoader()), //dest
                in.readLong(), //time
                in.readDouble(), //fare
                in.readString(), //serviceType
                in.readString(), //city
                in.readString(), //paymentType
                in.readString(), //orgName
                in.readString(), //ccId
                in.readString(), //ref
                in.readString(), //note
                in.readString()); //flightNo
    }

    /**
     * Creates and returns a {@link PreBookedTrip} object from the given JSON, or <tt>null</tt> on error
     * @return a valid {@link PreBookedTrip} object, or <tt>null</tt> if the JSON is missing a required value
     */
    public static PreBookedTrip fromJson(final JSONObject json) {
        final PreBookedTrip trip;
        try {
            // Each getString or getJSONObject throws JSONException when the key is missing. The
            // catch below turns that into a null result.
            final String id = json.getString("id");

            final JSONObject pickupJson = json.getJSONObject("pickup");
            final HailoGeocodeAddress pickup = parseAddress(pickupJson);

            final JSONObject destinationJson = json.getJSONObject("destination");
            final HailoGeocodeAddress destination = parseAddress(destinationJson);

            // The time comes from inside the pickup object, not from the top level. A value of 90
            // becomes 90000 ms when the trip is built.
            final long pickupTime = pickupJson.getLong( "time");

            final JSONObject fareJson = json.getJSONObject("fare");
            final double fare;
            // A fixed fare without a numeric value gives NaN from optDouble. Any other type,
            // including a missing one, gives a fare of 0.
            if (isFixedFare(fareJson)) {
                fare = fareJson.optDouble("value");
            } else {
                fare = 0;
            }

            final String serviceType = json.getString("service_type");
            final String costCentreId = json.optString("costcentre_id"); //may be missing, null or empty
            final String organizationName = json.optString("organization_name"); //may be missing, null or empty
            final String reference = json.optString("reference"); //may be missing, null or empty
            final String note = json.optString("note"); //may be missing, null or empty
            final String paymentType = json.getString("payment_type");
            final String city = json.getString("city");
            final String flightNo = json.optString("flightNo"); //may be missing, null or empty

            trip = new PreBookedTrip(id, pickup, destination, pickupTime * 1000, fare, serviceType, city, paymentType, organizationName,
                    costCentreId, reference, note, flightNo);

        } catch (JSONException e) {
            FileLogger.logErrorException(TAG, "missing values in pre booked trip json", e);
            return null;
        }
        return trip;
    }

    private static boolean isFixedFare(final JSONObject fareJson) {
        // optString returns an empty string for a missing type, so equals never sees null.
        // fareJson itself is non-null because getJSONObject would already have thrown.
        return fareJson.optString("type").equals("fixed");
    }

    /**
     * A missing location becomes an empty string and missing coordinates become -1, so address
     * parsing never throws.
     */
    private static HailoGeocodeAddress parseAddress(final JSONObject addressJson) {
        return new HailoGeocodeAddress(
                addressJson.optString("location"),
                addressJson.optDouble("latitude", -1),
                addressJson.optDouble("longitude", -1));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(id);
        // Pickup and destination are written as nested parcelables, so a null address is read back
        // as null.
        out.writeParcelable(pickup, 0);
        out.writeParcelable(destination, 0);
        out.writeLong(time);
        out.writeDouble(fare);
        out.writeString(serviceType);
        out.writeString(city);
        out.writeString(paymentType);
        out.writeString(organizationName);
        out.writeString(costCentreId);
        out.writeString(reference);
        out.writeString(note);
        // flightNo is written last and must stay last to match the constructor's reads.
        out.writeString(flightNo);
    }

    public static final Creator<PreBookedTrip> CREATOR = new Creator<PreBookedTrip>() {
        @Override
        public PreBookedTrip[] newArray(int size) {
            return new PreBookedTrip[size];
        }

        @Override
        public PreBookedTrip createFromParcel(Parcel in) {
            return new PreBookedTrip(in);
        }
    };

    public String getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public HailoGeocodeAddress getPickup() {
        return pickup;
    }

    public HailoGeocodeAddress getDestination() {
        return destination;
    }

    public double getFare() {
        return fare;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getCity() {
        return city;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getCostCentreId() {
        return costCentreId;
    }

    public String getReference() {
        return reference;
    }

    public String getNote() {
        return note;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getFlightNo() {
        return flightNo;
    }

    public static enum PreBookStatus implements GsonSerializable {

        UNKNOWN, OPEN, ACCEPTED, CONFIRMED, ACTIVATED, COMPLETED, URGENT, PANIC, LOST, CANCELLED, INVALID;

        /**
         * Matching ignores case, so "urgent" maps to URGENT. Null or unmatched text gives UNKNOWN
         * rather than an exception.
         */
        public static PreBookStatus fromString(String textValue) {
            for (PreBookStatus status : PreBookStatus.values()) {
                if (status.name().equalsIgnoreCase(textValue)) {
                    return status;
                }
            }
            return PreBookStatus.UNKNOWN;
        }
    }
}
