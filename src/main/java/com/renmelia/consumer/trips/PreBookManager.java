/*
 * Holds the pre-booked trip the app is currently tracking, together with its latest server order
 * details, and answers timing and status questions about it. Trip and details live in one volatile
 * pair that is swapped whole. setCurrentTrip and updateDetails keep details only when their job id
 * equals the trip reference. Timing checks use the lead time copied from the optional
 * PreBookingConfig. checkUpcomingJobs compares job ids reported by the server with the locally
 * stored upcoming trips on a background task, and starts an UpcomingTripsTask when any of them is
 * missing.
 */
package com.renmelia.consumer.trips;

import android.support.annotation.Nullable;
import android.util.Pair;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.PrebookData;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.requests.UpcomingTripsTask;
import com.renmelia.consumer.trips.PreBookedTrip.PreBookStatus;
import com.renmelia.async.task.BackgroundTask;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.List;

public class PreBookManager {

    private static final String TAG = PreBookManager.class.getSimpleName();

    private HailoApplication app;

    private PreBookingConfig preBookingConfig;

    private long leadTimeSeconds = PreBookingConfig.DEFAULT_ALERT_PERIOD;

    /**
     * Replaced as a whole rather than mutated, so a reader that takes one snapshot sees a trip and
     * details that were set together.
     */
    private volatile Pair<Trip, OrderDetails> currentPair;

    private CustomerPreferences settings;

    public PreBookManager(HailoApplication app) {
        this.app = app;
        this.settings = app.getSettings();
    }

    /**
     * A null config keeps the previous lead time and config reference as they were;
     * roundToFiveMinutes dereferences the config, so it needs a non-null one set first.
     */
    public void setConfig(PreBookingConfig preBookingConfig) {
        this.preBookingConfig = preBookingConfig;
        if (preBookingConfig != null) {
            this.leadTimeSeconds = preBookingConfig.getAlertPeriod();
        }
    }

    /**
     * Adds the config's getFrom() value to pickup and rounds the sum up to a multiple of 300000
     * ms, which is five minutes; exact multiples are kept. Example: a sum of 600001 gives (600000
     * / 300000 + 1) * 300000 = 900000, while a sum of 600000 gives (599999 / 300000 + 1) * 300000
     * = 600000.
     */
    public long roundToFiveMinutes(long pickup) {
        return ((preBookingConfig.getFrom() + pickup - 1) / 300000L + 1) * 300000L;
    }

    public PreBookingConfig getConfig() {
        return preBookingConfig;
    }

    public long getLeadTimeSeconds() {
        return leadTimeSeconds;
    }

    /**
     * Integer division drops partial seconds before the comparison with the lead time. A pickup
     * already in the past gives a negative value and so counts as within lead time.
     */
    public boolean isWithinLeadTime(Trip currentPendingTrip) {
        return currentPendingTrip != null
                && currentPendingTrip.getMillisUntilPickup() / 1000 <= getLeadTimeSeconds();
    }

    public void setCurrent(@Nullable Trip trip, @Nullable OrderDetails details) {
        if (trip == null && details == null) {
            clear();
        }

        currentPair = new Pair<Trip, OrderDetails>(trip, details);
    }

    public void clear() {
        currentPair = null;
    }

    /**
     * Exact, case-sensitive comparison of the trip reference with the details' job id; false if
     * either argument is null.
     */
    public boolean matches(@Nullable Trip trip, @Nullable OrderDetails details) {
        return (trip != null) && (details != null) && (trip.getReference().equals(details.getJobId()));
    }

    public void setCurrentTrip(Trip trip) {
        // Keeps the cached details only when they belong to the new trip and drops them otherwise,
        // so a new trip never carries another job's details.
        final OrderDetails details = getCurrentDetails();
        setCurrent(trip, matches(trip, details) ? details : null);
    }

    public void updateDetails(@Nullable OrderDetails details) {
        final Trip trip = getCurrentTrip();
        // Details for any job other than the current trip are ignored; OrderDetailsFetcher calls
        // this after every successful fetch.
        if (matches(trip, details)) {
            setCurrent(trip, details);
        }
    }

    public Pair<Trip, OrderDetails> getCurrentPair() {
        return currentPair;
    }

    /**
     * @return The Trip stored in this Prebooking manager, or null. Please note this Trip may not be
     *         current.
     */
    @Nullable
    public Trip getCurrentTrip() {
        // The volatile field is read once, so the null check and the field access use the same
        // pair.
        final Pair<Trip, OrderDetails> currentPair = getCurrentPair();
        return currentPair != null ? currentPair.first : null;
    }

    @Nullable
    public OrderDetails getCurrentDetails() {
        final Pair<Trip, OrderDetails> currentPair = getCurrentPair();
        return currentPair != null ? currentPair.second : null;
    }

    public boolean isUrgentOrPanic() {
        return hasStatus(PreBookStatus.URGENT, PreBookStatus.PANIC);
    }

    public boolean hasStatus(PreBookStatus... statuses) {
        final OrderDetails details = getCurrentDetails();
        // Missing details, an order that is not prebooked, or missing prebook data all make the
        // result false, as does an empty statuses argument.
        final PrebookData data = (details != null) && details.isPrebooked() ? details.getPrebookData() : null;
        if (data != null) {
            for (PreBookStatus s : statuses) {
                if (data.getStatus() == s) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    public void checkUpcomingJobs(final ArrayList<String> jobIds) {

        // Login is checked here and again inside the task, because it may change before the
        // background work starts.
        if (settings.isLoggedIn()) {
            new BackgroundTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    if (settings.isLoggedIn()) {
                        // get upcoming jobs
                        final String accountId = settings.getAccountIdOrDefault();
                        final List<Trip> localTrips = app.getTripStore()
                                .loadUpcomingTrips(accountId);

                        // check if all jobIds arrived from poller are in tripStore
                        for (String jobId : jobIds) {

                            Trip found = null;
                            for (Trip t : localTrips) {
                                // The comparison here ignores case, unlike matches(). The first
                                // job id that is absent from the local list returns true at once
                                // and skips the rest.
                                if (t.getReference().equalsIgnoreCase(jobId)) {
                                    found = t;
                                    break;
                                }
                            }

                            if (found == null) {
                                FileLogger.logInfo(TAG, "Prebook jobId = " + jobId
                                        + " as received from ND upcoming = " + jobIds
                                        + " was NOT FOUND in local DB");
                                return true;
                            }
                        }
                    }

                    // Also reached when jobIds is empty or when the user logged out before the
                    // task ran.
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean triggerUpcomingTrips) {
                    // A missing job triggers a full reload of upcoming trips from the server.
                    if (triggerUpcomingTrips) {
                        new UpcomingTripsTask(app, null).execute();
                    } else {
                        FileLogger.logDebug(TAG, "upcoming jobs IDs matching local DB");
                    }
                }

            }.execute();
        }
    }
}
