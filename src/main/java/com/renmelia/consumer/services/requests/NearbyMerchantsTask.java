/*
 * Asks the server for the pay-with merchants near one Location and parses the reply. The same
 * location field serves twice: buildRequest sends its coordinates, and parseResponse passes it to
 * GetNearbyMerchantsResponse.fromJson.
 */
package com.renmelia.consumer.services.requests;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.responses.GetNearbyMerchantsResponse;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.utils.ServiceParamsHelper;

import org.json.JSONObject;

/**
 * Fetches the pay-with merchants near a location, grouped by merchant type and charging policy.
 * Distances are measured from that location.
 */
public class NearbyMerchantsTask extends BaseApiTask {

    /**
     * Must not be null: both buildRequest and parseResponse read it.
     */
    private final Location location;

    public NearbyMerchantsTask(HailoApplication application, String action, Location location) {
        super(application, action);
        this.location = location;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        // Sent as one "lat,lng" value.
        ServiceParamsHelper.addCoordinates(request, new LatLng(location.getLatitude(), location.getLongitude()), null);
        return request.get(application, "/pwh/merchants", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String body) {
        try {
            // Any JSON or parse exception is rethrown unchecked because parseResponse declares no
            // checked exception.
            return GetNearbyMerchantsResponse.fromJson(new JSONObject(body), location);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onResult(TaskResult result) {
    }
}
