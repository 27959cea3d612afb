/*
 * Keeps one order summary per job. Core fields are plain members. Extra attributes (prebook flag,
 * organization, paying flag, coordinates, flight number, service type, fleet fee, hidden
 * destination) sit in a JSON metadata object keyed by MetadataKey and persisted as a string
 * through getMetaDataString and fromRecord. Instances come from stored records, from a
 * PreBookedTrip or from the public constructor, and all of these pass through the private
 * constructor, which starts with empty metadata. Server order details refresh fare amounts through
 * updateFromOrderDetails and annotations through applyServerUpdates, while the timing helpers
 * compare the pickup timestamp with the current clock.
 */
package com.renmelia.consumer.trips;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.trips.populators.CompositeTripPopulator;
import com.renmelia.consumer.trips.populators.DestinationTripPopulator;
import com.renmelia.consumer.trips.populators.PrebookTripPopulator;
import com.renmelia.consumer.trips.populators.TripPopulator;
import com.renmelia.consumer.utils.ViewUtils.AddressText;
import com.renmelia.consumer.utils.ViewUtils.AddressText.AddressKind;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.JsonUtils;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.GsonSerializable;

import org.json.JSONObject;

/**
 * Basic unit of information about an order - aka 'order summary'.
 */
public class Trip {

    /**
     * Ride type with a numeric id used for storage. fromId maps ids -2 to 1 back to constants and
     * throws for any other id, while fromName never throws.
     */
    public static enum RideType implements GsonSerializable {
        UNKNOWN(-2),
        ALL(-1),
        PERSONAL(0),
        BUSINESS(1);

        private int id;

        private RideType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static RideType fromId(int id) {
            for (RideType rideType : RideType.values()) {
                if (rideType.getId() == id) {
                    return rideType;
                }
            }

            throw new IllegalArgumentException("RideType id (" + id + ") is not valid.");
        }

        /**
         * Case-insensitive match on the constant name; null or an unknown name returns UNKNOWN.
         * Example: "business" gives BUSINESS.
         */
        public static RideType fromName(@Nullable String name) {
            for (RideType ride : values()) {
                if (ride.name().equalsIgnoreCase(name)) {
                    return ride;
                }
            }
            return UNKNOWN;
        }
    }

    private static final String TAG = Trip.class.getSimpleName();

    private String customerId;
    private int rating;
    private long timestamp;
    private RideType rideType;

    /**
     * Job id of the order; applyServerUpdates and PreBookManager.matches compare it with
     * OrderDetails job ids.
     */
    private String reference;
    private String orderId;
    private String addressLine1;
    private String addressLine2;
    private String destination1;
    private String destination2;
    private String note;
    private String noteReference;
    private String city;
    private String currency;

    private String meter;
    private String tip;
    private String credit;
    private String hailoFee;
    private String total;
    private String paymentType;

    private String driverName;
    private String driverPhone;

    private int status;
    /**
     * applyServerUpdates changes the trip only when this equals 2, which is the value
     * fromPreBooked assigns.
     */
    private int synced;
    private String costCentreId;

    /**
     * Backs every MetadataKey getter and setter; it starts as an empty object, and fromRecord
     * replaces it only when a stored string is given.
     */
    private JSONObject metaData;

    /**
     * Each constant's name field holds the JSON key. The code reads .name, which is this field and
     * not the enum's name() method, so the keys are strings such as "prebook" and "pickup_lat".
     */
    private enum MetadataKey {
        IS_PRE_BOOKED("prebook"),
        IS_ORGANIZATION("is_organization"),
        ORGANIZATION_NAME("organization_name"),
        PAYING_WITH_HAILO("paying_with_hailo"),
        FLIGHT_NO("flight_no"),
        SERVICE_TYPE("service_type"),
        PICKUP_LAT("pickup_lat"),
        PICKUP_LNG("pickup_lng"),
        DESTINATION_LAT("destination_lat"),
        DESTINATION_LNG("destination_lng"),
        FLEET_FEE("fleet_fee"),
        DESTINATION_HIDDEN("destination_hidden");

