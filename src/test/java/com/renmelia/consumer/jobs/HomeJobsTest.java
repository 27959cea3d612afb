/*
 * Robolectric tests that drive the start and home screens end to end against a stub API server.
 * Each test starts a fresh server in setUp and sets a device location through TestHost. It then
 * goes from the launcher to the home screen, mostly through startHome, and acts on views.
 * Afterwards it polls with run until the app's background work shows up in views, the app cache or
 * the server's recorded requests. run moves the main looper's clock in 50 ms steps, so delays and
 * debounces in the app pass without real waiting, and link tests build the home screen straight
 * from an intent made by link.
 */
package com.renmelia.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.R;
import com.renmelia.consumer.TestHost;
import com.renmelia.consumer.activities.AccountLoginActivity;
import com.renmelia.consumer.activities.ContactHailoActivity;
import com.renmelia.consumer.activities.HelpTourActivity;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.activities.LauncherActivity;
import com.renmelia.consumer.activities.NewsFeedActivity;
import com.renmelia.consumer.activities.ProfileActivity;
import com.renmelia.consumer.activities.TourActivity2;
import com.renmelia.consumer.activities.WalletActivity;
import com.renmelia.consumer.activities.WebviewActivity;
import com.renmelia.consumer.activities.registration.AccountCreationActivity;
import com.renmelia.consumer.banner.BannerUtil;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.fragments.Home2BottomConfirmFragment;
import com.renmelia.consumer.fragments.Home2BottomSignInFragment;
import com.renmelia.consumer.location.HailoMapV2Fragment;
import com.renmelia.consumer.paywithhailo.activity.PayWithHailoActivity;
import com.renmelia.consumer.raf.DetailReferFriendActivity;
import com.renmelia.consumer.services.CustomerAddressesSyncService;
import com.renmelia.consumer.trips.views.TripsActivity;
import com.renmelia.consumer.widgets.DotsProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import apistub.ApiStubServer;

