/*
 * Keeps the customer app's in-memory booking state and persists it to SharedPreferences through
 * CustomerPreferences. saveState writes the fields to fixed keys in one editor batch, and
 * restoreState builds a fresh instance from those keys, mapping some saved state codes back to 1
 * and filling defaults for missing keys. Setters change only memory until the next saveState,
 * except clearFlightNo, clearBraintreeDeviceData and resetDestination, which also remove keys and
 * apply at once. reset clears most fields and their keys together, and copyFrom copies field
 * references from another instance.
 */
package com.renmelia.consumer.control;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.entities.Charges;
import com.renmelia.consumer.entities.FareDetails;
import com.renmelia.consumer.entities.FareInfo;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.PickupTime;
import com.renmelia.consumer.entities.Places;
import com.renmelia.consumer.entities.Places.Place.PlaceCategory;
import com.renmelia.consumer.entities.QuoteContextData;
import com.renmelia.consumer.entities.ServiceTypeSpec;
import com.renmelia.consumer.entities.SnapTo;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.utils.LocationUtils;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.GsonSerializable;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds data related to the current state of the app/customer.
 */
public class StateData {

    /**
     * Log tag for the FileLogger calls on state transitions, pickup and destination changes and
     * the state remapping in restoreState.
     */
    private static final String TAG = StateData.class.getSimpleName();

    /**
     * Used as the field's initial value, by reset, and by restoreState when no timeout is stored;
     * it is stored and compared only as a plain int here.
     */
    public static final int DEFAULT_RESP_TIMEOUT = 180000;

    // 1 = ACQUIRING_CABS
    private int state = 1;

    // Booking
    private OrderDetails orderDetails;
    /**
     * Second order snapshot kept beside orderDetails; saveState and restoreState handle it under
     * its own key prefix, so the two never overwrite each other in preferences.
     */
    private OrderDetails originalOrderDetails;

    /**
     * Copied by copyFrom, but neither written by saveState nor cleared by reset, so it exists only
     * for the life of this instance.
     */
    private Charges charges;
    private FareDetails fareDetails;
    private String costCentreId;
    private String reference;

    private PickupTime pickupTime = PickupTime.createEmpty();

    /**
     * The app selected or suggested pickup address.
     *
     * This may be null in some states.
     */
    private HailoGeocodeAddress pickupAddress;

    /**
     * Whether the order is a return trip. False by default, reset to false when
     * the pickup or destination changes.
     */
    private boolean isReturnTrip;

    /**
     * Persisted through SnapTo.writeToPrefs under PREFS_STATE_SNAP_TO_PREFIX; when null, saveState
     * removes those keys instead.
     */
    private SnapTo snapTo;

    /**
     * Starts as the NULL constant (id -1), not Java null, so saveState's getId() call works on a
     * fresh instance; restoreState falls back to CASH only when the key is missing.
     */
    private PaymentType paymentType = PaymentType.NULL;
    private String cardId;

    /**
     * Persisted under PREFS_STATE_DESTINATION_PREFIX; resetDestination clears it, but reset leaves
     * it in place.
     */
    private HailoGeocodeAddress destinationAddress;
    private Places.Place.PlaceCategory destinationCategory;

    /**
     * Persisted as two ints in millionths of a degree; see the encoding in saveState.
     */
    private LatLng driverLocation;
    private String custStatusChange;
    /**
     * The last quote request was refused because the account is suspended (code 20).
     */
    private boolean suspended;
    /**
     * Independent of driverLocation: clearDriverLocation nulls the location but leaves this flag
     * as it was.
     */
    private boolean driverLocationSet;
    private boolean upgradeAvailable = false;
    /**
     * The field starts at 0, but restoreState uses -1 when the key is missing, so a fresh instance
     * and a restored one with no saved value differ.
     */
    private long bgStartTime = 0;

    // Allocation
    private long allocationStartTime = 0;
    /**
     * Persisted and cleared by reset, unlike retryCount below.
     */
    private boolean allocationFailed = false;
    // Not persisted
    private int retryCount = 0;

    // Map
    private String placeAround;
    /**
     * Read only by setPickupAddress to decide whether placeAround still applies to a new pickup;
     * persisted as micro-degree ints like driverLocation.
     */
    private LatLng placeAroundLatLng;

    // Pickup Location
    private String pickupSearchTerm;
    private String destinationSearchTerm;
    /**
     * May be null until set; saveState treats null like an empty map, while restoreState always
     * creates a map, possibly empty.
     */
    private Map<String, FareInfo> fareInfoByServiceType;

    private QuoteContextData quoteContextData;
    /**
     * A negative value counts as "no ETA" for hasAverageEtaForServiceType, so saveState drops such
     * entries.
     */
    private Map<String, Integer> averageEtaByServiceType;

    private int respTimeout = DEFAULT_RESP_TIMEOUT;
    /**
     * Neither persisted, copied by copyFrom nor cleared by reset.
     */
    private int ranking;

    /**
     * The flight number that the user has selected.
     */
    private String flightNo;

    /**
     * Braintree device data.
     */
    private String braintreeDeviceData;

    /**
     * The account the pending charges being settled belong to.
     */
    private String accountId;

    /**
     * Written true by every saveState and removed by clearPersistedState; nothing in this class
     * reads it back.
     */
    private static final String PREFS_STATE_SAVED = "state_saved";