        private String name;

        private MetadataKey(String name) {
            this.name = name;
        }
    }
    
    /**
     * Copies only the core fields; metadata starts empty, so every metadata getter returns its
     * default until a setter runs.
     */
    private Trip(String customerId, int rating, long timestamp, RideType rideType,
            String reference, String orderId, String addressLine1, String addressLine2,
            String destination1, String destination2, String note, String noteReference,
            String city, String currency, String meter, String tip, String credit, String hailoFee,
            String total, String paymentType, String driverName, String driverPhone, int status,
            int synced, String costCentreId) {
        this.customerId = customerId;
        this.rating = rating;
        this.timestamp = timestamp;

        this.rideType = rideType;

        this.reference = reference;
        this.orderId = orderId;
        this.addressLine1 = addressLine1;
        this.addressLine2 = addressLine2;
        this.destination1 = destination1;
        this.destination2 = destination2;
        this.note = note;
        this.noteReference = noteReference;
        this.city = city;
        this.currency = currency;

        this.meter = meter;
        this.tip = tip;
        this.credit = credit;
        this.hailoFee = hailoFee;
        this.total = total;
        this.paymentType = paymentType;
        this.driverName = driverName;
        this.driverPhone = driverPhone;

        this.status = status;
        this.synced = synced;
        this.costCentreId = costCentreId;

        this.metaData = new JSONObject();
    }

    /**
     * Delegates to the private constructor, then writes the organization flag, organization name
     * and paying flag into metadata; the fleet fee is stored there too rather than in a field.
     */
    public Trip(String customerId, int rating, long timestamp, RideType rideType,
            String reference, String orderId, String addressLine1, String addressLine2,
            String destination1, String destination2, String note, String noteReference,
            String city, String currency, String meter, String tip, String credit, String hailoFee,
            String fleetFee, String total, String paymentType, String driverName, String driverPhone,
            int status, int synced, boolean isOrganization, String organizationName,
            boolean payingWithHailo, String costCentreId) {
        
        this(customerId, rating, timestamp, rideType, reference, orderId, addressLine1, addressLine2,
                destination1, destination2, note, noteReference, city, currency, meter, tip, credit,
                hailoFee, total, paymentType, driverName, driverPhone, status, synced, costCentreId);

        JsonUtils.putBooleanQuietly(metaData, MetadataKey.IS_ORGANIZATION.name, isOrganization);
        JsonUtils.putQuietly(metaData, MetadataKey.ORGANIZATION_NAME.name, organizationName);
        JsonUtils.putBooleanQuietly(metaData, MetadataKey.PAYING_WITH_HAILO.name, payingWithHailo);

        setFleetFee(fleetFee);
    }

    /**
     * Rebuilds a trip from stored columns; rideTypeId must be -2, -1, 0 or 1, or RideType.fromId
     * throws IllegalArgumentException.
     */
    public static Trip fromRecord(String customerId, int rating, long timestamp, int rideTypeId,
            String reference, String orderId, String addressLine1, String addressLine2,
            String destination1, String destination2, String note, String noteReference,
            String city, String currency, String meter, String tip, String credit, String hailoFee,
            String total, String paymentType, String driverName, String driverPhone, int status,
            int synced, String metaData, String costCentreId) {
        Trip trip = new Trip(customerId, rating, timestamp, RideType.fromId(rideTypeId),
                reference, orderId, addressLine1, addressLine2, destination1, destination2, note,
                noteReference, city, currency, meter, tip, credit, hailoFee, total, paymentType,
                driverName, driverPhone, status, synced, costCentreId);

        // A null metadata string keeps the empty object from the constructor.
        if (metaData != null) {
            trip.metaData = JsonUtils.parseOrEmpty(metaData);
        }

        return trip;
    }

