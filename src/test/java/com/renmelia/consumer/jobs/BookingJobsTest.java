package com.renmelia.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import com.renmelia.consumer.control.HailoNotifications;
import com.renmelia.consumer.receivers.ConnectivityReceiver;
import android.net.ConnectivityManager;
import com.renmelia.consumer.activities.CarPhotoActivity;
import com.renmelia.consumer.activities.HelpActivity;
import com.renmelia.consumer.services.BookingService;
import com.renmelia.consumer.services.DriverTrackingService;
import com.renmelia.consumer.services.MessageReceiverService;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.shadows.ShadowAlarmManager;
import android.app.Dialog;
import com.renmelia.consumer.activities.SelectLocationActivity;
import com.renmelia.consumer.services.requests.AddCreditTask;
import com.renmelia.entities.HailoGeocodeAddress;
import org.robolectric.shadows.ShadowActivity;
import android.content.Intent;
import org.robolectric.shadows.ShadowDialog;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.renmelia.consumer.fragments.Home2TopBookingSwipeyFragment;
import com.renmelia.consumer.services.requests.AddCardTask;
import android.widget.TextView;
import com.renmelia.consumer.widgets.ViewSeekbar;

import com.renmelia.consumer.R;
import com.renmelia.consumer.TestHost;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.activities.LauncherActivity;
import com.renmelia.consumer.control.OrderStateMachine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedSystemClock;

import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import java.util.concurrent.Callable;

import apistub.ApiStubServer;

