/*
 * Holds one order (job) as the app knows it: the pickup, destination, payment and annotation
 * choices made when booking, plus the state, timestamps, ETAs, amounts and driver reported for the
 * job. Instances come from the static factories for booking details, checkins, server JSON and
 * legacy preferences, travel between Android components through the Parcel constructor and
 * writeToParcel, and are merged later through copyFrom and syncWithTrip. Amounts are stored as
 * whole minor units and converted with a currency scale that is resolved lazily and cached, so
 * city and currency codes must be set before any amount is parsed from a string. Card-dependent
 * fields are derived from a card cached from cardId, and setCardId clears that cache.
 */
package com.renmelia.consumer.entities;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.cities.CountryConfig;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.trips.PreBookedTrip;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.CardUtils;
import com.renmelia.consumer.utils.JobIdParser;
import com.renmelia.consumer.utils.SafeNumbers;
import com.renmelia.consumer.wallet.CostCentre;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.GsonSerializable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class containing a consumer's order details: the fields set when making a single pickup job,
 * and the attributes of the job as reported by the server.
 *
 * Note that "job" and "order" are used interchangeably.
 */
public class OrderDetails implements Parcelable, GsonSerializable {

    /**
     * Tag passed to FileLogger for the fallback-scale warning in getCurrencyScale and the verbose
     * change log in syncWithTrip.
     */
    private static final String TAG = OrderDetails.class.getSimpleName();

    /**
     * Sentinels that mean "not set". Each has* method compares against its sentinel. getTotalCents
     * swaps unset amounts for 0, so Long.MIN_VALUE never enters the sum. The scale sentinel is
     * NaN, and NaN is never == to itself, so hasCurrencyScale compares it with Double.compare
     * instead.
     */
    public static final long INVALID_AMOUNT_CENTS = Long.MIN_VALUE;
    public static final double INVALID_CURRENCY_SCALE = Double.NaN;
    public static final int INVALID_ETA_VALUE = Integer.MIN_VALUE;
    public static final int INVALID_CARD_TIP_PERCENTAGE_VALUE = Integer.MIN_VALUE;

    /**
     * Last-resort scale when neither a city nor a country config matches. With it, an amount of
     * 1250 cents converts back as 1250 / 100 = 12.5.
     */
    public static final double DEFAULT_CURRENCY_SCALE = 100;

    /**
     * Scrub codes as carried in the server's "ac" field. fromJson stores whatever integer arrives,
     * so codes not listed here are kept unchanged. SCRUB_TYPE_NO_SCRUB (-1) is the initial value,
     * and hasScrubType tests against it.
     */
    public static final int SCRUB_TYPE_GENERIC_SCRUB = 5004;
    public static final int SCRUB_TYPE_MUTUALLY_AGREED = 5007;
    public static final int SCRUB_TYPE_WRONG_CUSTOMER = 5002;
    public static final int SCRUB_TYPE_UNCONFIRMED_FARE = 7000;
    public static final int SCRUB_TYPE_DISORDERLY_BEHAVIOUR = 5006;
    public static final int SCRUB_TYPE_CUSTOMER_SCRUB = -2;
    public static final int SCRUB_TYPE_DRIVER_BREAKDOWN = 4000;
    public static final int SCRUB_TYPE_OTHER_REASON = 5003;
    public static final int SCRUB_TYPE_NO_CUSTOMER_AT_PICKUP = 4001;
    public static final int SCRUB_TYPE_NO_SCRUB = -1;

    /**
     * Bit flags for copyFrom; each one keeps this order's value for one group of fields, and they
     * combine with |. For example, SKIP_PICKUP_DESTINATION_ADDRESSES is 1|2 = 3 and
     * SKIP_ANNOTATIONS is 4|8|16|32 = 60. Passing 60 keeps the ride type, cost centre, note and
     * reference but still copies both addresses. A new flag needs a bit not already used.
     */
    public static final int UPDATE_FLAG_SKIP_PICKUP_ADDRESS = 1 << 0;
    public static final int UPDATE_FLAG_SKIP_DESTINATION_ADDRESS = 1 << 1;
    public static final int UPDATE_FLAG_SKIP_PICKUP_DESTINATION_ADDRESSES = UPDATE_FLAG_SKIP_PICKUP_ADDRESS | UPDATE_FLAG_SKIP_DESTINATION_ADDRESS;
    public static final int UPDATE_FLAG_SKIP_RIDE_TYPE = 1 << 2;
    public static final int UPDATE_FLAG_SKIP_COST_CENTRE = 1 << 3;
    public static final int UPDATE_FLAG_SKIP_NOTE = 1 << 4;
    public static final int UPDATE_FLAG_SKIP_REFERENCE = 1 << 5;
    public static final int UPDATE_FLAG_SKIP_ANNOTATIONS = UPDATE_FLAG_SKIP_RIDE_TYPE | UPDATE_FLAG_SKIP_COST_CENTRE | UPDATE_FLAG_SKIP_NOTE | UPDATE_FLAG_SKIP_REFERENCE;

    /**
     * How the order was created. Ordinals are written to parcels and to legacy preferences and
     * read back through fromIndex, so reordering or inserting constants changes the meaning of
     * values already stored.
     */
    public enum JobOrigin implements GsonSerializable {
        REGULAR, PREBOOK, PAY_WITH_HAILO;

        /**
         * Turns a stored ordinal back into a constant. An index outside 0..2 throws
         * ArrayIndexOutOfBoundsException; there is no fallback to REGULAR.
         */
        public static JobOrigin fromIndex(int index) {
            return values()[index];
        }
    }

    /**
     * Server job identifier. syncWithTrip only applies a trip whose reference equals this value,
     * and fromPreferences returns no order at all when no id was stored.
     */
    private String jobId;
    /**
     * Starts as REGULAR. fromJson switches it to PREBOOK when prebook data is present, and
     * fromCheckin sets the checkin origin.
     */
    private JobOrigin jobOrigin = JobOrigin.REGULAR;

    private String jobServerState;
    /**
     * Scrub code, independent of isCancelled, which the cancel methods and copyFrom set
     * separately.
     */
    private int scrubType = SCRUB_TYPE_NO_SCRUB;
    private boolean isCancelled = false;
    /**
     * autoRetrySeq and originalOrderId are only filled from legacy preferences in this class. They
     * still travel in parcels and take part in equals and hashCode.
     */
    private int autoRetrySeq = 0;
    private String originalOrderId;
    private String quoteToken;
    private String quoteSignature;

    /**
     * Timestamps in milliseconds, keyed by order event status code.
     */
    private Map<Integer, Long> mapTimestampsMillis = new HashMap<Integer, Long>();

    /**
     * ETAs in minutes, each INVALID_ETA_VALUE while unknown. copyFrom only overwrites one when the
     * source holds a valid value, so a known ETA is not lost to an unknown one.
     */
    private int indicativeEtaMinutes = INVALID_ETA_VALUE;
    private int promisedEtaMinutes = INVALID_ETA_VALUE;
    private int currentEtaMinutes = INVALID_ETA_VALUE;

    /**
     * The allocated type comes from the server's "service_type". The requested type comes from
     * "job_service_type" or from the booking's service type.
     */
    private String allocatedServiceType;
    private String requestedServiceType;

    /**
     * Kept non-null: writeToParcel calls getId on it and equals compares it by identity. The NULL
     * constant marks "no payment type chosen".
     */
    private StateData.PaymentType paymentType = StateData.PaymentType.NULL;

    /**
     * cardId is the key into the account's card list. card is the object resolved from it by
     * getCard; it is transient, so it is not parcelled and is looked up again on demand. cardType
     * is cleared together with card whenever the card is invalidated.
     */
    private String cardId;
    private transient Card card;
    private String cardType;
    /**
     * Tip percentage for card payments, from the server's "autotip". It stays
     * INVALID_CARD_TIP_PERCENTAGE_VALUE until set.
     */
    private int cardTipPercentage = INVALID_CARD_TIP_PERCENTAGE_VALUE;

    /**
     * Only the id is chosen by the user. updateCostCentre fills the name by looking the id up in
     * the resolved card's cost centres.
     */
    private String costCentreId;
    private String costCentreName;

    private String note;
    private String reference;

    /**
     * Filled from the resolved card by applyCardDetails and updateRideType. A rideType of UNKNOWN
     * means none was chosen, and updateRideType turns it into PERSONAL.
     */
    private boolean isOrganizationTrip;
    private String organizationName;
    private Trip.RideType rideType = Trip.RideType.UNKNOWN;

    private boolean isAccessible;
    private int passengersNumber;
    private boolean isCrossSellOptIn;
    private boolean isUseCredits;

    private String flightNo;

    /**
     * Pickup and destination are the requested places. The dropoff address is only filled from
     * server data, copyFrom or preferences. Each is null when unknown.
     */
    private HailoGeocodeAddress pickupAddress;
    private String pickupName;
    private String pickupDirections;
    private HailoGeocodeAddress destinationAddress;
    private HailoGeocodeAddress dropoffAddress;

    /**
     * city is a transient cache of the config for cityCode, resolved by getCity. setCityCode
     * clears it when the code changes.
     */
    private String cityCode;
    private transient CityConfig city;

    private String currencyCode;
    /**
     * NaN until getCurrencyScale resolves it. Every cents conversion, in both directions, uses the
     * cached value.
     */
    private double currencyScale = INVALID_CURRENCY_SCALE;

    /**
     * Money in minor units at currencyScale. Each starts at INVALID_AMOUNT_CENTS, so "not
     * reported" can be told apart from a real 0.
     */
    private long fareAmountCents = INVALID_AMOUNT_CENTS;
    private long tipAmountCents = INVALID_AMOUNT_CENTS;
    private long creditAmountCents = INVALID_AMOUNT_CENTS;
    private long hailoFeeCents = INVALID_AMOUNT_CENTS;
    private long fleetFeeCents = INVALID_AMOUNT_CENTS;
    private long cancellationChargeCents = INVALID_AMOUNT_CENTS;

    /**
     * Set by every factory in this class. copyFrom calls copyFrom on it without a null check, so
     * it must be set before copyFrom is used.
     */
    private DriverDetails driverDetails;

    /**
     * A non-null value is what isPrebooked tests.
     */
    private PrebookData prebookData;

