/*
 * Started service that uploads locally changed trip annotations to the server, one trip at a time.
 * A single SyncTask loops on a background thread. Each pass asks the customer store for the next
 * trip to sync and waits on a latch for the load. It then sends note, note reference, ride type
 * and cost centre through OrderAnnotateTask, records the outcome with setTripSynced and waits for
 * that write. After a failure it sleeps with a doubling delay. The loop ends when no trip is left
 * or the task is cancelled by onDestroy; it never runs if the user is logged out. The service then
 * stops itself.
 */
package com.renmelia.consumer.trips;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.PushMessage;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.persistence.ValueHolder;
import com.renmelia.consumer.services.requests.BaseApiTask;
import com.renmelia.consumer.services.requests.OrderAnnotateTask;
import com.renmelia.async.task.BackgroundTask;
import com.renmelia.utils.FileLogger;

import java.util.concurrent.CountDownLatch;

public class TripSyncService extends Service {

    private static final String TAG = TripSyncService.class.getSimpleName();
    private HailoApplication app;
    private CustomerPreferences settings;

    /**
     * Non-null while a task is running; onStartCommand checks it to avoid starting a second task.
     */
    private SyncTask syncTask = null;

    private class SyncTask extends BackgroundTask<Void, PushMessage, Void> {

        /**
         * volatile because onDestroy sets it on a different thread from the loop that reads it.
         */
        private volatile boolean cancelled = false;

        /**
         * Doubles after each failed annotation, giving waits of 1 s, 2 s, 4 s and so on across
         * failures.
         */
        private long retryDelayMillis = DateUtils.SECOND_IN_MILLIS;

        @Override
        protected Void doInBackground(Void... params) {
            syncPendingTrips();

            // Stops the service whether the loop finished, was cancelled or never ran because the
            // user was logged out.
            TripSyncService.this.stopSelf();
            return null;
        }

        private void syncPendingTrips() {
            if (settings.isLoggedIn()) {
                while (!cancelled) {
                    // getTripToSync counts the latch down when the load is done; awaiting it keeps
                    // the loop strictly one trip at a time.
                    CountDownLatch loadLatch = new CountDownLatch(1);
                    ValueHolder<Trip> tripHolder = new ValueHolder<Trip>();
                    app.getCustomerStore().getTripToSync(settings.getAccountIdOrDefault(), loadLatch, tripHolder);
                    Trip local = null;

                    try {
                        // If this wait is interrupted, local stays null and the loop ends as
                        // though every trip were synced.
                        loadLatch.await();
                        local = tripHolder.value == null ? null : tripHolder.value;
                    } catch (InterruptedException exc) {
                        FileLogger.logWarn(TAG, "loading a Trip to Sync from DB - interrupted!");
                    }

                    if (local == null) {
                        FileLogger.logDebug(TAG, "all jobs synced");
                        return;
                    }

                    // Any ride type other than BUSINESS, UNKNOWN included, is sent as personal.
                    String rideTypeStr = "personal";
                    if (local.getRideType() == Trip.RideType.BUSINESS) {
                        rideTypeStr = "business";
                    }

                    // Annotate notes, etc with any retry included:
                    BaseApiTask.TaskResult result = new OrderAnnotateTask(app, "order.annotate", local.getOrderId(),
                            local.getReference(), local.getCity(), local.getNote(), rideTypeStr, local
                                    .getNoteReference(), local.getCostCentreId()).executeWithRetries();

                    boolean finalResult = false;
                    if (result != null) {
                        // Only code 0 counts as success; a null result counts as failure.
                        finalResult = result.getCode() == 0;
                    }

                    CountDownLatch updateLatch = new CountDownLatch(1);
                    // The outcome is stored even on failure, and waiting on the latch keeps the
                    // next load from running before this write completes.
                    app.getCustomerStore().setTripSynced(local.getReference(), finalResult, updateLatch, null);

                    try {

                        updateLatch.await();
                    } catch (InterruptedException exc) {
                        FileLogger.logWarn(TAG, "setting Trip as Synced in DB - interrupted!");
                    }

                    if (!finalResult) {
                        try {
                            // An interruption only cuts this wait short; the delay still doubles.
                            Thread.sleep(retryDelayMillis);
                        } catch (InterruptedException e) {
                            // noop
                        }
                        retryDelayMillis *= 2;
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clearing the reference lets a later onStartCommand start a fresh task.
            syncTask = null;
        }

        public void cancel() {
            // The flag is checked only at the top of the loop, so a request already in progress
            // finishes first.
            cancelled = true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.app = (HailoApplication) getApplication();
        this.settings = app.getSettings();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (syncTask == null) {
            syncTask = new SyncTask();
            syncTask.execute();
            FileLogger.logDebug(TAG, "starting the sync task");
        }
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (syncTask != null) {
            syncTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }
}
