/*
 * Robolectric tests walk the account-move screens against a stub API server that is started fresh
 * for each test. They sign in, drive the tour, terms and migration screens, and read back the
 * dialogs and intents the app produces. Each helper builds the next screen from the intent the
 * previous one started, so the clicks and builds must run in order. Requests from the partner app
 * are simulated by starting MigrationService with action strings, and its answers are read from
 * the shadow application. The run helper advances the main looper while polling, because the app's
 * network work finishes on background threads.
 */
package com.renmelia.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.TestHost;
import com.renmelia.consumer.activities.AccountLoginActivity;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.activities.LauncherActivity;
import com.renmelia.consumer.activities.migration.MigratedWithoutInstallingActivity;
import com.renmelia.consumer.activities.migration.MigrationActivity;
import com.renmelia.consumer.activities.migration.MigrationFailedActivity;
import com.renmelia.consumer.activities.migration.MigrationInfoActivity;
import com.renmelia.consumer.activities.migration.MigrationTCActivity;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.MigrationService;
import com.renmelia.consumer.services.requests.MigrateRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import apistub.ApiStubServer;

/**
 * Area L: moving an account to the partner app. The stand-in marks accounts of move.example
 * (soft) and mustmove.example (hard) for the move; the partner app already has kenji@move.example
 * and the phone +819011110000.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationJobsTest {

    /**
     * Package of the partner app; the store URL, the token extra and the partner service's
     * component name are all built from it.
     */
    private static final String PARTNER = "taxi.android.client";
    private static final String STORE = "https://play.google.com/store/apps/details?id=" + PARTNER;
    /**
     * Extra of the check response that carries the migration token; l4 expects it to be absent
     * before the move and present after it.
     */
    private static final String TOKEN = PARTNER + ".extra.TOKEN";

    /**
     * Assigned in setUp and stopped in tearDown; signIn and the assertions read its API URL and
     * its recorded requests.
     */
    private ApiStubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // Runs up to five seconds of tasks still queued on the main looper while the server is up,
        // before stopping it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        server.stop();
        TestHost.newProcess();
    }

    // L1: the home banner opens the tour; "migrate now" leads to the terms
    @Test
    public void l1_learnAboutTheMove() throws Exception {
        TestHost.signIn(server, "l1@move.example");
        HomeActivity home = startHome();
        View banner = home.findViewById(R.id.viewgroup_banner);
        // The banner shows only after background work, so it is polled for up to five seconds
        // rather than checked once.
        assertTrue(run(() -> banner.getVisibility() == View.VISIBLE, 5000));
        assertEquals("We're moving to a new app", text(home, R.id.text_banner));

        banner.performClick();
        MigrationInfoActivity info = Robolectric.buildActivity(MigrationInfoActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, info.findViewById(R.id.remind_later_button).getVisibility());
        // The tour view reaches the stub as a recorded "event" request whose event field is
        // matched.
        assertTrue(run(() -> server.records("event").stream()
                .anyMatch(e -> "viewMigrationTour".equals(e.get("event"))), 5000));
        // With the tour opened from home, where "remind later" is visible, Back leaves the screen
        // open; the next assertion holds that.
        info.onBackPressed();
        assertTrue(!info.isFinishing());

        // "Migrate now" both starts the terms screen and finishes the tour; both are checked
        // below.
        info.findViewById(R.id.migrate_button).performClick();
        assertEquals(MigrationTCActivity.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertTrue(info.isFinishing());
    }

    // L2: from the tour (L1 opens it from home) through the terms, the move; the result offers to
    // install the partner app
    @Test
    public void l2_migrateMyAccount() throws Exception {
        TestHost.signIn(server, "l2@move.example");
        // The cast holds because acceptTerms always builds a MigrationActivity as its last screen.
        MigrationActivity migration = (MigrationActivity) acceptTerms();
        Button open = (Button) migration.findViewById(R.id.install_open_mytaxi);
        // The button turns visible only after the move request returns, so it is polled for up to
        // ten seconds.
        assertTrue(run(() -> open.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Install the new app", open.getText().toString());
        assertEquals("migrated", TestHost.app().getSettings().getAccountDetails().getMigration());

        open.performClick();
        // The store link is started from the application context, so it is read from the
        // application's shadow and not the activity's.
        Intent store = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
    }

    // L2 checks: the partner app knows the email (3322): sign in there; it knows the phone under
    // another email (3321): the permanent failure, and the partner app's migrate intent then shows it
    @Test
    public void l2_alreadyAUserAndPermanentFailure() throws Exception {
        TestHost.signIn(server, "kenji@move.example");
        FragmentActivity migration = acceptTerms();
        // dialog returns null until the tagged fragment exists, so polling on it waits for the
        // move's answer.
        assertTrue(run(() -> dialog(migration, "migrated_dialog") != null, 10000));
        assertEquals("Nice, you already have an account!", text(dialog(migration, "migrated_dialog"), R.id.text_dialog_title));
        dialog(migration, "migrated_dialog").findViewById(R.id.button_1).performClick();
        assertEquals(STORE, shadowOf(TestHost.app()).getNextStartedActivity().getDataString());
        assertTrue(migration.isFinishing());

        // Creates a second customer holding the phone the partner app already knows, then signs in
        // over the first account.
        signIn("l2perm@move.example", "+819011110000");
        FragmentActivity failed = acceptTerms();
        assertTrue(run(() -> dialog(failed, "migrate_dialog") != null, 10000));
        Dialog permanent = dialog(failed, "migrate_dialog");
        assertEquals("Hmm…", text(permanent, R.id.text_dialog_title));
        View buttons = permanent.findViewById(R.id.group_buttons_vertical);
        assertEquals("Create a new account", ((TextView) buttons.findViewById(R.id.button_1)).getText().toString());
        // The permanent failure hides the third button, which the temporary failure in the next
        // test labels "send us a report".
        assertEquals(View.GONE, buttons.findViewById(R.id.button_3).getVisibility());

        // Signed in again, the account says the move was attempted: the partner app's migrate
        // intent shows the permanent failure.
        signIn("l2perm@move.example", null);
        assertTrue(run(() -> "attempted".equals(TestHost.app().getSettings().getAccountDetails().getMigration()), 10000));
        // partnerIntent returns the screen that MigrationService started for the intent.
        Intent attempted = partnerIntent("MIGRATE");
        assertEquals(MigrationFailedActivity.class.getName(), attempted.getComponent().getClassName());
        FragmentActivity failedScreen = Robolectric.buildActivity(MigrationFailedActivity.class, attempted).setup().get();
        assertEquals("Hmm…", text(dialog(failedScreen, "migrate_dialog"), R.id.text_dialog_title));
    }

    // L2 check: a move failing for a passing reason (the server out of reach) offers to try again
    // or report it; tried again once the server answers, the account moves
    @Test
    public void l2_temporaryFailureRetried() throws Exception {
        TestHost.signIn(server, "l2temp@move.example");
        CustomerPreferences settings = TestHost.app().getSettings();
        int closedPort;
        // Port 0 lets the system pick a free loopback port; the socket closes when the try block
        // ends, leaving a port nothing listens on, so requests to it fail to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // Points the API base URL for the current release type at the closed port, so the move
        // request fails with a transient error.
        settings.setPrimaryString(settings.getReleaseType(), "http://127.0.0.1:" + closedPort + "/v1");
        FragmentActivity migration = acceptTerms();
        assertTrue(run(() -> dialog(migration, "migrate_dialog") != null, 15000));
        Dialog failure = dialog(migration, "migrate_dialog");
        assertEquals(migration.getString(R.string.whoops_exclamation), text(failure, R.id.text_dialog_title));
        View buttons = failure.findViewById(R.id.group_buttons_vertical);
        assertEquals(migration.getString(R.string.send_us_a_report), ((TextView) buttons.findViewById(R.id.button_3)).getText().toString());

        // Restores the stub's URL before the retry; the dialog stays open, so its buttons can
        // still be read and clicked.
        TestHost.pointAt(server);
        assertEquals(migration.getString(R.string.try_again), ((TextView) buttons.findViewById(R.id.button_1)).getText().toString());
        // "Try again" resends the move, which now reaches the stub and succeeds.
        buttons.findViewById(R.id.button_1).performClick();
        Button open = (Button) migration.findViewById(R.id.install_open_mytaxi);
        assertTrue(run(() -> open.getVisibility() == View.VISIBLE, 15000));
        assertEquals("migrated", TestHost.app().getSettings().getAccountDetails().getMigration());
    }

    // L3: once moved, the home banner leads to the store page, or opens the installed partner app
    @Test
    public void l3_installOrOpenThePartnerApp() throws Exception {
        TestHost.signIn(server, "l3@move.example");
        // Runs the move request directly, skipping the screens, so the home banner starts out in
        // its moved state.
        new MigrateRequest(TestHost.app(), "l3_migrate").execute();
        // isMigrated takes a context; it is polled because the request completes in the
        // background.
        assertTrue(run(() -> TestHost.app().getSettings().getAccountDetails().isMigrated(TestHost.app()), 10000));
        HomeActivity home = startHome();
        View banner = home.findViewById(R.id.viewgroup_banner);
        assertTrue(run(() -> banner.getVisibility() == View.VISIBLE, 5000));
        assertEquals("Download the new app now", text(home, R.id.subtext_banner));

        banner.performClick();
        MigratedWithoutInstallingActivity tour = Robolectric.buildActivity(MigratedWithoutInstallingActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        tour.findViewById(R.id.install_my_taxi).performClick();
        assertEquals(STORE, shadowOf(TestHost.app()).getNextStartedActivity().getDataString());
        assertTrue(tour.isFinishing());

        // Once the partner app's launcher activity is registered, the same banner launches that
        // package instead of the store page.
        installPartnerApp();
        banner.performClick();
        assertEquals(PARTNER, shadowOf(TestHost.app()).getNextStartedActivity().getComponent().getPackageName());
    }

    // L4: the partner app's check and migrate intents, before sign-in, before and after the move
    @Test
    public void l4_answerThePartnerApp() throws Exception {
        installPartnerApp();
        // Before anyone signs in, the migrate intent leads to the login screen with its
        // partner-login extra set to true.
        Intent login = partnerIntent("MIGRATE");
        assertEquals(AccountLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("com.renmelia.consumer.activities.login.KEY_EXTRA_MYTAXI_LOGIN", false));

        TestHost.signIn(server, "l4@mustmove.example");
        // Before the move, the check answer carries no token.
        assertNull(checkResponse().getStringExtra(TOKEN));
        Intent tour = partnerIntent("MIGRATE");
        // The tour is started with a flow-source extra naming the partner app as the caller.
        assertEquals("mytaxi", tour.getStringExtra("extra_migration_flow_source"));
        // a hard move: no "remind me later"
        Activity info = Robolectric.buildActivity(MigrationInfoActivity.class, tour).setup().get();
        assertEquals(View.GONE, info.findViewById(R.id.remind_later_button).getVisibility());

        new MigrateRequest(TestHost.app(), "l4_migrate").execute();
        assertTrue(run(() -> TestHost.app().getSettings().getAccountDetails().isMigrated(TestHost.app()), 10000));
        String token = checkResponse().getStringExtra(TOKEN);
        // After the move the check answer carries a token, and it differs from the migration token
        // stored in the account details.
        assertTrue(token != null && !token.equals(TestHost.app().getSettings().getAccountDetails().getMigrationToken()));
    }

    /** The partner app's intent of this action handled by MigrationService; the screen it started. */
    private static Intent partnerIntent(String action) throws Exception {
        // The service is started first, then the started activity is polled; the one-element array
        // lets the lambda keep the intent it found, since lambdas may only capture effectively
        // final locals.
        startService(action);
        Intent[] started = new Intent[1];
        assertTrue(run(() -> (started[0] = shadowOf(TestHost.app()).getNextStartedActivity()) != null, 5000));
        return started[0];
    }

    /** The partner app's check intent handled; the answer sent to the partner app's service. */
    private static Intent checkResponse() throws Exception {
        startService("CHECK");
        Intent[] sent = new Intent[1];
        // Polls the application's started services and checks that the reply targets the partner's
        // migration service with the CHECK_RESPONSE action.
        assertTrue(run(() -> (sent[0] = shadowOf(TestHost.app()).getNextStartedService()) != null, 5000));
        assertEquals(new ComponentName(PARTNER, PARTNER + ".feature.migration.MigrationService"), sent[0].getComponent());
        assertEquals(PARTNER + ".action.CHECK_RESPONSE", sent[0].getAction());
        return sent[0];
    }

    private static void startService(String action) {
        // Builds the service around an intent whose action is the app's prefix plus the given
        // word, then calls create and startCommand with flags 0 and start id 1, as the system
        // would.
        Robolectric.buildService(MigrationService.class,
                new Intent("com.renmelia.consumer.action." + action)).create().startCommand(0, 1);
    }

    /** The partner app on the device: its launcher screen and its migration service. */
    private static void installPartnerApp() {
        // Registers both components on the shadow package manager so that intent resolution finds
        // them: the launcher activity under a MAIN/LAUNCHER filter and the service under its
        // CHECK_RESPONSE filter.
        ShadowPackageManager pm = shadowOf(TestHost.app().getPackageManager());
        ComponentName main = new ComponentName(PARTNER, PARTNER + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        ComponentName service = new ComponentName(PARTNER, PARTNER + ".feature.migration.MigrationService");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(PARTNER + ".action.CHECK_RESPONSE"));
    }

    /**
     * A customer made on the stand-in with this phone (null: made before), signed in; over another
     * account signed in already, once the login has replaced it.
     */
    private void signIn(String email, String phone) throws Exception {
        // Given a phone, the customer is first created on the stub with a form POST; the phone is
        // URL-encoded because a raw "+" would decode as a space.
        if (phone != null) {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.apiUrl() + "/customer/index").openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(("password=secret123&email=" + email + "&phone="
                    + URLEncoder.encode(phone, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            // Getting the input stream sends the request and waits for the reply; the body is
            // closed unread.
            connection.getInputStream().close();
        }
        TestHost.signIn(server, email);
        // Waits until the account details show this email, because the previous account's details
        // stay in place until the new login replaces them.
        assertTrue(run(() -> email.equals(TestHost.app().getSettings().getAccountDetails().getEmailAddress()), 10000));
    }

    private static Dialog dialog(FragmentActivity activity, String tag) {
        // Looks the fragment up by tag; the result is null while it is absent, and callers poll on
        // that null.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getDialog();
    }

    /** From the tour's "migrate now" through the terms' accept button: the migration screen. */
    private static FragmentActivity acceptTerms() throws Exception {
        // The tour is started with a bare intent carrying no extras, as when it is opened from
        // home.
        MigrationInfoActivity info = Robolectric.buildActivity(MigrationInfoActivity.class,
                new Intent(TestHost.app(), MigrationInfoActivity.class)).setup().get();
        info.findViewById(R.id.migrate_button).performClick();
        MigrationTCActivity terms = Robolectric.buildActivity(MigrationTCActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        terms.findViewById(R.id.accept_button).performClick();
        // The migration screen is built from the intent the accept click started, so its extras
        // pass through.
        return Robolectric.buildActivity(MigrationActivity.class,
                shadowOf(terms).getNextStartedActivity()).setup().get();
    }

    private HomeActivity startHome() throws Exception {
        // The location is set before the launcher runs, so home starts with a known position.
        TestHost.setLocation(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Polls the app's state manager until its state reads 2, after the background start-up
        // work.
        assertTrue(run(() -> TestHost.app().getStateManager().getStateData().getState() == 2, 10000));
        return home;
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView and NullPointerException if the
        // id is not found.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, its clock going on, while the app's background tasks finish. */
    private static boolean run(Callable<Boolean> condition, long millis) throws Exception {
        // Each pass advances the fake looper clock by 50 ms, checks the condition and then sleeps
        // 10 ms of real time for background threads; the deadline counts wall-clock time, not
        // looper time.
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The condition is checked before the deadline, so one last check runs even after time
            // is up; with millis 5000 that check comes just after five real seconds.
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                // Returns false instead of throwing, so each caller wraps the call in assertTrue.
                return false;
            }
        }
    }
}