/** Area A (the start and the home screen) and N1 (links), each from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * A location the tests use as outside every served city: from it the home screen settles in
     * state 4 with no drivers, as a3_noDriversOrOffline and a4 expect.
     */
    private static final double LONDON_LAT = 51.5074, LONDON_LNG = -0.1278;

    /**
     * One stub per test, started in setUp; tests read its records by name, such as "neardrivers",
     * to see what the app asked and with which parameters.
     */
    private ApiStubServer server;

    @Before
    public void setUp() throws Exception {
        // Started before every test, so the first requests the launcher and home screen send
        // already find it.
        server = TestHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // Animations still running end before the next test sets up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Stopped only after the idle above, so requests that the idle releases still reach the
        // stub.
        server.stop();
        TestHost.newProcess();
    }


    // A1
    @Test
    public void a1_launchOpensHome() throws Exception {
        // The location is set before the launcher is built, because the address asserted below
        // must come from it.
        TestHost.setLocation(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // The home screen is built from the launcher's own intent, so anything the launcher put
        // into it reaches the activity as in a real start.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // The address arrives from background work, so it is polled for up to 10 seconds of wall
        // time rather than read at once.
        assertTrue(run(() -> "Tokyo Station".equals(text(home, R.id.address_line_1)), 10000));
    }

    // A2
    @Test
    public void a2_leavingTheAppSyncsChangedAddresses() throws Exception {
        // The controller is kept rather than the activity, so the test can pause it below.
        ActivityController<HomeActivity> home = startHome(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG);
        TestHost.signIn(server, "a2@example.com");
        AccountDetails account = TestHost.app().getSettings().getAccountDetails();
        // Storing the current pickup as the home address for "TYO" changes the account's
        // addresses, which is what leaving the app should then sync.
        account.setHomeAddressForCity("TYO", TestHost.app().getStateManager().getStateData().getPickupAddress());
        TestHost.app().getSettings().setAccountDetails(account);
        home.pause();
        // No service may start within 4 seconds of looper time after pause, yet one must start by
        // 6: together the two checks pin the sync to a delay between those points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // getNextStartedService removes what it returns, so null here means nothing started during
        // the first 4 seconds.
        assertNull(shadowOf(TestHost.app()).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(CustomerAddressesSyncService.class.getName(),
                shadowOf(TestHost.app()).getNextStartedService().getComponent().getClassName());
    }

    // A3
    @Test
    public void a3_nearbyTaxisEtaAndPickupFollowTheMap() throws Exception {
        HomeActivity home = startHome(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG).get();
        assertEquals("Tokyo Station", text(home, R.id.address_line_1));
        // Four drivers are expected in the cache for the Tokyo location, and the ETA bubble in
        // COMPLETE, unlike the REFRESH that a4 expects with none.
        assertEquals(4, TestHost.app().getCache().getDriverCount());
        assertTrue(eta(home).isState(DotsProgressBar.DotsState.COMPLETE));
        assertEquals(1, TestHost.app().getCache().getServiceType());
        assertEquals(View.VISIBLE, home.findViewById(R.id.service_type_selector).getVisibility());

        // The user drags the map to Shibuya Station: the pickup follows and drivers are asked there.
        map(home).a(CameraUpdateFactory.newLatLng(new LatLng(35.6580, 139.7016)));
        // The address and the drivers' request (after its debounce) each arrive in their own time.
        assertTrue(run(() -> "Shibuya Station".equals(text(home, R.id.address_line_1))
                && "35.658,139.7016".equals(last(server.records("neardrivers")).get("coord")), 10000));
    }

    // A3 checks: with no drivers the panel says so; with the device offline it says that instead.
    @Test
    public void a3_noDriversOrOffline() throws Exception {
        HomeActivity home = startHome(LONDON_LAT, LONDON_LNG).get();
        // From outside every city the error panel shows the no-drivers text as soon as startHome
        // returns.
        assertEquals(home.getString(R.string.sorry_no_drivers_currently_available), text(home, R.id.error_message));
        // Clearing the active network makes the device look offline; the next tap on the pick-up
        // button must replace the no-drivers text with the offline one and relabel the retry
        // button.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.findViewById(R.id.button_pick_me_up).performClick();
        assertTrue(run(() -> home.getString(R.string.android_no_internet_connection).equals(text(home, R.id.error_message)), 15000));
        assertEquals(home.getString(R.string.home_network_down_text), text(home, R.id.button_try_again));
    }

    // A4, from a location outside every city: the no-drivers state, and retries from it
    @Test
    public void a4_retryTheDriverSearchOutsideEveryCity() throws Exception {
        HomeActivity home = startHome(LONDON_LAT, LONDON_LNG).get();
        // State 4 is one of the two values startHome accepts as settled; from outside every city
        // the test expects this one, not 2.
        assertEquals(4, TestHost.app().getStateManager().getStateData().getState());
        // With no drivers the pick-up button becomes a retry labelled "Try again".
        assertEquals("Try again", text(home, R.id.button_pick_me_up));
        assertTrue(eta(home).isState(DotsProgressBar.DotsState.REFRESH));

        // Requests are counted from here, so each tap must add exactly one record: with 3 recorded
        // so far, the bubble tap waits for 4 and the button tap for 5.
        int asked = server.records("neardrivers").size();
        eta(home).performClick();
        assertTrue(run(() -> server.records("neardrivers").size() == asked + 1, 10000));
        home.findViewById(R.id.button_pick_me_up).performClick();
        assertTrue(run(() -> server.records("neardrivers").size() == asked + 2, 10000));

        // Back in Tokyo the bubble shows the ETA, and a tap on it asks nothing.
        map(home).a(CameraUpdateFactory.newLatLng(new LatLng(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG)));
        // The wait for COMPLETE comes first, so the count taken next already includes the Tokyo
        // request.
        assertTrue(run(() -> eta(home).isState(DotsProgressBar.DotsState.COMPLETE), 10000));
        int shown = server.records("neardrivers").size();
        eta(home).performClick();
        // An always-false condition turns run into a plain wait of about a second, long enough for
        // any request the tap sent to be recorded before the count is compared.
        run(() -> false, 1000);
        assertEquals(shown, server.records("neardrivers").size());
    }

    // A5
    @Test
    public void a5_myLocationRecentresTheMap() throws Exception {
        HomeActivity home = startHome(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG).get();
        map(home).a(CameraUpdateFactory.newLatLng(new LatLng(35.6580, 139.7016)));
        assertTrue(run(() -> "Shibuya Station".equals(text(home, R.id.address_line_1)), 10000));

        // My-location goes back to the device location set in startHome, so both the address and
        // the map's target must return to Tokyo.
        home.findViewById(R.id.image_my_location).performClick();
        assertTrue(run(() -> "Tokyo Station".equals(text(home, R.id.address_line_1)), 10000));
        // A 1e-6 tolerance allows for rounding in the map's stored coordinates.
        assertEquals(TestHost.TOKYO_LAT, map(home).b().a.latitude, 1e-6);
        assertEquals(TestHost.TOKYO_LNG, map(home).b().a.longitude, 1e-6);
    }

    // A6: choosing a type with no cars near tells so
    @Test
    public void a6_chooseTheServiceType() throws Exception {
        // South-west Tokyo: taxis within reach, the one executive car too far.
        HomeActivity home = startHome(35.615, 139.675).get();
        // Index 1 is the selector's second entry; choosing it while no such car is in reach still
        // stores the choice, shows a toast and recolours both entries.
        serviceType(home, 1).performClick();
        assertEquals("executive", TestHost.app().getCache().getSelectedVehicleType());
        assertEquals("No Executive currently available", ShadowToast.getTextOfLatestToast());
        // The chosen entry takes the blue colour and the other entry the grey one.
        assertEquals(home.getResources().getColor(R.color.hailo_blue_a), serviceType(home, 1).getCurrentTextColor());
        assertEquals(home.getResources().getColor(R.color.hailo_grey_a), serviceType(home, 0).getCurrentTextColor());
    }

    // A7
    @Test
    public void a7_pricingOfTheSelectedType() throws Exception {
        HomeActivity home = startHome(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG).get();
        assertEquals("Taxi", serviceType(home, 0).getText().toString());
        // Tapping the Taxi entry starts the web view, whose URL must contain the pricing path for
        // the current city.
        serviceType(home, 0).performClick();
        Intent pricing = shadowOf(home).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), pricing.getComponent().getClassName());
        assertTrue(pricing.getStringExtra("extra_key_url").contains("/locations/tyo/pricing"));
    }

    // A8
    @Test
    public void a8_directionsToThePickupPoint() throws Exception {
        // A location where the banner offers directions to a pickup point rather than the help
        // guide that a12 sees in Tokyo.
        HomeActivity home = startHome(37.4180, -5.8931).get();
        assertTrue(run(() -> home.findViewById(R.id.viewgroup_banner).getVisibility() == View.VISIBLE, 5000));
        assertEquals("Renmelia pickup point", text(home, R.id.text_banner));
        assertEquals("Get directions", text(home, R.id.subtext_banner));

        home.findViewById(R.id.viewgroup_banner).performClick();
        Intent directions = shadowOf(home).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), directions.getComponent().getClassName());
        // The expected text drops the trailing zero of 37.4180, as Java writes the double 37.418.
        assertTrue(directions.getStringExtra("extra_key_url").endsWith("destination=37.418,-5.8931"));
    }

    // A9: signed out, then signed in
    @Test
    public void a9_sideMenuItemsOpenTheirScreens() throws Exception {
        HomeActivity home = startHome(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG).get();
        // Signed out, the menu offers tour, help, create account and sign in, and each tap must
        // start its own screen.
        assertEquals(TourActivity2.class, fromMenu(home, R.id.button_tour));
        assertEquals(ContactHailoActivity.class, fromMenu(home, R.id.button_help));
        assertEquals(AccountCreationActivity.class, fromMenu(home, R.id.button_create_account));
        assertEquals(AccountLoginActivity.class, fromMenu(home, R.id.button_sign_in));

        // Sign-in happens while the same home screen stays open, so the menu must switch to the
        // signed-in items without the activity being rebuilt.
        TestHost.signIn(server, "a9@example.com");
        assertEquals(WalletActivity.class, fromMenu(home, R.id.textview_wallet));
        assertEquals(TripsActivity.class, fromMenu(home, R.id.textview_history));
        assertEquals(ProfileActivity.class, fromMenu(home, R.id.textview_profile));
        assertEquals(WebviewActivity.class, fromMenu(home, R.id.textview_service_info));
        assertEquals(ContactHailoActivity.class, fromMenu(home, R.id.textview_contact_hailo));
        assertEquals(PayWithHailoActivity.class, fromMenu(home, R.id.textview_pwh));
        assertEquals(DetailReferFriendActivity.class, fromMenu(home, R.id.refer_friend_panel));
    }

    // A9: signed in in Sevilla, the device moves to Singapore and the map to the user: the
    // account is read again, the refer panel shows the code and opens the refer screen, as the
    // raf link does
    @Test
    public void a9_referralAfterCityChange() throws Exception {
        HomeActivity home = startHome(37.3858, -5.9931).get();
        TestHost.signIn(server, "a9move@example.com");
        // The device location changes after sign-in, and the my-location tap below brings the map
        // to it.
        TestHost.setLocation(1.2949, 103.8545);
        home.findViewById(R.id.image_my_location).performClick();
        // Both conditions are awaited together because the new address and the re-read account's
        // referral arrive separately.
        assertTrue(run(() -> "Raffles Hotel".equals(text(home, R.id.address_line_1))
                && TestHost.app().getSettings().getAccountDetails().getReferral() != null, 10000));
        assertEquals(DetailReferFriendActivity.class, fromMenu(home, R.id.refer_friend_panel));
        // The refer panel shows the account's referral code in its nickname text.
        assertEquals(TestHost.app().getSettings().getAccountDetails().getReferral().getCode(),
                text(home, R.id.text_refer_nickname));
        // A second home screen opened from the raf link must start the same refer screen that the
        // panel opened.
        HomeActivity linked = Robolectric.buildActivity(HomeActivity.class, link("raf")).setup().get();
        assertEquals(DetailReferFriendActivity.class.getName(),
                shadowOf(linked).getNextStartedActivity().getComponent().getClassName());
    }

    // A10: and a news-feed link, signed out, goes to sign-up
    @Test
    public void a10_inbox() throws Exception {
        // Built straight from the link, with no launcher step and nobody signed in, so the link
        // must detour to sign-up.
        HomeActivity signedOut = Robolectric.buildActivity(HomeActivity.class, link("newsfeed")).setup().get();
        assertEquals(AccountCreationActivity.class.getName(),
                shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

        HomeActivity home = startHome(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG).get();
        TestHost.signIn(server, "a10@example.com");
        assertEquals(NewsFeedActivity.class, fromMenu(home, R.id.textview_inbox));
    }

    // A11: signed out the sign-up panel, signed in the booking panel
    @Test
    public void a11_setPickupOpensTheBookingPanel() throws Exception {
        HomeActivity home = startHome(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG).get();
        home.findViewById(R.id.button_pick_me_up).performClick();
        // A fixed half-second wait lets the fragment transaction and its animation finish before
        // the container is read.
        run(() -> false, 500);
        assertTrue(panel(home) instanceof Home2BottomSignInFragment);

        // Back closes the panel, leaving the container empty, so panel returns null.
        home.onBackPressed();
        run(() -> false, 500);
        assertNull(panel(home));
        TestHost.signIn(server, "a11@example.com");
        home.findViewById(R.id.button_pick_me_up).performClick();
        run(() -> false, 500);
        // After sign-in the same button opens the booking panel instead of the sign-up one.
        assertTrue(panel(home) instanceof Home2BottomConfirmFragment);
    }

    // A12: the help guide banner, hidden while the map moves, opens the guide and is dismissed
    @Test
    public void a12_helpGuideBanner() throws Exception {
        HomeActivity home = startHome(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG).get();
        View banner = home.findViewById(R.id.viewgroup_banner);
        assertTrue(run(() -> banner.getVisibility() == View.VISIBLE, 5000));
        assertTrue(text(home, R.id.subtext_banner).startsWith("New here?"));

        map(home).a(CameraUpdateFactory.newLatLng(new LatLng(35.6580, 139.7016)));
        // Checked at once, without run: the banner must hide as soon as the map move begins, then
        // come back within 10 seconds.
        assertTrue(banner.getVisibility() != View.VISIBLE);
        assertTrue(run(() -> banner.getVisibility() == View.VISIBLE, 10000));

        banner.performClick();
        assertEquals(HelpTourActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Tapping the banner also records it as dismissed under the key HELP_GUIDE.
        assertTrue(BannerUtil.isDismissed(home, "HELP_GUIDE"));
    }

    // N1: a profile link, signed out, goes through sign-up and lands on the profile once signed in
    @Test
    public void n1_linkOpensItsScreen() throws Exception {
        TestHost.setLocation(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, link("profile")).setup();
        Intent auth = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(AccountCreationActivity.class.getName(), auth.getComponent().getClassName());
        // The home screen is paused while sign-up is in front, as Android would do, so the resume
        // below is what brings it back.
        controller.pause();
        // The sign-up screen is built from the very intent the home screen sent.
        Robolectric.buildActivity(AccountCreationActivity.class, auth).setup();

        TestHost.signIn(server, "n1@example.com");
        // Resuming after sign-in must open the profile that the link asked for.
        controller.resume();
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // Opened once, and not again.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // getNextStartedActivity removes what it returns, so a null after another pause and resume
        // shows the link is not acted on a second time.
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    /**
     * Goes from the launcher to the home screen at the given location. It waits up to 10 seconds
     * for state 2 or 4, the values treated as settled, then 500 ms more for late view updates.
     * Returns the controller so tests can pause or resume it; callers that need the activity call
     * get.
     */
    private ActivityController<HomeActivity> startHome(double lat, double lng) throws Exception {
        TestHost.setLocation(lat, lng);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        // A one-element array, because the lambda can only capture effectively final locals; it
        // lets the condition read the state once and compare it twice.
        int[] state = new int[1];
        assertTrue(run(() -> (state[0] = TestHost.app().getStateManager().getStateData().getState()) == 2
                || state[0] == 4, 10000));
        run(() -> false, 500);
        return home;
    }

    /** Runs the main looper, its clock going on, while the app's background tasks finish. */
    private static boolean run(Callable<Boolean> condition, long millis) throws Exception {
        // Each pass moves the looper clock 50 ms, then sleeps 10 ms of real time, so looper time
        // runs well ahead of the wall-time limit: a 500 ms limit covers many 50 ms steps.
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The condition is checked before the deadline is, so even a limit of 0 gives it one
            // chance; it runs on the test thread between idles.
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                // Returning false instead of throwing lets callers use an always-false condition
                // as a fixed wait and ignore the result.
                return false;
            }
        }
    }

    /** A link of the scheme the manifest gives the home screen, as another app would send it. */
    private static Intent link(String host) {
        // Takes the first intent filter the manifest registers for HomeActivity and that filter's
        // first data scheme; with no filter, get(0) throws. For host "raf" the URI is that scheme
        // followed by "://raf".
        String scheme = shadowOf(TestHost.app().getPackageManager()).getIntentFiltersForActivity(
                new ComponentName(TestHost.app(), HomeActivity.class)).get(0).getDataScheme(0);
        // setClass makes the intent explicit, so it reaches HomeActivity directly while still
        // carrying ACTION_VIEW and the link data.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://" + host))
                .setClass(TestHost.app(), HomeActivity.class);
    }

    /** Opens the side menu with the burger, taps the item and returns the screen it started. */
    private static Class<?> fromMenu(HomeActivity home, int itemId) throws Exception {
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        // The drawer opens through the burger button, as a user would open it, not through the
        // DrawerLayout API.
        home.findViewById(R.id.group_burger).performClick();
        // Robolectric draws no frames: the drawer's slide goes on as a frame would take it.
        assertTrue(run(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(GravityCompat.START); }, 5000));
        // The item is looked up inside the navigation drawer container.
        home.findViewById(R.id.navigation_drawer_container).findViewById(itemId).performClick();
        // The item is reported once the drawer has closed.
        Intent[] started = new Intent[1];
        assertTrue(run(() -> {
            drawer.computeScroll();
            // Stores the intent and tests it in one step; each call takes the next entry off the
            // queue of started activities.
            return (started[0] = shadowOf(home).getNextStartedActivity()) != null;
        }, 5000));
        // Loading the class by its component name lets tests compare classes; this throws if the
        // name does not resolve.
        return Class.forName(started[0].getComponent().getClassName());
    }

    private static GoogleMap map(HomeActivity home) {
        // The cast fails with ClassCastException if map_container holds a different fragment.
        return ((HailoMapV2Fragment) home.getSupportFragmentManager().findFragmentById(R.id.map_container)).b();
    }

    private static Fragment panel(HomeActivity home) {
        // Null when nothing is in the bottom container, as a11 expects after back.
        return home.getSupportFragmentManager().findFragmentById(R.id.bottom_confirm_fragment_container);
    }

    private static TextView serviceType(Activity activity, int index) {
        // Entries are the container's children in order, so index 0 is the first entry, "Taxi" in
        // Tokyo as a7 checks.
        return (TextView) ((ViewGroup) activity.findViewById(R.id.service_type_container)).getChildAt(index);
    }

    private static DotsProgressBar eta(Activity activity) {
        return (DotsProgressBar) activity.findViewById(R.id.top_eta_progressbar);
    }

    private static String text(Activity activity, int id) {
        // Fails with ClassCastException if the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list; a3 uses it to read the newest recorded request.
        return list.get(list.size() - 1);
    }
}