    public static Trip fromPreBooked(String customerId, CityConfig cityConfig, PreBookedTrip preBooked,
            boolean isBusinessRide) {
        final AddressText pickup = new AddressText(preBooked.getPickup(), AddressKind.PICKUP, cityConfig, false, true);
        final String pickupLine1 = pickup.getPrimaryText();
        final String pickupLine2 = pickup.getSecondaryText();

        final AddressText destination = new AddressText(preBooked.getDestination(), AddressKind.DESTINATION, cityConfig, false, true);
        final String destinationLine1 = destination.getPrimaryText();
        final String destinationLine2 = destination.getSecondaryText();

        // A positive fare becomes the total text through String.valueOf; zero or a negative fare
        // leaves the total null. The credit argument below stays an empty string.
        final String creditAmount = preBooked.getFare() > 0 ? String.valueOf(preBooked.getFare()) : null;

        // Status 3 is charged, and synced 2 makes the trip eligible for applyServerUpdates; order
        // id, meter, tip and driver fields start empty.
        final Trip result = new Trip(customerId,
        // rating
                0,
                // timestamp
                preBooked.getTime(),
                // rideType
                isBusinessRide ? RideType.BUSINESS : RideType.PERSONAL,
                // reference
                preBooked.getId(),
                // orderId
                "",
                // addressLine1
                pickupLine1,
                // addressLine2
                pickupLine2,
                // destination1
                destinationLine1,
                // destination2
                destinationLine2,
                // note
                "",
                // noteReference
                "",
                // city
                preBooked.getCity(),
                // currency
                cityConfig.getCurrencyCode(),
                // meter
                "",
                // tip
                "",
                // credit,
                "",
                // hailoFee
                "",
                // fleetFee
                "",
                // total
                creditAmount,
                // paymentType
                preBooked.getPaymentType(),
                // driverName
                "",
                // driverPhone
                "",
                // status
                3,
                // synced
                2,
                isBusinessRide,
                preBooked.getOrganizationName(),
                false,
                preBooked.getCostCentreId());

        // Overwrites the empty note values passed above and fills attributes that exist only in
        // metadata. Because setPrebook(true) stores the prebook key, validate() will not add a
        // PrebookTripPopulator.
        result.setNoteReference(preBooked.getReference());
        result.setNote(preBooked.getNote());
        result.setPickupLat(preBooked.getPickup().getLatitude());
        result.setPickupLng(preBooked.getPickup().getLongitude());
        result.setDestinationLat(preBooked.getDestination().getLatitude());
        result.setDestinationLng(preBooked.getDestination().getLongitude());
        result.setServiceType(preBooked.getServiceType());
        result.setFlightNo(preBooked.getFlightNo());
        result.setPrebook(true);
        return result;
    }

    public void setPickupLat(double lat) {
        JsonUtils.putDoubleQuietly(metaData, MetadataKey.PICKUP_LAT.name, lat);
    }

    public double getPickupLat() {
        // -1.0 marks an unset coordinate, and hasPickupCoords and hasDestinationCoords test for
        // that value.
        return metaData.optDouble(MetadataKey.PICKUP_LAT.name, -1.0);
    }

    public void setPickupLng(double lng) {
        JsonUtils.putDoubleQuietly(metaData, MetadataKey.PICKUP_LNG.name, lng);
    }

    public double getPickupLng() {
        return metaData.optDouble(MetadataKey.PICKUP_LNG.name, -1.0);
    }

    public void setDestinationLat(double lat) {
        JsonUtils.putDoubleQuietly(metaData, MetadataKey.DESTINATION_LAT.name, lat);
    }

    public double getDestinationLat() {
        return metaData.optDouble(MetadataKey.DESTINATION_LAT.name, -1.0);
    }

    public void setDestinationLng(double lng) {
        JsonUtils.putDoubleQuietly(metaData, MetadataKey.DESTINATION_LNG.name, lng);
    }

    public double getDestinationLng() {
        return metaData.optDouble(MetadataKey.DESTINATION_LNG.name, -1.0);
    }

