/*
 * Counts geocoding calls per method, keeps the counts in a private SharedPreferences file, and
 * reports them in a CountGeocodingRequest. trackUsage moves each call onto the main thread, adds
 * one to the method's count and restarts a one-minute timer. Each new use pushes the report back.
 * A report also goes out whenever the IdleTimer listener fires. onReportSent subtracts what was
 * reported rather than clearing the counts, so uses recorded while a request is in flight still
 * count toward the next report. usageCounts mirrors the stored values and loads each entry on
 * first read.
 */
package com.renmelia.consumer.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.requests.CountGeocodingRequest;
import com.renmelia.consumer.utils.WeakHandler;
import com.renmelia.utils.FileLogger;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GeocodingUsageTracker {
    private final static String TAG = GeocodingUsageTracker.class.getSimpleName();

    /**
     * The quiet period that must pass after the last tracked use before the timer sends a report.
     */
    private static final long reportIntervalMillis = TimeUnit.MINUTES.toMillis(1);

    public enum GeocodingMethod {
        REVERSE_GOOGLE,
        REVERSE_HAILO,
        REVERSE_OSM,
        REVERSE_PLATFORM,
        FORWARD_GOOGLE,
        FORWARD_HAILO,
        FORWARD_OSM
    }

    private static final int WHAT_REPORT = 1;
    private static final class UsageHandler extends WeakHandler<GeocodingUsageTracker> {
        public UsageHandler(GeocodingUsageTracker parent, Looper looper) {
            super(parent, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // When getTarget returns null the message is dropped and nothing is reported.
            GeocodingUsageTracker tracker = getTarget();
            if (tracker != null) {
                tracker.reportUsage();
            }
        }
    }

    private HailoApplication application;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Every setCount writes both this map and preferences. Entries missing here are loaded from
     * preferences by getCount.
     */
    private Map<GeocodingMethod, Integer> usageCounts = new EnumMap<>(GeocodingMethod.class);
    /**
     * Bound to the main looper, so the delayed report runs on the same thread that changes the
     * counts.
     */
    private final Handler handler = new UsageHandler(this, Looper.getMainLooper());

    public GeocodingUsageTracker(HailoApplication application) {
        this.application = application;
        prefs = application.getSharedPreferences(application.getPackageName() + ".GeocodingUsageTracker", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // After two seconds idle the listener sends a report. This is independent of the
        // one-minute debounce.
        new IdleTimer(application, TimeUnit.SECONDS.toMillis(2), new IdleTimer.IdleListener() {
            @Override
            public void onIdle() {
                reportUsage();
            }
        });
    }

    /**
     * Add to record number of times geocoding method has been used. Report will
     * be sent after a minute unless something like a new usage of geocoding keeps
     * the timer busy.
     *
     * This method is safe - can be called from any thread
     *
     * @param method Geocoding method used
     */
    public void trackUsage(@NonNull final GeocodingMethod method) {
        FileLogger.logDebug(TAG, "Geocoding method used : " + method);

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // this is for debouncing the timer tap
                handler.removeMessages(WHAT_REPORT);
                incrementCount(method);
                // For example, uses at 0s and 40s leave a single pending message, which fires at
                // 100s.
                handler.sendEmptyMessageDelayed(WHAT_REPORT, reportIntervalMillis);
            }
        };

        // Off the main thread the update is posted rather than run, so counts and the handler are
        // only touched on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }

    }

    /**
     * Sends report unless there is no geocoding usage.
     *
     * Call only from main thread.
     */
    @UiThread
    public void reportUsage() {
        // Cancels any pending timed report, so an idle-triggered report does not leave a second
        // one queued.
        handler.removeMessages(WHAT_REPORT);

        // if no geocoding has occurred, just stop
        if (!hasUsage()) {
            return;
        }
        // The live usageCounts map is handed to the request. The counts are reduced later, through
        // onReportSent.
        new CountGeocodingRequest(application, null, usageCounts).execute();
    }

    @NonNull
    private String keyFor(@NonNull GeocodingMethod method) {
        return method.name();
    }

    @UiThread
    private void setCount(@NonNull GeocodingMethod method, int count) {
        usageCounts.put(method, count);
        // apply persists the value asynchronously, so counts survive a restart even if no report
        // was sent.
        prefsEditor.putInt(keyFor(method), count).apply();
    }

    private void incrementCount(@NonNull GeocodingMethod method) {
        int currentCount = getCount(method);
        setCount(method, currentCount + 1);
    }

    @UiThread
    private int getCount(@NonNull GeocodingMethod method) {
        int count;
        if (usageCounts.containsKey(method)) {
            // A cached value wins. Preferences are read only the first time a method is looked up,
            // and missing keys read as 0.
            count = usageCounts.get(method);
        } else {
            count = prefs.getInt(keyFor(method), 0);
            usageCounts.put(method, count);
        }
        return count;
    }

    private boolean hasUsage() {
        boolean result = false;
        for (GeocodingMethod next : GeocodingMethod.values()) {
            // Because this goes through getCount, checking usage also loads each method's stored
            // count into the map.
            if (getCount(next) > 0) {
                result = true;
                break;
            }
        }
        return result;
    }



    /**
     * Report has been sent, so subtract the given usage counts from the count so far.
     *
     * @param reportedUsageCounts  Usages sent over this request
     */
    public void onReportSent(@NonNull Map<GeocodingMethod, Integer> reportedUsageCounts) {
        FileLogger.logDebug(TAG, "notifyReportSent(), before : " + usageCounts);
        // Only methods present in the report are reduced. For example, 3 reported while the count
        // grew to 5 leaves 2 for the next report.
        for (GeocodingMethod next : reportedUsageCounts.keySet()) {
            int currentCount = getCount(next);
            setCount(next, currentCount - reportedUsageCounts.get(next));
        }
        FileLogger.logDebug(TAG, "notifyReportSent(), after : " + usageCounts);
    }

}
