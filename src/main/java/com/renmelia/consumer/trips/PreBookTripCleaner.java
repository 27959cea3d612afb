package com.renmelia.consumer.trips;

import android.support.annotation.NonNull;

import com.renmelia.consumer.control.OrderStateMachine;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.persistence.TripStore2;
import com.renmelia.consumer.trips.PreBookedTrip.PreBookStatus;
import com.renmelia.utils.FileLogger;

import java.util.List;

/**
 * {@link PreBookTripCleaner} removes completed, expired or invalid pre-booked Trips from the local
 * database.
 */
public class PreBookTripCleaner {

    private static final String TAG = PreBookTripCleaner.class.getSimpleName();

    private TripStore2 tripStore;
    private OrderDetailsFetcher orderDetailsFetcher;

    public PreBookTripCleaner(TripStore2 tripStore, OrderDetailsFetcher orderDetailsFetcher) {
        this.tripStore = tripStore;
        this.orderDetailsFetcher = orderDetailsFetcher;
    }

    /** Fetch the current server state of every expired trip and of the next trip, and remove or
     * complete them in the local database accordingly.
     * @param accountId the user account identifier.
     * @return <code>true</code> iff at least one Trip has been removed or completed. */
    public boolean removeStaleTrips(final String accountId) {
        final List<Trip> localTrips = tripStore.loadUpcomingTrips(accountId);
        boolean anyTripRemoved = false;

        // Determine the "next Trip" candidate, to register if it is stale:
        Trip next = tripStore.chooseNextTrip(localTrips);

        // check each local trip state to see if it needs to be deleted
        for (Trip t : localTrips) {
            // Only expired trips and the trip chosen by chooseNextTrip are checked against the
            // server. Each check is a separate fetch with retries.
            if (t.isExpired() || ((next != null) && t.getReference().equals(next.getReference()))) {
                // Sync server state with local DB:
                OrderDetails orderDetails = orderDetailsFetcher.fetch(t.getReference());
                // A failed fetch returns null and leaves the trip in the store.
                if ((orderDetails != null) && processTrip(t, orderDetails)) {
                    anyTripRemoved = true;
                }
            }
        }

        return anyTripRemoved;
    }

    private boolean processTrip(Trip trip, @NonNull OrderDetails orderDetails) {
        boolean tripUpdated = false;

        // Cache "server state"/status:
        final String ss = orderDetails.getJobServerState();
        // Details that are not prebooked count as INVALID, which is terminal.
        final PreBookStatus status = orderDetails.isPrebooked() ? orderDetails.getPrebookData().getStatus()
                : PreBookStatus.INVALID;

        // Order matters. A "driver-payment" state removes the trip through cancelTrip first. After
        // that, any state OrderStateMachine recognises keeps the trip even if it has expired. Only
        // then do expiry or a terminal status remove it.
        if ("driver-payment".equalsIgnoreCase(ss)) {
            // Case 1: Job Completed
            tripStore.cancelTrip(trip);
            FileLogger.logInfo(TAG, "Prebook trip JOB Completed, jobId = " + orderDetails.getJobId());
            tripUpdated = true;
        } else if (OrderStateMachine.isDriverJobState(OrderStateMachine.getStateCodeFromOrder(orderDetails))) {
            // Case 2: keep the trip
            tripUpdated = false;
        } else if (trip.isExpired() || isTerminalStatus(status)) {
            // Case 3: Original trip is expired or status is terminal
            tripStore.removeTripsById(new String[]{trip.getReference()});
            FileLogger.logWarn(TAG, "Prebook trip REMOVED, jobId = " + orderDetails.getJobId());
            tripUpdated = true;
        }

        return tripUpdated;
    }

    /** Is the <code>status</code> a final (terminal) status of a Pre-Booked trip.
     * @param status the {@link PreBookStatus} to check.
     * @return <code>true</code> if <code>status</code> is {@link PreBookStatus#INVALID},
     * {@link PreBookStatus#LOST}, {@link PreBookStatus#CANCELLED} or {@link PreBookStatus#UNKNOWN}.
     */
    public static boolean isTerminalStatus(PreBookStatus status) {
        // UNKNOWN counts as terminal too, so processTrip removes a trip with that status.
        return status == PreBookStatus.INVALID || status == PreBookStatus.LOST
                || status == PreBookStatus.CANCELLED || status == PreBookStatus.UNKNOWN;
    }
}
