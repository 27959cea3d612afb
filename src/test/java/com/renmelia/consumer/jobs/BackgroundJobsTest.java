package com.renmelia.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.TestHost;
import com.renmelia.consumer.activities.AccountLoginActivity;
import com.renmelia.consumer.activities.CardDetailsActivity;
import com.renmelia.consumer.activities.ChangeEmailActivity;
import com.renmelia.consumer.activities.ContactHailoActivity;
import com.renmelia.consumer.activities.DebugABTestsConfigActivity;
import com.renmelia.consumer.activities.DebugActivity;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.activities.LauncherActivity;
import com.renmelia.consumer.activities.MessageComposerActivity;
import com.renmelia.consumer.activities.NewsFeedActivity;
import com.renmelia.consumer.activities.ProfileActivity;
import com.renmelia.consumer.activities.WalletActivity;
import com.renmelia.consumer.activities.migration.MigrationInfoActivity;
import com.renmelia.consumer.activities.registration.AccountCreationActivity;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.fragments.Home2BottomConfirmFragment;
import com.renmelia.consumer.fragments.debug.DebugTranslucentActivity;
import com.renmelia.consumer.googlenow.GoogleNowService;
import com.renmelia.consumer.googlenow.VerifyGoogleNowTokenTask;
import com.renmelia.consumer.googlenow.VerifyTokenResponse;
import com.renmelia.consumer.raf.DetailReferFriendActivity;
import com.renmelia.consumer.receivers.AppboyPushReceiver;
import com.renmelia.consumer.services.CustomerAddressesSyncService;
import com.renmelia.consumer.trips.PreBooksCleanerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import apistub.ApiStubServer;