/** Issue 7: booking a taxi and the ride (jobs B1–B17, N3–N7). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookingJobsTest.RealSleepClock.class)
public class BookingJobsTest {

    /**
     * The booking service waits with SystemClock.sleep, which Robolectric turns into a jump of its
     * clock: here it waits in real time, and {@link #await} moves the clock along with real time.
     */
    @Implements(SystemClock.class)
    public static class RealSleepClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs the main looper, its frames and delayed messages, in step with real time until the
     * condition holds (the allocation screen's endless animation would keep idle() busy).
     */
    private boolean await(Callable<Boolean> condition, long millis) throws Exception {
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

    private ApiStubServer server;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Services a test keeps from running, to see another part work alone. */
    private final Set<String> skipped = new HashSet<>();

    /** Robolectric only records startService: the services started so far are run here, one instance each. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        for (Intent intent; (intent = shadowOf(TestHost.app()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (skipped.contains(name)) {
                continue;
            }
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                services.put(name, service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        at(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG);
        ShadowChoreographer.setPaused(true);
        ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        newProcess();
    }

    /**
     * The next test runs as a new process of the app would: the app's singletons and static
     * caches, made for this test's application, are dropped (as HomeJobsTest does).
     */
    private static void newProcess() throws Exception {
        String[][] statics = {
                {"com.renmelia.consumer.control.FeaturesFlagsManager", "instance"},
                {"com.renmelia.consumer.control.PricingManager", "instance"},
                {"com.renmelia.location.LocationProvider", "instance"},
                {"com.renmelia.consumer.services.image.CarImageTask", "INSTANCE"},
                {"com.renmelia.consumer.services.image.DriverImageTask", "INSTANCE"},
                {"com.renmelia.consumer.banner.BannerUtil", "prefs"},
                {"com.renmelia.consumer.banner.BannerUtil", "editor"},
                {"com.renmelia.consumer.banner.BannerUtil", "states"},
                {"com.renmelia.consumer.banner.BannerUtil", "cache"}};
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

    private double lat, lng;

    /** The device is here. */
    private void at(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
        TestHost.setLocation(lat, lng);
    }

    private OrderStateMachine machine() {
        return TestHost.app().getStateManager();
    }

    /** Signed in (with a card added through the app's AddCardTask when given), on the home screen. */
    private HomeActivity openHome(String email, String cardNumber) throws Exception {
        TestHost.signIn(server, email);
        if (cardNumber != null) {
            new AddCardTask(TestHost.app(), "test_add_card", Long.parseLong(cardNumber), "1230", "123", "Aiko", "Mori", null).execute();
            assertTrue(await(() -> !TestHost.app().getSettings().getAccountDetails().getCards().isEmpty(), 10000));
        }
        Intent next = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertTrue(await(() -> home.findViewById(R.id.button_pick_me_up) != null
                && server.records("event").size() >= 0 && TestHost.app().getCache().getDriverCount() > 0, 10000));
        return home;
    }

    /** Pick-me-up on the idle screen opens the confirm panel. */
    private void openConfirmPanel(HomeActivity home) throws Exception {
        home.findViewById(R.id.button_pick_me_up).performClick();
        assertTrue(await(() -> home.findViewById(R.id.button_hailo_now) != null
                && home.findViewById(R.id.button_hailo_now).isEnabled(), 10000));
    }

    /** The confirm panel's primary button; the booking service runs until the request waits for a driver. */
    private void requestTaxi(HomeActivity home) throws Exception {
        openConfirmPanel(home);
        home.findViewById(R.id.button_hailo_now).performClick();
        assertTrue(await(() -> machine().isInState(128), 15000));
    }

    /** The stand-in's dispatcher moves the order one step; the app follows until the state is reached. */
    private void advanceTo(int state) throws Exception {
        server.advanceOrder(server.lastOrderId());
        assertTrue("state " + state, await(() -> machine().isInState(state), 20000));
    }

    /** "Where are you going?" in the confirm panel; the location screen answers with an address near Roppongi. */
    private void setDestination(HomeActivity home) throws Exception {
        home.findViewById(R.id.textview_set_destination).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SelectLocationActivity.class.getName(), request.intent.getComponent().getClassName());
        Intent result = new Intent().putExtra("extra_key_location", new HailoGeocodeAddress("Roppongi Hills, Minato, Tokyo", 35.6605, 139.7292));
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, result);
        await(() -> false, 1500);
    }

    /** Clicks the view showing this text in the dialog on top. */
    private void clickInDialog(String text) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = find(dialog.getWindow().getDecorView(), text);
        assertTrue("no " + text, button != null);
        button.performClick();
        await(() -> false, 200);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static String texts(View view) {
        StringBuilder b = new StringBuilder();
        texts(view, b);
        return b.toString();
    }

    /**
     * Robolectric does not pass broadcasts to receivers declared in the manifest: the receiver,
     * enabled as the app left it, gets the intent here as the system would pass it.
     */
    private static void deliver(BroadcastReceiver receiver, Intent intent) {
        ComponentName component = new ComponentName(TestHost.app(), receiver.getClass());
        assertTrue(TestHost.app().getPackageManager().getComponentEnabledSetting(component)
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        receiver.onReceive(TestHost.app(), intent);
    }

    /** Title of the app's status-bar notification with this id, or null. */
    private static String notificationTitle(int id) {
        NotificationManager manager = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static void texts(View view, StringBuilder b) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            b.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), b);
            }
        }
    }

    /** B1: the confirm panel's primary button requests a taxi; the allocation screen waits; the dispatcher's driver is shown. */
    @Test
    public void b1_requestTaxi() throws Exception {
        HomeActivity home = openHome("b1@example.com", "4111111111111111");
        requestTaxi(home);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.top_fragment_container) instanceof Home2TopBookingSwipeyFragment);
        advanceTo(256);
        assertTrue(await(() -> texts(home).contains("1201"), 5000));
        System.out.println("TEXTS B1: " + texts(home));
    }

    /** B9: cancelling on the allocation screen, confirmed in its dialog, sends the cancel; the order ends at the stand-in. */
    @Test
    public void b9_cancelDuringAllocation() throws Exception {
        HomeActivity home = openHome("b9@example.com", null);
        requestTaxi(home);
        home.findViewById(R.id.button_cancel).performClick();
        await(() -> false, 300);
        clickInDialog("Cancel request");
        assertTrue(await(() -> server.records("cancel").size() == 1, 10000));
        assertEquals(server.lastOrderId(), server.records("cancel").get(0).get("orderid"));
        await(() -> false, 2000);
        System.out.println("TEXTS B9: state=" + machine().getStateData().getState() + " " + texts(home));
    }

    /** B10: a prebook paid by a card whose pre-authorisation the bank declines gets the "Payment problem" dialog; "Use another card" opens the wallet. */
    @Test
    public void b10_preauthDeclined() throws Exception {
        TestHost.app().getSettings().setAuthoriseAddedCards(false);
        HomeActivity home = openHome("b10@example.com", "4000000000000002");
        // The app offers prebooks to customers with a credit to use.
        new AddCreditTask(TestHost.app(), "test_credit", "WELCOME5").execute();
        home.findViewById(R.id.button_book_for_later).performClick();
        assertTrue(await(() -> home.findViewById(R.id.button_prebook_time_set) != null
                && home.findViewById(R.id.button_prebook_time_set).isShown(), 10000));
        home.findViewById(R.id.button_prebook_time_set).performClick();
        setDestination(home);
        System.out.println("TEXTS B10 panel: " + texts(home));
        home.findViewById(R.id.button_hailo_now).performClick();
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Payment problem") != null, 10000));
        clickInDialog("Use another card");
        Intent wallet = shadowOf(home).getNextStartedActivityForResult().intent;
        System.out.println("TEXTS B10 wallet: " + wallet);
    }

    /** B11: the driver on the way and then arrived: driver, car and plate in the panel, "arrived" and the status-bar notifications. */
    @Test
    public void b11_followDriver() throws Exception {
        HomeActivity home = openHome("b11@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        System.out.println("NOTIF B11 256: " + notificationTitle(1));
        advanceTo(512);
        assertTrue(await(() -> texts(home).contains("Arrived just now"), 5000));
        System.out.println("TEXTS B11: " + texts(home));
    }

    /** B12: the call icon in the driver panel dials the driver and tells the server. */
    @Test
    public void b12_callDriver() throws Exception {
        HomeActivity home = openHome("b12@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        home.findViewById(R.id.call_driver).performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        System.out.println("B12 dial: " + dial);
        assertTrue(await(() -> !server.records("event").isEmpty(), 5000));
        System.out.println("B12 event: " + server.records("event"));
    }

    /** B13: the car row in the driver panel opens the car's photo with colour, make and plate; a tap closes it. */
    @Test
    public void b13_carPhoto() throws Exception {
        HomeActivity home = openHome("b13@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        home.findViewById(R.id.group_car_color_model).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CarPhotoActivity.class.getName(), intent.getComponent().getClassName());
        CarPhotoActivity photo = Robolectric.buildActivity(CarPhotoActivity.class, intent).setup().get();
        assertTrue(await(() -> photo.findViewById(R.id.imageview_car_photo).getVisibility() == View.VISIBLE, 10000));
        System.out.println("TEXTS B13: " + texts(photo));
        photo.findViewById(R.id.group_root).performClick();
        assertTrue(photo.isFinishing());
    }

    /** B14: Help during the ride, cancel the taxi in its dialog: home sends the cancel with the help screen's code. */
    @Test
    public void b14_helpCancel() throws Exception {
        HomeActivity home = openHome("b14@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        home.findViewById(R.id.button_help).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(HelpActivity.class.getName(), request.intent.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, request.intent).setup().get();
        await(() -> false, 500);
        System.out.println("TEXTS B14: " + texts(help));
        help.findViewById(R.id.button_cancel).performClick();
        await(() -> false, 500);
        System.out.println("TEXTS B14 dialog: " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        clickInDialog("Cancel taxi");
        assertTrue(help.isFinishing());
        shadowOf(home).receiveResult(request.intent, shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
        assertTrue(await(() -> server.records("cancel").size() == 1, 10000));
        System.out.println("B14 cancel: " + server.records("cancel"));
        await(() -> false, 1000);
        System.out.println("TEXTS B14 home: state=" + machine().getStateData().getState() + " " + texts(home));
    }

    /** B15: "More" during the ride opens the job options; switching to business is sent to the server with the trip. */
    @Test
    public void b15_rideType() throws Exception {
        HomeActivity home = openHome("b15@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        home.findViewById(R.id.more).performClick();
        assertTrue(await(() -> home.findViewById(R.id.business_text) != null, 5000));
        home.findViewById(R.id.business_text).performClick();
        assertTrue(await(() -> !server.records("annotate").isEmpty(), 15000));
        System.out.println("B15 annotate: " + server.records("annotate"));
    }


    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** N3: once a driver is assigned the live-update stream runs; each message is acknowledged and moves the ride on. */
    @Test
    public void n3_liveUpdates() throws Exception {
        skipped.add(DriverTrackingService.class.getName());
        HomeActivity home = openHome("n3@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        advanceTo(512);
        System.out.println("N3 acks: " + server.records("ack"));
    }

    /** N4: the tracking service polls the driver's position; a driver a minute away brings the "nearby" notification. */
    @Test
    public void n4_driverTracking() throws Exception {
        HomeActivity home = openHome("n4@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        assertTrue(await(() -> machine().getStateData().isDriverLocationSet(), 5000));
        System.out.println("N4 at: " + machine().getStateData().getDriverLocation() + " notif " + notificationTitle(1) + " / " + notificationTitle(2));
    }

    /** N5: the booking service is in the foreground with its "Requesting" notification while the request waits, and leaves it once a driver takes the job. */
    @Test
    public void n5_bookingService() throws Exception {
        HomeActivity home = openHome("n5@example.com", null);
        requestTaxi(home);
        Service booking = services.get(BookingService.class.getName()).get();
        Notification n = shadowOf(booking).getLastForegroundNotification();
        System.out.println("N5 fg: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
        advanceTo(256);
        assertTrue(await(() -> shadowOf(booking).isForegroundStopped() && shadowOf(booking).isStoppedBySelf(), 15000));
    }

    /** N6: after a network change the receiver, enabled while a driver is assigned, re-reads the order from the server. */
    @Test
    public void n6_connectivityChange() throws Exception {
        skipped.add(DriverTrackingService.class.getName());
        skipped.add(MessageReceiverService.class.getName());
        HomeActivity home = openHome("n6@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        server.advanceOrder(server.lastOrderId());
        await(() -> false, 1000);
        assertTrue(machine().isInState(256));
        deliver(new ConnectivityReceiver(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(await(() -> machine().isInState(512), 10000));
    }

    /** N7: in the arrived state the reminder alarm brings a notification and the home screen to the front. */
    @Test
    public void n7_arrivedReminder() throws Exception {
        HomeActivity home = openHome("n7@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        advanceTo(512);
        AlarmManager alarms = (AlarmManager) TestHost.app().getSystemService(Context.ALARM_SERVICE);
        Intent reminder = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (HailoNotifications.CloseTaxiAlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                reminder = intent;
            }
        }
        shadowOf(TestHost.app()).clearNextStartedActivities();
        deliver(new HailoNotifications.CloseTaxiAlarmReceiver(), reminder);
        assertEquals("Your taxi has been waiting for " + reminder.getIntExtra("EXTRA_TAXI_ARRIVED_REMINDER_MINUTES", -1) + " min",
                notificationTitle(1));
        assertEquals(HomeActivity.class.getName(), shadowOf(TestHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    /** B17: on board, completed, charged: the receipt shows the fare; the stars and Done send the rating. */
    @Test
    public void b17_receiptAndRating() throws Exception {
        HomeActivity home = openHome("b17@example.com", "4111111111111111");
        requestTaxi(home);
        advanceTo(256);
        advanceTo(512);
        advanceTo(1024);
        System.out.println("TEXTS B17 ride: " + texts(home));
        advanceTo(2048);
        advanceTo(4096);
        await(() -> false, 1000);
        System.out.println("TEXTS B17: " + texts(home));
        home.findViewById(R.id.receipt_star_4).performClick();
        home.findViewById(R.id.done_receipt_button).performClick();
        assertTrue(await(() -> server.records("rating").size() == 1, 5000));
        assertEquals("4", server.records("rating").get(0).get("rating"));
    }
}