    /**
     * Separate prefixes let CustomerPreferences.setOrderDetails and getOrderDetails keep the
     * current and original orders under disjoint keys.
     */
    private static final String PREFS_STATE_CURRENT_ORDER_DETAILS_PREFIX = "current_order_details_";
    private static final String PREFS_STATE_ORIGINAL_ORDER_DETAILS_PREFIX = "original_order_details_";
    /**
     * Key for the int state; restoreState defaults to 1 when it is absent.
     */
    private static final String PREFS_STATE_ = "state";

    private static final String PREFS_STATE_PICKUP_PREFIX = "state_pickup";
    private static final String PREFS_STATE_DRIVER_LAT = "state_driver_lat";
    private static final String PREFS_STATE_DRIVER_LON = "state_driver_lon";
    private static final String PREFS_STATE_DR_LOCATION_SET = "state_dr_location_set";
    private static final String PREFS_STATE_PAYMENT_TYPE = "state_payment_type";
    private static final String PREFS_STATE_CARD_ID = "state_card_id";
    private static final String PREFS_STATE_RESP_TIMEOUT = "state_resp_timeout";
    private static final String PREFS_STATE_CUST_STATUS_CHANGE = "state_cust_status_change";
    private static final String PREFS_STATE_BG_START_TIME = "state_bg_start_time";
    private static final String PREFS_STATE_UPGRADE_AVAILABLE = "upgrade_available";
    private static final String PREFS_STATE_ALLOCATION_FAILED = "allocation_failed";
    private static final String PREFS_STATE_PLACE_AROUND = "place_around";
    private static final String PREFS_STATE_REFINEMENT_LAT = "state_refinement_lat";
    private static final String PREFS_STATE_REFINEMENT_LON = "state_refinement_lon";
    /**
     * The service type string is appended, so type "x" is stored under
     * "state_average_eta_for_service_type_x"; one key per entry of ServiceTypeSpec.validTypes.
     */
    private static final String PREFS_STATE_AVERAGE_ETA_FOR_SERVICE_TYPE_ = "state_average_eta_for_service_type_";
    /**
     * Shared by both FareDetails and QuoteContextData, so both sets of keys are written, read and
     * removed under this same prefix.
     */
    private static final String PREFS_STATE_FARE_DETAILS_PREFIX = "state_fare_details";
    private static final String PREFS_STATE_PICKUP_SEARCH_TERM = "state_pickup_search_term";
    private static final String PREFS_STATE_DESTINATION_SEARCH_TERM = "state_destination_search_term";
    /**
     * Per-service-type flag telling restoreState whether a FareInfo was saved; the FareInfo itself
     * is stored with the bare service type string as its prefix.
     */
    private static final String PREFS_STATE_HAS_FARE_INFO_FOR_SERVICE_TYPE_ = "state_has_fare_info_for_service_type_";
    private static final String PREFS_STATE_COST_CENTRE_ID = "state_cost_centre_id";
    private static final String PREFS_STATE_REFERENCE = "state_reference";
    private static final String PREFS_STATE_IS_RETURN_TRIP = "state_is_return_trip";
    private static final String PREFS_STATE_DESTINATION_PREFIX = "state_destination";
    private static final String PREFS_STATE_DESTINATION_CATEGORY = "state_destination_category";
    private static final String PREFS_STATE_ALLOCATION_START_TIME = "state_allocation_start_time";

    private static final String PREFS_STATE_SNAP_TO_PREFIX = "state_snapped_to";

    private static final String PREFS_STATE_FLIGHT_NO = "state_flight_no";
    private static final String PREFS_STATE_BRAINTREE_DEVICE_DATA = "state_braintree_device_data";

    /**
     * Shallow copy of every field except ranking and accountId. Maps, addresses and order details
     * are shared by reference, so mutating one through either instance is visible in both.
     */
    public void copyFrom(StateData data) {
        state = data.state;
        orderDetails = data.orderDetails;
        originalOrderDetails = data.originalOrderDetails;
        charges = data.charges;
        pickupAddress = data.pickupAddress;
        paymentType = data.paymentType;
        cardId = data.cardId;
        destinationAddress = data.destinationAddress;
        destinationCategory = data.destinationCategory;
        driverLocation = data.driverLocation;
        respTimeout = data.respTimeout;
        driverLocationSet = data.driverLocationSet;
        custStatusChange = data.custStatusChange;
        suspended = data.suspended;
        bgStartTime = data.bgStartTime;
        upgradeAvailable = data.upgradeAvailable;
        allocationFailed = data.allocationFailed;
        retryCount = data.retryCount;
        placeAround = data.placeAround;
        placeAroundLatLng = data.placeAroundLatLng;
        averageEtaByServiceType = data.averageEtaByServiceType;
        fareDetails = data.fareDetails;
        quoteContextData = data.quoteContextData;
        pickupSearchTerm = data.pickupSearchTerm;
        destinationSearchTerm = data.destinationSearchTerm;
        fareInfoByServiceType = data.fareInfoByServiceType;
        pickupTime = data.pickupTime;
        costCentreId = data.costCentreId;
        reference = data.reference;
        isReturnTrip = data.isReturnTrip;
        snapTo = data.snapTo;
        allocationStartTime = data.allocationStartTime;
        flightNo = data.flightNo;
        braintreeDeviceData = data.braintreeDeviceData;
    }