    /**
     * Parsed from the server's "charges" object; stays null when that object is absent or fails to
     * parse.
     */
    private Charges charges;

    private boolean usedTipSlider;

    /**
     * The driver's message sent with the payment; kept with the order only.
     */
    private String paymentMessage;

    /**
     * Creates a new instance. This constructor should not be
     * called. Instead, use {@link #fromCheckin(HailoApplication, com.renmelia.consumer.entities.Checkin, String)},
     * {@link #fromBookingDetails} or {@link #fromJson} according to context.
     */
    OrderDetails() {
        // The field initialisers supply the unset sentinels. driverDetails has no initialiser and
        // stays null until a factory or setter assigns it.
        super();
    }

    /**
     * Creates a new instance from the specified Parcel. <p>
     * Used in conjunction with {@link #CREATOR}.
     *
     * @param in Parcel with travel details.
     */
    public OrderDetails(Parcel in) {
        // A Parcel carries no field names, so this read order must match writeToParcel exactly; a
        // new field must go at the same position in both. The five flags travel as one boolean
        // array, in the order isCancelled, isOrganizationTrip, isAccessible, isCrossSellOptIn,
        // isUseCredits.
        boolean[] ba = in.createBooleanArray();
        isCancelled = ba[0];
        isOrganizationTrip = ba[1];
        isAccessible = ba[2];
        isCrossSellOptIn = ba[3];
        isUseCredits = ba[4];

        jobId = in.readString();
        // Enums travel as integers. jobOrigin uses its ordinal, while paymentType and rideType use
        // their own ids through fromId.
        jobOrigin = JobOrigin.fromIndex(in.readInt());
        jobServerState = in.readString();
        scrubType = in.readInt();
        autoRetrySeq = in.readInt();
        originalOrderId = in.readString();
        quoteToken = in.readString();
        quoteSignature = in.readString();
        // A fresh map is filled from the count that writeToParcel writes first, followed by that
        // many key and value pairs.
        mapTimestampsMillis = new HashMap<Integer, Long>();
        int stampsCount = in.readInt();
        while (stampsCount-- > 0) {
            mapTimestampsMillis.put(in.readInt(), in.readLong());
        }
        indicativeEtaMinutes = in.readInt();
        promisedEtaMinutes = in.readInt();
        currentEtaMinutes = in.readInt();
        allocatedServiceType = in.readString();
        requestedServiceType = in.readString();
        paymentType = StateData.PaymentType.fromId(in.readInt());
        cardId = in.readString();
        cardType = in.readString();
        cardTipPercentage = in.readInt();
        costCentreId = in.readString();
        costCentreName = in.readString();
        note = in.readString();
        reference = in.readString();
        organizationName = in.readString();
        rideType = Trip.RideType.fromId(in.readInt());
        passengersNumber = in.readInt();
        flightNo = in.readString();
        // Nested parcelables are read with their own class's loader. A null written by
        // writeParcelable reads back as null.
        pickupAddress = in.readParcelable(HailoGeocodeAddress.class.getClassLoader());
        pickupName = in.readString();
        pickupDirections = in.readString();
        destinationAddress = in.readParcelable(HailoGeocodeAddress.class.getClassLoader());
        dropoffAddress = in.readParcelable(HailoGeocodeAddress.class.getClassLoader());
        cityCode = in.readString();
        currencyCode = in.readString();
        // The scale is sent as the raw cached value. A NaN that was never resolved arrives as NaN
        // and is resolved again on the receiving side.
        currencyScale = in.readDouble();
        fareAmountCents = in.readLong();
        tipAmountCents = in.readLong();
        creditAmountCents = in.readLong();
        hailoFeeCents = in.readLong();
        fleetFeeCents = in.readLong();
        cancellationChargeCents = in.readLong();
        driverDetails = in.readParcelable(DriverDetails.class.getClassLoader());
        prebookData = in.readParcelable(PrebookData.class.getClassLoader());
        charges = in.readParcelable(Charges.class.getClassLoader());
        // usedTipSlider is sent as a separate byte after the nested objects, 1 for true and 0 for
        // false, rather than in the boolean array.
        usedTipSlider = in.readByte() == 1;
    }

    /**
     * Writes the object's contents to the specified Parcel. Used in
     * conjunction with {@link #CREATOR}.
     *
     * @param dest Destination Parcel to write to.
     * @param flags Flags to use when writing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean array order must match the indices read in the Parcel constructor.
        dest.writeBooleanArray(new boolean[] {isCancelled, isOrganizationTrip, isAccessible, isCrossSellOptIn, isUseCredits});
        dest.writeString(jobId);
        dest.writeInt(jobOrigin.ordinal());
        dest.writeString(jobServerState);
        dest.writeInt(scrubType);
        dest.writeInt(autoRetrySeq);
        dest.writeString(originalOrderId);
        dest.writeString(quoteToken);
        dest.writeString(quoteSignature);
        // The size goes first so the reading loop knows how many key and value pairs follow.
        dest.writeInt(mapTimestampsMillis.size());
        for (Map.Entry<Integer, Long> e : mapTimestampsMillis.entrySet()) {
            dest.writeInt(e.getKey());
            dest.writeLong(e.getValue());
        }
        dest.writeInt(indicativeEtaMinutes);
        dest.writeInt(promisedEtaMinutes);
        dest.writeInt(currentEtaMinutes);
        dest.writeString(allocatedServiceType);
        dest.writeString(requestedServiceType);
        dest.writeInt(paymentType.getId());
        dest.writeString(cardId);
        dest.writeString(cardType);
        dest.writeInt(cardTipPercentage);
        dest.writeString(costCentreId);
        dest.writeString(costCentreName);
        dest.writeString(note);
        dest.writeString(reference);
        dest.writeString(organizationName);
        dest.writeInt(rideType.getId());
        dest.writeInt(passengersNumber);
        dest.writeString(flightNo);
        dest.writeParcelable(pickupAddress, flags);
        dest.writeString(pickupName);
        dest.writeString(pickupDirections);
        dest.writeParcelable(destinationAddress, flags);
        dest.writeParcelable(dropoffAddress, flags);
        dest.writeString(cityCode);
        dest.writeString(currencyCode);
        dest.writeDouble(currencyScale);
        dest.writeLong(fareAmountCents);
        dest.writeLong(tipAmountCents);
        dest.writeLong(creditAmountCents);
        dest.writeLong(hailoFeeCents);
        dest.writeLong(fleetFeeCents);
        dest.writeLong(cancellationChargeCents);
        dest.writeParcelable(driverDetails, flags);
        dest.writeParcelable(prebookData, flags);
        dest.writeParcelable(charges, flags);
        dest.writeByte((byte) (usedTipSlider ? 1 : 0));
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used to regenerate objects. All Parcelables must have a CREATOR that implements these two methods.
     */
    public static final Parcelable.Creator<OrderDetails> CREATOR = new Parcelable.Creator<OrderDetails>() {

        @Override
        public OrderDetails createFromParcel(Parcel source) {
            return new OrderDetails(source);
        }

        @Override
        public OrderDetails[] newArray(int size) {
            // Returns an array of nulls that the framework fills with createFromParcel.
            return new OrderDetails[size];
        }
    };

    /**
     * Builds an address only when the text is non-empty and both coordinates differ from
     * Double.MIN_VALUE, which fromJson uses as its "missing" default. Otherwise it returns null,
     * for example for an address of "" or a missing latitude. Double.MIN_VALUE is the smallest
     * positive double, not a negative number.
     */
    private static HailoGeocodeAddress createAddress(@Nullable String address, double latitude, double longitude) {
        return (TextUtils.isEmpty(address) || latitude == Double.MIN_VALUE || longitude == Double.MIN_VALUE) ?
                null :
                new HailoGeocodeAddress(address, latitude, longitude);
    }

    /**
     * Builds a not-yet-placed order from the user's booking choices; it has no job id and starts
     * with empty driver details. The four card-dependent steps run last because getCard resolves
     * from the card id. Run earlier, they would find no card and change nothing. updateRideType
     * also turns an UNKNOWN ride type into PERSONAL.
     */
    public static OrderDetails fromBookingDetails(HailoApplication app, @NonNull BookingDetails s) {
        AccountDetails a = app.getSettings().getAccountDetails();
        OrderDetails d = new OrderDetails();
        d.setPickupAddress(s.getPickupAddress());
        d.setDestinationAddress(s.getDestinationAddress());
        d.setPaymentType(s.getPaymentType());
        d.setCardId(s.getCardId());
        d.setCostCentreId(s.getCostCentreId());
        d.setReference(s.getReference());
        d.setNote(s.getNote());
        d.setPassengersNumber(s.getPassengersNumber());
        d.setAccessible(s.isAccessible());
        d.setUseCredits(s.isUseCredits());
        d.setCrossSellOptIn(s.isCrossSellOptIn());
        d.setFlightNo(s.getFlightNo());
        d.setRequestedServiceType(s.getServiceType());
        d.setPickupName(s.getPickupName());
        d.setPickupDirections(s.getPickupDirections());
        d.setDriverDetails(new DriverDetails());
        // Order here: organisation fields, then ride type (which may depend on the card being a
        // business card), then cost centre name, then card type.
        d.applyCardDetails(a);
        d.updateRideType(a);
        d.updateCostCentre(a);
        d.updateCardType(a);
        return d;
    }

    /**
     * Builds a card-paid order for a job the user checked into. The caller supplies the card id,
     * and the job id and driver come from the checkin. The card-dependent steps follow the same
     * order as in fromBookingDetails.
     */
    public static OrderDetails fromCheckin(HailoApplication app, @NonNull Checkin c, String cardId) {
        AccountDetails a = app.getSettings().getAccountDetails();
        OrderDetails d = new OrderDetails();
        d.setJobId(c.getJobId());
        d.setDriverDetails(DriverDetails.fromCheckin(c));
        d.setJobOrigin(JobOrigin.PAY_WITH_HAILO);
        d.setPaymentType(StateData.PaymentType.CARD);
        d.setCardId(cardId);
        d.applyCardDetails(a);
        d.updateRideType(a);
        d.updateCostCentre(a);
        d.updateCardType(a);
        return d;
    }