    public void setServiceType(String serviceType) {
        JsonUtils.putQuietly(metaData, MetadataKey.SERVICE_TYPE.name, serviceType);
    }

    public String getServiceType() {
        return metaData.optString(MetadataKey.SERVICE_TYPE.name, "");
    }

    public String getCustomerId() {
        return customerId;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int stars) {
        this.rating = stars;
    }

    /**
     * The time of the Trip, expressed as the number of milliseconds since January 1, 1970,
     * 00:00:00 GMT, matching {@link java.lang.System#currentTimeMillis()}.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public RideType getRideType() {
        return rideType;
    }

    public void setRideType(RideType rideType) {
        this.rideType = rideType;
    }

    public String getReference() {
        return reference;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    @Nullable
    public HailoGeocodeAddress getPickupGeocode() {
        HailoGeocodeAddress geocode = null;

        if (hasPickupCoords()) {
            // Null unless both pickup coordinates are stored; the address text comes from
            // addressLine1.
            geocode = new HailoGeocodeAddress(getAddressLine1(), getPickupLat(), getPickupLng());
        }

        return geocode;
    }

    public String getDestination1() {
        return destination1;
    }

    public boolean hasDestination1() {
        return !TextUtils.isEmpty(this.destination1);
    }

    public boolean hasDestinationCoords() {
        return getDestinationLat() != -1 && getDestinationLng() != -1;
    }

    public boolean hasPickupCoords() {
        return getPickupLat() != -1 && getPickupLng() != -1;
    }

    public String getDestination2() {
        return destination2;
    }

    @Nullable
    public HailoGeocodeAddress getDestinationGeocode() {
        HailoGeocodeAddress geocode = null;

        // Needs non-empty destination text as well as both destination coordinates, otherwise
        // returns null.
        if (hasDestination1() && hasDestinationCoords()) {
            geocode = new HailoGeocodeAddress(getDestination1(), getDestinationLat(), getDestinationLng());
        }

        return geocode;
    }

    public void setDestination1(String destination1) {
        this.destination1 = destination1;
    }

    public String getNote() {
        return note;
    }

    public boolean hasNote() {
        // True when either a note text or a note reference is present.
        return !TextUtils.isEmpty(note) || !TextUtils.isEmpty(noteReference);
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNoteReference() {
        return noteReference;
    }

    public void setNoteReference(String noteReference) {
        this.noteReference = noteReference;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getMeter() {
        return meter;
    }

    public void setMeter(String meter) {
        this.meter = meter;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getCredit() {
        return credit;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getHailoFee() {
        return hailoFee;
    }

    public void setHailoFee(String hailoFee) {
        this.hailoFee = hailoFee;
    }

    public int getSynced() {
        return synced;
    }

    public void setSynced(int synced) {
        this.synced = synced;
    }

    /**
     * fromRecord parses this string back into metadata when the trip is loaded.
     */
    public String getMetaDataString() {
        return metaData.toString();
    }

    public boolean isOrganization() {
        return metaData.optBoolean(MetadataKey.IS_ORGANIZATION.name, false);
    }

    public String getOrganizationName() {
        // Null when no organization name is stored.
        return metaData.optString(MetadataKey.ORGANIZATION_NAME.name, null);
    }

    public boolean isPayingWithHailo() {
        // Without a default, optBoolean gives false when the key is absent.
        return metaData.optBoolean(MetadataKey.PAYING_WITH_HAILO.name);
    }

    /**
     * False unless the stored metadata marks the destination hidden.
     */
    public boolean isDestinationHidden() {
        return metaData.optBoolean(MetadataKey.DESTINATION_HIDDEN.name);
    }

    /**
     * Status codes are 0 unassigned, 1 active, 2 finished and 3 charged. markCompleted and
     * markCancelled both write 2.
     */
    public boolean isUnassigned() {
        return status == 0;
    }

    public boolean isCharged() {
        return status == 3;
    }
    
