package com.renmelia.consumer.location;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renmelia.utils.FileLogger;

/**
 * Shows a map marker and blinks it. Blinking can be started and stopped.
 */
public class MarkerBlinker {
    /**
     * All public methods except moveTo must be called on the main thread. moveTo and start need
     * show() to have been called first.
     */
    private static final String TAG = MarkerBlinker.class.getSimpleName();

    // Default alpha updates per second
    public static int defaultFrequency = 10;

    // Time in milliseconds to go from max opacity to min and viceversa
    public static long defaultPeriodMs = 2000L;

    // Map on which to add the marker
    private GoogleMap map;

    // Icon to use as marker
    private Bitmap icon;

    // Alpha updates per second
    private int blinkFrequency;

    // Period of time to do a full blink
    private long periodMs;

    // Alpha properties
    private float alpha;
    private float alphaStep;

    // Vertical anchor
    private float anchorV;

    // Runs the blink loop, null while not blinking
    private Handler handler;
    private Marker marker;

    private Runnable blinkRunnable = new Runnable() {

        @Override
        public void run() {
            // Alpha is clamped below, so it lands exactly on 0 or 1 and the direction reverses
            // there.
            if (alpha >= 1) {
                computeStep(-1);
            } else if (alpha <= 0) {
                computeStep(1);
            }
            alpha += alphaStep;
            if (alpha > 1) {
                alpha = 1;
            } else if (alpha < 0) {
                alpha = 0;
            }
            marker.a(alpha);
            // blinkFrequency must be positive; zero makes this integer division throw. For
            // example, 10 gives a 100 ms delay.
            handler.postDelayed(this, 1000 / blinkFrequency);
        }
    };

    /**
     * Create with custom max opacity frequency and period of time
     */
    public MarkerBlinker(Bitmap icon, GoogleMap map, int blinkFrequency, long periodMs,
            float anchorV) {
        super();
        this.map = map;
        this.icon = icon;
        this.blinkFrequency = blinkFrequency;
        this.periodMs = periodMs;
        this.anchorV = anchorV;
    }

    /**
     * Display the marker at the given location. Must be called before start().
     */
    public void show(LatLng position) {
        checkMainThread();
        if (marker != null) {
            FileLogger.logWarn(TAG, "Marker was already added.");
        } else {
            MarkerOptions options = new MarkerOptions().position(position)
                    .icon(BitmapDescriptorFactory.fromBitmap(icon))
                    .a(0.5f, anchorV);
            marker = map.addMarker(options);
        }
    }

    /**
     * Hide the marker
     */
    public void hide() {
        checkMainThread();
        // Stops blinking first, so the runnable never touches a removed marker.
        if (handler != null) {
            stop();
        }
        if (marker != null) {
            marker.a();
            marker = null;
        }
    }

    /**
     * Moves the marker to a new position. The marker must have been shown.
     */
    public void moveTo(final LatLng position) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            marker.setPosition(position);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (marker != null) {
                    marker.setPosition(position);
                }
            }
        });
    }

    /**
     * Starts blinking the marker indefinitely. The marker must have been shown. If it is already
     * blinking, this has no effect.
     */
    public void start() {
        checkMainThread();
        if (handler != null) {
            FileLogger.logWarn(TAG, "Marker is already blinking");
        } else {
            // Each start begins fully opaque and fades out first.
            alpha = 1;
            computeStep(-1);
            // The Handler binds to the current thread's looper, which checkMainThread has already
            // required to be the main one.
            handler = new Handler();
            handler.post(blinkRunnable);
        }
    }

    /**
     * Stop blinking, leaves the marker on the map at the last blink alpha. The marker needs to be
     * hidden separately.
     */
    public void stop() {
        checkMainThread();
        if (handler != null) {
            handler.removeCallbacks(blinkRunnable);
            handler = null;
        }
    }

    private void computeStep(int direction) {
        // With the defaults, 2000 / 10 / 2000 gives 0.1 per tick. That is 10 ticks of 100 ms to
        // fade out and 10 to fade back, 2000 ms per full blink.
        alphaStep = direction * 2000f / blinkFrequency / periodMs;
    }

    private void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("This call has to be made from the UI thread.");
        }
    }
}
