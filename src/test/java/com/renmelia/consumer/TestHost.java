package com.renmelia.consumer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.requests.LoginTask;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import apistub.ApiStubServer;

/**
 * The host's part of a run under Robolectric: the API stand-in on 127.0.0.1, the app pointed at
 * it through its own settings, a device location, and the main looper run while the app's
 * background tasks finish.
 */
public final class TestHost {

    /** Tokyo Station: inside the Tokyo city of the city data, and in the stand-in's gazetteer. */
    public static final double TOKYO_LAT = 35.6812, TOKYO_LNG = 139.7671;

    private TestHost() {
    }

    public static HailoApplication app() {
        return (HailoApplication) RuntimeEnvironment.getApplication();
    }

    /** Starts the API stand-in and points the app's settings (API.md §1.2) at it. */
    public static ApiStubServer startServer() throws Exception {
        // Each test runs as a new process would, with its own serial AsyncTask queue: a task of an
        // earlier test's application, left waiting on that application's database thread, would
        // hold the queue that the whole test JVM shares.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        ApiStubServer server = ApiStubServer.start();
        pointAt(server);
        return server;
    }

    public static void pointAt(ApiStubServer server) throws Exception {
        CustomerPreferences settings = app().getSettings();
        server.pointApp(settings);
        settings.setStringValue("google_maps_host", server.baseUrl());
    }

    /** Gives the device a location from GPS and the network provider. */
    public static void setLocation(double lat, double lng) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(manager);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadow.setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setAccuracy(10f);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadow.simulateLocation(location);
        }
    }

    /**
     * A customer on the stand-in (created there directly), signed in through the app's own
     * LoginTask. Returns the email; the password is "secret123".
     */
    public static String signIn(ApiStubServer server, String email) throws Exception {
        String body = "firstname=Aiko&lastname=Mori&password=secret123&email=" + URLEncoder.encode(email, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiUrl() + "/customer/index").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        connection.getInputStream().close();
        new LoginTask(app(), "test_login", email, "secret123").execute();
        if (!runUntil(() -> app().getSettings().isLoggedIn(), 10000)) {
            throw new AssertionError("not signed in");
        }
        return email;
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** The first shown view, in drawing order below root, that is a TextView with exactly this text; null without one. */
    public static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The next test runs as a new process of the app would: the app's singletons and static
     * caches, made for this test's application, are dropped. Every test class calls it last.
     */
    public static void newProcess() throws Exception {
        // The app's tasks that end now post their results to this test's main looper, not to the
        // start of the next test (a live-update stream never ends: a second at most).
        Field executor = Class.forName("com.renmelia.async.task.BackgroundTask").getDeclaredField("EXECUTOR");
        executor.setAccessible(true);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) executor.get(null);
        runUntil(() -> tasks.getActiveCount() == 0, 1000);
        shadowOf(Looper.getMainLooper()).idle();
        String[][] statics = {
                {"com.renmelia.consumer.control.FeaturesFlagsManager", "instance"},
                {"com.renmelia.consumer.control.PricingManager", "instance"},
                {"com.renmelia.location.LocationProvider", "instance"},
                {"com.renmelia.consumer.services.image.CarImageTask", "INSTANCE"},
                {"com.renmelia.consumer.services.image.DriverImageTask", "INSTANCE"},
                {"com.renmelia.consumer.banner.BannerUtil", "prefs"},
                {"com.renmelia.consumer.banner.BannerUtil", "editor"},
                {"com.renmelia.consumer.banner.BannerUtil", "states"},
                {"com.renmelia.consumer.banner.BannerUtil", "cache"},
                {"com.renmelia.consumer.control.a.ObservableFlag", "instance"},
                // Its receivers (screens and managers of the tests before) would hear this test's broadcasts.
                {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                {"com.appboy.Appboy", "instance"},
                {"com.mixpanel.android.mpmetrics.MixpanelAPI", "instances"}};
        for (String[] s : statics) {
            Field field = Class.forName(s[0]).getDeclaredField(s[1]);
            field.setAccessible(true);
            if (field.get(null) instanceof Map) {
                ((Map<?, ?>) field.get(null)).clear();
            } else {
                field.set(null, null);
            }
        }
    }
}
