/*
 * Checks the account's next stored trip each time it runs and keeps itself scheduled with an
 * alarm. With no next trip it starts the pre-books cleaner and sets no alarm, so the cycle stops
 * until something starts the service again. With a trip, it starts the job flow if the trip is
 * within the hour, and in both cases re-arms the alarm using the trip's own delay.
 * StartJobFlowService also calls scheduleAlarm to set the next run from a server-driven interval.
 */
package com.renmelia.consumer.trips;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.utils.FileLogger;

import java.util.concurrent.TimeUnit;

public class PreBooksWatcherService extends IntentService {

    private static final String TAG = PreBooksWatcherService.class.getSimpleName();

    public PreBooksWatcherService() {
        super(PreBooksWatcherService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FileLogger.logInfo(TAG, "starting trips watcher");

        final HailoApplication app = (HailoApplication) getApplication();

        final CustomerPreferences preferences = app.getSettings();
        if (!preferences.isLoggedIn() ) {
            return;
        }

        final String accountId = preferences.getAccountIdOrDefault();

        // A null result means no upcoming trip is stored for this account.
        final Trip trip = app.getTripStore().getNextTrip(accountId);
        if (trip == null) {
            FileLogger.logInfo(TAG, "no upcoming trips found");
            app.startPreBooksCleaner();
            return;
        }

        if (trip.isWithinHour()) {
            // The trip's reference is passed as the job to follow.
            app.startJobFlow(trip.getReference());
            scheduleAlarm(app, getDelayMillis(trip));
        } else {
            FileLogger.logInfo(TAG, "no trips starting soon");
            scheduleAlarm(app, getDelayMillis(trip));
        }
    }

    private long getDelayMillis(Trip trip) {
        final long delayMillis = trip.getDelayMillis();
        FileLogger.logInfo(TAG, String.format("scheduling next run to start in %d seconds (in-app)", TimeUnit.MILLISECONDS.toSeconds(delayMillis)));
        return delayMillis;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void scheduleAlarm(HailoApplication context, long delayMillis) {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Request code 0 and flags 0 produce an equal PendingIntent on every call. AlarmManager
        // therefore replaces any pending watcher alarm instead of adding a second one.
        final PendingIntent alarmIntent = PendingIntent.getService(context, 0, new Intent(context, PreBooksWatcherService.class), 0);

        // From Android M on, the alarm fires at the exact time even while the device is idle.
        // Older versions use set, which the system may deliver later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FileLogger.logDebug(TAG, "alarmManager.setExactAndAllowWhileIdle()");
            // The time is measured on the elapsed-realtime clock and wakes the device, so a delay
            // of 0 fires as soon as possible.
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, alarmIntent);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, alarmIntent);
        }
    }
}
