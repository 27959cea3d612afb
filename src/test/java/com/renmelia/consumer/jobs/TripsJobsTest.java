package com.renmelia.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renmelia.consumer.R;
import com.renmelia.consumer.TestHost;
import com.renmelia.consumer.activities.AccountLoginActivity;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.activities.LauncherActivity;
import com.renmelia.consumer.activities.ReturnAirportPrebookActivity;
import com.renmelia.consumer.activities.SelectLocationActivity;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.requests.AddCreditTask;
import com.renmelia.consumer.services.requests.CreditsTask;
import com.renmelia.consumer.trips.PreBooksWatcherService;
import com.renmelia.consumer.trips.views.TripNoteActivity;
import com.renmelia.consumer.trips.views.TripReceiptPagerActivity;
import com.renmelia.consumer.trips.views.TripsActivity;
import com.renmelia.consumer.trips.views.UpcomingTripPagerActivity;
import com.renmelia.consumer.util.ErrorCodesUtils;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.entities.HailoGeocodeAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import apistub.ApiStubServer;

/**
 * Trips (JOBS.md G1-G11, N8, N9): prebooking from the home screen, upcoming and past trips,
 * receipts, notes and the prebook services. The signed-in customer holds a promo credit: the
 * booking button treats a prebook pickup as valid only with a credit or an applicable quote
 * credit (FeaturesFlagsManager.buildBookingState).
 */
@RunWith(RobolectricTestRunner.class)
public class TripsJobsTest {

    private ApiStubServer server;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int startId;
    /** The destination screen's answer; null: Haneda Airport from its airports tab. */
    private HailoGeocodeAddress destination;
    /** The home screen the ride of completeRide was followed on. */
    private HomeActivity rideHome;

    @Before
    public void setUp() throws Exception {
        // Frames only as the clock moves (waitFor moves it with real time): an endless animation
        // (the return offer's plane, progress dots) would otherwise keep idle() busy for ever.
        ShadowChoreographer.setPaused(true);
        server = TestHost.startServer();
        TestHost.setLocation(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG);
        TestHost.signIn(server, "trips@example.com");
        new AddCreditTask(TestHost.app(), "test_promo", "WELCOME5").execute();
        TestHost.runUntil(() -> false, 500);
        new CreditsTask(TestHost.app(), "test_credits", false).execute();
        assertTrue(TestHost.runUntil(() -> AppUtils.hasCredits(TestHost.app()), 5000));
    }