    /**
     * Save important device state
     */
    static void saveState(@NonNull CustomerPreferences customerPrefs, StateData stateData) {
        // Every edit below goes into this one editor and is applied once at the end of the method.
        SharedPreferences.Editor editor = customerPrefs.getEditor();

        editor.putInt(PREFS_STATE_, stateData.getState());

        // Existing order details keys are removed through the editor before the new value is
        // written; the original slot gets the same treatment below.
        OrderDetails.removeFromEditor(editor, false);

        customerPrefs.setOrderDetails(PREFS_STATE_CURRENT_ORDER_DETAILS_PREFIX, stateData.getOrderDetails());

        OrderDetails.removeFromEditorWithPrefix(
            PREFS_STATE_ORIGINAL_ORDER_DETAILS_PREFIX, editor, false);
        customerPrefs.setOrderDetails(PREFS_STATE_ORIGINAL_ORDER_DETAILS_PREFIX,
            stateData.getOriginalOrderDetails());

        // Clearing the keys when there is no pickup makes restoreState load no saved address
        // rather than the one from an earlier save.
        if (stateData.pickupAddress != null) {
            stateData.pickupAddress.saveToPreferences(PREFS_STATE_PICKUP_PREFIX, editor);
        } else {
            HailoGeocodeAddress.clearPreferences(PREFS_STATE_PICKUP_PREFIX, editor);
        }

        // Stored as the enum's id; restoreState reverses it with PaymentType.fromId, so NULL
        // round-trips as -1.
        editor.putInt(PREFS_STATE_PAYMENT_TYPE, stateData.getPaymentType().getId());
        editor.putString(PREFS_STATE_CARD_ID, stateData.cardId);

        if (stateData.destinationAddress != null) {
            stateData.destinationAddress.saveToPreferences(PREFS_STATE_DESTINATION_PREFIX, editor);
        } else {
            HailoGeocodeAddress.clearPreferences(PREFS_STATE_DESTINATION_PREFIX, editor);
        }

        if (stateData.destinationCategory != null) {
            editor.putString(PREFS_STATE_DESTINATION_CATEGORY, stateData.destinationCategory.name());
        } else {
            editor.remove(PREFS_STATE_DESTINATION_CATEGORY);
        }

        // Encodes degrees as int micro-degrees. For example, latitude 51.5074 becomes 51507400 and
        // longitude -0.1278 becomes -127800. The cast truncates toward zero, so digits past the
        // sixth decimal are lost. The largest magnitude, 180 degrees, is 180000000, which fits in
        // an int and can never equal Integer.MIN_VALUE, the value restoreState treats as missing.
        if (stateData.driverLocation != null) {
            editor.putInt(PREFS_STATE_DRIVER_LAT,
                (int) (stateData.driverLocation.latitude * 1E06));
            editor.putInt(PREFS_STATE_DRIVER_LON,
                (int) (stateData.driverLocation.longitude * 1E06));
        } else {
            // Removing both keys lets restoreState's Integer.MIN_VALUE defaults apply, so no
            // driver location is rebuilt.
            editor.remove(PREFS_STATE_DRIVER_LAT);
            editor.remove(PREFS_STATE_DRIVER_LON);
        }
        editor.putInt(PREFS_STATE_RESP_TIMEOUT, stateData.respTimeout);
        editor.putBoolean(PREFS_STATE_DR_LOCATION_SET, stateData.driverLocationSet);

        editor.putString(PREFS_STATE_CUST_STATUS_CHANGE, stateData.custStatusChange);
        editor.putLong(PREFS_STATE_BG_START_TIME, stateData.bgStartTime);
        editor.putBoolean(PREFS_STATE_UPGRADE_AVAILABLE, stateData.upgradeAvailable);
        editor.putBoolean(PREFS_STATE_ALLOCATION_FAILED, stateData.allocationFailed);

        editor.putString(PREFS_STATE_PLACE_AROUND, stateData.placeAround);
        // Same micro-degree encoding as driverLocation; restoreState needs both keys present to
        // rebuild placeAroundLatLng.
        if (stateData.placeAroundLatLng != null) {
            editor.putInt(PREFS_STATE_REFINEMENT_LAT,
                (int) (stateData.placeAroundLatLng.latitude * 1E06));
            editor.putInt(PREFS_STATE_REFINEMENT_LON,
                (int) (stateData.placeAroundLatLng.longitude * 1E06));
        } else {
            editor.remove(PREFS_STATE_REFINEMENT_LAT);
            editor.remove(PREFS_STATE_REFINEMENT_LON);
        }

        // Marks that a state has been persisted
        editor.putBoolean(PREFS_STATE_SAVED, true);

        // Only service types in validTypes are written. For example, the map {"a"=5, "b"=-1}
        // stores 5 for "a" and removes the key for "b", because a negative ETA fails
        // hasAverageEtaForServiceType. Map keys outside validTypes are dropped.
        for (String serviceType : ServiceTypeSpec.validTypes) {
            if (stateData.hasAverageEtaForServiceType(serviceType)) {
                editor.putInt(PREFS_STATE_AVERAGE_ETA_FOR_SERVICE_TYPE_ + serviceType,
                    stateData.getAverageEtaForServiceType(serviceType));
            } else {
                editor.remove(PREFS_STATE_AVERAGE_ETA_FOR_SERVICE_TYPE_ + serviceType);
            }
        }

        // fareDetails and quoteContextData below are both written under
        // PREFS_STATE_FARE_DETAILS_PREFIX; a null value removes its keys rather than leaving stale
        // ones.
        if (stateData.fareDetails != null) {
            stateData.fareDetails.saveToPreferences(PREFS_STATE_FARE_DETAILS_PREFIX, editor, false);
        } else {
            FareDetails.clearPreferences(PREFS_STATE_FARE_DETAILS_PREFIX, editor, false);
        }

        if (stateData.quoteContextData != null) {
            stateData.quoteContextData.writeToPrefs(PREFS_STATE_FARE_DETAILS_PREFIX, editor, false);
        } else {
            QuoteContextData.removeFromPrefs(PREFS_STATE_FARE_DETAILS_PREFIX, editor, false);
        }

        editor.putString(PREFS_STATE_PICKUP_SEARCH_TERM, stateData.pickupSearchTerm);
        editor.putString(PREFS_STATE_DESTINATION_SEARCH_TERM, stateData.destinationSearchTerm);

        // The explicit true/false flag is what restoreState checks, so an entry removed here is
        // not reloaded even if other keys linger.
        for (String serviceType : ServiceTypeSpec.validTypes) {
            FareInfo fareInfo = stateData.fareInfoByServiceType == null ? null
                : stateData.fareInfoByServiceType.get(serviceType);

            if (fareInfo != null) {
                fareInfo.saveToPreferences(serviceType, editor, false);
                editor.putBoolean(
                    PREFS_STATE_HAS_FARE_INFO_FOR_SERVICE_TYPE_ + serviceType, true);
            } else {
                FareInfo.removeFromPreferences(serviceType, editor, false);
                editor.putBoolean(
                    PREFS_STATE_HAS_FARE_INFO_FOR_SERVICE_TYPE_ + serviceType, false);
            }
        }
        editor.putString(PREFS_STATE_COST_CENTRE_ID, stateData.costCentreId);
        editor.putString(PREFS_STATE_REFERENCE, stateData.reference);
        editor.putBoolean(PREFS_STATE_IS_RETURN_TRIP, stateData.isReturnTrip);

        if (stateData.snapTo != null) {
            stateData.snapTo.writeToPrefs(PREFS_STATE_SNAP_TO_PREFIX, editor, false);
        } else {
            SnapTo.removeFromPrefs(PREFS_STATE_SNAP_TO_PREFIX, editor, false);
        }

        editor.putLong(PREFS_STATE_ALLOCATION_START_TIME, stateData.allocationStartTime);
        editor.putString(PREFS_STATE_FLIGHT_NO, stateData.flightNo);
        editor.putString(PREFS_STATE_BRAINTREE_DEVICE_DATA, stateData.braintreeDeviceData);

        // apply() makes the batch visible in memory at once and writes it to disk asynchronously.
        editor.apply();
    }

