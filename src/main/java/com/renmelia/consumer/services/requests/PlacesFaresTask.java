/*
 * Fetches fare quotes for places around a location and stores the returned places for the current
 * city. buildRequest combines payment, pickup time, coordinates, tip and service type with the
 * pricing hashes from the feature flags. parseResponse turns the JSON into a PlacesFaresResponse,
 * and onResult saves its places only on status 0. A static counter lets only the newest instance's
 * result be delivered.
 */
package com.renmelia.consumer.services.requests;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.PickupTime;
import com.renmelia.consumer.entities.responses.PlacesFaresResponse;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.utils.ServiceParamsHelper;
import com.renmelia.utils.FileLogger;

import org.json.JSONObject;

public class PlacesFaresTask extends BaseApiTask {

    /**
     * Each constructor pre-increments it to form the task id, so only the task built last matches
     * it in deliverResult. An earlier task that answers late is logged and dropped.
     */
    private static int taskCounter = 0;
    
    private final StateData.PaymentType paymentType;
    private final String serviceClass;
    private final LatLng location;
    private final String serviceType;
    private final PickupTime pickupTime;
    private final boolean accessible;

    public PlacesFaresTask(HailoApplication application, String action, StateData.PaymentType paymentType,
            String serviceClass, LatLng location, String serviceDisplayName, PickupTime pickupTime, boolean accessible) {
        super(application, action, ++taskCounter);

        this.paymentType = paymentType;
        this.serviceClass = serviceClass;
        this.location = location;
        this.serviceType = serviceDisplayName;
        this.pickupTime = pickupTime;
        this.accessible = accessible;
    }

    public static int getTaskCounter() {
        return taskCounter;
    }
    
    @Override
    protected ApiRequest buildRequest() {
        ApiRequest apiRequest = new ApiRequest();
        // The account details supply the tip amount sent as "autotip".
        AccountDetails acctDetails = store.getAccountDetails();

        ServiceParamsHelper.addPaymentParams(application, apiRequest, paymentType,
                serviceClass, null, null);
        ServiceParamsHelper.addPickupTime(apiRequest, pickupTime);
        ServiceParamsHelper.addCoordinates(apiRequest, location, null);
        
        if (accessible) {
            apiRequest.addParam("accessible", "1");
        }
        
        apiRequest.addParam("autotip", acctDetails.getTipAmount());
        apiRequest.addParam("service_type", serviceType);
        
        featureFlags.addPricingHashes(apiRequest);

        return apiRequest.get(application, "/quote/places", timeout, taskName);
    }

    @Override
    protected TaskResult parseEnvelope(String response) {
        return super.parseEnvelope(response);
        
    }
    
    @Override
    protected Object parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            PlacesFaresResponse faresResponse = PlacesFaresResponse.parseResponse(json);

            return faresResponse;
        } catch (Throwable e) {
            // Any parse error, checked or not, is rethrown unchanged through sneakyThrow, which
            // lets a checked JSONException leave a method that declares none. The throw keyword
            // here only meets the compiler's need for a return.
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void deliverResult(TaskResult taskResult) {
        if (taskCounter != taskId) {
            FileLogger.logInfo(taskName,
                    "ignored irrelevant response in PlacesFaresTask, got:" + taskId
                    + " expected:" + taskCounter);
        } else {
            super.deliverResult(taskResult);
        }
    }

    @Override
    protected void onResult(TaskResult result) {
        PlacesFaresResponse response = (PlacesFaresResponse) result.getPayload();

        // Places are stored only on a 0 status with a parsed payload, so a failed call leaves the
        // places already stored for the city untouched.
        if (result.getCode() == 0 && response != null) {
            store.setPlaces(response.getPlaces(), getCityConfig());
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // as it is.
        throw (T) thrown;
    }

}
