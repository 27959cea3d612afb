/*
 * Each time it is started, and only for a logged-in user, it asks PreBookTripCleaner to remove
 * stale trips for the account. The cleaner works from the application's trip store and an
 * order-details fetcher. A database-change broadcast goes out only when the cleaner reports a
 * change. For a logged-out user it returns at once and logs nothing.
 */
package com.renmelia.consumer.trips;

import android.app.IntentService;
import android.content.Intent;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.utils.FileLogger;

public class PreBooksCleanerService extends IntentService {

    private static final String TAG = PreBooksCleanerService.class.getSimpleName();

    public PreBooksCleanerService() {
        super(PreBooksCleanerService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final HailoApplication application = (HailoApplication) getApplication();
        final CustomerPreferences preferences = application.getSettings();
        if (!preferences.isLoggedIn()) {
            return;
        }

        FileLogger.logInfo(TAG, "starting prebooks cleaner");

        // The account id selects whose stored trips are examined.
        final String accountId = preferences.getAccountIdOrDefault();

        final PreBookTripCleaner tripCleaner = new PreBookTripCleaner(application.getTripStore(), new OrderDetailsFetcher(application));
        final boolean tripsChanged = tripCleaner.removeStaleTrips(accountId);
        // No broadcast is sent when removeStaleTrips returns false.
        if (tripsChanged) {
            final Intent dbChangeEvent = new Intent("com.renmelia.consumer.broadcast.db_prebook_trips_change");
            application.getBroadcastManager().sendBroadcast(dbChangeEvent);
            FileLogger.logInfo(TAG, "Sent broadcast com.renmelia.consumer.broadcast.db_prebook_trips_change");
        }

        FileLogger.logInfo(TAG, "prebooks cleaner finished");
    }
}