    /**
     * Restores the state persisted by saveState.
     */
    public static StateData restoreState(CustomerPreferences customerPrefs) {
        SharedPreferences prefs = customerPrefs.getPreferences();
        StateData stateData = new StateData();

        // Defaults to 1 when no state was ever saved or it was cleared.
        int state = prefs.getInt(PREFS_STATE_, 1);
        // These states are restored as ACQUIRING_CABS (1).
        if (state == 8
                || state == 16
                || state == 32
                || state == 16384) {
            FileLogger.logInfo(TAG, "restored state = " + state + ", mapping to ACQUIRING_CABS = 1");
            state = 1;
        }
        stateData.setState(state);

        // Fall back to the order details' own preferences when none are stored under the prefix
        OrderDetails currentOrderDetails = customerPrefs.getOrderDetails(
                PREFS_STATE_CURRENT_ORDER_DETAILS_PREFIX);
        // When nothing is stored under the prefix, falls back to
        // OrderDetails.fromPreferences.
        if (currentOrderDetails == null) {
            currentOrderDetails = OrderDetails.fromPreferences(customerPrefs);
        }
        // Same fallback as the current order, but the fallback read uses the original-order
        // prefix.
        OrderDetails originalOrderDetails = customerPrefs.getOrderDetails(
                PREFS_STATE_ORIGINAL_ORDER_DETAILS_PREFIX);
        if (originalOrderDetails == null) {
            originalOrderDetails = OrderDetails.fromPreferences(
                    PREFS_STATE_ORIGINAL_ORDER_DETAILS_PREFIX, customerPrefs);
        }

        stateData.orderDetails = currentOrderDetails;
        stateData.originalOrderDetails = originalOrderDetails;

        stateData.pickupAddress = HailoGeocodeAddress.loadFromPreferences(PREFS_STATE_PICKUP_PREFIX, prefs);

        stateData.destinationAddress = HailoGeocodeAddress.loadFromPreferences(PREFS_STATE_DESTINATION_PREFIX, prefs);

        // When no category was saved, the UNKNOWN name is passed to PlaceCategory.fromString as
        // the default string.
        stateData.destinationCategory = PlaceCategory.fromString(prefs.getString(PREFS_STATE_DESTINATION_CATEGORY,
            PlaceCategory.UNKNOWN.name()));

        // A missing key gives CASH (id 0); a stored -1 gives NULL; any other id makes fromId throw
        // IllegalArgumentException.
        stateData.paymentType = PaymentType.fromId(prefs.getInt(PREFS_STATE_PAYMENT_TYPE, PaymentType.CASH.getId()));
        stateData.cardId = prefs.getString(PREFS_STATE_CARD_ID, null);

        // Both coordinates must be present; for example, stored 51507400 and -127800 decode to
        // 51.5074 and -0.1278.
        int lat = prefs.getInt(PREFS_STATE_DRIVER_LAT, Integer.MIN_VALUE);
        int lon = prefs.getInt(PREFS_STATE_DRIVER_LON, Integer.MIN_VALUE);
        if (lat != Integer.MIN_VALUE && lon != Integer.MIN_VALUE) {
            stateData.driverLocation = new LatLng(
                lat / 1E06,
                lon / 1E06);
        }

        stateData.respTimeout = prefs.getInt(PREFS_STATE_RESP_TIMEOUT, StateData.DEFAULT_RESP_TIMEOUT);
        stateData.driverLocationSet = prefs.getBoolean(PREFS_STATE_DR_LOCATION_SET, false);
        stateData.custStatusChange = prefs.getString(PREFS_STATE_CUST_STATUS_CHANGE, null);
        // -1 here, not the field's initial 0, marks "no background start time saved".
        stateData.bgStartTime = prefs.getLong(PREFS_STATE_BG_START_TIME, -1);
        stateData.upgradeAvailable = prefs.getBoolean(PREFS_STATE_UPGRADE_AVAILABLE, false);
        stateData.allocationFailed = prefs.getBoolean(PREFS_STATE_ALLOCATION_FAILED, false);
        stateData.placeAround = prefs.getString(PREFS_STATE_PLACE_AROUND, null);
        int areaRefinementLat = prefs.getInt(PREFS_STATE_REFINEMENT_LAT, Integer.MIN_VALUE);
        int areaRefinementLon = prefs.getInt(PREFS_STATE_REFINEMENT_LON, Integer.MIN_VALUE);
        if (areaRefinementLat != Integer.MIN_VALUE && areaRefinementLon != Integer.MIN_VALUE) {
            stateData.placeAroundLatLng = new LatLng(
                    areaRefinementLat / 1E06,
                    areaRefinementLon / 1E06);
        }

        // The map is always rebuilt and holds only the service types whose key exists, so
        // hasAverageEtaForServiceType is false for the rest.
        stateData.averageEtaByServiceType = new HashMap<>(ServiceTypeSpec.validTypes.size());
        for (String serviceType : ServiceTypeSpec.validTypes) {
            if (prefs.contains(PREFS_STATE_AVERAGE_ETA_FOR_SERVICE_TYPE_ + serviceType)) {
                stateData.averageEtaByServiceType.put(serviceType, prefs.getInt(
                    PREFS_STATE_AVERAGE_ETA_FOR_SERVICE_TYPE_ + serviceType, -1));
            }
        }

        stateData.fareDetails = FareDetails.fromPreferences(PREFS_STATE_FARE_DETAILS_PREFIX, prefs);
        stateData.quoteContextData = QuoteContextData.readFromPrefs(PREFS_STATE_FARE_DETAILS_PREFIX,
            prefs);

        stateData.pickupSearchTerm = prefs.getString(PREFS_STATE_PICKUP_SEARCH_TERM, null);
        stateData.destinationSearchTerm = prefs.getString(PREFS_STATE_DESTINATION_SEARCH_TERM, null);

        // FareInfo is loaded only where saveState left the flag true; other types have no entry in
        // the map.
        stateData.fareInfoByServiceType = new HashMap<>(ServiceTypeSpec.validTypes.size());
        for (String serviceType : ServiceTypeSpec.validTypes) {
            if (prefs.getBoolean(PREFS_STATE_HAS_FARE_INFO_FOR_SERVICE_TYPE_ + serviceType, false)) {
                stateData.fareInfoByServiceType.put(serviceType,
                    FareInfo.loadFromPreferences(serviceType, prefs));
            }
        }
        stateData.costCentreId = prefs.getString(PREFS_STATE_COST_CENTRE_ID, null);
        stateData.reference = prefs.getString(PREFS_STATE_REFERENCE, null);
        stateData.isReturnTrip = prefs.getBoolean(PREFS_STATE_IS_RETURN_TRIP, false);

        stateData.snapTo = SnapTo.readFromPrefs(PREFS_STATE_SNAP_TO_PREFIX, prefs);
        // 0 when absent, matching the field's initial value and reset.
        stateData.allocationStartTime = prefs.getLong(PREFS_STATE_ALLOCATION_START_TIME, 0);

        stateData.flightNo = prefs.getString(PREFS_STATE_FLIGHT_NO, null);
        stateData.braintreeDeviceData = prefs.getString(PREFS_STATE_BRAINTREE_DEVICE_DATA, null);

        // charges, suspended, retryCount, pickupTime, ranking and accountId are not read from
        // preferences and keep their initial values.
        return stateData;
    }

