package com.renmelia.consumer.trips;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.responses.ServerStateResponse;
import com.renmelia.consumer.services.requests.BaseApiTask;
import com.renmelia.consumer.services.requests.ServerStateTask;
import com.renmelia.utils.FileLogger;

/**
 * Responsible for fetching one's current {@link OrderDetails} from the server.
 */
public class OrderDetailsFetcher {

    private static final String TAG = OrderDetailsFetcher.class.getSimpleName();

    private final HailoApplication app;

    public OrderDetailsFetcher(HailoApplication app) {
        this.app = app;
    }
    
    /**
     * Returns null when the request fails. On success it returns the parsed details after they
     * have been synced with the stored trip, posted to listeners and applied to that trip.
     */
    public OrderDetails fetch(String jobId) {
        // Fetch/Sync server state:
        final BaseApiTask.TaskResult result = new ServerStateTask(app, null, jobId).executeWithRetries();

        OrderDetails details = null;
        if (result.isSuccess()) {

            // Parse a {@link OrderDetails} now:
            final ServerStateResponse response = (ServerStateResponse) result.getPayload();
            details = response.getOrderDetails();

            // Check for differences and apply any if necessary:
            final Trip trip = app.getTripStore().loadTrip(jobId);

            details.syncWithTrip(app, trip);
            
            // Don't forget to post details for the relevant listeners:
            app.getPreBookManager().updateDetails(details);
            app.getOrderDetailsCache().put(details);

            // Saved only when applyServerUpdates changed a field, which requires synced to be 2.
            if ((trip != null) && trip.applyServerUpdates(details)) {
                // Save updated Trip in persistent store:
                app.getTripStore().saveTrips(new Trip[]{trip});
            }
        } else if ((result.getCode() == 201)
                        || result.getCode() == 1007) {
            FileLogger.logError(TAG, "api token expired");
            app.resetState();
        }
        

        return details;
    }

}