    @After
    public void tearDown() throws Exception {
        // The process ends: its screens close and its services stop (the live-update reader
        // leaves its loop), so none of them hears the next test's broadcasts.
        for (ActivityController<? extends Activity> activity : activities) {
            if (!activity.get().isDestroyed()) {
                try {
                    activity.pause().stop();
                } catch (RuntimeException alreadyStopped) {
                    // Paused or stopped by the test already.
                }
                activity.destroy();
            }
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        server.stop();
        TestHost.newProcess();
    }

    // G1: a taxi prebooked for tomorrow from the home screen's "Prebook" button.
    @Test
    public void g1_prebookForTomorrow() throws Exception {
        prebook(startHome().get(), true);

        JsonArray prebookings = serverGet("/customer/prebookings").getAsJsonArray("payload");
        assertEquals(1, prebookings.size());
        JsonObject trip = prebookings.get(0).getAsJsonObject();
        Calendar pickup = Calendar.getInstance();
        pickup.setTimeInMillis(trip.getAsJsonObject("pickup").get("time").getAsLong() * 1000);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), pickup.get(Calendar.DAY_OF_YEAR));
        assertEquals("Haneda Airport", trip.getAsJsonObject("destination").get("location").getAsString());
    }

    // G1 (PickupTimePicker): the day chosen in the picker is the one set after the screen is
    // recreated, as on rotation.
    @Test
    public void g1_chosenDayKeptOnRecreate() throws Exception {
        ActivityController<HomeActivity> controller = startHome();
        controller.get().findViewById(R.id.button_book_for_later).performClick();
        assertTrue(waitFor(() -> shown(controller.get(), R.id.button_prebook_time_set), 5000));
        ((ViewGroup) controller.get().findViewById(R.id.date_spinner)).getChildAt(0).performClick();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();
        ActivityController<HomeActivity> recreated = Robolectric.buildActivity(HomeActivity.class, controller.getIntent()).setup(saved);
        activities.add(recreated);
        HomeActivity home = recreated.get();
        assertTrue(waitFor(() -> shown(home, R.id.button_prebook_time_set), 5000));
        home.findViewById(R.id.button_prebook_time_set).performClick();

        Calendar pickup = Calendar.getInstance();
        pickup.setTimeInMillis(TestHost.app().getStateManager().getStateData().getPickupTime().getTimeMillis());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), pickup.get(Calendar.DAY_OF_YEAR));
    }

    // G3: the trips screen from the side menu lists the prebook as upcoming; no past trips yet.
    @Test
    public void g3_seeMyTrips() throws Exception {
        HomeActivity home = startHome().get();
        prebook(home, true);
        answerReturnOffer(home, R.string.no_thanks);
        TripsActivity trips = openTrips(home).get();

        assertTrue(waitFor(() -> findText(pageView(trips, 0), "Tokyo Station") != null, 5000));
        ((ViewPager) trips.findViewById(R.id.view_pager)).setCurrentItem(1);
        assertTrue(waitFor(() -> pageView(trips, 1) != null
                && findText(pageView(trips, 1), trips.getString(R.string.no_all_trips)) != null, 5000));
    }

    // G3 (PrebookingsTask): a prebook made on another device is fetched when the customer signs
    // in on this one, and listed among the upcoming trips.
    @Test
    public void g3_prebookFromAnotherDeviceListed() throws Exception {
        long tomorrow = System.currentTimeMillis() / 1000 + 86400;
        serverPost("/quote/request", "pickup_latitude=35.6852&pickup_longitude=139.7528"
                + "&pickup_address=Imperial+Palace&destination_latitude=35.5494&destination_longitude=139.7798"
                + "&pickup_time=" + tomorrow);
        HomeActivity home = startHome().get();
        signIn(home);
        TripsActivity trips = openTrips(home).get();

        assertTrue(waitFor(() -> findText(pageView(trips, 0), "Imperial Palace") != null, 8000));
    }

    // G3: upcoming trips in the same month of two years are listed under two month headers,
    // each with its own year.
    @Test
    public void g3_sameMonthOfTwoYearsListedApart() throws Exception {
        server.setPrebookRules(1800, 400 * 86400);
        Calendar pickup = Calendar.getInstance();
        pickup.add(Calendar.DAY_OF_YEAR, 1);
        int year = pickup.get(Calendar.YEAR);
        for (int i = 0; i < 2; i++, pickup.add(Calendar.YEAR, 1)) {
            serverPost("/quote/request", "pickup_latitude=35.6812&pickup_longitude=139.7671&pickup_address=Tokyo+Station"
                    + "&destination_latitude=35.5494&destination_longitude=139.7798&pickup_time=" + pickup.getTimeInMillis() / 1000);
        }
        HomeActivity home = startHome().get();
        signIn(home);
        TripsActivity trips = openTrips(home).get();

        assertTrue(waitFor(() -> findText(pageView(trips, 0), " " + year) != null, 8000));
        assertNotNull(findText(pageView(trips, 0), " " + (year + 1)));
    }

    // G7: a note saved on a prebook that has a cost centre keeps the cost centre.
    @Test
    public void g7_addTripNoteKeepsCostCentre() throws Exception {
        serverPost("/quote/request", "pickup_latitude=35.6812&pickup_longitude=139.7671&pickup_address=Tokyo+Station"
                + "&destination_latitude=35.5494&destination_longitude=139.7798&costcentre=CC-RND"
                + "&pickup_time=" + (System.currentTimeMillis() / 1000 + 86400));
        HomeActivity home = startHome().get();
        signIn(home);
        UpcomingTripPagerActivity pager = openUpcomingTrip(openTrips(home).get());

        shadowOf(pager).clickMenuItem(R.id.menu_note);
        TripNoteActivity note = open(TripNoteActivity.class, shadowOf(pager).getNextStartedActivity()).get();
        waitFor(() -> false, 500);
        ((EditText) note.findViewById(R.id.edittext_note)).setText("Meeting with Mr Sato");
        note.findViewById(R.id.actionbar_submit_view).performClick();
        assertTrue(waitFor(() -> !server.records("annotate").isEmpty(), 8000));
        assertEquals("CC-RND", server.records("annotate").get(0).get("costcentre"));
    }

    // G9: an upcoming row opens the trip with its pickup time, job id and edit button.
    @Test
    public void g9_viewUpcomingTrip() throws Exception {
        HomeActivity home = startHome().get();
        String job = prebook(home, true);
        answerReturnOffer(home, R.string.no_thanks);
        UpcomingTripPagerActivity pager = openUpcomingTrip(openTrips(home).get());

        View page = pager.getWindow().getDecorView();
        assertTrue(waitFor(() -> findText(page, job) != null, 5000));
        assertNotNull(findText(page, "Haneda Airport"));
        View edit = pager.findViewById(R.id.button_edit);
        assertTrue(waitFor(() -> edit.isShown() && edit.isEnabled(), 5000));
    }

    // G10: "Edit" opens the booking panel; a pickup an hour later is saved on the stand-in.
    @Test
    public void g10_changePrebook() throws Exception {
        HomeActivity home = startHome().get();
        prebook(home, true);
        answerReturnOffer(home, R.string.no_thanks);
        long before = prebookedPickupTime();
        UpcomingTripPagerActivity pager = openUpcomingTrip(openTrips(home).get());
        View edit = pager.findViewById(R.id.button_edit);
        assertTrue(waitFor(() -> edit.isShown() && edit.isEnabled(), 5000));

        edit.performClick();
        assertTrue(waitFor(() -> shown(pager, R.id.text_eta_prebook), 5000));
        pager.findViewById(R.id.text_eta_prebook).performClick();
        assertTrue(waitFor(() -> shown(pager, R.id.button_prebook_time_set), 5000));
        ((ViewGroup) pager.findViewById(R.id.hour_spinner)).getChildAt(0).performClick();
        pager.findViewById(R.id.button_prebook_time_set).performClick();
        waitFor(() -> false, 300);
        pager.findViewById(R.id.button_hailo_now).performClick();

        assertTrue(waitFor(() -> findText(dialogView(), pager.getString(R.string.all_set)) != null, 8000));
        assertEquals(before + 3600, prebookedPickupTime());
    }

    // G11: "Cancel prebooking", confirmed, cancels it on the stand-in and closes the screen.
    @Test
    public void g11_cancelPrebook() throws Exception {
        HomeActivity home = startHome().get();
        prebook(home, true);
        answerReturnOffer(home, R.string.no_thanks);
        UpcomingTripPagerActivity pager = openUpcomingTrip(openTrips(home).get());
        assertTrue(waitFor(() -> shown(pager, R.id.button_edit), 5000));

        pager.findViewById(R.id.cancel_booking).performClick();
        waitFor(() -> false, 300);
        clickButton(dialogView(), pager.getString(R.string.yes_cancel));

        assertTrue(waitFor(pager::isFinishing, 8000));
        assertEquals(0, serverGet("/customer/prebookings").getAsJsonArray("payload").size());
        // The cancelled prebook is no trip taken: the past tab stays empty.
        TripsActivity trips = openTrips(home).get();
        ((ViewPager) trips.findViewById(R.id.view_pager)).setCurrentItem(1);
        assertTrue(waitFor(() -> pageView(trips, 1) != null
                && findText(pageView(trips, 1), trips.getString(R.string.no_all_trips)) != null, 5000));
    }

    // G11 check: a prebook already cancelled on another device can't be cancelled again; the
    // error is shown and the trip stays open.
    @Test
    public void g11_cancelPrebookCancelledElsewhere() throws Exception {
        HomeActivity home = startHome().get();
        String job = prebook(home, true);
        answerReturnOffer(home, R.string.no_thanks);
        UpcomingTripPagerActivity pager = openUpcomingTrip(openTrips(home).get());
        assertTrue(waitFor(() -> shown(pager, R.id.button_edit), 5000));
        serverPost("/order/cancel", "jobid=" + job);

        pager.findViewById(R.id.cancel_booking).performClick();
        waitFor(() -> false, 300);
        clickButton(dialogView(), pager.getString(R.string.yes_cancel));

        String error = pager.getString(ErrorCodesUtils.getErrorMessage(4013, R.string.android_error_client, false));
        assertTrue(waitFor(() -> findText(dialogView(), error) != null, 8000));
        assertFalse(pager.isFinishing());
    }

    // G1 checks: a day inside a blackout period can't be set ("Unavailable"); a pickup the server
    // finds too early (5505) shows the earliest pickup time.
    @Test
    public void g1_blackoutDayAndTooEarlyPickup() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 1);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        long tomorrow = day.getTimeInMillis() / 1000;
        server.setPrebookRules(1800, 345600, tomorrow, tomorrow + 86399);
        HomeActivity home = startHome().get();
        home.findViewById(R.id.button_book_for_later).performClick();
        assertTrue(waitFor(() -> shown(home, R.id.button_prebook_time_set), 5000));
        ViewGroup date = home.findViewById(R.id.date_spinner);
        TextView set = home.findViewById(R.id.button_prebook_time_set);

        date.getChildAt(0).performClick();
        assertEquals(home.getString(R.string.unavailable), set.getText().toString());
        assertFalse(set.isEnabled());

        date.getChildAt(2).performClick();
        assertTrue(set.isEnabled());
        set.performClick();
        waitFor(() -> false, 300);
        setDestination(home);
        // Meanwhile the server asks for an hour's notice.
        server.setPrebookRules(3600, 345600);
        home.findViewById(R.id.button_hailo_now).performClick();

        String tooEarly = home.getString(R.string.prebook_error_too_early, "\n").split("\n")[0];
        assertTrue(waitFor(() -> findText(dialogView(), tooEarly) != null, 8000));
        assertEquals(0, serverGet("/customer/prebookings").getAsJsonArray("payload").size());
    }

    // G2: after a prebook to the airport, "Prebook return" opens the prebook panel for the way
    // back, from the airport to the pickup.
    @Test
    public void g2_prebookReturnFromAirport() throws Exception {
        HomeActivity home = startHome().get();
        prebook(home, true);
        answerReturnOffer(home, R.string.label_prebook_return);

        assertTrue(waitFor(() -> shown(home, R.id.button_prebook_time_set), 5000));
        ((ViewGroup) home.findViewById(R.id.hour_spinner)).getChildAt(0).performClick();
        home.findViewById(R.id.button_prebook_time_set).performClick();
        assertTrue(waitFor(() -> shown(home, R.id.textview_destination_address), 5000));
        assertEquals("Haneda Airport", ((TextView) home.findViewById(R.id.textview_pickup_address)).getText().toString());
        assertTrue(((TextView) home.findViewById(R.id.textview_destination_address)).getText().toString().startsWith("Tokyo Station"));
    }

    // G2: from Tokyo Tower, "Prebook return" and then back out of the return panel: the next
    // "Book for later" panel asks for a destination, not the way back's.
    @Test
    public void g2_backedOutReturnLeavesNoDestination() throws Exception {
        TestHost.setLocation(35.6586, 139.7454);
        HomeActivity home = startHome().get();
        prebook(home, true);
        answerReturnOffer(home, R.string.label_prebook_return);
        assertTrue(waitFor(() -> shown(home, R.id.button_prebook_time_set), 5000));
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.bottom_confirm_fragment_container) == null, 5000));

        home.findViewById(R.id.button_book_for_later).performClick();
        assertTrue(waitFor(() -> shown(home, R.id.button_prebook_time_set), 5000));
        home.findViewById(R.id.button_prebook_time_set).performClick();
        assertTrue(waitFor(() -> shown(home, R.id.textview_set_destination), 5000));
        assertFalse(shown(home, R.id.textview_destination_address));
    }

    // N8: a prebook due within the hour is watched; once the server has a driver on it, the app
    // takes the ride up (driver assigned) and brings the home screen forward.
    @Test
    public void n8_watchedPrebookStartsTheRide() throws Exception {
        ActivityController<HomeActivity> home = startHome();
        String job = prebook(home.get(), false);
        answerReturnOffer(home.get(), R.string.no_thanks);
        home.pause().stop().destroy();

        assertEquals("customer-accept", server.advanceOrder(job));
        assertEquals("driver-accept", server.advanceOrder(job));
        fireWatcherAlarm();

        assertTrue(waitFor(() -> TestHost.app().getStateManager().isDriverAssigned(), 10000));
        assertEquals(job, TestHost.app().getStateManager().getStateData().getOrderDetails().getJobId());
        Intent next = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    // G4: the past trips filter: no business trips; the ride shows among personal trips.
    @Test
    public void g4_filterPastTrips() throws Exception {
        completeRide();
        TripsActivity trips = openPastTrips().get();
        Spinner filter = pageView(trips, 1).findViewById(R.id.spinner_ride_type);

        filter.setSelection(1);
        assertTrue(waitFor(() -> findText(pageView(trips, 1), trips.getString(R.string.no_business_trips)) != null, 5000));
        filter.setSelection(2);
        assertTrue(waitFor(() -> pastList(trips).isShown() && pastList(trips).getAdapter().getCount() > 0, 5000));
    }

    // G5: a past trip opens its receipt: job id, the fare the stand-in charged, the driver's route.
    @Test
    public void g5_openReceipt() throws Exception {
        String job = completeRide();
        Activity receipt = openReceipt(openPastTrips().get());

        View page = receipt.getWindow().getDecorView();
        assertTrue(waitFor(() -> findText(page, job) != null, 5000));
        JsonObject order = serverGet("/quote/info?orderid=" + job).getAsJsonObject("payload").getAsJsonObject("info");
        String fare = String.format(Locale.US, "%,d", Math.round(order.get("fare").getAsDouble()));
        assertTrue(waitFor(() -> ((TextView) receipt.findViewById(R.id.textview_meter)).getText().toString().endsWith(fare), 5000));
        assertEquals("Haneda Airport", ((TextView) receipt.findViewById(R.id.textview_destination)).getText().toString());
    }

    // G5, N8: a prebooked ride the watcher took up keeps its destination on the receipt.
    @Test
    public void g5_prebookedRideDestination() throws Exception {
        destination = new HailoGeocodeAddress("Senso-ji, 2-3-1 Asakusa, Taito, Tokyo", 35.7148, 139.7967);
        String job = completeRide();
        Activity receipt = openReceipt(openPastTrips().get());
        assertTrue(waitFor(() -> findText(receipt.getWindow().getDecorView(), job) != null, 5000));
        assertTrue(waitFor(() -> findText(receipt.findViewById(R.id.pickup_destination), "Senso-ji") != null, 5000));
    }

    // G6: on the receipt the trip type switches to business; the stand-in receives it.
    @Test
    public void g6_markTripBusiness() throws Exception {
        String job = completeRide();
        Activity receipt = openReceipt(openPastTrips().get());
        assertTrue(waitFor(() -> shown(receipt, R.id.textview_trip_type), 5000));
        TextView type = receipt.findViewById(R.id.textview_trip_type);
        assertTrue(waitFor(() -> receipt.getString(R.string.personal).equals(type.getText().toString()), 5000));

        type.performClick();
        assertEquals(receipt.getString(R.string.business), type.getText().toString());
        assertTrue(waitFor(() -> !server.records("annotate").isEmpty(), 8000));
        assertEquals(job, server.records("annotate").get(0).get("jobid"));
        assertEquals("business", server.records("annotate").get(0).get("type"));
    }

    // G7: the receipt's note menu; the saved note reaches the stand-in and shows on the receipt,
    // a reference of blanks is saved as none.
    @Test
    public void g7_addTripNote() throws Exception {
        String job = completeRide();
        ActivityController<TripReceiptPagerActivity> receipt = openReceiptController(openPastTrips().get());
        assertTrue(waitFor(() -> findText(receipt.get().getWindow().getDecorView(), job) != null, 5000));

        shadowOf(receipt.get()).clickMenuItem(R.id.menu_note);
        Intent next = shadowOf(receipt.get()).getNextStartedActivity();
        assertEquals(TripNoteActivity.class.getName(), next.getComponent().getClassName());
        receipt.pause();
        TripNoteActivity note = open(TripNoteActivity.class, next).get();
        // The stored trip loads into the fields first.
        waitFor(() -> false, 500);
        ((EditText) note.findViewById(R.id.edittext_note)).setText("Meeting with Mr Sato");
        ((EditText) note.findViewById(R.id.edittext_reference)).setText("   ");
        note.findViewById(R.id.actionbar_submit_view).performClick();
        assertTrue(note.isFinishing());

        assertTrue(waitFor(() -> !server.records("annotate").isEmpty(), 8000));
        Map<String, String> annotation = server.records("annotate").get(0);
        assertEquals("Meeting with Mr Sato", annotation.get("note"));
        assertFalse(annotation.containsKey("ref"));
        receipt.resume();
        assertTrue(waitFor(() -> findText(receipt.get().getWindow().getDecorView(), "Meeting with Mr Sato") != null, 5000));
    }

    // G8: "Delete trip" on the receipt, confirmed, removes the trip from the past trips.
    @Test
    public void g8_deleteTrip() throws Exception {
        completeRide();
        ActivityController<TripsActivity> trips = openPastTrips();
        Activity receipt = openReceipt(trips.get());
        trips.pause();

        shadowOf(receipt).clickMenuItem(R.id.menu_delete);
        assertTrue(waitFor(() -> dialogView() != null, 3000));
        clickButton(dialogView(), receipt.getString(R.string.delete_trip));
        assertTrue(waitFor(receipt::isFinishing, 5000));

        trips.resume();
        assertTrue(waitFor(() -> findText(pageView(trips.get(), 1), receipt.getString(R.string.no_all_trips)) != null, 5000));
    }

    // N9: a trip type changed while the server can't be reached is uploaded once it can be.
    @Test
    public void n9_tripChangeUploadedAfterOutage() throws Exception {
        HomeActivity home = startHome().get();
        String job = prebook(home, true);
        answerReturnOffer(home, R.string.no_thanks);
        UpcomingTripPagerActivity pager = openUpcomingTrip(openTrips(home).get());
        TextView type = pager.findViewById(R.id.textview_trip_type);
        assertTrue(waitFor(() -> type.isShown() && type.getText().length() > 0, 5000));

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        CustomerPreferences settings = TestHost.app().getSettings();
        settings.setPrimaryString(settings.getReleaseType(), "http://127.0.0.1:" + closedPort + "/v1");
        type.performClick();
        waitFor(() -> false, 1500);
        assertTrue(server.records("annotate").isEmpty());

        TestHost.pointAt(server);
        assertTrue(waitFor(() -> !server.records("annotate").isEmpty(), 15000));
        assertEquals(job, server.records("annotate").get(0).get("jobid"));
        assertEquals("business", server.records("annotate").get(0).get("type"));
    }

    // ---- the user's steps

    /**
     * Home's "Prebook" button, the picker (tomorrow or the earliest time), Haneda Airport as
     * destination, then the "Prebook" button. Returns the stand-in's job id.
     */
    private String prebook(HomeActivity home, boolean tomorrow) throws Exception {
        home.findViewById(R.id.button_book_for_later).performClick();
        assertTrue(waitFor(() -> home.findViewById(R.id.button_prebook_time_set) != null
                && home.findViewById(R.id.button_prebook_time_set).isShown(), 5000));
        if (tomorrow) {
            ((ViewGroup) home.findViewById(R.id.date_spinner)).getChildAt(0).performClick();
        }
        home.findViewById(R.id.button_prebook_time_set).performClick();
        waitFor(() -> false, 300);
        // A prebook needs a destination: the button opens the destination screen.
        setDestination(home);
        String before = server.lastOrderId();
        home.findViewById(R.id.button_hailo_now).performClick();
        assertTrue(waitFor(() -> server.lastOrderId() != null && !server.lastOrderId().equals(before), 8000));
        return server.lastOrderId();
    }

    /** The destination screen from the booking button: Haneda Airport from the airports tab. */
    private void setDestination(HomeActivity home) throws Exception {
        home.findViewById(R.id.button_hailo_now).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SelectLocationActivity.class.getName(), pick.intent.getComponent().getClassName());
        if (destination != null) {
            shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("extra_key_location", destination));
            waitFor(() -> false, 300);
            return;
        }
        Activity select = open(SelectLocationActivity.class, pick.intent).get();
        ((ViewPager) select.findViewById(R.id.view_pager)).setCurrentItem(1);
        assertTrue(waitFor(() -> findText(select.getWindow().getDecorView(), "Haneda Airport") != null, 10000));
        clickRow(findText(select.getWindow().getDecorView(), "Haneda Airport"));
        shadowOf(home).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        waitFor(() -> false, 300);
    }

    /** The offer to prebook the way back from the airport, answered with the given button. */
    private void answerReturnOffer(HomeActivity home, int button) throws Exception {
        assertTrue(waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null, 8000));
        ShadowActivity.IntentForResult prompt = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ReturnAirportPrebookActivity.class.getName(), prompt.intent.getComponent().getClassName());
        ActivityController<ReturnAirportPrebookActivity> screen = open(
                ReturnAirportPrebookActivity.class, prompt.intent);
        Activity offer = screen.get();
        findText(offer.getWindow().getDecorView(), offer.getString(button)).performClick();
        assertTrue(offer.isFinishing());
        screen.pause().stop().destroy();
        shadowOf(home).receiveResult(prompt.intent, shadowOf(offer).getResultCode(), shadowOf(offer).getResultIntent());
        waitFor(() -> false, 300);
    }

    /**
     * A ride taken: a prebook due within the hour that the stand-in's driver takes from pickup to
     * payment; the app takes it up in the background (N8) and brings its home screen forward,
     * where the customer follows the ride to the receipt. Returns the job id.
     */
    private String completeRide() throws Exception {
        ActivityController<HomeActivity> home = startHome();
        String job = prebook(home.get(), false);
        if (destination == null) {
            answerReturnOffer(home.get(), R.string.no_thanks);
        }
        home.pause().stop().destroy();
        server.advanceOrder(job);
        server.advanceOrder(job);
        fireWatcherAlarm();
        assertTrue(waitFor(() -> TestHost.app().getStateManager().isDriverAssigned(), 10000));
        rideHome = open(HomeActivity.class, shadowOf(TestHost.app()).getNextStartedActivity()).get();
        for (int state : new int[] {512, 1024, 2048, 4096}) {
            server.advanceOrder(job);
            assertTrue(waitFor(() -> TestHost.app().getStateManager().getStateData().getState() == state, 10000));
        }
        shadowOf(TestHost.app()).clearNextStartedActivities();
        return job;
    }

    /** Home after the ride: its receipt closed with "Done", then History's past tab. */
    private ActivityController<TripsActivity> openPastTrips() throws Exception {
        HomeActivity home = rideHome;
        assertTrue(waitFor(() -> shown(home, R.id.done_receipt_button), 5000));
        home.findViewById(R.id.done_receipt_button).performClick();
        assertTrue(waitFor(() -> shown(home, R.id.button_pick_me_up), 5000));
        ActivityController<TripsActivity> trips = openTrips(home);
        ((ViewPager) trips.get().findViewById(R.id.view_pager)).setCurrentItem(1);
        assertTrue(waitFor(() -> pageView(trips.get(), 1) != null && pastList(trips.get()).isShown()
                && pastList(trips.get()).getAdapter() != null && pastList(trips.get()).getAdapter().getCount() > 0, 5000));
        return trips;
    }

    /** The past tab's only trip opens the receipt pager. */
    private Activity openReceipt(TripsActivity trips) throws Exception {
        return openReceiptController(trips).get();
    }

    private ActivityController<TripReceiptPagerActivity> openReceiptController(TripsActivity trips) throws Exception {
        pastList(trips).performItemClick(null, 1, 0);
        Intent next = shadowOf(trips).getNextStartedActivity();
        assertEquals(TripReceiptPagerActivity.class.getName(), next.getComponent().getClassName());
        return open(TripReceiptPagerActivity.class, next);
    }

    private static ListView pastList(TripsActivity trips) {
        return pageView(trips, 1).findViewById(R.id.trip_listview);
    }

    /** Side menu "History": the trips screen, started for a result. */
    private ActivityController<TripsActivity> openTrips(HomeActivity home) throws Exception {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        home.findViewById(R.id.group_burger).performClick();
        slide(drawer, true);
        home.findViewById(R.id.textview_history).performClick();
        slide(drawer, false);
        ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(TripsActivity.class.getName(), next.intent.getComponent().getClassName());
        return open(TripsActivity.class, next.intent);
    }

    /** Runs the side menu's slide frame by frame (nothing draws under Robolectric). */
    private static void slide(DrawerLayout drawer, boolean open) {
        for (int i = 0; i < 60 && (drawer.isDrawerOpen(GravityCompat.START) != open
                || drawer.isDrawerVisible(GravityCompat.START) != open); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertEquals(open, drawer.isDrawerOpen(GravityCompat.START));
    }

    /** The first row of the upcoming tab opens the trip pager. */
    private UpcomingTripPagerActivity openUpcomingTrip(TripsActivity trips) throws Exception {
        assertTrue(waitFor(() -> findText(pageView(trips, 0), "Tokyo Station") != null, 5000));
        clickRow(findText(pageView(trips, 0), "Tokyo Station"));
        Intent next = shadowOf(trips).getNextStartedActivity();
        assertEquals(UpcomingTripPagerActivity.class.getName(), next.getComponent().getClassName());
        UpcomingTripPagerActivity pager = open(UpcomingTripPagerActivity.class, next).get();
        waitFor(() -> false, 500);
        return pager;
    }

    // ---- the host's part

    private ActivityController<HomeActivity> startHome() throws Exception {
        Activity launcher = open(LauncherActivity.class, null).get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        ActivityController<HomeActivity> home = open(HomeActivity.class, next);
        shadowOf(home.get()).clearNextStartedActivities();
        waitFor(() -> TestHost.app().getPreBookManager().getConfig() != null, 8000);
        return home;
    }

    /** An activity started with the given intent, kept so that it ends with the test. */
    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
        activities.add(activity);
        return activity;
    }

    /** The system's part: services the app starts (and stops) are created and run. */
    private void runStartedServices() throws Exception {
        ShadowApplication app = shadowOf(TestHost.app());
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> stopped = services.remove(Class.forName(intent.getComponent().getClassName()));
            if (stopped != null) {
                stopped.destroy();
            }
        }
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) {
                services.put(type, service = Robolectric.buildService(type, intent).create());
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The system's part: the alarm the prebook watcher set goes off (once it is set). */
    private void fireWatcherAlarm() throws Exception {
        // The watcher sets it from its own thread once it has read the new prebook.
        assertTrue(waitFor(() -> watcherAlarm() != null, 8000));
        ShadowAlarmManager.ScheduledAlarm alarm = watcherAlarm();
        ((AlarmManager) TestHost.app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        alarm.operation.send();
    }

    /** The latest alarm the prebook watcher set, or null. */
    private static ShadowAlarmManager.ScheduledAlarm watcherAlarm() {
        AlarmManager alarms = (AlarmManager) TestHost.app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm watcher = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && PreBooksWatcherService.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                watcher = alarm;
            }
        }
        return watcher;
    }

    /**
     * Signs the trips customer in from home. The sign-in fetches the prebooks made elsewhere; once
     * the prebook watcher has set its alarm, it has read them from the store, so a trip list
     * opened after this finds them.
     */
    private void signIn(HomeActivity home) throws Exception {
        AccountLoginActivity login = open(AccountLoginActivity.class, AccountLoginActivity.createIntent(home)).get();
        ((EditText) login.findViewById(R.id.edittext_login_identifier)).setText("trips@example.com");
        ((EditText) login.findViewById(R.id.edittext_password)).setText("secret123");
        assertTrue(waitFor(() -> login.findViewById(R.id.actionbar_submit_view) != null, 3000));
        login.findViewById(R.id.actionbar_submit_view).performClick();
        assertTrue(waitFor(login::isFinishing, 8000));
        assertTrue(waitFor(() -> watcherAlarm() != null, 8000));
    }

    /**
     * Runs the main looper, its frames and delayed messages, in step with real time, and the
     * services started meanwhile, until the condition holds or the time is up.
     */
    private boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            runStartedServices();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** A POST on the stand-in as the signed-in customer, as from another of their devices. */
    private void serverPost(String path, String form) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(server.apiUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write((form + "&api_token="
                + URLEncoder.encode(TestHost.app().getSettings().getApiToken(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        String answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(answer, answer.contains("\"status\":true"));
    }

    /** A GET on the stand-in as the signed-in customer. */
    private JsonObject serverGet(String path) throws Exception {
        String token = URLEncoder.encode(TestHost.app().getSettings().getApiToken(), "UTF-8");
        try (InputStream in = new URL(server.apiUrl() + path + (path.contains("?") ? "&" : "?") + "api_token=" + token).openStream()) {
            return JsonParser.parseString(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    private long prebookedPickupTime() throws Exception {
        return serverGet("/customer/prebookings").getAsJsonArray("payload").get(0).getAsJsonObject()
                .getAsJsonObject("pickup").get("time").getAsLong();
    }

    // ---- views

    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    private static View dialogView() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }

    private static View pageView(TripsActivity trips, int position) {
        android.support.v4.app.Fragment page = trips.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
        return page == null ? null : page.getView();
    }

    private static void clickRow(View view) {
        while (!view.isClickable() && !(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.isClickable()) {
            view.performClick();
        } else {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
    }

    private static void clickButton(View view, String text) {
        if (view instanceof android.widget.Button && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickButton(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static View findText(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