    /**
     * Removes the scalar keys plus the fare details, quote context and snap-to groups. The
     * destination address, search terms, per-service-type ETA and fare info keys and the flight
     * number key are not touched here. With apply false, the caller must apply the editor.
     */
    private static void clearPersistedState(SharedPreferences.Editor editor, boolean apply) {
        editor.remove(PREFS_STATE_SAVED);
        editor.remove(PREFS_STATE_);
        HailoGeocodeAddress.clearPreferences(PREFS_STATE_PICKUP_PREFIX, editor);
        editor.remove(PREFS_STATE_DRIVER_LAT);
        editor.remove(PREFS_STATE_DRIVER_LON);
        editor.remove(PREFS_STATE_DR_LOCATION_SET);
        editor.remove(PREFS_STATE_PAYMENT_TYPE);
        editor.remove(PREFS_STATE_CARD_ID);
        editor.remove(PREFS_STATE_RESP_TIMEOUT);
        editor.remove(PREFS_STATE_CUST_STATUS_CHANGE);
        editor.remove(PREFS_STATE_BG_START_TIME);
        editor.remove(PREFS_STATE_UPGRADE_AVAILABLE);
        editor.remove(PREFS_STATE_ALLOCATION_FAILED);
        editor.remove(PREFS_STATE_PLACE_AROUND);
        editor.remove(PREFS_STATE_REFINEMENT_LAT);
        editor.remove(PREFS_STATE_REFINEMENT_LON);
        editor.remove(PREFS_STATE_COST_CENTRE_ID);
        editor.remove(PREFS_STATE_REFERENCE);
        editor.remove(PREFS_STATE_IS_RETURN_TRIP);
        editor.remove(PREFS_STATE_DESTINATION_CATEGORY);
        editor.remove(PREFS_STATE_ALLOCATION_START_TIME);
        editor.remove(PREFS_STATE_BRAINTREE_DEVICE_DATA);

        FareDetails.clearPreferences(PREFS_STATE_FARE_DETAILS_PREFIX, editor, false);
        QuoteContextData.removeFromPrefs(PREFS_STATE_FARE_DETAILS_PREFIX, editor, false);
        SnapTo.removeFromPrefs(PREFS_STATE_SNAP_TO_PREFIX, editor, false);
        // reset passes false so all of its removals go out in its own single apply().
        if (apply) {
            editor.apply();
        }
    }

