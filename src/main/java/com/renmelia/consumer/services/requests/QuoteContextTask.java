/*
 * Asks the server for quote context between a pickup address and a destination address and stores
 * the result in stateData. The request carries payment, pickup time, address names, tip, the
 * service types from the feature flags and their pricing hashes. A static counter lets only the
 * newest instance deliver its result, and parse errors are rethrown unchecked.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.PickupTime;
import com.renmelia.consumer.entities.QuoteContextData;
import com.renmelia.consumer.entities.responses.QuoteContextResponse;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.utils.ServiceParamsHelper;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;

import org.json.JSONObject;

public class QuoteContextTask extends BaseApiTask {

    /**
     * Each constructor pre-increments this shared counter and uses the value as its id. For
     * example, after three tasks are built it is 3, and only the third task's result passes
     * deliverResult.
     */
    private static int taskCounter = 0;
    
    private final StateData.PaymentType paymentType;
    private final String serviceClass;
    private final HailoGeocodeAddress pickupAddress;
    private final HailoGeocodeAddress destinationAddress;
    private final PickupTime pickupTime;
    private final boolean accessible;

    public QuoteContextTask(HailoApplication application, String action, StateData.PaymentType paymentType,
            String serviceClass, HailoGeocodeAddress pickupAddress,
            HailoGeocodeAddress destinationAddress, PickupTime pickupTime, boolean accessible) {
        super(application, action, ++taskCounter);

        this.paymentType = paymentType;
        this.serviceClass = serviceClass;
        this.pickupAddress = pickupAddress;
        this.destinationAddress = destinationAddress;
        this.pickupTime = pickupTime;
        this.accessible = accessible;
    }

    public static int getTaskCounter() {
        return taskCounter;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest apiRequest = new ApiRequest();
        AccountDetails acctDetails = store.getAccountDetails();

        ServiceParamsHelper.addPaymentParams(application, apiRequest, paymentType,
                serviceClass, null, null);
        ServiceParamsHelper.addPickupTime(apiRequest, pickupTime);
        ServiceParamsHelper.addAddressNames(apiRequest, pickupAddress, destinationAddress);

        if (accessible) {
            apiRequest.addParam("accessible", "1");
        }
        
        apiRequest.addParam("autotip", acctDetails.getTipAmount());
        // Unlike PlacesFaresTask, this takes the service types from featureFlags rather than from
        // a constructor argument.
        apiRequest.addParam("service_type", featureFlags.getServiceTypesString());
        
        featureFlags.addPricingHashes(apiRequest);

        return apiRequest.get(application, "/quote/context", timeout, taskName);
    }
    
    @Override
    protected Object parseResponse(String response) {

        try {
            JSONObject json = new JSONObject(response);
            QuoteContextResponse quoteContextResponse = QuoteContextResponse.parseResponse(json);

            return quoteContextResponse;
        } catch (Throwable e) {
            // Parse failures keep their original type, because sneakyThrow rethrows even a checked
            // exception without a throws clause.
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void deliverResult(TaskResult taskResult) {
        // A task superseded by a newer one is logged and dropped here, so stateData never takes
        // context from an older request.
        if (taskCounter != taskId) {
            FileLogger.logInfo(taskName,
                    "ignored irrelevant response in QuoteContextTask, got:" + taskId
                            + " expected:" + taskCounter);
        } else {
            super.deliverResult(taskResult);
        }
    }

    @Override
    protected void onResult(TaskResult result) {
        QuoteContextData noData = null;
        QuoteContextResponse response = 
                result.getCode() == 0 ? (QuoteContextResponse)result.getPayload() : null;
        
        // The field is always written, so a failed or empty reply clears any earlier quote context
        // instead of leaving it stale.
        stateData.setQuoteContextData(response != null ? response.getData() : noData);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