    public boolean isActive() {
        return status == 1;
    }

    public boolean isFinished() {
        return status == 2;
    }

    /* metadata properties */

    public void setFlightNo(String flightNo) {
        JsonUtils.putQuietly(metaData, MetadataKey.FLIGHT_NO.name, flightNo);
    }

    public String getFlightNo() {
        return metaData.optString(MetadataKey.FLIGHT_NO.name, "");
    }

    public void setFleetFee(String fleetFee) {
        JsonUtils.putQuietly(metaData, MetadataKey.FLEET_FEE.name, fleetFee);
    }

    public String getFleetFee() {
        return metaData.optString(MetadataKey.FLEET_FEE.name, "");
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();

        b.append("customerid: " + customerId);
        b.append(" rating: " + rating);
        b.append(" timestamp: " + timestamp);
        b.append(" ridetype: " + rideType);
        b.append(" reference: " + reference);
        b.append(" orderid: " + orderId);
        b.append(" addressLine1: " + addressLine1);
        b.append(" addressLine2: " + addressLine2);
        b.append(" destination1: " + destination1);
        b.append(" destination2: " + destination2);
        b.append(" note: " + note);
        b.append(" notereference: " + noteReference);
        b.append(" city: " + city);
        b.append(" currency: " + currency);
        b.append(" meter: " + meter);
        b.append(" tip: " + tip);
        b.append(" credit: " + credit);
        b.append(" hailoFee: " + hailoFee);
        b.append(" total: " + total);
        b.append(" paymentType: " + paymentType);
        b.append(" driverName: " + driverName);
        b.append(" driverPhone: " + driverPhone);
        b.append(" status: " + status);
        b.append(" synced: " + synced);
        b.append(" metaData: " + metaData);

        return b.toString();
    }

    public void updateFromOrderDetails(@NonNull OrderDetails order) {
        // Each optional amount becomes its Double.toString text, or null when the order lacks it,
        // and overwrites the previous value; the total is always written. Example: fare 12.5 and
        // no tip give meter "12.5" and tip null.
        setMeter(order.hasFareAmount() ? Double.toString(order.getFareAmount()) : null);
        setTip(order.hasTipAmount() ? Double.toString(order.getTipAmount()) : null);
        setCredit(order.hasCreditAmount() ? Double.toString(order.getCreditAmount()) : null);
        setHailoFee(order.hasHailoFee() ? Double.toString(order.getHailoFee()) : null);
        setFleetFee(order.hasFleetFee() ? Double.toString(order.getFleetFee()) : null);
        setTotal(Double.toString(order.getTotal()));
    }

    /**
     * Returns true only when details are given, their job id equals this reference, synced is 2,
     * and at least one of ride type, note, note reference or cost centre differed and was copied.
     * OrderDetailsFetcher saves the trip in that case.
     */
    public boolean applyServerUpdates(@Nullable OrderDetails serverData) {
        boolean changed = false;

        if (serverData != null) {
            if (AppUtils.areEqual(serverData.getJobId(), getReference())) {
                if (getSynced() == 2) {
                    StringBuilder log = new StringBuilder();

                    if (getRideType() != serverData.getRideType()) {
                        log.append("| ride type \"").append(getRideType()).append("\" -> \"").append(serverData.getRideType()).append("\"");
                        setRideType(serverData.getRideType());
                        changed = true;
                    }

                    if (!AppUtils.areEqual(getNote(), serverData.getNote())) {
                        log.append("| note \"").append(getNote()).append("\" -> \"").append(serverData.getNote()).append("\"");
                        setNote(serverData.getNote());
                        changed = true;
                    }

                    // The server's reference is stored as this trip's note reference, not as its
                    // job reference.
                    if (!AppUtils.areEqual(getNoteReference(), serverData.getReference())) {
                        log.append("| reference \"").append(getNoteReference()).append("\" -> \"").append(serverData.getReference()).append("\"");
                        setNoteReference(serverData.getReference());
                        changed = true;
                    }

                    if (!AppUtils.areEqual(getCostCentreId(), serverData.getCostCentreId())) {
                        log.append("| cost centre ID \"").append(getCostCentreId()).append("\" -> \"").append(serverData.getCostCentreId()).append("\"");
                        setCostCentreId(serverData.getCostCentreId());
                        changed = true;
                    }

                    // All changes go into one log line, each part starting with "|".
                    if (log.length() > 0) {
                        FileLogger.logVerbose(TAG, "trip updated with server data (annotations) " + log.toString());
                    }
                }
            }
        }

        return changed;
    }