    /**
     * Clears the destination fields, both search terms and the return-trip flag in memory and in
     * preferences.
     */
    public void resetDestination(SharedPreferences.Editor editor) {
        destinationAddress = null;
        destinationCategory = null;
        pickupSearchTerm = null;
        destinationSearchTerm = null;
        isReturnTrip = false;
        HailoGeocodeAddress.clearPreferences(PREFS_STATE_DESTINATION_PREFIX, editor);
        editor.remove(PREFS_STATE_PICKUP_SEARCH_TERM);
        editor.remove(PREFS_STATE_DESTINATION_SEARCH_TERM);
        editor.remove(PREFS_STATE_DESTINATION_CATEGORY);
        editor.remove(PREFS_STATE_IS_RETURN_TRIP);
        // Applies the passed editor immediately, so any other pending edits on the same editor are
        // written too.
        editor.apply();
    }

    /**
     * Returns the booking fields to their initial values and removes their persisted keys. It
     * leaves pickupAddress, destinationAddress, search terms, ETA and fare info maps,
     * upgradeAvailable, bgStartTime, charges, ranking and accountId in memory unchanged.
     */
    public void reset(@NonNull CustomerPreferences customerPrefs) {
        SharedPreferences.Editor editor = customerPrefs.getEditor();
        // 1 = ACQUIRING_CABS
        setState(1);
        orderDetails = null;
        originalOrderDetails = null;
        paymentType = PaymentType.NULL;
        cardId = null;
        pickupTime = PickupTime.createEmpty();
        driverLocation = null;
        respTimeout = DEFAULT_RESP_TIMEOUT;
        driverLocationSet = false;
        custStatusChange = null;
        suspended = false;
        allocationFailed = false;
        fareDetails = null;
        quoteContextData = null;
        retryCount = 0;
        placeAround = null;
        placeAroundLatLng = null;
        costCentreId = null;
        reference = null;
        isReturnTrip = false;
        destinationCategory = null;
        snapTo = null;
        allocationStartTime = 0;
        flightNo = null;
        braintreeDeviceData = null;

        clearPersistedState(editor, false);
        // The fare details and quote context keys under PREFS_STATE_FARE_DETAILS_PREFIX are
        // removed a second time after clearPersistedState; this has no further effect on the keys.
        FareDetails.clearPreferences(PREFS_STATE_FARE_DETAILS_PREFIX, editor, false);
        QuoteContextData.removeFromPrefs(PREFS_STATE_FARE_DETAILS_PREFIX, editor, false);
        OrderDetails.removeFromEditor(editor, false);
        // orderDetails was nulled above, so this hands null for the current-order slot to
        // CustomerPreferences after the old keys were removed.
        customerPrefs.setOrderDetails(PREFS_STATE_CURRENT_ORDER_DETAILS_PREFIX, orderDetails);
        OrderDetails.removeFromEditorWithPrefix(PREFS_STATE_ORIGINAL_ORDER_DETAILS_PREFIX,
            editor, false);
        // Likewise passes the now-null original order after removing its prefixed keys.
        customerPrefs.setOrderDetails(PREFS_STATE_ORIGINAL_ORDER_DETAILS_PREFIX,
            originalOrderDetails);
        editor.apply();
    }

    public int getState() {
        return state;
    }

    /**
     * Logs before assigning, so the log line shows the old and new values, and logs even when they
     * are equal.
     */
    public void setState(int newState) {
        FileLogger.logInfo(TAG, "Changing state " + state + " ---> " + newState);
        state = newState;
    }

    /**
     * Contains information of the current order.
     *
     * @return OrderDetails instance
     */
    public OrderDetails getOrderDetails() {
        return orderDetails;
    }

    /**
     * Contains information of the current order.
     *
     * @param details
     */
    public void setOrderDetails(OrderDetails details) {
        orderDetails = details;
    }

    public OrderDetails getOriginalOrderDetails() {
        return originalOrderDetails;
    }

    public void setOriginalOrderDetails(OrderDetails originalOrderDetails) {
        this.originalOrderDetails = originalOrderDetails;
    }

