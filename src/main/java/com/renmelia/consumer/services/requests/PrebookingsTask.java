package com.renmelia.consumer.services.requests;

import android.text.TextUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.entities.responses.GetPreBookedTripsResponse;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.trips.PreBookedTrip;
import com.renmelia.consumer.trips.Trip;

import org.json.JSONObject;

/**
 * Fetches the account's prebooked trips and saves them in the local trip store, so that trips
 * booked elsewhere (another device, before an upgrade) show up as upcoming trips.
 */
public class PrebookingsTask extends BaseApiTask {

    public PrebookingsTask(HailoApplication application, String action) {
        super(application, action);
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        return request.get(application, "/customer/prebookings", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String body) {
        try {
            return GetPreBookedTripsResponse.fromJson(new JSONObject(body));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onResult(TaskResult result) {
        if (result.getCode() == 0) {
            String userId = store.getAccountIdOrDefault();
            for (PreBookedTrip preBooked : ((GetPreBookedTripsResponse) result.getPayload()).getTrips()) {
                CityConfig city = CityRegistry.findCity(preBooked.getCity());
                // A trip with an organization was booked on a business card.
                application.getTripStore().saveTrips(Trip.fromPreBooked(userId, city != null ? city : getCityConfig(),
                        preBooked, !TextUtils.isEmpty(preBooked.getOrganizationName())));
            }
            application.startPreBooksWatcher();
        }
    }
}