    /**
     * Returns null for a null object; otherwise it maps the server's keys onto setters.
     * optString(key) yields "" for a missing key, while optString(key, null) yields null, so
     * state, service types, pickup name, directions, city and currency come back as "" when
     * absent. Unlike the booking factories, the ride type is taken from the server's "trip_type"
     * instead of updateRideType.
     */
    public static OrderDetails fromJson(HailoApplication app, JSONObject order) {
        OrderDetails d = null;
        if (order != null) {
            AccountDetails a = app.getSettings().getAccountDetails();
            d = new OrderDetails();
            d.setJobId(JobIdParser.extractJobId(order));
            d.setJobServerState(order.optString("state"));
            if (order.has("ac")) {  // Accommodate both autocancellation (4xx) and agent cancellation (5xx)
                // A missing "ac" leaves SCRUB_TYPE_NO_SCRUB. An "ac" value that is not a number
                // becomes SCRUB_TYPE_GENERIC_SCRUB.
                d.setScrubType(order.optInt("ac", SCRUB_TYPE_GENERIC_SCRUB));
            }

            long t;

            // Server times are in seconds and are converted to milliseconds; 1500 s becomes
            // 1500000 ms. optLong returns 0 for a missing key, and the > 0 check then leaves that
            // timestamp out of the map rather than storing 0.
            t = TimeUnit.SECONDS.toMillis(order.optLong("timestamp"));
            if (t > 0) {
                d.setPaymentTimestamp(t);
            }

            t = TimeUnit.SECONDS.toMillis(order.optLong("driver-accepted"));
            if (t > 0) {
                d.setDriverAcceptedTimestamp(t);
            }

            t = TimeUnit.SECONDS.toMillis(order.optLong("arrived"));
            if (t > 0) {
                d.setArrivedTimestamp(t);
            }

            d.setAllocatedServiceType(order.optString("service_type"));
            d.setRequestedServiceType(order.optString("job_service_type"));
            d.setPaymentType(StateData.PaymentType.fromName(order.optString("payment_type")));
            // The card id is set before the card type because setCardId clears cardType whenever
            // the id changes.
            d.setCardId(order.optString("payment_ref", null));
            d.setCardType(order.optString("card_type", null));
            // A missing "autotip" keeps the unset sentinel, so hasCardTipPercentage stays false.
            d.setCardTipPercentage(order.optInt("autotip", INVALID_CARD_TIP_PERCENTAGE_VALUE));
            d.setCostCentreId(order.optString("costcentre_id", null));
            d.setCostCentreName(order.optString("costcentre_name", null));
            d.setNote(order.optString("note", null));
            d.setReference(order.optString("reference", null));
            // The server's organisation name can still be replaced by applyCardDetails below when
            // the card resolves.
            d.setOrganizationName(order.optString("organization_name", null));
            d.setRideType(Trip.RideType.fromName(order.optString("trip_type")));
            d.setAccessible(order.optBoolean("accessible"));
            d.setCrossSellOptIn(order.optBoolean("crosssell_optin"));
            d.setUseCredits(order.optBoolean("enable_credits"));
            d.setPassengersNumber(order.optInt("passengers", 0));
            d.setFlightNo(order.optString("flightNo", null));

            // Missing coordinates default to Double.MIN_VALUE so that createAddress rejects them.
            // When any piece is missing, the address field keeps its initial null.
            HailoGeocodeAddress address = createAddress(order.optString("pickup_address"),
                    order.optDouble("pickup_latitude", Double.MIN_VALUE),
                    order.optDouble("pickup_longitude", Double.MIN_VALUE));
            if (address != null) {
                d.setPickupAddress(address);
            }
            d.setPickupName(order.optString("pickup_name"));
            d.setPickupDirections(order.optString("pickup_directions"));

            address = createAddress(order.optString("destination_address"),
                    order.optDouble("destination_latitude", Double.MIN_VALUE),
                    order.optDouble("destination_longitude", Double.MIN_VALUE));
            if (address != null) {
                d.setDestinationAddress(address);
            }

            address = createAddress(order.optString("dropoff_address"),
                    order.optDouble("dropoff_latitude", Double.MIN_VALUE),
                    order.optDouble("dropoff_longitude", Double.MIN_VALUE));
            if (address != null) {
                d.setDropoffAddress(address);
            }

            // Each of these setters clears the cached city and scale when its value changes, so
            // the amount setters below resolve the scale afresh.
            d.setCityCode(order.optString("city"));
            d.setCurrencyCode(order.optString("currency"));

            // N.B.: We set fare & tip amounts and fees AFTER setting the city and currency codes so that
            // the cents values are correctly calculated with the appropriate scale

            d.setFareFromString(order.optString("fare", null));
            d.setTipFromString(order.optString("tip", null));

            d.setCreditFromString(order.optString("credit_value", null));
            d.setHailoFeeFromString(order.optString("booking_charge", null));
            d.setFleetFeeFromString(order.optString("fleet_fee", null));
            d.setCancellationChargeFromString(order.optString("cancellation_charge", null));

            // The driver is read from the same flat object. Prebook data comes from the "pb"
            // sub-object, which may be null.
            d.setDriverDetails(DriverDetails.fromJson(order));
            d.setPrebookData(PrebookData.fromJson(order.optJSONObject("pb")));
            // The origin follows whether prebook data was parsed, so the check must come after
            // setPrebookData.
            if (d.isPrebooked()) {
                d.setJobOrigin(JobOrigin.PREBOOK);
            }

            // Malformed charges are ignored
            try {
                // Charges parsing uses the city code set above. A JSONException leaves charges
                // null.
                d.setCharges(Charges.fromJson(d.getCityCode(), order.optJSONObject("charges")));
            } catch (JSONException e) { }

            // Card fields are derived last, after the card id and type are set. When the card
            // resolves, updateCardType replaces the server's "card_type" with the card's own type.
            d.applyCardDetails(a);
            d.updateCardType(a);
        }
        return d;
    }

    /**
     * Marks the order as an organisation trip exactly when the resolved card is a business card,
     * and copies the card's organisation name, which may be null. When no card resolves, both
     * fields keep their current values.
     */
    public void applyCardDetails(@NonNull AccountDetails a) {
        Card card = getCard(a);
        if (card != null) {
            setOrganizationTrip(card.isBusinessCard());
            setOrganizationName(card.getOrganizationName());
        }
    }

    /**
     * A business card, or a card whose name is "business" in any letter case, forces BUSINESS and
     * overrides any earlier choice. Otherwise an existing ride type is kept, and only UNKNOWN
     * becomes PERSONAL.
     */
    public void updateRideType(@NonNull AccountDetails a) {
        Card card = getCard(a);
        if (card != null && (card.isBusinessCard() || "business".equalsIgnoreCase(card.getName()))) {
            setRideType(Trip.RideType.BUSINESS);
        } else if (!hasRideType()) {
            setRideType(Trip.RideType.PERSONAL);
        }
    }

    /**
     * Fills the cost centre name only when the id is non-empty, the card resolves and that card
     * has a centre with the id. In every other case the name keeps its current value, which may
     * belong to an earlier id.
     */
    public void updateCostCentre(@NonNull AccountDetails a) {
        if (hasCostCentre()) {
            Card card = getCard(a);
            if (card != null) {
                CostCentre cc = card.getCostCentreById(getCostCentreId());
                if (cc != null) {
                    setCostCentreName(cc.getName());
                }
            }
        }
    }

    /**
     * Copies the resolved card's type. When the card cannot be found, the current type, for
     * example one from the server, is left as it is.
     */
    public void updateCardType(@NonNull AccountDetails a) {
        Card card = getCard(a);
        if (card != null) {
            setCardType(card.getType());
        }
    }

    /**
     * Merges a newer copy of the same order into this one; a null source does nothing. Most fields
     * are overwritten even with null. The exceptions are the flag-controlled groups, ETAs, tip
     * percentage and ride type (copied only when set in the source), the two sticky booleans, and
     * timestamps, which are merged. The currency scale is not copied and is resolved again from
     * the new codes.
     */
    public void copyFrom(HailoApplication app, @Nullable OrderDetails s, int flags) {
        if (s != null) {
            AccountDetails a = app.getSettings().getAccountDetails();

            // Identity and state fields are overwritten unconditionally, including the scrub type.
            setJobId(s.getJobId());
            setJobOrigin(s.getJobOrigin());
            setJobServerState(s.getJobServerState());
            setScrubType(s.getScrubType());
            if (s.isCancelled()) {
                setCancelled(true); // Once true, always true, even if current setting is false
            }

            // Not skippable: Source could have set its own timestamps
            for (Map.Entry<Integer, Long> e : s.mapTimestampsMillis.entrySet()) {
                putTimestamp(e.getKey(), e.getValue()); // Will overwrite value if already there
            }

            // Only valid ETAs are copied, so an unset source ETA keeps this order's value.
            if (s.hasIndicativeEtaMinutes()) {
                setIndicativeEtaMinutes(s.getIndicativeEtaMinutes());
            }
            if (s.hasPromisedEtaMinutes()) {
                setPromisedEtaMinutes(s.getPromisedEtaMinutes());
            }
            if (s.hasCurrentEtaMinutes()) {
                setCurrentEtaMinutes(s.getCurrentEtaMinutes());
            }
            setAllocatedServiceType(s.getAllocatedServiceType());
            setRequestedServiceType(s.getRequestedServiceType());
            setPaymentType(s.getPaymentType());
            // The card id must precede the card type: setCardId clears cardType when the id
            // changes, and the order is reversed the source's type would be lost.
            setCardId(s.getCardId());
            setCardType(s.getCardType());
            if (s.hasCardTipPercentage()) {
                setCardTipPercentage(s.getCardTipPercentage());
            }
            // Each flagged group is skipped when its bit is set in flags. The cost centre id and
            // name travel together.
            if ((flags & UPDATE_FLAG_SKIP_COST_CENTRE) == 0) {
                setCostCentreId(s.getCostCentreId());
                setCostCentreName(s.getCostCentreName());
            }
            if ((flags & UPDATE_FLAG_SKIP_NOTE) == 0) {
                setNote(s.getNote());
            }
            if ((flags & UPDATE_FLAG_SKIP_REFERENCE) == 0) {
                setReference(s.getReference());
            }
            if (s.isOrganizationTrip()) {
                setOrganizationTrip(true); // Once true, always true, even if current setting is false
            }
            setOrganizationName(s.getOrganizationName()); // May set to null
            // The ride type is copied only when the flag allows it and the source has one other
            // than UNKNOWN.
            if ((flags & UPDATE_FLAG_SKIP_RIDE_TYPE) == 0 && s.hasRideType()) {
                setRideType(s.getRideType());
            }
            setAccessible(s.isAccessible());
            setCrossSellOptIn(s.isCrossSellOptIn());
            setUseCredits(s.isUseCredits());
            setPassengersNumber(s.getPassengersNumber());
            setFlightNo(s.getFlightNo());
            // The address flags cover only the address objects. Pickup name and directions are
            // copied regardless.
            if ((flags & UPDATE_FLAG_SKIP_PICKUP_ADDRESS) == 0) {
                setPickupAddress(s.getPickupAddress());
            }
            setPickupName(s.getPickupName());
            setPickupDirections(s.getPickupDirections());
            if ((flags & UPDATE_FLAG_SKIP_DESTINATION_ADDRESS) == 0) {
                setDestinationAddress(s.getDestinationAddress());
            }
            setDropoffAddress(s.getDropoffAddress());
            // Changing either code clears the cached scale. The amounts below are copied as cents,
            // so they do not depend on that scale.
            setCityCode(s.getCityCode());
            setCurrencyCode(s.getCurrencyCode());

            // Raw cents, sentinels included, so an amount unset in the source also becomes unset
            // here.
            setFareAmountCents(s.getFareAmountCents());
            setTipAmountCents(s.getTipAmountCents());
            setCreditAmountCents(s.getCreditAmountCents());
            setHailoFeeCents(s.getHailoFeeCents());
            setFleetFeeCents(s.getFleetFeeCents());
            setCancellationChargeCents(s.getCancellationChargeCents());
            // The driver is copied into this order's existing DriverDetails object, not replaced
            // by the source's object.
            getDriverDetails().copyFrom(s.getDriverDetails());
            setPrebookData(s.getPrebookData());
            setCharges(s.getCharges());
            // The card-dependent fields are derived again because the card id may have changed
            // above.
            applyCardDetails(a);
            updateCardType(a);
        }
    }