    /**
     * Checks only that address data is present; location validity is tested separately by
     * getPickupLatLng.
     */
    public boolean isPickupAddressUsable() {
        HailoGeocodeAddress address = getPickupAddress();
        return address != null && address.hasAddressData();
    }

    /**
     * Returns null both when there is no pickup and when its location is not valid, so callers
     * can't tell those cases apart.
     */
    public LatLng getPickupLatLng() {
        HailoGeocodeAddress pickup = getPickupAddress();
        return pickup != null && pickup.hasValidLocation() ? pickup.getLatLng() : null;
    }

    public HailoGeocodeAddress getPickupAddress() {
        return pickupAddress;
    }

    /**
     * Replacing the pickup always turns off the return-trip flag. When a place-around is set, it
     * is either copied onto the new address as a "refinement" field or dropped.
     */
    public void setPickupAddress(HailoGeocodeAddress newPickupAddress) {
        FileLogger.logDebug(TAG, "setPickupAddress(), new pickupAddress = " + newPickupAddress + ", old pickupAddress = " + pickupAddress);
        pickupAddress = newPickupAddress;
        isReturnTrip = false;

        if (!TextUtils.isEmpty(placeAround)) {
            // Keep the place-around refinement only while the pickup stays close to the place-around location.
            if (LocationUtils.isWithinFiveMeters(newPickupAddress.getLatLng(), placeAroundLatLng)) {
                // Mutates the new address object itself, so any other holder of that instance sees
                // the field too.
                pickupAddress.putField("refinement", placeAround);
            } else {
                // Only the name is cleared; placeAroundLatLng stays, but it is ignored because the
                // check runs only while placeAround is non-empty.
                placeAround = null;
            }
        }
    }

    /**
     * Empties the existing address object in place instead of dropping the reference, so
     * getPickupAddress still returns the same, now cleared, instance.
     */
    public void clearPickupAddress() {
        FileLogger.logDebug(TAG, "clearPickupAddress(), losing pickupAddress = " + pickupAddress);
        if (pickupAddress != null) {
            pickupAddress.clear();
        }
    }

    @NonNull
    public PickupTime getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(@NonNull PickupTime pickupTime) {
        this.pickupTime = pickupTime;
    }

    public void resetPickupTime() {
        pickupTime = PickupTime.createEmpty();
    }

    /**
     * App selected payment type.
     */
    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public HailoGeocodeAddress getDestinationAddress() {
        return destinationAddress;
    }

    /**
     * Category for corresponding {@link #getDestinationAddress() destination address}, or
     * {@code UNKNOWN} if none is set.
     */
    public PlaceCategory getDestinationCategory() {
        return (destinationCategory == null)
            ? PlaceCategory.UNKNOWN
            : destinationCategory;
    }

    /**
     * A null category makes getDestinationCategory report UNKNOWN and makes saveState remove the
     * category key.
     */
    public void setDestination(HailoGeocodeAddress address) {
        setDestinationWithCategory(address, null);
    }

    /**
     * Like setPickupAddress, any destination change turns off the return-trip flag.
     */
    public void setDestinationWithCategory(HailoGeocodeAddress address, PlaceCategory category) {
        FileLogger.logDebug(TAG, "setDestination(), new destination = " + address + ", old destination = " + destinationAddress);
        this.destinationAddress = address;
        this.destinationCategory = category;
        isReturnTrip = false;
    }

    public String getPickupSearchTerm() {
        return pickupSearchTerm;
    }

    public void setPickupSearchTerm(String pickupSearchTerm) {
        this.pickupSearchTerm = pickupSearchTerm;
    }

    public String getDestinationSearchTerm() {
        return destinationSearchTerm;
    }

    public void setDestinationSearchTerm(String destinationSearchTerm) {
        this.destinationSearchTerm = destinationSearchTerm;
    }

    public int getRespTimeout() {
        return respTimeout;
    }

    public void setRespTimeout(int respTimeout) {
        this.respTimeout = respTimeout;
    }

    public void setUpgradeAvailable(boolean set) {
        upgradeAvailable = set;
    }

    public boolean isUpgradeAvailable() {
        return upgradeAvailable;
    }

    public void setCustStatusChange(String custStatusChange) {
        this.custStatusChange = custStatusChange;
    }

