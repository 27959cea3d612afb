/*
 * Builds the booking POST to /quote/request from a BookingDetails plus what the booking screen
 * showed (ETA, nearby drivers, fare), then turns the reply into a HailoRequestQuoteResponse.
 * buildRequest assembles the params through ServiceParamsHelper and the feature flags,
 * parseResponse converts the body, and onResult leaves everything to the caller. Several params
 * depend on state read at build time: the feature flags and the account's credits.
 */
package com.renmelia.consumer.services.requests;

import android.support.annotation.NonNull;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.BookingDetails;
import com.renmelia.consumer.entities.FareDetails;
import com.renmelia.consumer.entities.responses.HailoRequestQuoteResponse;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.utils.ServiceParamsHelper;

import org.json.JSONObject;

/**
 * Requests a quote (a new booking, now or prebooked) with the same booking params as
 * UpdateQuoteTask. The caller accepts the returned job id. Not retried, since a resent request
 * could book twice.
 */
public class QuoteRequest extends BaseApiTask {

    /**
     * Source of every booking param; must be non-null, as buildRequest reads it without checks.
     */
    private final BookingDetails bookingDetails;
    private final int indicativeEta;
    private final int numNearDrivers;
    private final FareDetails fareDetails;
    /**
     * Sequence number of an automatic re-request; with 0 or less no autoRetrySeq param is sent.
     */
    private final int autoRetrySeq;
    /**
     * Passed to addParam on every request, whatever autoRetrySeq is.
     */
    private final String originalOrderId;

    public QuoteRequest(@NonNull HailoApplication application, String action, @NonNull BookingDetails bookingDetails,
                        int indicativeEta, int numNearDrivers, FareDetails fareDetails, int autoRetrySeq,
                        String originalOrderId) {
        // Uses the four-argument base constructor, unlike the other request tasks in this package.
        super(application, action, 0, 20000);
        this.bookingDetails = bookingDetails;
        this.indicativeEta = indicativeEta;
        this.numNearDrivers = numNearDrivers;
        this.fareDetails = fareDetails;
        this.autoRetrySeq = autoRetrySeq;
        this.originalOrderId = originalOrderId;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        // Read once because it drives both the payment params and the credits check below.
        StateData.PaymentType paymentType = bookingDetails.getPaymentType();

        ServiceParamsHelper.addPaymentParams(application, request, paymentType, bookingDetails.getCardId(),
                bookingDetails.getCostCentreId(), bookingDetails.getReference());
        ServiceParamsHelper.addPickupTime(request, bookingDetails.getPickupTime());
        ServiceParamsHelper.addPickupAddress(application, request, bookingDetails.getPickupAddress());
        ServiceParamsHelper.addPickupNameAndDirections(request, bookingDetails.getPickupName(), bookingDetails.getPickupDirections());
        ServiceParamsHelper.addDestinationAndFare(application, request, bookingDetails.getDestinationAddress(), fareDetails,
                bookingDetails.getServiceType());

        if (bookingDetails.isAccessible()) {
            request.addParam("accessible", "1");
        }

        // With the cross-sell flag off the request carries no opt-in field at all.
        if (featureFlags.isCrossSellEnabled()) {
            request.addParam("optinXSell", bookingDetails.isCrossSellOptIn());
        }

        // Credits only concern card payments: for example a CARD booking on an account whose
        // areCreditsClear() is false sends enable_credits as "true" or "false" from the booking,
        // while any other payment type sends nothing.
        if (paymentType == StateData.PaymentType.CARD && !store.getAccountDetails().areCreditsClear()) {
            request.addParam("enable_credits", Boolean.toString(bookingDetails.isUseCredits()));
        }

        if (featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_FLIGHT_NO)) {
            request.addParam("flightNo", bookingDetails.getFlightNo());
        }

        request.addParam("passengers", bookingDetails.getPassengersNumber());
        request.addParam("service_type", bookingDetails.getServiceType());
        request.addParam("note", bookingDetails.getNote());
        // Payment SDK device data, collected for PayPal payments.
        request.addParam("braintree_device", bookingDetails.getBraintreeDeviceData());

        // What the customer saw when booking; 0 (a prebook) is left out.
        if (indicativeEta > 0) {
            request.addParam("eta", indicativeEta);
        }
        if (numNearDrivers > 0) {
            request.addParam("nearDrivers", numNearDrivers);
        }
        // An automatic re-request after a failed allocation names the order it replaces.
        if (autoRetrySeq > 0) {
            request.addParam("autoRetrySeq", autoRetrySeq);
        }
        request.addParam("originalOrderId", originalOrderId);
        // Pricing hashes are added last, after all booking params.
        featureFlags.addPricingHashes(request);

        return request.post(application, "/quote/request", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String body) {
        try {
            // Needs the application as well as the JSON; a malformed body or any parse failure is
            // rethrown unchecked.
            return HailoRequestQuoteResponse.fromJson(application, new JSONObject(body));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Nothing is stored here; the caller reads the job id from the result payload.
     */
    @Override
    protected void onResult(TaskResult result) {
    }
}