    /**
     * Applies the user's pending edits held on a Trip to this order. It only does so when the trip
     * is non-null, its reference equals this job id, getSynced() is not 2 and the trip is not
     * finished; otherwise nothing changes. Each differing field is overwritten and recorded for
     * the log.
     */
    public void syncWithTrip(HailoApplication app, @Nullable Trip trip) {
        if (trip != null && AppUtils.areEqual(getJobId(), trip.getReference()) &&
                trip.getSynced() != 2 && !trip.isFinished()) { // Ignore dead trips
            AccountDetails a = app.getSettings().getAccountDetails();
            StringBuilder changes = new StringBuilder();
            // Enums are compared by identity, and the strings through AppUtils.areEqual, so null
            // on both sides counts as equal.
            if (getRideType() != trip.getRideType()) {
                changes.append("| ride type \"").append(getRideType()).append("\" -> \"").append(trip.getRideType()).append("\"");
                setRideType(trip.getRideType());
            }
            if (!AppUtils.areEqual(getNote(), trip.getNote())) {
                changes.append("| note \"").append(getNote()).append("\" -> \"").append(trip.getNote()).append("\"");
                setNote(trip.getNote());
            }
            if (!AppUtils.areEqual(getReference(), trip.getNoteReference())) {
                changes.append("| reference \"").append(getReference()).append("\" -> \"").append(trip.getNoteReference()).append("\"");
                setReference(trip.getNoteReference());
            }
            // A changed cost centre id triggers a fresh lookup of its name. When the centre is not
            // found, the previous name remains.
            if (!AppUtils.areEqual(getCostCentreId(), trip.getCostCentreId())) {
                changes.append("| cost centre ID \"").append(getCostCentreId()).append("\" -> \"").append(trip.getCostCentreId()).append("\"");
                setCostCentreId(trip.getCostCentreId());
                updateCostCentre(a);
            }
            // Logs only when something changed. Each change begins with "| ", for example a note
            // edit from a to b appears as | note "a" -> "b".
            if (changes.length() > 0) {
                FileLogger.logVerbose(TAG, "order updated with syncing/pending changes " + changes.toString());
            }
        }
    }

    @Nullable
    public String getJobId() {
        return jobId;
    }

    public void setJobId(@Nullable String jobId) {
        this.jobId = jobId;
    }

    @NonNull
    public JobOrigin getJobOrigin() {
        return jobOrigin;
    }

    public void setJobOrigin(@NonNull JobOrigin jobOrigin) {
        this.jobOrigin = jobOrigin;
    }

    /**
     * Both checks test jobOrigin only. isPrebook differs from isPrebooked, which tests whether
     * prebook data exists.
     */
    public boolean isPayWithHailo() {
        return getJobOrigin() == JobOrigin.PAY_WITH_HAILO;
    }

    public boolean isPrebook() {
        return getJobOrigin() == JobOrigin.PREBOOK;
    }

    public void setJobServerState(@Nullable String jobServerState) {
        this.jobServerState = jobServerState;
    }

    @Nullable
    public String getJobServerState() {
        return jobServerState;
    }

    public int getScrubType() {
        return scrubType;
    }

    public void setScrubType(int scrubType) {
        this.scrubType = scrubType;
    }

    /**
     * True for any code except SCRUB_TYPE_NO_SCRUB, including codes outside the listed constants.
     */
    public boolean hasScrubType() {
        return getScrubType() != SCRUB_TYPE_NO_SCRUB;
    }

    /**
     * Tells whether the order has been cancelled.
     * @return <code>true</code> if it has been cancelled, regardless of the scrub/cancel reason
     */
    public boolean isCancelled() {
        return this.isCancelled;
    }

