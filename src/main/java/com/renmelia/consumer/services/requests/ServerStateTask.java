/*
 * Fetches the server state of a job and keeps the locally stored trip in step with it. When a
 * jobId is set, buildRequest starts loading the matching trip from the customer store.
 * parseResponse then parses the reply and waits on the latch for that trip on the worker thread.
 * onResult syncs the order details with the trip, caches them and updates the stored trip. The
 * order matters: the trip reaches onResult only if buildRequest started the load before
 * parseResponse ran.
 */
package com.renmelia.consumer.services.requests;

import android.support.annotation.WorkerThread;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.PrebookData;
import com.renmelia.consumer.entities.responses.ServerStateResponse;
import com.renmelia.consumer.persistence.ValueHolder;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.utils.FileLogger;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class ServerStateTask extends BaseApiTask {

    /**
     * A fresh latch is created for each load, and performRequest waits on it before reading
     * mTripHolder.
     */
    private CountDownLatch mLoadLatch;
    private ValueHolder<Trip> mTripHolder;
    /**
     * Set in parseResponse and read in onResult. It stays null when no jobId was given or the wait
     * was interrupted.
     */
    private Trip trip;
    
    /**
     * JobStateCheckTask also reads this to match the reply against the ongoing order.
     */
    final protected String jobId;

    public ServerStateTask(HailoApplication application, String action, String jobId) {
        super(application, action);
        
        this.jobId = jobId;
    }

    @Override
    protected ApiRequest buildRequest() {
        if (jobId != null) {
            String extraInfo = "Getting server state of jobId:" + jobId + " at state "
                    + stateData.getState();
            
            FileLogger.logInfo(taskName, extraInfo);
            logResponse(jobId);
        }

        ApiRequest apiRequest = new ApiRequest();
        // The same id is sent as both "orderid" and "jobid".
        apiRequest.addParam("orderid", jobId);
        apiRequest.addParam("jobid", jobId);

        return apiRequest.get(application, "/quote/info", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            ServerStateResponse orderDetailsResponse = ServerStateResponse.fromJson(application,
                    json);
            if (DebugFlags.isEnabled()) {
                checkPrebookData(orderDetailsResponse);
            }
            // Blocks until the trip load started in buildRequest has filled mTripHolder; with no
            // load it returns null at once.
            trip = performRequest();
            return orderDetailsResponse;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @Override
    protected void onResult(TaskResult taskResult) {
        if (taskResult.isSuccess()) {

            ServerStateResponse orderDetailsResponse = (ServerStateResponse) taskResult.getPayload();
            OrderDetails orderDetails = (orderDetailsResponse == null) ? null : orderDetailsResponse
                    .getOrderDetails();

            if (orderDetails != null) {
                // trip may be null here, when no jobId was given or the loading was interrupted.
                orderDetails.syncWithTrip(application, trip);
                application.getOrderDetailsCache().put(orderDetails);

                // The trip is saved only when applyServerUpdates reports a change.
                if (trip != null && trip.applyServerUpdates(orderDetails)) {
                    application.getTripStore().saveTrips(new Trip[]{trip});
                }
            }
        }
    }

    @WorkerThread
    private void logResponse(final String jobId) {
        // The latch is released by the store's getTrip once mTripHolder is filled.
        mLoadLatch = new CountDownLatch(1);
        mTripHolder = new ValueHolder<Trip>();
        application.getCustomerStore().getTrip(jobId, mLoadLatch, mTripHolder);
    }

    @WorkerThread
    private Trip performRequest() {
        Trip trip = null;
        // Both are set only by logResponse, which buildRequest calls only for a non-null jobId;
        // otherwise no trip is loaded.
        if (mLoadLatch != null && mTripHolder != null) {
            try {
                mLoadLatch.await();
                trip = mTripHolder.value;
            } catch (InterruptedException e) {
                FileLogger.logWarnException(taskName,
                        "loading trip from DB - interrupted!", e);
            }
        }
        
        return trip;
    }
    
    private void checkPrebookData(ServerStateResponse orderDetailsResponse) {
        OrderDetails orderDetails = (orderDetailsResponse == null) ? null : orderDetailsResponse
                .getOrderDetails();
        PrebookData prebookData = (orderDetails != null) ? orderDetails.getPrebookData() : null;
        if (prebookData != null) {
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