/** Area N (push, links, background services) and M (debug screens, with the debug flag off). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * A new server is made in each setUp. records(kind) lists the requests of one kind that the
     * app sent it, each as a map of field names to values.
     */
    private ApiStubServer server;

    @Before
    public void setUp() throws Exception {
        // startServer gives the test its own AsyncTask executor and points the app's settings at
        // this server, so it has to run before any screen is built.
        server = TestHost.startServer();
        // The location is set before any screen starts, so home has a position as soon as it runs;
        // startHome later waits until the cache holds drivers.
        TestHost.setLocation(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG);
    }

    @After
    public void tearDown() throws Exception {
        // The server stops first, and then newProcess waits for the app's tasks and clears its
        // statics, ready for the next test.
        server.stop();
        TestHost.newProcess();
    }

    // N1: each link of the table, signed out and then signed in, from a running home screen
    @Test
    public void n1_eachLinkOpensItsScreen() throws Exception {
        // Signed out, each link that needs an account starts AccountCreationActivity instead of
        // its own screen.
        ActivityController<HomeActivity> home = startHome();
        Class<?> auth = AccountCreationActivity.class;
        assertEquals(auth, open(home, "addcard"));
        assertEquals(auth, open(home, "register"));
        assertEquals(auth, open(home, "newsfeed"));
        assertEquals(auth, open(home, "updateemail"));
        assertEquals(auth, open(home, "profile"));
        // For the profile link, the sign-up intent carries the intended screen as a redirect
        // extra. It is read from last, which started() set inside open.
        assertEquals(ProfileActivity.class.getName(), ((Intent) last.getParcelableExtra(
                "com.renmelia.consumer.key_redirect_intent")).getComponent().getClassName());
        // While signed out these links start no activity, and open returns null when none was
        // started.
        assertNull(open(home, "raf"));
        assertNull(open(home, "addpromocode"));
        assertNull(open(home, "help"));
        assertNull(open(home, "prebook"));
        assertNull(open(home, "soft_migrate"));
        // The composer opens even when signed out; its title extra is the help string here and the
        // send_feedback string once signed in.
        assertEquals(MessageComposerActivity.class, open(home, "contacthailo"));
        assertEquals(home.get().getString(R.string.help), title(last));
        // A host the app does not know starts nothing.
        assertNull(open(home, "nowhere"));

        TestHost.signIn(server, "links@example.com");
        // The last link kept while signed out is followed once signed in.
        home.pause().resume();
        // No new intent is given; resuming alone starts the composer, now with the signed-in
        // title.
        assertEquals(MessageComposerActivity.class, started(home));
        assertEquals(home.get().getString(R.string.send_feedback), title(last));
        assertEquals(CardDetailsActivity.class, open(home, "addcard"));
        // Once signed in, the register link starts nothing.
        assertNull(open(home, "register"));
        assertEquals(NewsFeedActivity.class, open(home, "newsfeed"));
        assertEquals(ChangeEmailActivity.class, open(home, "updateemail"));
        assertEquals(ProfileActivity.class, open(home, "profile"));
        assertEquals(DetailReferFriendActivity.class, open(home, "raf"));
        assertEquals(WalletActivity.class, open(home, "addpromocode"));
        assertEquals(ContactHailoActivity.class, open(home, "help"));
        assertEquals(MessageComposerActivity.class, open(home, "contacthailo"));
        assertEquals(home.get().getString(R.string.send_feedback), title(last));
        assertEquals(MigrationInfoActivity.class, open(home, "soft_migrate"));
        // Migration links also store their kind in the account details, first soft and then hard.
        assertEquals("soft", TestHost.app().getSettings().getAccountDetails().getMigration());
        assertEquals(MigrationInfoActivity.class, open(home, "hard_migrate"));
        assertEquals("hard", TestHost.app().getSettings().getAccountDetails().getMigration());
        // prebook starts no activity; home shows the bottom confirm panel in its container
        // instead.
        assertNull(open(home, "prebook"));
        assertTrue(panel(home.get()) instanceof Home2BottomConfirmFragment);
    }

    // N2: an opened push with a link views the link (home takes it), one without opens home
    @Test
    public void n2_pushOpensItsLinkOrHome() throws Exception {
        TestHost.signIn(server, "push@example.com");
        // With a link, the receiver starts an ACTION_VIEW intent that carries a source extra and
        // the push's cid.
        Intent view = push("hailo://newsfeed");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("Appboy", view.getStringExtra("source"));
        assertEquals("cid-7", view.getStringExtra("cid"));
        // The package manager resolves that view intent, through the manifest's filter, to
        // HomeActivity.
        ResolveInfo handler = TestHost.app().getPackageManager().resolveActivity(view, 0);
        assertEquals(HomeActivity.class.getName(), handler.activityInfo.name);
        // Home is built from the pushed intent with its class set explicitly, and during setup it
        // follows the link to NewsFeedActivity.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                view.setClassName(TestHost.app(), handler.activityInfo.name)).setup().get();
        assertEquals(NewsFeedActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Without a uri extra, the receiver starts HomeActivity directly.
        assertEquals(HomeActivity.class.getName(), push(null).getComponent().getClassName());
        // A link the app does not know opens the view with no data.
        assertNull(push("hailo://nowhere").getData());
        // A market link keeps its data string as given, unlike the unknown app link above.
        assertEquals("market://details?id=com.example", push("market://details?id=com.example").getDataString());
    }

    // N10: a home address set on the account and not yet uploaded goes up once the app is left idle
    @Test
    public void n10_idleTimerUploadsChangedAddresses() throws Exception {
        TestHost.signIn(server, "addresses@example.com");
        ActivityController<HomeActivity> home = startHome();
        // The account details are read, changed and written back, with the current state's pickup
        // address as the TYO home address; this is the change the sync must upload.
        AccountDetails account = TestHost.app().getSettings().getAccountDetails();
        account.setHomeAddressForCity("TYO", TestHost.app().getStateManager().getStateData().getPickupAddress());
        TestHost.app().getSettings().setAccountDetails(account);

        // Pausing home leaves the app idle, and advancing the looper clock five seconds is enough
        // for the sync service to be started.
        home.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent started = nextService(CustomerAddressesSyncService.class);
        // Robolectric does not run started services by itself, so the test builds this one from
        // the recorded intent and calls startCommand.
        ServiceController<CustomerAddressesSyncService> service =
                Robolectric.buildService(CustomerAddressesSyncService.class, started).create().startCommand(0, 1);
        // The service stopping itself marks the end of its work; after that the account must
        // report no unsynced address changes.
        assertTrue(TestHost.runUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 10000));
        assertFalse(TestHost.app().getSettings().getAccountDetails().getCustomerAddresses().hasUnsyncedChanges());
    }

    // N11: the daily alarm runs the service, which sends the device's auth code when the server has
    // no refresh token
    @Test
    public void n11_googleNowTokenReachesTheServer() throws Exception {
        TestHost.signIn(server, "now@example.com");
        startHome();
        // The alarm is looked up only after sign-in and a home start; n14 shows that none is set
        // while signed out.
        PendingIntent operation = googleNowAlarm();
        assertNotNull(operation);
        AccountManager accounts = AccountManager.get(TestHost.app());
        Account google = new Account("aiko.mori@gmail.com", "com.google");
        // The account and its token are added after the alarm is scheduled but before its service
        // runs from the alarm's saved intent.
        shadowOf(accounts).addAccount(google);
        accounts.setAuthToken(google, "CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com", "auth-code-1");

        Robolectric.buildService(GoogleNowService.class, shadowOf(operation).getSavedIntent()).create().startCommand(0, 1);
        // Success is checked on the server side: a new verify request, run with retries, reports a
        // refresh token once the service's upload has arrived.
        assertTrue(TestHost.runUntil(() -> ((VerifyTokenResponse) new VerifyGoogleNowTokenTask(TestHost.app(), null)
                .executeWithRetries().getPayload()).hasRefreshToken(), 10000));
    }

    // N12: the stand-in's variants are read at start, applied and acknowledged when home comes back,
    // and drive the flag they name; the one with a key the app does not know is left out
    @Test
    public void n12_abVariantsReadAckedAndApplied() throws Exception {
        TestHost.signIn(server, "ab@example.com");
        // applyExperiments starts home itself and returns the acknowledged variant name.
        String variant = applyExperiments();
        // Exactly one acknowledgement is sent, with participant type 1 and the account id as
        // participant.
        assertEquals(1, server.records("ab-ack").size());
        assertEquals("1", server.records("ab-ack").get(0).get("participantType"));
        assertEquals(TestHost.app().getSettings().getAccountIdOrDefault(),
                server.records("ab-ack").get(0).get("participantId"));
        // The flag is 1 only for the hidden variant. For example, variants initialEta:hidden gives
        // 1, and initialEta:shown gives 0.
        int hidden = "hidden".equals(variant) ? 1 : 0;
        assertEquals(hidden, TestHost.app().getFeatureFlags().getIntValue(FeaturesFlagsManager.FlagId.HIDE_INITIAL_ETA));
    }

    // N13: a migration link's tour reports its view; the start's reverse geocoding is counted and
    // reported once the app is idle
    @Test
    public void n13_eventsAndGeocodingUsageReported() throws Exception {
        TestHost.signIn(server, "events@example.com");
        ActivityController<HomeActivity> home = startHome();
        // open only records the migration intent; the tour screen is then built from last so that
        // it sends its view event.
        assertEquals(MigrationInfoActivity.class, open(home, "soft_migrate"));
        Robolectric.buildActivity(MigrationInfoActivity.class, last).setup();
        assertTrue(TestHost.runUntil(() -> !server.records("event").isEmpty(), 5000));
        Map<String, String> event = server.records("event").get(0);
        assertEquals("mytaxiMigrationPAS", event.get("eventType"));
        assertEquals("viewMigrationTour", event.get("event"));

        // While home is active, no geocoding usage has been reported.
        assertTrue(server.records("geocode-usage").isEmpty());
        // Pausing and advancing the clock two seconds lets the report go out; the one reverse
        // lookup made at start is counted as 1.
        home.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(TestHost.runUntil(() -> !server.records("geocode-usage").isEmpty(), 5000));
        assertEquals("1", server.records("geocode-usage").get(0).get("REVERSE_HAILO"));
    }

    // N14: a signed-out start schedules nothing; signing in from the side menu does
    @Test
    public void n14_sessionEventsStartHousekeeping() throws Exception {
        // The customer exists only on the server, so the app starts signed out.
        createCustomer("session@example.com");
        ActivityController<HomeActivity> home = startHome();
        // Signed out: no alarm for the token service and no started service of any kind.
        assertNull(googleNowAlarm());
        assertNull(shadowOf(TestHost.app()).getNextStartedService());

        // The sign-in screen is built from the intent that the side menu item started.
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class,
                fromMenu(home.get(), R.id.button_sign_in)).setup().get();
        ((EditText) login.findViewById(R.id.edittext_login_identifier)).setText("session@example.com");
        ((EditText) login.findViewById(R.id.edittext_password)).setText("secret123");
        // Submitting runs the app's login, and the screen finishing marks its success.
        login.findViewById(R.id.actionbar_submit_view).performClick();
        assertTrue(TestHost.runUntil(login::isFinishing, 10000));
        assertNotNull(googleNowAlarm());

        // The next start, signed in, cleans up prebooks.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // A second home start, now signed in, puts the prebook cleaner among the started services.
        assertNotNull(nextService(PreBooksCleanerService.class));
    }

    // M1: the debug console closes at once with the debug flag off, and the side menu hides it
    @Test
    public void m1_debugConsoleClosesAtOnce() throws Exception {
        // With the debug flag off, the logged-out menu hides its debug item.
        HomeActivity home = startHome().get();
        Fragment drawer = home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_container);
        assertEquals(View.GONE, drawer.getView().findViewById(R.id.viewgroup_logged_out)
                .findViewById(R.id.textview_debug).getVisibility());
        // The console finishes during setup.
        assertTrue(Robolectric.buildActivity(DebugActivity.class).setup().get().isFinishing());
    }

    // M2: its login extras sign no one in or out with the flag off
    @Test
    public void m2_debugLoginExtrasIgnored() throws Exception {
        TestHost.signIn(server, "debug@example.com");
        // The console is given another account's login and password; it still finishes, and the
        // signed-in email does not change.
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, new Intent()
                .putExtra("login", "other@example.com").putExtra("password", "secret123")).setup().get();
        assertTrue(debug.isFinishing());
        assertEquals("debug@example.com", TestHost.app().getSettings().getAccountDetails().getEmailAddress());
    }

    // M3: the console's four tabs are made in onCreate, before it closes; with the flag off none
    // of their switches can be reached
    @Test
    public void m3_debugTabsMadeBeforeClosing() throws Exception {
        // Only create is run, so the tabs built in onCreate can be read even though the screen is
        // already finishing.
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).create().get();
        TabLayout tabs = debug.findViewById(R.id.tablayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        // The titles are compared as one list string: the first comes from a resource, and the
        // other three are literals.
        assertEquals("[" + debug.getString(R.string.android_debug_uppercase_spaces) + ", Other, Project A, Appboy]",
                titles.toString());
        assertTrue(debug.isFinishing());
    }

    // M4: the A/B configuration screen closes with no experiments, and lists them once applied
    @Test
    public void m4_abConfigScreen() throws Exception {
        // Before any experiments are downloaded, the config screen finishes at once.
        assertTrue(Robolectric.buildActivity(DebugABTestsConfigActivity.class).setup().get().isFinishing());
        String variant = applyExperiments();
        DebugABTestsConfigActivity config = Robolectric.buildActivity(DebugABTestsConfigActivity.class).setup().get();
        assertFalse(config.isFinishing());
        ListView list = config.findViewById(R.id.listview_experiments);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are made straight from the adapter, because no layout pass fills the list. Each
            // row is read as key=value.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textview_key)).getText() + "=" + ((TextView) row.findViewById(R.id.textview_value)).getText());
        }
        assertTrue(rows.toString(), rows.contains("Variant=" + variant));
    }

    // M5: the translucent screen asks for a pending in-app message and stays open
    @Test
    public void m5_translucentScreenOpens() throws Exception {
        // Unlike the other debug screens, this one stays open after setup.
        assertFalse(Robolectric.buildActivity(DebugTranslucentActivity.class).setup().get().isFinishing());
    }

    // ---- helpers

    /** The intent last started from a link (see open). */
    private Intent last;

    /**
     * The launcher runs first, and home is built from the intent the launcher started, so it
     * starts as it would when launched from the device.
     */
    private ActivityController<HomeActivity> startHome() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        // run advances the looper clock 50 ms on each pass, while TestHost.runUntil only runs work
        // that is already due.
        assertTrue(run(() -> TestHost.app().getCache().getDriverCount() > 0, 10000));
        return home;
    }

    /** A link of the manifest's scheme handed to the running home screen; what it started. */
    private Class<?> open(ActivityController<HomeActivity> home, String host) throws Exception {
        // The scheme is the first data scheme of the first intent filter the manifest gives
        // HomeActivity, so the links follow the manifest.
        String scheme = shadowOf(TestHost.app().getPackageManager()).getIntentFiltersForActivity(
                new ComponentName(TestHost.app(), HomeActivity.class)).get(0).getDataScheme(0);
        // The link reaches the running home as a new intent, between pause and resume.
        home.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://" + host))).resume();
        return started(home);
    }

    private Class<?> started(ActivityController<HomeActivity> home) throws Exception {
        // The next started activity goes into last, and a second one fails the test, so each link
        // starts at most one screen; the result is null when none started.
        last = shadowOf(home.get()).getNextStartedActivity();
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        return last == null ? null : Class.forName(last.getComponent().getClassName());
    }

    private static String title(Intent composer) {
        // The composer's title is read from this extra key.
        return composer.getStringExtra("com.renmelia.consumer.activities.message.TITLE");
    }

    private static Fragment panel(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.bottom_confirm_fragment_container);
    }

    /**
     * An opened marketing push, with or without a link, handed to the receiver the manifest names
     * for it (Robolectric registers no manifest receivers here); what the receiver started.
     */
    private static Intent push(String uri) {
        // The action is the package name plus the notification-opened suffix; cid is checked later
        // on the started intent.
        Intent intent = new Intent(TestHost.app().getPackageName() + ".intent.APPBOY_NOTIFICATION_OPENED")
                .putExtra("cid", "cid-7");
        if (uri != null) {
            intent.putExtra("uri", uri);
        }
        // Only the first resolved receiver is checked by name before it is called directly.
        List<ResolveInfo> receivers = TestHost.app().getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(AppboyPushReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new AppboyPushReceiver().onReceive(TestHost.app(), intent);
        Intent started = shadowOf(TestHost.app()).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private static Intent nextService(Class<?> type) {
        // Drains the started-service queue until an intent for the given class appears; the
        // services before it are dropped, so a later call sees only services started after that.
        for (Intent intent; (intent = shadowOf(TestHost.app()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        // The queue ran empty without the class, which fails the test.
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private static PendingIntent googleNowAlarm() {
        // Scans every scheduled alarm for one whose saved intent names the token service. Alarms
        // without a component are skipped, and null means no such alarm.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) TestHost.app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && GoogleNowService.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm.operation;
            }
        }
        return null;
    }

    /**
     * Home starts (its drivers answer carries the A/B timestamp, so the variants are downloaded),
     * is left and comes back: the download is applied. Returns the variant acknowledged for the
     * experiment the app knows.
     */
    private String applyExperiments() throws Exception {
        ActivityController<HomeActivity> home = startHome();
        // The download is done once the manager's status text reads as succeeded.
        assertTrue(run(() -> "Download SUCCEEDED".equals(TestHost.app().getAbTestManager().getStatusText()), 10000));
        // Leaving and returning to home applies the downloaded variants and sends the
        // acknowledgement.
        home.pause().resume();
        assertTrue(run(() -> !server.records("ab-ack").isEmpty(), 10000));
        String variants = server.records("ab-ack").get(0).get("variants");
        // The variants field must be exactly initialEta: followed by shown or hidden; the part
        // after the prefix is returned, for example hidden from initialEta:hidden.
        assertTrue(variants, variants.matches("initialEta:(shown|hidden)"));
        return variants.substring("initialEta:".length());
    }

    /**
     * Opens the side menu with the burger button and slides it fully open. It then clicks the
     * item, slides the menu closed, and returns the activity the item started, or null.
     */
    private Intent fromMenu(HomeActivity home, int itemId) throws Exception {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        home.findViewById(R.id.group_burger).performClick();
        slide(drawer, true);
        home.findViewById(R.id.navigation_drawer_container).findViewById(itemId).performClick();
        slide(drawer, false);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Runs the side menu's slide frame by frame (nothing draws under Robolectric). */
    private static void slide(DrawerLayout drawer, boolean open) {
        // Runs at most 60 frames of 16 ms, about 960 ms of looper clock. It stops once both the
        // open and visible states match the target, and fails if open never does.
        for (int i = 0; i < 60 && (drawer.isDrawerOpen(GravityCompat.START) != open
                || drawer.isDrawerVisible(GravityCompat.START) != open); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertEquals(open, drawer.isDrawerOpen(GravityCompat.START));
    }

    /**
     * Creates the customer only on the server, by posting the form fields. Opening the input
     * stream sends the request and throws on an error status.
     */
    private void createCustomer(String email) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiUrl() + "/customer/index").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("firstname=Aiko&lastname=Mori&password=secret123&email="
                + URLEncoder.encode(email, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        connection.getInputStream().close();
    }

    /** Runs the main looper, its clock going on, while the app's background tasks finish. */
    private static boolean run(Callable<Boolean> condition, long millis) throws Exception {
        // Each pass advances the looper clock 50 ms and runs what falls due. The timeout is wall
        // time, so over a 10000 ms wait the looper clock can go far beyond 10 seconds.
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
    }
}
