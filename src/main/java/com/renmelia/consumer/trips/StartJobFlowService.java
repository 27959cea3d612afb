/*
 * Refreshes one job's order details, named by the job_id extra, and acts on the job's state. An
 * order in a driver job state is handed to the application as accepted. For a pre-booking, an
 * urgent or panic status brings up the home screen or sends an alert broadcast, and otherwise a
 * terminal status starts the cleaner. A non-terminal status re-arms the watcher alarm at the
 * server's refresh interval. A failed fetch schedules a retry of this service, and the retry state
 * lives in static fields shared by every run in the process.
 */
package com.renmelia.consumer.trips;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.control.OrderStateMachine;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.PrebookData;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.trips.PreBookedTrip.PreBookStatus;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.utils.FileLogger;

import java.util.concurrent.TimeUnit;

public class StartJobFlowService extends IntentService {

    private static final String TAG = StartJobFlowService.class.getSimpleName();

    public StartJobFlowService() {
        super(StartJobFlowService.class.getName());
    }

    /**
     * The next retry delay. It starts at 2 s, doubles after each scheduled retry and is capped at
     * 600000 ms: 2, 4, 8 ... 256, 512, then 600 s.
     */
    private static long retryDelayMs = 2000;
    /**
     * Set at class load and reset on each successful fetch. Retries are scheduled only while less
     * than an hour has passed since this time.
     */
    private static long lastFailureTime = System.currentTimeMillis();

    @Override
    protected void onHandleIntent(Intent intent) {
        final String jobId = intent.getStringExtra("job_id");

        FileLogger.logInfo(TAG, "started StartJobFlowService for jobId = " + jobId);

        final HailoApplication application = (HailoApplication) getApplication();
        final CustomerPreferences settings = application.getSettings();

        // Returns without scheduling a retry when the user is logged out, a driver is already
        // assigned, or the job id is empty.
        if (!settings.isLoggedIn() || application.getStateManager().isDriverAssigned() || TextUtils.isEmpty(jobId)) {
            return;
        }

        final OrderDetailsFetcher orderDetailsFetcher = new OrderDetailsFetcher(application);
        final OrderDetails orderDetails = orderDetailsFetcher.fetch(jobId);
        if (orderDetails == null) {
            long diff = System.currentTimeMillis() - lastFailureTime;
            // 3600000 ms is one hour. Past that, a failed fetch returns with no retry, and the
            // chain ends until the service is started again.
            if (diff < 3600000) {
                FileLogger.logError(TAG, String.format("Error calling quote/info, scheduled a retry in %d seconds", retryDelayMs / 1000));
                scheduleRetry(application, jobId, retryDelayMs);
                // Doubling happens after scheduling, so the first retry uses 2 s and the next uses
                // 4 s.
                retryDelayMs = Math.min(2 * retryDelayMs, 600000);
            }
            return;
        } else {
            // A successful fetch restarts the backoff at 2 s for the next failure.
            retryDelayMs = 2000;
            lastFailureTime = System.currentTimeMillis();
        }

        final int currentOrderState = OrderStateMachine.getStateCodeFromOrder(orderDetails);
        if (OrderStateMachine.isDriverJobState(currentOrderState)) {
            // a prebooked trip is now in a job state
            application.onOrderAccepted(OrderStateMachine.getStateCodeFromOrder(orderDetails), orderDetails);
        } else if (orderDetails.isPrebooked()) {
            final PrebookData prebookData = orderDetails.getPrebookData();

            // isTerminalStatus decides both whether the cleaner can run and whether the watcher
            // alarm is re-armed below.
            final boolean didTerminate = PreBookTripCleaner.isTerminalStatus(prebookData.getStatus());

            // Show prebook urgent screen if necessary
            if (prebookData.getStatus() == PreBookStatus.URGENT || prebookData.getStatus() == PreBookStatus.PANIC) {
                FileLogger.logWarn(TAG, "Prebook trip is " + prebookData.getStatus() + ", jobId = " + orderDetails.getJobId());
                Bundle extras = new Bundle();
                extras.putBoolean("extra_urgent_prebook", true);

                // The home screen is pushed only until the user has seen the blocking screen for
                // this job. After that, the same extras go out as a broadcast instead.
                final boolean hasSeen = application.getSettings().hasSeenUrgentPrebookBlockingUi(
                        orderDetails.getJobId());
                if (!hasSeen) {
                    AppUtils.startHomeWith(application, extras);
                    FileLogger.logWarn(TAG, "Pushed app to foreground");
                } else {
                    Intent intentBroadcast = new Intent("com.renmelia.consumer.broadcast.prebook_urgent");
                    intentBroadcast.putExtras(extras);
                    application.getBroadcastManager().sendBroadcast(intentBroadcast);
                    FileLogger.logWarn(TAG, "Sent broadcast com.renmelia.consumer.broadcast.prebook_urgent");
                }
            } else if (didTerminate) {
                application.startPreBooksCleaner();
            }

            if (!didTerminate) {
                final long intervalSeconds = prebookData.getRefreshIntervalSeconds();
                final long intervalMillis = TimeUnit.SECONDS.toMillis(intervalSeconds);
                // A zero or negative interval schedules nothing, leaving any earlier alarm in
                // place.
                if (intervalMillis > 0) {
                    FileLogger.logInfo(TAG, String.format("scheduling next run to start in %d seconds (server-driven)", prebookData.getRefreshIntervalSeconds()));
                    PreBooksWatcherService.scheduleAlarm(application, intervalMillis);
                }
            }
        }
    }

    private void scheduleRetry(HailoApplication app, String jobId, long delayMs) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // The job id's hash is the request code, so jobs with different hashes get separate
        // PendingIntents and their retries don't replace each other. A new retry for the same job
        // replaces its pending one.
        PendingIntent intent = PendingIntent.getService(app, jobId.hashCode(), new Intent(app, StartJobFlowService.class)
                .putExtra("job_id", jobId), 0);

        // An inexact set call, so the retry may arrive later than delayMs.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, intent);
    }
}