    public void setCancelled(boolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    public void setAutoRetrySeq(int retrySeqValue) {
        autoRetrySeq = retrySeqValue;
    }

    public void setOriginalOrderId(@Nullable String orderId) {
        originalOrderId = orderId;
    }

    /**
     * The token and signature the quote request returned with this order.
     */
    public void setQuoteToken(@Nullable String quoteToken) {
        this.quoteToken = quoteToken;
    }

    public void setQuoteSignature(@Nullable String quoteSignature) {
        this.quoteSignature = quoteSignature;
    }

    /**
     * Adds the timestamp only when the key has none and returns true only then. An existing value
     * is kept: if key 256 already holds 1000, calling it with 2000 returns false and 1000 stays.
     */
    public boolean addTimestampIfAbsent(int ts, long millis) {
        boolean updated = false;
        if (!hasTimestamp(ts)) {
            setTimestamp(ts, millis);
            updated = true;
        }
        return updated;
    }

    /**
     * Always overwrites any existing value for the key.
     */
    public void setTimestamp(int ts, long millis) {
        putTimestamp(ts, millis);
    }

    private void putTimestamp(int ts, long millis) {
        mapTimestampsMillis.put(ts, millis);
    }

    public void removeTimestamp(int ts) {
        mapTimestampsMillis.remove(ts);
    }

    public boolean hasTimestamp(int ts) {
        return mapTimestampsMillis.containsKey(ts);
    }

    /**
     * Unboxing a missing entry throws NullPointerException, so check hasTimestamp first.
     */
    public long getTimestamp(int ts) {
        return mapTimestampsMillis.get(ts);
    }

    /**
     * The payment, driver-accepted and arrived timestamps use fixed map keys 128, 256 and 512.
     * fromJson and fromPreferences fill these same keys.
     */
    public void setPaymentTimestamp(long millis) {
        setTimestamp(128, millis);
    }

    public boolean hasPaymentTimestamp() {
        return hasTimestamp(128);
    }

    public long getPaymentTimestamp() {
        return getTimestamp(128);
    }

    public void setDriverAcceptedTimestamp(long millis) {
        setTimestamp(256, millis);
    }

    public boolean hasDriverAcceptedTimestamp() {
        return hasTimestamp(256);
    }

    public long getDriverAcceptedTimestamp() {
        return getTimestamp(256);
    }

    public void setArrivedTimestamp(long millis) {
        setTimestamp(512, millis);
    }

    public boolean hasArrivedTimestamp() {
        return hasTimestamp(512);
    }

    public long getArrivedTimestamp() {
        return getTimestamp(512);
    }

    public void setIndicativeEtaMinutes(int indicativeEtaMinutes) {
        this.indicativeEtaMinutes = indicativeEtaMinutes;
    }

    /**
     * Gets the indicative ETA in minutes.
     *
     * @return indicative ETA in minutes
     */
    public int getIndicativeEtaMinutes() {
        return indicativeEtaMinutes;
    }

    /**
     * Retrieves the indicative ETA in minutes, or {@code defaultValue} if not set.
     * @param defaultValue value to return if the ETA value is not set
     * @return ETA value in minutes, or {@code defaultValue} if not set
     */
    public int getIndicativeEtaMinutesOrDefault(int defaultValue) {
        // The OrDefault getters return defaultValue while the ETA holds the sentinel. For example,
        // getIndicativeEtaMinutesOrDefault(0) returns 0 until an ETA is set.
        return hasIndicativeEtaMinutes() ? getIndicativeEtaMinutes() : defaultValue;
    }

    public boolean hasIndicativeEtaMinutes() {
        return getIndicativeEtaMinutes() != INVALID_ETA_VALUE;
    }

    public void setPromisedEtaMinutes(int promisedEtaMinutes) {
        this.promisedEtaMinutes = promisedEtaMinutes;
    }

    /**
     * Keeps the first promised ETA and ignores later values until the field is reset to the
     * sentinel through setPromisedEtaMinutes.
     */
    public void setPromisedEtaMinutesIfUnset(int promisedEtaMinutes) {
        if (!hasPromisedEtaMinutes()) {
            this.promisedEtaMinutes = promisedEtaMinutes;
        }
    }

    /**
     * Gets the promised ETA in minutes.
     *
     * @return promised ETA in minutes
     */
    public int getPromisedEtaMinutes() {
        return promisedEtaMinutes;
    }

    /**
     * Retrieves the promised ETA in minutes, or {@code defaultValue} if not set.
     * @param defaultValue value to return if the ETA value is not set
     * @return ETA value in minutes, or {@code defaultValue} if not set
     */
    public int getPromisedEtaMinutesOrDefault(int defaultValue) {
        return hasPromisedEtaMinutes() ? getPromisedEtaMinutes() : defaultValue;
    }

    public boolean hasPromisedEtaMinutes() {
        return getPromisedEtaMinutes() != INVALID_ETA_VALUE;
    }

    public void setCurrentEtaMinutes(int currentEtaMinutes) {
        this.currentEtaMinutes = currentEtaMinutes;
    }

    /**
     * Gets the current ETA in minutes.
     *
     * @return current ETA in minutes
     */
    public int getCurrentEtaMinutes() {
        return currentEtaMinutes;
    }

    /**
     * Retrieves the current ETA in minutes, or {@code defaultValue} if not set.
     * @param defaultValue value to return if the ETA value is not set
     * @return ETA value in minutes, or {@code defaultValue} if not set
     */
    public int getCurrentEtaMinutesOrDefault(int defaultValue) {
        return hasCurrentEtaMinutes() ? getCurrentEtaMinutes() : defaultValue;
    }

    public boolean hasCurrentEtaMinutes() {
        return getCurrentEtaMinutes() != INVALID_ETA_VALUE;
    }

    @Nullable
    public String getAllocatedServiceType() {
        return allocatedServiceType;
    }

    public void setAllocatedServiceType(@Nullable String allocatedServiceType) {
        this.allocatedServiceType = allocatedServiceType;
    }

    @Nullable
    public String getRequestedServiceType() {
        return requestedServiceType;
    }

    public void setRequestedServiceType(@Nullable String requestedServiceType) {
        this.requestedServiceType = requestedServiceType;
    }

    @NonNull
    public StateData.PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(@NonNull StateData.PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    @Nullable
    public String getCardId() {
        return cardId;
    }

    /**
     * Invalidates the cached card and card type when the id changes or is null. Setting the same
     * non-null id keeps both, which is why callers can set the id again without losing a card
     * type.
     */
    public void setCardId(@Nullable String cardId) {
        if (cardId == null || !cardId.equals(this.cardId)) {
            this.cardId = cardId;
            invalidateCard();
        }
    }

    private void invalidateCard() {
        clearCard();
    }

    /**
     * Resolves the card from the given account's cards on first use and caches it. A null result
     * is not cached, so later calls search again. Once found, the card is returned even for a
     * different AccountDetails until setCardId or clearCard drops it.
     */
    @Nullable
    public Card getCard(@NonNull AccountDetails a) {
        if (card == null) {
            card = CardUtils.findCard(getCardId(), a.getCards());
        }
        return card;
    }

    /**
     * Clears the card type as well as the card. Callers that need the type again run
     * updateCardType after the card can be resolved.
     */
    public void clearCard() {
        card = null;
        cardType = null;
    }

    @Nullable
    public String getCardType() {
        return cardType;
    }

    public void setCardType(@Nullable String type) {
        this.cardType = type;
    }

    /**
     * Case-insensitive comparison against the card type. A null type gives false.
     */
    public boolean isPaypal() {
        return "paypal".equalsIgnoreCase(getCardType());
    }

    public int getCardTipPercentage() {
        return cardTipPercentage;
    }

    /**
     * True for any value except the sentinel, including 0.
     */
    public boolean hasCardTipPercentage() {
        return getCardTipPercentage() != INVALID_CARD_TIP_PERCENTAGE_VALUE;
    }

    public void setCardTipPercentage(int percentage) {
        this.cardTipPercentage = percentage;
    }

    @Nullable
    public String getCostCentreId() {
        return costCentreId;
    }

    public void setCostCentreId(@Nullable String costCentreId) {
        this.costCentreId = costCentreId;
    }

    /**
     * A null or empty id both count as no cost centre, so updateCostCentre does nothing for them.
     */
    public boolean hasCostCentre() {
        return !TextUtils.isEmpty(getCostCentreId());
    }

    @Nullable
    public String getCostCentreName() {
        return costCentreName;
    }

    public void setCostCentreName(@Nullable String costCentreName) {
        this.costCentreName = costCentreName;
    }

    @Nullable
    public String getNote() {
        return note;
    }

    public void setNote(@Nullable String note) {
        this.note = note;
    }

    @Nullable
    public String getReference() {
        return reference;
    }

    public void setReference(@Nullable String ref) {
        this.reference = ref;
    }

    public boolean isOrganizationTrip() {
        return isOrganizationTrip;
    }

    public void setOrganizationTrip(boolean isOrgTrip) {
        this.isOrganizationTrip = isOrgTrip;
    }

    @Nullable
    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(@Nullable String organizationName) {
        this.organizationName = organizationName;
    }

    @NonNull
    public Trip.RideType getRideType() {
        return rideType;
    }

    public void setRideType(@NonNull Trip.RideType rideType) {
        this.rideType = rideType;
    }

    /**
     * UNKNOWN is the unset state. Both copyFrom and updateRideType treat it as "no ride type
     * chosen".
     */
    public boolean hasRideType() {
        return getRideType() != Trip.RideType.UNKNOWN;
    }

    public boolean isAccessible() {
        return isAccessible;
    }

    public void setAccessible(boolean isAccessible) {
        this.isAccessible = isAccessible;
    }
    public int getPassengersNumber() {
        return passengersNumber;
    }

    public void setPassengersNumber(int passengersNumber) {
        this.passengersNumber = passengersNumber;
    }

    public boolean isCrossSellOptIn() {
        return isCrossSellOptIn;
    }

    public void setCrossSellOptIn(boolean isCrossSellOptIn) {
        this.isCrossSellOptIn = isCrossSellOptIn;
    }

    public boolean isUseCredits() {
        return isUseCredits;
    }

    public void setUseCredits(boolean use) {
        this.isUseCredits = use;
    }

    @Nullable
    public String getFlightNo() {
        return flightNo;
    }

    public void setFlightNo(@Nullable String flightNo) {
        this.flightNo = flightNo;
    }

    public void setPickupAddress(@Nullable HailoGeocodeAddress pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    @Nullable
    public HailoGeocodeAddress getPickupAddress() {
        return pickupAddress;
    }

    public void setPickupName(@Nullable String pickupName) {
        this.pickupName = pickupName;
    }

    @Nullable
    public String getPickupName() {
        return pickupName;
    }

    /**
     * hasPickupName and hasPickupDirections treat null and "" alike. fromJson stores "" for
     * missing keys, so these checks are false in that case.
     */
    public boolean hasPickupName() {
        return !TextUtils.isEmpty(getPickupName());
    }

    public void setPickupDirections(@Nullable String pickupDirections) {
        this.pickupDirections = pickupDirections;
    }

    @Nullable
    public String getPickupDirections() {
        return pickupDirections;
    }

    public boolean hasPickupDirections() {
        return !TextUtils.isEmpty(getPickupDirections());
    }

    public void setDestinationAddress(@Nullable HailoGeocodeAddress destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    @Nullable
    public HailoGeocodeAddress getDestinationAddress() {
        return destinationAddress;
    }

    public void setDropoffAddress(@Nullable HailoGeocodeAddress dropoffAddress) {
        this.dropoffAddress = dropoffAddress;
    }

    @Nullable
    public HailoGeocodeAddress getDropoffAddress() {
        return dropoffAddress;
    }

    @Nullable
    public String getCityCode() {
        return cityCode;
    }

    /**
     * Please note that the {@link #getCity()} function caches the {@link CityConfig} object
     * associated to the {@code cityCode} property for performance reasons, and this {@code set} method
     * will clear that cached value if the new value is different to the old value. If you previously
     * got and cached an instance and you need the new value for the city config, then you must call
     * {@link #getCity()} again.
     * @param cityCode new city code
     */
    public void setCityCode(@Nullable String cityCode) {
        // Besides the city cache, a change also resets the currency scale, since the city provides
        // the scale. A null code always clears both, even when the code was already null.
        if (cityCode == null || !cityCode.equals(this.cityCode)) {
            this.cityCode = cityCode;
            invalidateCityDependentFields();
        }
    }

    /**
     * Clears the city cache and the scale together, so the next getCurrencyScale resolves from the
     * current codes.
     */
    private void invalidateCityDependentFields() {
        clearCity();
        resetCurrencyScale();
    }

    /**
     * Resolves the city through CityRegistry and caches it. A null result is not cached, so an
     * unknown code is looked up again on every call.
     */
    @Nullable
    public CityConfig getCity() {
        if (city == null) {
            city = CityRegistry.findCity(getCityCode());
        }
        return city;
    }

    public void clearCity() {
        city = null;
    }

    @Nullable
    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Please note that the {@link #getCurrencyScale()} function caches the currency scale
     * for performance reasons, and this {@code set} method will clear that cached value (and the
     * cached city config) if the new value is different to the old value. If you previously
     * got and cached the scale and you need the new value, then you must call
     * {@link #getCurrencyScale()} again.
     * @param currencyCode new currency code
     */
    public void setCurrencyCode(@Nullable String currencyCode) {
        if (currencyCode == null || !currencyCode.equals(this.currencyCode)) {
            this.currencyCode = currencyCode;
            invalidateCityDependentFields();
        }
    }

    /**
     * An explicit scale stays in effect until the city or currency code changes and resets it.
     */
    public void setCurrencyScale(double currencyScale) {
        this.currencyScale = currencyScale;
    }

    void resetCurrencyScale() {
        setCurrencyScale(INVALID_CURRENCY_SCALE);
    }

    public boolean hasCurrencyScale() {
        // NaN == NaN is false in Java, but Double.compare(NaN, NaN) is 0, so this comparison is
        // what detects the unset scale.
        return Double.compare(currencyScale, INVALID_CURRENCY_SCALE) != 0;
    }

    /**
     * Resolution order is the city's scale, then the scale of the country found by currency code,
     * then DEFAULT_CURRENCY_SCALE with a warning. Every outcome is cached, including the fallback,
     * so the warning is logged once per invalidation rather than on each call.
     */
    public double getCurrencyScale() {
        if (!hasCurrencyScale()) {
            if (getCity() != null) {
                currencyScale = getCity().getScale();
            } else {
                CountryConfig c = CityRegistry.getCountryByCurrency(getCurrencyCode());
                if (c != null) {
                    currencyScale = c.getCurrencyScale();
                } else {
                    currencyScale = DEFAULT_CURRENCY_SCALE;
                    String msg = "Falling back to default currencyCode scale (" + currencyScale +
                            ") as could not neither find city config for code \"" + getCityCode() +
                            "\" nor country config for currencyCode code \"" + getCurrencyCode() + "\"";
                    FileLogger.logWarn(TAG, msg);
                }
            }
        }
        return currencyScale;
    }

    public void setFareAmountCents(long cents) {
        this.fareAmountCents = cents;
    }

    /**
     * Parses with the scale current at call time, so the city and currency codes must already be
     * set. The string setters for tip, credit and fees follow the same rule.
     */
    public void setFareFromString(@Nullable String amount) {
        setFareAmountCents(SafeNumbers.toScaledLong(amount, getCurrencyScale(), 0L));
    }

    public long getFareAmountCents() {
        return fareAmountCents;
    }

    /**
     * Returns the fare amount value in cents, using the provided {@code defaultValue} if there is no value
     * @return the fare amount value in cents, or {@code defaultValue} if not present
     */
    public long getFareAmountCentsOrDefault(long defaultValue) {
        return hasFareAmount() ? getFareAmountCents() : defaultValue;
    }

    /**
     * Converts cents back through the scale, for example 1250 / 100 = 12.5. Check hasFareAmount
     * first, since an unset amount would divide the sentinel. The same holds for the other amount
     * getters.
     */
    public double getFareAmount() {
        return (double) getFareAmountCents() / getCurrencyScale();
    }

    public boolean hasFareAmount() {
        return getFareAmountCents() != INVALID_AMOUNT_CENTS;
    }

    public void setTipAmountCents(long amount) {
        this.tipAmountCents = amount;
    }

    public void setTipFromString(@Nullable String amount) {
        setTipAmountCents(SafeNumbers.toScaledLong(amount, getCurrencyScale(), 0L));
    }

    public long getTipAmountCents() {
        return tipAmountCents;
    }

    /**
     * Returns the tip amount value in cents, using the provided {@code defaultValue} if there is no value
     * @return the tip amount value in cents, or {@code defaultValue} if not present
     */
    public long getTipAmountCentsOrDefault(long defaultValue) {
        return hasTipAmount() ? getTipAmountCents() : defaultValue;
    }

    public double getTipAmount() {
        return (double) getTipAmountCents() / getCurrencyScale();
    }

    public boolean hasTipAmount() {
        return getTipAmountCents() != INVALID_AMOUNT_CENTS;
    }

    /**
     * Sets both fare and tip amounts from a receipt amount string: [fare amount], [tip amount]
     * @param amounts [fare amount], [tip amount]
     */
    public void setAmountsFromString(@Nullable String amounts) {
        if (amounts != null) {
            String[] fareAndTip = amounts.split(",");
            if (fareAndTip.length == 2) {
                setFareFromString(fareAndTip[0].trim());
                setTipFromString(fareAndTip[1].trim());
            }
        }
    }

    public void setCreditAmountCents(long value) {
        this.creditAmountCents = value;
    }

    public void setCreditFromString(@Nullable String value) {
        setCreditAmountCents(SafeNumbers.toScaledLong(value, getCurrencyScale(), 0L));
    }

    /**
     * Gets the credit amount in cents
     * @return the credit amount in cents, or {@link #INVALID_AMOUNT_CENTS} if not set
     */
    public long getCreditAmountCents() {
        return creditAmountCents;
    }

    /**
     * Returns the credit amount value in cents, using the provided {@code defaultValue} if there is no value
     * @return the credit amount value in cents, or {@code defaultValue} if not present
     */
    public long getCreditAmountCentsOrDefault(long defaultValue) {
        return hasCreditAmount() ? getCreditAmountCents() : defaultValue;
    }

    public double getCreditAmount() {
        return (double) getCreditAmountCents() / getCurrencyScale();
    }

    public boolean hasCreditAmount() {
        return getCreditAmountCents() != INVALID_AMOUNT_CENTS;
    }

    /**
     * Sets the Hailo fee amount in cents
     * @param value Hailo fee amount in cents
     */
    public void setHailoFeeCents(long value) {
        this.hailoFeeCents = value;
    }

    public void setHailoFeeFromString(@Nullable String value) {
        setHailoFeeCents(SafeNumbers.toScaledLong(value, getCurrencyScale(), 0L));
    }

    /**
     * Gets the Hailo fee in cents
     * @return the Hailo fee amount in cents, or {@link #INVALID_AMOUNT_CENTS} if not set
     */
    public long getHailoFeeCents() {
        return hailoFeeCents;
    }

    /**
     * Returns the Hailo fee value in cents, using the provided {@code defaultValue} if there is no value
     * @return the Hailo fee in cents, or {@code defaultValue} if not present
     */
    public long getHailoFeeCentsOrDefault(long defaultValue) {
        return hasHailoFee() ? getHailoFeeCents() : defaultValue;
    }

    public double getHailoFee() {
        return (double) getHailoFeeCents() / getCurrencyScale();
    }

    public boolean hasHailoFee() {
        return getHailoFeeCents() != INVALID_AMOUNT_CENTS;
    }

    /**
     * Sets the fleet fee amount in cents
     * @param value fleet fee amount in cents
     */
    public void setFleetFeeCents(long value) {
        this.fleetFeeCents = value;
    }

    public void setFleetFeeFromString(@Nullable String value) {
        setFleetFeeCents(SafeNumbers.toScaledLong(value, getCurrencyScale(), 0L));
    }

    /**
     * Gets the fleet fee in cents
     * @return the fleet fee amount in cents, or {@link #INVALID_AMOUNT_CENTS} if not set
     */
    public long getFleetFeeCents() {
        return fleetFeeCents;
    }

    /**
     * Returns the fleet fee value in cents, using the provided {@code defaultValue} if there is no value
     * @return the fleet fee in cents, or {@code defaultValue} if not present
     */
    public long getFleetFeeCentsOrDefault(long defaultValue) {
        return hasFleetFee() ? getFleetFeeCents() : defaultValue;
    }

    public double getFleetFee() {
        return (double) getFleetFeeCents() / getCurrencyScale();
    }

    public boolean hasFleetFee() {
        return getFleetFeeCents() != INVALID_AMOUNT_CENTS;
    }

    /**
     * Sets the cancellation charge amount in cents
     * @param value cancellation charge amount in cents
     */
    public void setCancellationChargeCents(long value) {
        this.cancellationChargeCents = value;
    }

    /**
     * Parses a server charge without touching isCancelled, unlike
     * setCancellationChargeFromStringAmount below, which also marks the order cancelled.
     */
    public void setCancellationChargeFromString(@Nullable String value) {
        setCancellationChargeCents(SafeNumbers.toScaledLong(value, getCurrencyScale(), 0L));
    }

    /**
     * Gets the cancellation charge in cents
     * @return the cancellation charge amount in cents, or {@link #INVALID_AMOUNT_CENTS} if not set
     */
    public long getCancellationChargeCents() {
        return cancellationChargeCents;
    }

    public double getCancellationCharge() {
        return (double) getCancellationChargeCents() / getCurrencyScale();
    }

    public boolean hasCancellationCharge() {
        return getCancellationChargeCents() != INVALID_AMOUNT_CENTS;
    }

    /**
     * Marks the order cancelled and leaves the charge at the sentinel, so hasCancellationCharge
     * reports false.
     */
    public void cancelWithoutCharge() {
        cancelWithChargeCents(INVALID_AMOUNT_CENTS);
    }

    public void cancelWithChargeCents(long chargeCents) {
        setCancelled(true);
        setCancellationChargeCents(chargeCents);
    }

    /**
     * The double passes through String.valueOf, for example 2.5 becomes "2.5", and is then parsed
     * at the current scale. This also marks the order cancelled.
     */
    public void setCancellationCharge(double chargeAmount) {
        setCancellationChargeFromStringAmount(String.valueOf(chargeAmount));
    }

    public void setCancellationChargeFromStringAmount(@Nullable String chargeAmount) {
        cancelWithChargeCents(SafeNumbers.toScaledLong(chargeAmount, getCurrencyScale(), 0L));
    }

    /**
     * Gets the total trip charge, expressed as the sum of the fare, tip and fees, minus credit
     * @return the total trip charge in cents
     */
    public long getTotalCents() {
        // Unset amounts count as 0. Fare 1000 + tip 150 - credit 300 + fee 50 + fleet fee 0 gives
        // 900. With a credit of 2000 the sum is -800, which is clamped to 0. The cancellation
        // charge is not part of the total.
        return Math.max(0, // Never negative
                getFareAmountCentsOrDefault(0) + getTipAmountCentsOrDefault(0) -
                        getCreditAmountCentsOrDefault(0) + getHailoFeeCentsOrDefault(0) + getFleetFeeCentsOrDefault(0));
    }

    /**
     * Converts the clamped total with the same scale as the individual amounts.
     */
    public double getTotal() {
        return (double) getTotalCents() / getCurrencyScale();
    }

    /**
     * Marked non-null, which holds only once a factory or setDriverDetails has assigned it.
     */
    @NonNull
    public DriverDetails getDriverDetails() {
        return driverDetails;
    }

    public void setDriverDetails(@NonNull DriverDetails driverDetails) {
        this.driverDetails = driverDetails;
    }

    public void setPrebookData(@Nullable PrebookData prebookData) {
        this.prebookData = prebookData;
    }

    public PrebookData getPrebookData() {
        return prebookData;
    }

    /**
     * Tests only the prebook data, not jobOrigin. fromPreferences can restore prebook data while
     * the origin comes from a separate stored value.
     */
    public boolean isPrebooked() {
        return getPrebookData() != null;
    }

    public void setCharges(@Nullable Charges charges) {
        this.charges = charges;
    }

    @Nullable
    public Charges getCharges() {
        return charges;
    }

    public boolean isUsedTipSlider() {
        return usedTipSlider;
    }

    public void setUsedTipSlider(boolean usedTipSlider) {
        this.usedTipSlider = usedTipSlider;
    }

    public void setPaymentMessage(@Nullable String paymentMessage) {
        this.paymentMessage = paymentMessage;
    }

    @Override
    public String toString() {
        // card appears only if getCard has resolved it on this instance; a parcelled copy shows
        // null until then.
        StringBuilder b = new StringBuilder();
        b.append("jobId: ").append(jobId);
        b.append(" jobOrigin: ").append(jobOrigin);
        b.append(" jobServerState: ").append(jobServerState);
        b.append(" scrubType: ").append(scrubType);
        b.append(" isCancelled: ").append(isCancelled);
        b.append(" autoRetrySeq: ").append(autoRetrySeq);
        b.append(" originalOrderId: ").append(originalOrderId);
        b.append(" mapTimestampsMillis: ").append(mapTimestampsMillis);
        b.append(" indicativeEtaMinutes: ").append(indicativeEtaMinutes);
        b.append(" promisedEtaMinutes: ").append(promisedEtaMinutes);
        b.append(" currentEtaMinutes: ").append(currentEtaMinutes);
        b.append(" allocatedServiceType: ").append(allocatedServiceType);
        b.append(" requestedServiceType: ").append(requestedServiceType);
        b.append(" paymentType: ").append(paymentType);
        b.append(" cardId: ").append(cardId);
        b.append(" cardType: ").append(cardType);
        b.append(" cardTipPercentage: ").append(cardTipPercentage);
        b.append(" costCentreId: ").append(costCentreId);
        b.append(" costCentreName: ").append(costCentreName);
        b.append(" note: ").append(note);
        b.append(" reference: ").append(reference);
        b.append(" isOrganizationTrip: ").append(isOrganizationTrip);
        b.append(" organizationName: ").append(organizationName);
        b.append(" rideType: ").append(rideType);
        b.append(" isAccessible: ").append(isAccessible);
        b.append(" passengersNumber: ").append(passengersNumber);
        b.append(" isCrossSellOptIn: ").append(isCrossSellOptIn);
        b.append(" isUseCredits: ").append(isUseCredits);
        b.append(" flightNo: ").append(flightNo);
        b.append(" cityCode: ").append(cityCode);
        b.append(" currencyCode: ").append(currencyCode);
        b.append(" currencyScale: ").append(currencyScale);
        b.append(" fareAmountCents: ").append(fareAmountCents);
        b.append(" tipAmountCents: ").append(tipAmountCents);
        b.append(" creditAmountCents: ").append(creditAmountCents);
        b.append(" hailoFeeCents: ").append(hailoFeeCents);
        b.append(" fleetFeeCents: ").append(fleetFeeCents);
        b.append(" cancellationChargeCents: ").append(cancellationChargeCents);
        b.append(" pickup: ").append(pickupAddress);
        b.append(" pickupName: ").append(pickupName);
        b.append(" pickupDirections: ").append(pickupDirections);
        b.append(" destination: ").append(destinationAddress);
        b.append(" dropoff: ").append(dropoffAddress);
        b.append(" driverDetails: ").append(driverDetails);
        b.append(" prebookData: ").append(prebookData);
        b.append(" charges: ").append(charges);
        b.append(" card: ").append(card);
        b.append(" usedTipSlider: ").append(usedTipSlider);
        return b.toString();
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals and must change with it. Calling getCurrencyScale can
        // resolve and cache the scale, and log the fallback warning, as a side effect of hashing.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((jobId == null) ? 0 : jobId.hashCode());
        result = prime * result + ((jobOrigin == null) ? 0 : jobOrigin.hashCode());
        result = prime * result + ((jobServerState == null) ? 0 : jobServerState.hashCode());
        result = prime * result + scrubType;
        result = prime * result + (isCancelled ? 1231 : 1237);
        result = prime * result + autoRetrySeq;
        result = prime * result +
                ((originalOrderId == null) ? 0 : originalOrderId.hashCode());
        result = prime * result + ((mapTimestampsMillis == null) ? 0 : mapTimestampsMillis.hashCode());
        result = prime * result + indicativeEtaMinutes;
        result = prime * result + promisedEtaMinutes;
        result = prime * result + currentEtaMinutes;
        result = prime * result + ((allocatedServiceType == null) ? 0 : allocatedServiceType.hashCode());
        result = prime * result + ((requestedServiceType == null) ? 0 : requestedServiceType.hashCode());
        result = prime * result + ((paymentType == null) ? 0 : paymentType.hashCode());
        result = prime * result + ((cardId == null) ? 0 : cardId.hashCode());
        result = prime * result + ((cardType == null) ? 0 : cardType.hashCode());
        result = prime * result + cardTipPercentage;
        result = prime * result + ((costCentreId == null) ? 0 : costCentreId.hashCode());
        result = prime * result + ((costCentreName == null) ? 0 : costCentreName.hashCode());
        result = prime * result + ((note == null) ? 0 : note.hashCode());
        result = prime * result + ((reference == null) ? 0 : reference.hashCode());
        result = prime * result + (isOrganizationTrip ? 1231 : 1237);
        result = prime * result + ((organizationName == null) ? 0 : organizationName.hashCode());
        result = prime * result + ((rideType == null) ? 0 : rideType.hashCode());
        result = prime * result + (isAccessible ? 1231 : 1237);
        result = prime * result + passengersNumber;
        result = prime * result + (isCrossSellOptIn ? 1231 : 1237);
        result = prime * result + (isUseCredits ? 1231 : 1237);
        result = prime * result + ((flightNo == null) ? 0 : flightNo.hashCode());
        result = prime * result + ((pickupAddress == null) ? 0 : pickupAddress.hashCode());
        result = prime * result + ((pickupName == null) ? 0 : pickupName.hashCode());
        result = prime * result + ((pickupDirections == null) ? 0 : pickupDirections.hashCode());
        result = prime * result + ((destinationAddress == null) ? 0 : destinationAddress.hashCode());
        result = prime * result + ((dropoffAddress == null) ? 0 : dropoffAddress.hashCode());
        result = prime * result + ((cityCode == null) ? 0 : cityCode.hashCode());
        result = prime * result + ((currencyCode == null) ? 0 : currencyCode.hashCode());
        long temp;
        temp = Double.doubleToLongBits(getCurrencyScale());
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + (int) (fareAmountCents ^ (fareAmountCents >>> 32));
        result = prime * result + (int) (tipAmountCents ^ (tipAmountCents >>> 32));
        result = prime * result + (int) (creditAmountCents ^ (creditAmountCents >>> 32));
        result = prime * result + (int) (hailoFeeCents ^ (hailoFeeCents >>> 32));
        result = prime * result + (int) (fleetFeeCents ^ (fleetFeeCents >>> 32));
        result = prime * result + (int) (cancellationChargeCents ^ (cancellationChargeCents >>> 32));
        result = prime * result + ((driverDetails == null) ? 0 : driverDetails.hashCode());
        result = prime * result + ((prebookData == null) ? 0 : prebookData.hashCode());
        result = prime * result + (charges != null ? charges.hashCode() : 0);
        result = prime * result + (usedTipSlider ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares field by field, with strings and objects through AppUtils.areEqual and booleans
        // through XOR. The transient card and city caches are not compared.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OrderDetails other = (OrderDetails) obj;
        if (!AppUtils.areEqual(jobId, other.jobId))
            return false;
        if (jobOrigin != other.jobOrigin)
            return false;
        if (!AppUtils.areEqual(jobServerState, other.jobServerState))
            return false;
        if (scrubType != other.scrubType)
            return false;
        if (isCancelled ^ other.isCancelled)
            return false;
        if (autoRetrySeq != other.autoRetrySeq)
            return false;
        if (!AppUtils.areEqual(originalOrderId, other.originalOrderId))
            return false;
        if (!AppUtils.areEqual(mapTimestampsMillis, other.mapTimestampsMillis))
            return false;
        if (indicativeEtaMinutes != other.indicativeEtaMinutes)
            return false;
        if (promisedEtaMinutes != other.promisedEtaMinutes)
            return false;
        if (currentEtaMinutes != other.currentEtaMinutes)
            return false;
        if (!AppUtils.areEqual(allocatedServiceType, other.allocatedServiceType))
            return false;
        if (!AppUtils.areEqual(requestedServiceType, other.requestedServiceType))
            return false;
        if (paymentType != other.paymentType)
            return false;
        if (!AppUtils.areEqual(cardId, other.cardId))
            return false;
        if (!AppUtils.areEqual(cardType, other.cardType))
            return false;
        if (cardTipPercentage != other.cardTipPercentage)
            return false;
        if (!AppUtils.areEqual(costCentreId, other.costCentreId))
            return false;
        if (!AppUtils.areEqual(costCentreName, other.costCentreName))
            return false;
        if (!AppUtils.areEqual(note, other.note))
            return false;
        if (!AppUtils.areEqual(reference, other.reference))
            return false;
        if (isOrganizationTrip ^ other.isOrganizationTrip)
            return false;
        if (!AppUtils.areEqual(organizationName, other.organizationName))
            return false;
        if (rideType != other.rideType)
            return false;
        if (isAccessible ^ other.isAccessible)
            return false;
        if (passengersNumber != other.passengersNumber)
            return false;
        if (isCrossSellOptIn ^ other.isCrossSellOptIn)
            return false;
        if (isUseCredits ^ other.isUseCredits)
            return false;
        if (!AppUtils.areEqual(flightNo, other.flightNo))
            return false;
        if (!AppUtils.areEqual(pickupAddress, other.pickupAddress))
            return false;
        if (!AppUtils.areEqual(pickupName, other.pickupName))
            return false;
        if (!AppUtils.areEqual(pickupDirections, other.pickupDirections))
            return false;
        if (!AppUtils.areEqual(destinationAddress, other.destinationAddress))
            return false;
        if (!AppUtils.areEqual(dropoffAddress, other.dropoffAddress))
            return false;
        if (!AppUtils.areEqual(cityCode, other.cityCode))
            return false;
        if (!AppUtils.areEqual(currencyCode, other.currencyCode))
            return false;
        // Compares the resolved scales by bit pattern, so two orders that both fall back to the
        // same scale are equal even if only one had resolved it before.
        if (Double.doubleToLongBits(getCurrencyScale()) !=
                Double.doubleToLongBits(other.getCurrencyScale()))
            return false;
        if (fareAmountCents != other.fareAmountCents)
            return false;
        if (tipAmountCents != other.tipAmountCents)
            return false;
        if (creditAmountCents != other.creditAmountCents)
            return false;
        if (hailoFeeCents != other.hailoFeeCents)
            return false;
        if (fleetFeeCents != other.fleetFeeCents)
            return false;
        if (cancellationChargeCents != other.cancellationChargeCents)
            return false;
        if (!AppUtils.areEqual(driverDetails, other.driverDetails))
            return false;
        if (!AppUtils.areEqual(prebookData, other.prebookData))
            return false;
        if (!AppUtils.areEqual(charges, other.charges))
            return false;
        if (usedTipSlider != other.usedTipSlider)
            return false;
        return true;
    }

    /**
     * Fetches the order details from preferences database
     * @return OrderDetails instance with the values that were stored in preferences database, or {@code null} if no order id set
     * @deprecated legacy preferences storage
     */
    @Deprecated
    public static OrderDetails fromPreferences(@NonNull CustomerPreferences cp) {
        // Uses an empty prefix, so the plain legacy keys are read.
        return fromPreferences("", cp);
    }

    /**
     * Fetches the order details from preferences database based on the given {@code namespacePrefix}
     * @param namespacePrefix namespace for the preferences
     * @return OrderDetails instance with the values that were stored in preferences database, or {@code null} if no order id set
     * @deprecated legacy preferences storage
     */
    @Deprecated
    public static OrderDetails fromPreferences(@Nullable String namespacePrefix, @NonNull CustomerPreferences cp) {
        // Rebuilds an order from legacy preference keys, with ns prepended to each key; a null
        // prefix counts as empty. Without a stored "order_id" it returns null. Amounts are parsed
        // only after the city and currency codes are set.
        SharedPreferences p = cp.getPreferences();
        String ns = namespacePrefix == null ? "" : namespacePrefix;
        String orderId = p.getString(ns + "order_id", null);
        OrderDetails d = null;

        if (orderId != null) {
            d = new OrderDetails();
            d.setJobId(orderId);
            d.setJobOrigin(JobOrigin.fromIndex(p.getInt(ns + "order_job_origin", JobOrigin.REGULAR.ordinal())));
            // A missing scrub type restores as 0, not SCRUB_TYPE_NO_SCRUB.
            d.setScrubType(p.getInt(ns + "order_scrub_type", 0));
            d.setCancelled(p.getBoolean(ns + "order_is_canceled", false));
            d.setAutoRetrySeq(p.getInt(ns + "order_auto_retry_seq", 0));
            d.setOriginalOrderId(p.getString(ns + "order_original_order_id", null));

            // Missing values default to 0 for payment and -1 for the others, and those defaults
            // fail the > 0 checks below. Example: payment 1000, accepted 2000, arrived 3000 keeps
            // payment 1000. Payment 5000 with accepted 2000 uses 2000 instead. Payment 0, accepted
            // -1, arrived 3000 uses 3000.
            long paymentTimestamp = p.getLong(ns + "order_payment_timestamp", 0);
            long driverAccepted = p.getLong(ns + "order_timestamp", -1);
            long arrived = p.getLong(ns + "order_driver_arrived_timestamp", -1);

            // The payment timestamp is inferred as follows:
            // payment:       [from timestamp] if valid and strictly precedes the driver-accepted timestamp
            //                [else accepted]  if valid accepted timestamp
            //                [else arrived]   if valid arrived timestamp
            if (paymentTimestamp > 0 && paymentTimestamp < driverAccepted) { // Valid
                d.setPaymentTimestamp(paymentTimestamp);
            } else if (driverAccepted > 0) { // Fallback 1
                d.setPaymentTimestamp(driverAccepted);
            } else if (arrived > 0) { // Fallback 2
                d.setPaymentTimestamp(arrived);
            }

            // The driver-accepted timestamp is set only if valid
            if (driverAccepted > 0) {
                d.setDriverAcceptedTimestamp(driverAccepted);
            }

            // The arrived timestamp is set only if valid
            if (arrived > 0) {
                d.setArrivedTimestamp(arrived);
            }

            // A stored payment timestamp later than both other timestamps is kept under its own key
            if (paymentTimestamp > 0 && (driverAccepted > 0 || arrived > 0) &&
                    paymentTimestamp > driverAccepted && paymentTimestamp > arrived) {
                d.setTimestamp(4096, paymentTimestamp);
            }

            // ETAs default to 0 here rather than the sentinel, so a restored order reports all
            // three as set.
            d.setIndicativeEtaMinutes(p.getInt(ns + "order_indicative_eta", 0));
            d.setPromisedEtaMinutes(p.getInt(ns + "order_promised_eta", 0));
            d.setCurrentEtaMinutes(p.getInt(ns + "order_eta", 0));
            d.setAllocatedServiceType(p.getString(ns + "order_service_type", null));
            d.setRequestedServiceType(p.getString(ns + "order_job_service_type", null));
            d.setPaymentType(StateData.PaymentType.fromId(p.getInt(ns + "order_payment_type", StateData.PaymentType.CASH.getId())));
            d.setCardId(p.getString(ns + "order_card_id", null));
            d.setCardTipPercentage(p.getInt(ns + "order_card_tip_percentage", 0));
            d.setCostCentreId(p.getString(ns + "order_cost_centre", null));
            d.setNote(p.getString(ns + "order_note", null));
            d.setReference(p.getString(ns + "order_reference", null));
            d.setOrganizationTrip(p.getBoolean(ns + "order_is_organization_trip", false));
            d.setOrganizationName(p.getString(ns + "order_organization_name", ""));
            // The stored ride type is taken as is; updateRideType is not run here, so the card
            // does not override it.
            d.setRideType(Trip.RideType.fromId(p.getInt(ns + "order_ride_type", Trip.RideType.PERSONAL.getId())));
            d.setPickupAddress(HailoGeocodeAddress.loadFromPreferences(ns + "order_pickup", p));
            d.setPickupName(p.getString(ns + "order_pickup_name", null));
            d.setPickupDirections(p.getString(ns + "order_pickup_directions", null));
            d.setDestinationAddress(HailoGeocodeAddress.loadFromPreferences(ns + "order_destination", p));
            d.setDropoffAddress(HailoGeocodeAddress.loadFromPreferences(ns + "order_dropoff", p));
            // The city and currency fall back to the literal defaults shown, so the scale used
            // below always has codes to resolve from.
            d.setCityCode(p.getString(ns + "order_city", "LON"));
            d.setCurrencyCode(p.getString(ns + "order_currency", "GBP"));

            // N.B.: We set fee amounts AFTER setting the city and currency codes so that
            // the cents values are correctly calculated with the appropriate scale

            d.setAmountsFromString(p.getString(ns + "order_reciept_amount", null));

            // Values stored as floats are turned into strings first, for example 1.5f becomes
            // "1.5", and then parsed like the string amounts.
            d.setCreditFromString(String.valueOf(p.getFloat(ns + "order_reciept_credit", 0f)));
            d.setHailoFeeFromString(p.getString(ns + "hailo_fee", "0.0"));
            d.setFleetFeeFromString(p.getString(ns + "order_fleet_fee", "0.0"));
            d.setCancellationChargeFromString(String.valueOf(p.getFloat(ns + "order_cancelation_charge", 0f)));
            d.setDriverDetails(DriverDetails.fromPreferences(ns, p));

            // A positive stored time creates OPEN prebook data; the remaining constructor
            // arguments are passed as 0. The job origin is still taken from its own stored
            // ordinal.
            int prebookTime = p.getInt(ns + "order_prebook_time", 0);
            if (prebookTime > 0) {
                d.setPrebookData(new PrebookData(PreBookedTrip.PreBookStatus.OPEN, prebookTime, 0, 0));
            }

            // Fill in the card-dependent fields from the account details
            AccountDetails a = cp.getAccountDetails();
            d.applyCardDetails(a);
            d.updateCostCentre(a);
        }
        return d;
    }

    /**
     * Removes relevant entries in the preferences editor
     * @param editor editing interface to remove this instance's values from
     * @param commit whether to apply after removal
     * @deprecated legacy preferences storage
     */
    @Deprecated
    public static void removeFromEditor(@NonNull SharedPreferences.Editor editor, boolean commit) {
        removeFromEditorWithPrefix("", editor, commit);
    }

    /**
     * Removes relevant entries in the preferences editor with the specific namespace
     * @param namespacePrefix namespace under which the entries have been set
     * @param editor editing interface to remove this instance's values from
     * @param commit whether to apply after removal
     * @deprecated legacy preferences storage
     */
    @Deprecated
    public static void removeFromEditorWithPrefix(@Nullable String namespacePrefix, @NonNull SharedPreferences.Editor editor, boolean commit) {
        // Removes each legacy key under the prefix, with null treated as empty, and then the
        // driver keys under the same prefix. apply() writes asynchronously. When commit is false,
        // nothing is applied here and the caller must apply or commit the editor.
        String ns = namespacePrefix == null ? "" : namespacePrefix;
        editor.remove(ns + "order_quote_id");
        editor.remove(ns + "order_id");
        editor.remove(ns + "order_eta");
        editor.remove(ns + "order_indicative_eta");
        editor.remove(ns + "order_promised_eta");
        editor.remove(ns + "order_reciept_amount");
        editor.remove(ns + "order_scrub_type");
        editor.remove(ns + "order_payment_timestamp");
        editor.remove(ns + "order_reciept_credit");
        editor.remove(ns + "order_city");
        editor.remove(ns + "order_currency");
        editor.remove(ns + "order_timestamp");
        editor.remove(ns + "order_driver_arrived_timestamp");
        editor.remove(ns + "order_job_id");
        editor.remove(ns + "order_cancelation_charge");
        editor.remove(ns + "order_is_canceled");
        editor.remove(ns + "hailo_fee");
        editor.remove(ns + "order_fleet_fee");
        editor.remove(ns + "order_ride_type");
        editor.remove(ns + "order_note");
        editor.remove(ns + "order_reference");
        editor.remove(ns + "order_service_type");
        editor.remove(ns + "order_dropoff");
        editor.remove(ns + "order_is_organization_trip");
        editor.remove(ns + "order_organization_name");
        editor.remove(ns + "order_pickup_name");
        editor.remove(ns + "order_pickup_directions");
        editor.remove(ns + "order_cost_centre");
        editor.remove(ns + "order_card_id");
        editor.remove(ns + "order_prebook_time");
        editor.remove(ns + "order_auto_retry_seq");
        editor.remove(ns + "order_original_order_id");
        // The commit flag is also passed to DriverDetails.removeFromPreferences.
        DriverDetails.removeFromPreferences(ns, editor, commit);
        if (commit) {
            editor.apply();
        }
    }
}
