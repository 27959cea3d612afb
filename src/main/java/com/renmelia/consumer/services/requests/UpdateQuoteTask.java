/*
 * Sends an updated booking for an existing order as a quote update and, on success, records it as
 * a pre-booked trip. The constructors capture the booking fields, and buildRequest turns them into
 * request parameters through ServiceParamsHelper and feature-flag checks. parseResponse reads the
 * envelope's payload object into an UpdateQuoteResponse tied to the order id. onResult then
 * removes stored trips under the quote id, creates a pre-booked trip for the returned job id and
 * starts the pre-book watcher.
 */
package com.renmelia.consumer.services.requests;

import android.support.annotation.NonNull;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.BookingDetails;
import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.entities.FareDetails;
import com.renmelia.consumer.entities.PickupTime;
import com.renmelia.consumer.entities.responses.UpdateQuoteResponse;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.utils.CardUtils;
import com.renmelia.consumer.utils.ServiceParamsHelper;
import com.renmelia.entities.HailoGeocodeAddress;

import org.json.JSONObject;

public class UpdateQuoteTask extends BaseApiTask {

    private final HailoGeocodeAddress pickupAddress;
    private final PickupTime pickupTime;
    private final String orderId;
    private final StateData.PaymentType paymentType;
    private final String cardToken;
    private final String vehicle;
    private final String promoCode;
    private final String note;
    private final HailoGeocodeAddress dropoffAddress;
    private final FareDetails fareDetails;
    private final String pickupName;
    private final String dropoffName;
    private final int passengers;
    private final String flightNo;
    private final boolean accessible;
    private final boolean enableCredits;
    private final boolean optinXSell;
    private final String serviceType;

    public UpdateQuoteTask(@NonNull HailoApplication application, String action, @NonNull String orderId,
                           StateData.PaymentType paymentType, String vehicleId, HailoGeocodeAddress pickupAddress,
                           int passengers, boolean accessible, HailoGeocodeAddress destinationAddress,
                           FareDetails fareDetails, PickupTime pickupTime, String costCenterId, String voucher,
                           String note, String pickupName, String pickupDirections, String flightNo, boolean optinXSell,
                           boolean useCredits, String serviceType) {
        // maxRetries 0 means a single attempt with no retry on I/O failure. The timeout is 20000
        // instead of the default 10000, and taskId stays -1.
        super(application, action, 0, 20000);
        this.orderId = orderId;
        this.paymentType = paymentType;
        // The argument named vehicleId is kept as cardToken. The BookingDetails constructor passes
        // the card id here, and onResult uses it to look up the card.
        this.cardToken = vehicleId;
        this.pickupAddress = pickupAddress;
        this.passengers = passengers;
        this.accessible = accessible;
        this.dropoffAddress = destinationAddress;
        this.fareDetails = fareDetails;
        this.pickupTime = pickupTime;
        // costCenterId is kept as vehicle, and it reaches the payment parameters and the created
        // trip under that name.
        this.vehicle = costCenterId;
        this.promoCode = voucher;
        this.note = note;
        this.pickupName = pickupName;
        // pickupDirections is kept as dropoffName and sent with the pickup name as pickup
        // directions.
        this.dropoffName = pickupDirections;
        this.flightNo = flightNo;
        this.optinXSell = optinXSell;
        this.enableCredits = useCredits;
        this.serviceType = serviceType;
    }

    public UpdateQuoteTask(@NonNull HailoApplication application, String action, @NonNull String orderId,
                           @NonNull BookingDetails bookingDetails, FareDetails fareDetails) {
        // Each booking value is read once, at construction, and passed to the main constructor in
        // its parameter order.
        this(application, action, orderId, bookingDetails.getPaymentType(), bookingDetails.getCardId(),
                bookingDetails.getPickupAddress(), bookingDetails.getPassengersNumber(), bookingDetails.isAccessible(),
                bookingDetails.getDestinationAddress(), fareDetails, bookingDetails.getPickupTime(),
                bookingDetails.getCostCentreId(), bookingDetails.getReference(), bookingDetails.getNote(),
                bookingDetails.getPickupName(), bookingDetails.getPickupDirections(), bookingDetails.getFlightNo(),
                bookingDetails.isCrossSellOptIn(), bookingDetails.isUseCredits(), bookingDetails.getServiceType());
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();

        // Read when the request is built on the first attempt; below, it decides whether the
        // credits flag is sent.
        AccountDetails accountDetails = store.getAccountDetails();

        request.addParam("orderid", orderId);

        // The payment type, card token, vehicle value and promo code go through the helper
        // together.
        ServiceParamsHelper.addPaymentParams(application, request, paymentType, cardToken, vehicle, promoCode);

        ServiceParamsHelper.addPickupTime(request, pickupTime);
        ServiceParamsHelper.addPickupAddress(application, request, pickupAddress);
        ServiceParamsHelper.addPickupNameAndDirections(request, pickupName, dropoffName);
        ServiceParamsHelper.addDestinationAndFare(application, request, dropoffAddress, fareDetails, serviceType);

        // The accessible flag is sent only when true, as 1; when false, no parameter is sent at
        // all.
        if (accessible) {
            request.addParam("accessible", "1");
        }

        // optinXSell is sent, whatever its value, only while cross-sell is enabled.
        if (featureFlags.isCrossSellEnabled()) {
            request.addParam("optinXSell", optinXSell);
        }


        if (paymentType == StateData.PaymentType.CARD) {
            // For card payments, enable_credits is sent as true or false text only when the
            // account's credits are not clear. Other payment types never send it.
            if (!accountDetails.areCreditsClear()) {
                request.addParam("enable_credits", Boolean.toString(enableCredits));
            }

        }

        // The flight number goes only while the flight-number flag is on, and may be null.
        if (featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_FLIGHT_NO)) {
            request.addParam("flightNo", flightNo);
        }

    	request.addParam("passengers", passengers);
        request.addParam("service_type", serviceType);
        request.addParam("note", note);
        // The feature flags add their pricing hashes after all booking parameters.
        featureFlags.addPricingHashes(request);
        
        return request.post(application, "/quote/update", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String body) {
        try {
            // Only the envelope's payload object is parsed. A missing payload or bad JSON throws,
            // and parseEnvelope turns that into code -1.
            return UpdateQuoteResponse.fromJson(orderId, new JSONObject(body).getJSONObject("payload"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onResult(TaskResult result) {
        if (result.isSuccess()) {
            UpdateQuoteResponse payload = (UpdateQuoteResponse) result.getPayload();
            CityConfig helper = getCityConfig();
            // The card is looked up among the account's stored cards by the token kept at
            // construction.
            Card card = CardUtils.findCard(cardToken, store.getAccountDetails().getCards());

            // Trips stored under the quote id are removed before the pre-booked trip is created
            // under the returned job id.
            application.getTripStore().removeTripsById(payload.getQuoteId());
            application.getTripStore().createPreBookedTrip(store.getAccountIdOrDefault(), helper,
                    payload.getJobId(), paymentType, card, pickupAddress, dropoffAddress, pickupTime,
                    serviceType, vehicle, promoCode, note, flightNo,
                    featureFlags.getFixedFareOrZero(serviceType));
            // The watcher is started only after the new trip is in the trip store.
            application.startPreBooksWatcher();
        }
    }
}
