/*
 * Cancels a booked trip by sending its reference as "jobid" to the order-cancel endpoint. The
 * response body is ignored. On success the trip is marked completed, saved back to the trip store,
 * and the pre-book watcher is restarted.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.trips.Trip;

public class CancelTripTask extends BaseApiTask {

    private Trip trip;

    public CancelTripTask(HailoApplication application, String tag, Trip trip) {
        super(application, tag);
        this.trip = trip;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        request.addParam("jobid", trip.getReference());

        return request.post(application, "/order/cancel", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String jsonString) {
        // No payload is parsed; onResult relies only on isSuccess.
        return null;
    }

    @Override
    protected void onResult(TaskResult taskResult) {
        if (taskResult.isSuccess()) {
            trip.markCompleted();
            // Only this trip is passed to saveTrips, wrapped in a one-element array.
            application.getTripStore().saveTrips(new Trip[]{trip});
            application.startPreBooksWatcher();
        }
    }

}
