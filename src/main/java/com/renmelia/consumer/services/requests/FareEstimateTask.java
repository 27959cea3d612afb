/*
 * Requests a fare quote for the selected payment, pickup time, addresses and accessibility, and
 * stores the fare details in stateData. A static counter, shared by every instance, provides each
 * new task's id. deliverResult throws away any result whose id no longer matches the counter, so
 * only the newest request updates the fare. invalidatePendingRequests bumps the counter so that
 * responses still in flight are also ignored. onResult always sets the fare details, to null when
 * the code is non-zero or no payload came back.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.PickupTime;
import com.renmelia.consumer.entities.responses.FareDetailsResponse;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.utils.ServiceParamsHelper;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;

import org.json.JSONObject;

public class FareEstimateTask extends BaseApiTask {

    private final StateData.PaymentType paymentType;
    private final String paymentReference;
    private final HailoGeocodeAddress pickupAddress;
    private final HailoGeocodeAddress destinationAddress;
    private final PickupTime pickupTime;
    private final boolean accessible;

    /**
     * The counter is static, so every FareEstimateTask and every caller of
     * invalidatePendingRequests share it.
     */
    private static int requestCounter = 0;

    public FareEstimateTask(HailoApplication application, String tag, StateData.PaymentType paymentType, String paymentReference,
            HailoGeocodeAddress pickupAddress, HailoGeocodeAddress destinationAddress, PickupTime pickupTime,
            boolean accessible) {
        // Each new task takes the next counter value as its id. For example, creating tasks three
        // times gives ids 1, 2 and 3, and the counter stays at 3.
        super(application, tag, ++requestCounter);
        this.paymentType = paymentType;
        this.paymentReference = paymentReference;
        this.pickupAddress = pickupAddress;
        this.destinationAddress = destinationAddress;
        this.pickupTime = pickupTime;
        this.accessible = accessible;
    }

    public static int getRequestCount() {
        return requestCounter;
    }

    /**
     * Bumping the counter without creating a task means no existing task matches it. With tasks 2
     * and 3 in flight and the counter at 3, calling this moves it to 4, so both responses are
     * dropped.
     */
    public static void invalidatePendingRequests() {
        requestCounter++;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        AccountDetails details = store.getAccountDetails();
        ServiceParamsHelper.addPaymentParams(application, request, paymentType, paymentReference, null, null);
        ServiceParamsHelper.addPickupTime(request, pickupTime);
        ServiceParamsHelper.addAddressNames(request, pickupAddress, destinationAddress);
        if (accessible) {
            request.addParam("accessible", "1");
        }
        // The tip amount comes from the stored account details, read when the request is built.
        request.addParam("autotip", details.getTipAmount());
        request.addParam("service_type", featureFlags.getServiceTypesString());
        // The feature flags add the pricing hashes directly to the request.
        featureFlags.addPricingHashes(request);

        // This is a GET, unlike the other tasks here, which POST or DELETE.
        return request.get(application, "/quote/estimate", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String jsonString) {
        try {
            return FareDetailsResponse.fromJson(new JSONObject(jsonString));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void deliverResult(TaskResult taskResult) {
        // When a newer task has been created since this one, its result is logged and never
        // reaches super.deliverResult, and so never reaches onResult.
        if (requestCounter != this.taskId) {
            FileLogger.logInfo(taskName, "ignored irrelevant response in fareDetailsTask, " + "got:" + this.taskId
                    + " expected:" + requestCounter);
            return;
        }

        super.deliverResult(taskResult);
    }

    @Override
    protected void onResult(TaskResult taskResult) {
        clearFareState(taskResult);
        FareDetailsResponse response = null;
        if (taskResult.getCode() == 0) {
            response = (FareDetailsResponse) taskResult.getPayload();
        }
        // A failed or empty response clears the stored fare, so an old estimate does not remain.
        stateData.setFareDetails(response != null ? response.getFareDetails() : null);
    }

    private void clearFareState(TaskResult taskResult) {
        // Loads the city config and the debug fare estimate setting; the results are not used
        CityRegistry.getCityConfig(application);
        store.getDebugFakeFareEstimates();
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