    public String getCustStatusChange() {
        return custStatusChange;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Driver location.
     */
    public LatLng getDriverLocation() {
        return driverLocation;
    }

    /**
     * Locations rejected by LocationUtils.isValidLatLng are ignored and the previous value is
     * kept; use clearDriverLocation to set null.
     */
    public void setDriverLocation(LatLng location) {
        if (LocationUtils.isValidLatLng(location)) {
            driverLocation = location;
        }
    }

    public void clearDriverLocation() {
        driverLocation = null;
    }

    public boolean isDriverLocationSet() {
        return driverLocationSet;
    }

    public void setDriverLocationSet(boolean locationSet) {
        driverLocationSet = locationSet;
    }

    public long getBgStartTime() {
        return bgStartTime;
    }

    public void setAllocationFailed(boolean failed) {
        allocationFailed = failed;
    }

    public boolean isAllocationFailed() {
        return allocationFailed;
    }

    public void setBgStartTime(long startTime) {
        bgStartTime = startTime;
    }

    @Override
    public String toString() {
        return "state:" + state + " orderDetails:" + orderDetails + " originalOrderDetails:"
                + originalOrderDetails;
    }

    public int getRanking() {
        return ranking;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    /**
     * In memory only: not saved, and reset sets it back to 0.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Place-Around the pickup location
     *
     * @param placeAround Place-Around.
     * @param latLng only useful to know how close pickup is to place around to determine if that must be reset on pickup change
     */
    public void setPlaceAround(String placeAround, LatLng latLng) {
        this.placeAround = placeAround;
        this.placeAroundLatLng = latLng;
    }

    /**
     * @return Place-Around
     */
    public String getPlaceAround() {
        return placeAround;
    }

    public void setAverageEtaByServiceType(Map<String, Integer> average) {
        averageEtaByServiceType = average;
    }

    /**
     * True only for a present, non-negative value: with {"a"=0, "b"=-1}, "a" gives true and "b"
     * gives false.
     */
    public boolean hasAverageEtaForServiceType(String serviceType) {
        return averageEtaByServiceType != null && averageEtaByServiceType.containsKey(serviceType)
                && averageEtaByServiceType.get(serviceType) >= 0;
    }

    /**
     * Returns the stored value even if negative, or -1 when the map is null or has no entry.
     */
    public int getAverageEtaForServiceType(String serviceType) {
        return averageEtaByServiceType != null && averageEtaByServiceType.containsKey(serviceType)
                ? averageEtaByServiceType.get(serviceType) : -1;
    }

    /**
     * Stores the caller's map by reference; later changes to it show up in the next saveState.
     */
    public void setFareInfoByServiceType(Map<String, FareInfo> info) {
        fareInfoByServiceType = info;
    }

    public FareDetails getFareDetails() {
        return fareDetails;
    }

    /**
     * The fare details for this order.
     *
     * @param details
     *            A {@link FareDetails} instance.
     */
    public void setFareDetails(FareDetails details) {
        fareDetails = details;
    }

    public QuoteContextData getQuoteContextData() {
        return quoteContextData;
    }

    public void setQuoteContextData(QuoteContextData quoteContextData) {
        this.quoteContextData = quoteContextData;
    }

    public void setCostCentreId(String costCentreId) {
        this.costCentreId = costCentreId;
    }

    public String getCostCentreId() {
        return costCentreId;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getReference() {
        return reference;
    }

    public void setReturnTrip(boolean isReturnTrip) {
        this.isReturnTrip = isReturnTrip;
    }

    public boolean isReturnTrip() {
        return isReturnTrip;
    }

    public void setSnapTo(SnapTo snapTo) {
        this.snapTo = snapTo;
    }

    /**
     * Nulling snapTo makes the next saveState remove its keys.
     */
    public void clearSnapTo() {
        this.setSnapTo(null);
    }

    public SnapTo getSnapTo() {
        return snapTo;
    }

    public void setAllocationStartTime(long allocationStartTime) {
        this.allocationStartTime = allocationStartTime;
    }

    /**
     * Sets the selected flight number.
     *
     * @param flightNo Flight identifier.
     */
    public void setFlightNo(String flightNo) {
        this.flightNo = flightNo;
    }

    /**
     * Returns the selected flight number.
     *
     * @return {@code String} containing the selected flight.
     */
    public String getFlightNo() {
        return flightNo;
    }

    /**
     * Unlike setFlightNo, this also removes the persisted key and applies the editor at once.
     */
    public void clearFlightNo(SharedPreferences.Editor prefsEditor) {
        this.flightNo = null;
        prefsEditor.remove(PREFS_STATE_FLIGHT_NO).apply();
    }

    public void setBraintreeDeviceData(String deviceData) {
        this.braintreeDeviceData = deviceData;
    }

    public String getBraintreeDeviceData() {
        return braintreeDeviceData;
    }

    /**
     * Removes the persisted value and applies immediately, as clearFlightNo does.
     */
    public void clearBraintreeDeviceData(SharedPreferences.Editor prefsEditor) {
        this.braintreeDeviceData = null;
        prefsEditor.remove(PREFS_STATE_BRAINTREE_DEVICE_DATA).apply();
    }

    /**
     * Not persisted, copied or cleared by reset.
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * False for both null and the empty string.
     */
    public boolean hasBraintreeDeviceData() {
        return !TextUtils.isEmpty(braintreeDeviceData);
    }

    /**
     * Available payment methods.
     */
    public enum PaymentType implements GsonSerializable {

        /**
         * The ids are what saveState stores; changing them would make previously saved values map
         * to another type or throw in fromId.
         */
        NULL(-1, "null"), CASH(0, "cash"), CARD(1, "card");

        private int id;

        private String typeName;

        PaymentType(int id, String typeName) {
            this.id = id;
            this.typeName = typeName;
        }

        public int getId() {
            return id;
        }

        public String getTypeName() {
            return typeName;
        }

        /**
         * Returns the PaymentType with the given id.
         */
        public static PaymentType fromId(int id) {
            // Linear scan over the three constants; the first id match wins.
            for (PaymentType type : values()) {
                if (type.getId() == id) {
                    return type;
                }
            }
            throw new IllegalArgumentException("PaymentType id (" + id + ") is not valid.");
        }

        /**
         * Maps "cash" and "card" to their types, anything else to NULL.
         */
        public static PaymentType fromName(@Nullable String name) {
            // Exact, case-sensitive match, so "Cash" or null map to NULL.
            return "cash".equals(name) ? CASH : (
                "card".equals(name) ? CARD : NULL);
        }
    }
}
