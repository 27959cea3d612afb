/*
 * Drives the app's survey, rating and tip screens end to end under Robolectric, against a local
 * stub API server that each test starts and stops. Setup signs a customer in. The helpers then
 * book or cancel a ride, step the order through its states on the server, and follow each screen a
 * screen starts by building it from the recorded intent, since Robolectric only records starts.
 * The await helper is the shared pump: it advances the main looper in 20 ms steps alongside real
 * time and runs any services the app started. Assertions check the requests the server recorded or
 * what a screen, toast or dialog shows.
 */
package com.renmelia.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.renmelia.consumer.R;
import com.renmelia.consumer.TestHost;
import com.renmelia.consumer.activities.AddTipActivity;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.activities.SetCustomTipActivity;
import com.renmelia.consumer.activities.SurveyCustomerCancelActivity;
import com.renmelia.consumer.activities.SurveyPrivateCarRideCompletedActivity;
import com.renmelia.consumer.activities.SurveyTextInputActivity;
import com.renmelia.consumer.activities.WalletActivity;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.OrderStateMachine;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.requests.AddCardTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import apistub.ApiStubServer;

/** Surveys, ratings and tips (JOBS.md I1–I4, E6, B17's rating; B16 is in BookingJobsTest). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurveysJobsTest.RealSleepClock.class)
public class SurveysJobsTest {

    /** The booking service waits with SystemClock.sleep: here in real time (see {@link #await}). */
    @Implements(SystemClock.class)
    public static class RealSleepClock extends ShadowPausedSystemClock {
        /**
         * Replaces the paused shadow clock's sleep with a real Thread.sleep, so code that sleeps
         * waits in wall time, matching await's real-time loop.
         */
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // The interrupt flag is restored rather than dropped, so the sleeping thread's
                // caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Tokyo hides tipping (its city data); Valencia, by the Estació del Nord, has it. */
    private static final double VALENCIA_LAT = 39.4667, VALENCIA_LNG = -0.3772;

    /**
     * A new server is created in setUp and stopped in tearDown; helpers read its recorded requests
     * and last order id.
     */
    private ApiStubServer server;
    /**
     * Set by requestRide or openAutoTip. cancelRide and awaitStarted read the starts recorded on
     * it, so one of those must run first.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // signIn takes the running server, so the server must be started before it.
        server = TestHost.startServer();
        TestHost.signIn(server, "kenji@example.com");
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the server here keeps recorded requests from reaching the next test, whose
        // setUp builds a new server.
        server.stop();
        TestHost.newProcess();
    }

    /**
     * One ServiceController per service class name, created on that class's first start and reused
     * for later starts, so a service keeps its instance across commands.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Runs the main looper in step with real time, and the services the app started (Robolectric
     * only records them), until the condition holds.
     */
    @SuppressWarnings("unchecked")
    private boolean await(Callable<Boolean> condition, long millis) throws Exception {
        // The deadline is checked only after the condition, so the condition is tested at least
        // once even when millis is 0.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Moves the paused main looper 20 ms of virtual time per pass, running posted and
            // delayed messages that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Drains every service start recorded since the last pass; without this, services the
            // app starts would never run.
            for (Intent intent; (intent = shadowOf(TestHost.app()).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                // A class's first start builds and creates it from that intent. Class.forName
                // returns Class<?>, hence the unchecked cast to a Service class.
                if (service == null) {
                    services.put(name, service = Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(name), intent).create());
                }
                // Each recorded intent gets its own onStartCommand; the start id passed is always
                // 1.
                service.withIntent(intent).startCommand(0, 1);
            }
            // Tested after this pass's looper and service work, so a condition that work satisfied
            // is seen at once.
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The real sleep lets server and background threads progress between passes; callers
            // use await(() -> false, n) as a plain n-millisecond pump.
            Thread.sleep(20);
        }
    }

    /**
     * The app's order state machine, which requestRide and advanceTo poll for numbered states.
     */
    private OrderStateMachine machine() {
        return TestHost.app().getStateManager();
    }

    /**
     * From the Tokyo home screen (paying by a card added through the app's AddCardTask when given), a
     * taxi, or an executive car chosen in the home screen's selector, is requested and waits for
     * its driver.
     */
    private void requestRide(String cardNumber, boolean executive) throws Exception {
        TestHost.setLocation(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG);
        // With the choreographer paused, frame callbacks run only as await moves the looper's
        // clock.
        ShadowChoreographer.setPaused(true);
        if (cardNumber != null) {
            new AddCardTask(TestHost.app(), "test_add_card", Long.parseLong(cardNumber), "1230", "123", "Kenji", "Sato", null).execute();
            // Waits until the account lists at least one card, so the ride below can be paid by
            // it.
            assertTrue(await(() -> !TestHost.app().getSettings().getAccountDetails().getCards().isEmpty(), 10000));
        }
        // setup() runs create, start and resume. The pick-up button and a nonzero driver count
        // must both appear before the button is pressed.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(await(() -> home.findViewById(R.id.button_pick_me_up) != null
                && TestHost.app().getCache().getDriverCount() > 0, 20000));
        if (executive) {
            TestHost.viewWithText(home.findViewById(R.id.service_type_container), home.getString(R.string.service_type_executive)).performClick();
            // An always-false condition makes this a 500 ms pump, giving the selector's change
            // time to apply before booking.
            await(() -> false, 500);
        }
        home.findViewById(R.id.button_pick_me_up).performClick();
        // The confirm button is waited for until it both exists and is enabled, since a click is
        // only pressed once it is.
        assertTrue(await(() -> home.findViewById(R.id.button_hailo_now) != null
                && home.findViewById(R.id.button_hailo_now).isEnabled(), 10000));
        home.findViewById(R.id.button_hailo_now).performClick();
        // The later advanceTo steps start from state 128.
        assertTrue(await(() -> machine().isInState(128), 15000));
    }

    /** The stand-in's dispatcher moves the order one step; the app follows until the state. */
    private void advanceTo(int state) throws Exception {
        // Moves the latest order one step on the server. Callers must pass the states in order, as
        // i3 does from 256 to 4096; a state that the step doesn't reach fails after 20 s.
        server.advanceOrder(server.lastOrderId());
        assertTrue("state " + state, await(() -> machine().isInState(state), 20000));
    }

    /** Cancels the request on the allocation screen; the cancel survey opens. */
    private SurveyCustomerCancelActivity cancelRide() throws Exception {
        home.findViewById(R.id.button_cancel).performClick();
        // Short pump so the confirmation dialog shows before its cancel_hail button is looked up
        // by text.
        await(() -> false, 300);
        TestHost.viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.cancel_hail)).performClick();
        // Exactly one recorded cancel request confirms the call reached the server before the
        // survey is awaited.
        assertTrue(await(() -> server.records("cancel").size() == 1, 10000));
        return awaitStarted(SurveyCustomerCancelActivity.class);
    }

    /** Waits for home to start that screen (home itself is brought back in between), and opens it. */
    private <T extends Activity> T awaitStarted(Class<T> type) throws Exception {
        // A one-slot array lets the lambda hand the matching intent out, since a captured local
        // must be effectively final.
        Intent[] next = new Intent[1];
        assertTrue(type.getSimpleName(), await(() -> {
            // Starts of other classes are consumed and dropped while searching, so home's own
            // relaunches in between don't block the match.
            for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
                if (type.getName().equals(i.getComponent().getClassName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        }, 10000));
        // Built with the recorded intent so the screen gets its extras; the 100 ms pump then runs
        // its first posted work.
        T activity = Robolectric.buildActivity(type, next[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /** Clicks the survey's answer showing this text. */
    private static void answer(SurveyCustomerCancelActivity survey, int text) {
        ListView list = survey.findViewById(R.id.listview_answers);
        // The list is measured and laid out at 480x800 by hand so its rows exist as children;
        // unlaid out, getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Child index equals adapter position only because the list is unscrolled from the top and
        // every row fits in the 800 px height.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getChildAt(i);
            if (TestHost.viewWithText(item, survey.getString(text)) != null) {
                list.performItemClick(item, i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no row shows the answer's string.
        throw new AssertionError("no answer " + survey.getString(text));
    }

    /**
     * Takes the next start recorded on that activity, asserts its class and builds it. Unlike
     * awaitStarted it doesn't wait, so the start must already have happened.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper through a second of drawn frames, so the side menu slides. */
    private static void settle(Activity activity) {
        // A 1x1 bitmap canvas is enough to call draw() on the decor view each frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 60 frames of 17 ms each is about one second.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Home in Valencia, the side menu's wallet item, then the wallet's auto-tip row. */
    private AddTipActivity openAutoTip() throws Exception {
        TestHost.setLocation(VALENCIA_LAT, VALENCIA_LNG);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits until the loaded city config shows auto-tip; otherwise the wallet's auto-tip row
        // isn't there to press.
        assertTrue(await(() -> !CityRegistry.getCityConfig(TestHost.app()).isHideAutoTip(), 10000));
        home.findViewById(R.id.group_burger).performClick();
        settle(home);
        home.findViewById(R.id.textview_wallet).performClick();
        settle(home);
        WalletActivity wallet = follow(home, WalletActivity.class);
        ((View) wallet.findViewById(R.id.textview_autotip_value).getParent()).performClick();
        return follow(wallet, AddTipActivity.class);
    }

    /** The action bar's submit action of a SubmitActivity, pressed only when enabled. */
    private static void submit(Activity activity) {
        // A short pump first lets the screen update the action's enabled state. The assertion
        // matters because performClick fires the listener even on a disabled view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View action = activity.findViewById(R.id.actionbar_submit_view);
        assertTrue("submit disabled", action.isEnabled());
        action.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The customer's automatic tip as the stand-in holds it. */
    private int serverAutoTip() throws Exception {
        // Reads autotip from the payload of /customer/index with the app's own api token, so the
        // value is the one the server stored, not the app's copy.
        URL url = new URL(server.apiUrl() + "/customer/index?api_token=" + TestHost.app().getSettings().getApiToken());
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("payload").get("autotip").getAsInt();
        }
    }

    /**
     * Text of the first fragment dialog that has a dialog, one line per TextView. Returns an empty
     * string when there is none, so a contains() check just fails.
     */
    private static String dialogText(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                StringBuilder out = new StringBuilder();
                texts(((DialogFragment) f).getDialog().getWindow().getDecorView(), out);
                return out.toString();
            }
        }
        return "";
    }

    /**
     * Depth-first walk appending every TextView's text, buttons included, since Button extends
     * TextView.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    // E6 with I4: "other" on the automatic tip screen asks for a custom value, which is shown and
    // saved on the stand-in (a listed value: WalletJobsTest.e6_autoTip).
    @Test
    public void e6_customAutoTip() throws Exception {
        AddTipActivity tip = openAutoTip();
        // tip3 opens the custom value screen; its label later shows the value chosen there.
        tip.findViewById(R.id.tip3).performClick();
        SetCustomTipActivity custom = follow(tip, SetCustomTipActivity.class);
        ((EditText) custom.findViewById(R.id.edittext_tip)).setText("12");
        submit(custom);
        assertTrue(custom.isFinishing());
        // Robolectric doesn't deliver results, so the custom screen's result code and intent are
        // handed back to the tip screen by hand.
        shadowOf(tip).receiveResult(shadowOf(tip).getNextStartedActivityForResult().intent,
                shadowOf(custom).getResultCode(), shadowOf(custom).getResultIntent());
        assertEquals("12%", ((TextView) tip.findViewById(R.id.tip3)).getText().toString());
        submit(tip);
        // Submitting saves over the network, so the test waits for the screen to finish before it
        // reads the server.
        assertTrue(TestHost.runUntil(tip::isFinishing, 5000));
        assertEquals(12, serverAutoTip());
    }

    // I4: a custom tip over 100 keeps the screen open with the "invalid tip value" message.
    @Test
    public void i4_customTipOver100() throws Exception {
        AddTipActivity tip = openAutoTip();
        tip.findViewById(R.id.tip3).performClick();
        SetCustomTipActivity custom = follow(tip, SetCustomTipActivity.class);
        ((EditText) custom.findViewById(R.id.edittext_tip)).setText("150");
        submit(custom);
        assertTrue(dialogText(custom).contains(custom.getString(R.string.android_error_invalid_tip_value)));
        assertTrue(!custom.isFinishing());
    }

    // I1: after a cancel the server answers with a survey, the chosen reason is sent.
    @Test
    public void i1_cancelReason() throws Exception {
        requestRide(null, false);
        SurveyCustomerCancelActivity survey = cancelRide();
        answer(survey, R.string.survey_cancel_took_too_long);
        submit(survey);
        assertTrue(await(survey::isFinishing, 5000));
        // The first recorded survey post: orderid must match the cancelled order, and the chosen
        // reason arrives as tookTooLong=1.
        Map<String, String> sent = server.records("survey").get(0);
        assertEquals(server.lastOrderId(), sent.get("orderid"));
        assertEquals("1", sent.get("tookTooLong"));
        assertEquals(survey.getString(R.string.survey_results_sent), ShadowToast.getTextOfLatestToast());
    }

    // I1 check: a reason that can't be sent (the server out of reach) shows the error; the survey
    // stays open
    @Test
    public void i1_cancelReasonNotSent() throws Exception {
        requestRide(null, false);
        SurveyCustomerCancelActivity survey = cancelRide();
        answer(survey, R.string.survey_cancel_took_too_long);
        int closedPort;
        // Binding port 0 and closing the socket at once gives a loopback port with nothing
        // listening, so requests sent there fail to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        CustomerPreferences settings = TestHost.app().getSettings();
        // Switched only after the answer is chosen, so the ride and the cancel still reached the
        // real server.
        settings.setPrimaryString(settings.getReleaseType(), "http://127.0.0.1:" + closedPort + "/v1");
        submit(survey);
        String error = survey.getString(R.string.android_error_connectivity);
        assertTrue(await(() -> dialogText(survey).contains(error), 15000));
        assertFalse(survey.isFinishing());
        // No survey was recorded because the post went to the closed port, not to the server.
        assertTrue(server.records("survey").isEmpty());
    }

    // I2: the "other" reason asks for text: empty text gets the code's message, typed text is sent
    // and both screens close.
    @Test
    public void i2_otherReason() throws Exception {
        requestRide(null, false);
        SurveyCustomerCancelActivity survey = cancelRide();
        answer(survey, R.string.survey_cancel_other);
        // The other answer starts the text screen for a result; its recorded intent both builds
        // that screen and later returns its result.
        Intent open = shadowOf(survey).getNextStartedActivityForResult().intent;
        SurveyTextInputActivity other = Robolectric.buildActivity(SurveyTextInputActivity.class, open).setup().get();
        // The first submit with empty input must only show the empty-reason toast.
        submit(other);
        assertEquals(other.getString(R.string.survey_other_reason_empty_error), ShadowToast.getTextOfLatestToast());
        ((EditText) other.findViewById(R.id.edittext_input)).setText("The driver went the wrong way");
        submit(other);
        assertTrue(await(other::isFinishing, 5000));
        assertEquals("The driver went the wrong way", server.records("survey").get(0).get("other"));
        // Handing the text screen's result back is what makes the survey finish.
        shadowOf(survey).receiveResult(open, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
        assertTrue(survey.isFinishing());
    }

    // I3 (with B17's rating): a rated private-car ride is followed by its survey; the rating and
    // the ticked answer with the note (submit waits for one) reach the stand-in.
    @Test
    public void i3_privateCarSurvey() throws Exception {
        // The card makes the executive ride payable by card.
        requestRide("4111111111111111", true);
        // Each advanceTo moves one step, so every state from 256 to 4096 is passed in order.
        for (int state : new int[] {256, 512, 1024, 2048, 4096}) {
            advanceTo(state);
        }
        assertTrue(await(() -> home.findViewById(R.id.receipt_star_4) != null, 5000));
        // Four stars then Done on the receipt; the server must record one rating with value 4.
        home.findViewById(R.id.receipt_star_4).performClick();
        home.findViewById(R.id.done_receipt_button).performClick();
        assertTrue(await(() -> server.records("rating").size() == 1, 5000));
        assertEquals("4", server.records("rating").get(0).get("rating"));

        // The survey is started from home once the rating is done.
        SurveyPrivateCarRideCompletedActivity survey = awaitStarted(SurveyPrivateCarRideCompletedActivity.class);
        survey.findViewById(R.id.text_response_car_fare).performClick();
        // A ticked answer alone leaves submit disabled; it enables only once the note is typed.
        assertFalse(survey.findViewById(R.id.actionbar_submit_view).isEnabled());
        ((EditText) survey.findViewById(R.id.edittext_optional_note)).setText("Took a longer road");
        submit(survey);
        assertTrue(await(() -> server.records("feedback-survey").size() == 1, 5000));
        Map<String, String> sent = server.records("feedback-survey").get(0);
        assertEquals(server.lastOrderId(), sent.get("jobid"));
        assertEquals("4", sent.get("stars"));
        // The ticked answer goes into comment as [ Fare ], together with the typed note.
        assertTrue(sent.get("comment").contains("[ Fare ]"));
        assertTrue(sent.get("comment").contains("Took a longer road"));
    }
}