    private static final long EXPIRATION_LIMIT_MILLIS = 5 * DateUtils.MINUTE_IN_MILLIS;

    public boolean isExpired() {
        // A trip is expired once more than five minutes have passed since its pickup time.
        // Example: with pickup at time t, now = t + 300001 ms is expired and t + 300000 ms is not.
        final long millisSincePickup = System.currentTimeMillis() - timestamp;
        return millisSincePickup > EXPIRATION_LIMIT_MILLIS;
    }

    public boolean isWithinHour() {
        // Also true once pickup has passed, since the remaining time is then negative.
        return getMillisUntilPickup() <= DateUtils.HOUR_IN_MILLIS;
    }

    /**
     * Delay before the next check. It is one minute when pickup is 20 minutes or less away,
     * including a pickup already passed. It is ten minutes within the hour, and otherwise the time
     * left until one hour before pickup. Example: 3 hours away gives 2 hours, and 45 minutes away
     * gives 10 minutes.
     */
    public long getDelayMillis() {
        final long delay;
        if (getMillisUntilPickup() <= 20 * DateUtils.MINUTE_IN_MILLIS) {
            delay = DateUtils.MINUTE_IN_MILLIS;
        } else if (isWithinHour()) {
            delay = 10 * DateUtils.MINUTE_IN_MILLIS;
        } else {
            delay = getMillisUntilPickup() - DateUtils.HOUR_IN_MILLIS;
        }
        
        return delay;
    }

    /**
     * Negative once the pickup time has passed.
     */
    public long getMillisUntilPickup() {
        return getTimestamp() - System.currentTimeMillis();
    }

    public void markCompleted() {
        // Only completion zeroes the total; cancellation leaves the amounts unchanged.
        this.total = "0";
        this.status = 2;
    }

    public void markCancelled() {
        this.status = 2;
    }

    public void setCostCentreId(String costCentreId) {
        this.costCentreId = costCentreId;
    }

    public String getCostCentreId() {
        return costCentreId;
    }

    /**
     * Collects the populators this trip still needs, or returns null when none are needed. A
     * destination populator is added for an unassigned trip missing destination text or
     * coordinates. A prebook populator is added when metadata has no prebook key at all; a stored
     * false counts as present.
     */
    @Nullable
    public TripPopulator validate() {
        final CompositeTripPopulator host = new CompositeTripPopulator();
        if (isUnassigned() && (!hasDestination1() || !hasDestinationCoords())) {
            host.addPopulator(new DestinationTripPopulator());
        }

        if (!metaData.has(MetadataKey.IS_PRE_BOOKED.name)) {
            host.addPopulator(new PrebookTripPopulator());
        }

        return !host.hasPopulators() ? null : host;
    }

    public boolean isPersonal() {
        // BUSINESS, ALL and UNKNOWN all give false.
        return (this.rideType == RideType.PERSONAL);
    }

    public void setPrebook(boolean prebook) {
        JsonUtils.putBooleanQuietly(metaData, MetadataKey.IS_PRE_BOOKED.name, prebook);
    }

    /**
     * False when the prebook key is absent.
     */
    public boolean isPrebook() {
        return metaData.optBoolean(MetadataKey.IS_PRE_BOOKED.name);
    }

    public String getLocalizedDriverName(Context context) {
        return AppUtils.localiseDriverName(context, getDriverName());
    }
}
