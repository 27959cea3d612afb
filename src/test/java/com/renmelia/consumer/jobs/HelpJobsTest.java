package com.renmelia.consumer.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.TestHost;
import com.renmelia.consumer.activities.CoachMarkActivity;
import com.renmelia.consumer.activities.ContactHailoActivity;
import com.renmelia.consumer.activities.CrossSellInterstitialActivity;
import com.renmelia.consumer.activities.HelpTourActivity;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.activities.LauncherActivity;
import com.renmelia.consumer.activities.LostItemActivity;
import com.renmelia.consumer.activities.LostItemDoneActivity;
import com.renmelia.consumer.activities.LostPropertyActivity;
import com.renmelia.consumer.activities.MessageComposerActivity;
import com.renmelia.consumer.activities.OverCapacityActivity;
import com.renmelia.consumer.activities.TourActivity2;
import com.renmelia.consumer.activities.WebviewActivity;
import com.renmelia.consumer.activities.registration.AccountCreationActivity;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.trips.views.TripListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import apistub.ApiStubServer;

/** Jobs J1–J10: help, feedback, lost property, web pages, tours and the screens no code starts. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {

    private ApiStubServer server;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        TestHost.setLocation(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestHost.newProcess();
    }

    // J1: "Help" in the side menu opens the help screen with its rows, the version and the legal links.
    @Test
    public void j1_openHelp() throws Exception {
        ContactHailoActivity help = openHelp();

        assertEquals(help.getString(R.string.help), title(help));
        for (int id : new int[] {R.id.textview_hailo_tips, R.id.textview_contact_hailo, R.id.textview_help_questions,
                R.id.textview_lost_property, R.id.textview_cancellation_policy, R.id.button_tour}) {
            assertTrue(help.findViewById(id).isShown());
        }
        String version = help.getPackageManager().getPackageInfo(help.getPackageName(), 0).versionName;
        assertFalse("the manifest gives a version", version == null || version.isEmpty());
        assertEquals(help.getString(R.string.android_hailo_version) + version, text(help, R.id.textview_hailo_version));
        assertEquals("Read our Terms and Conditions", text(help, R.id.textview_terms_and_conditions));
        assertEquals("Read our Privacy Policy", text(help, R.id.textview_privacy_policy));
    }

    // J2: "Send feedback" (signed out: with an email); the stand-in holds the comment.
    @Test
    public void j2_sendFeedback() throws Exception {
        MessageComposerActivity composer = open(MessageComposerActivity.class, row(openHelp(), R.id.textview_contact_hailo));
        assertEquals(composer.getString(R.string.send_feedback), title(composer));
        type(composer, R.id.edittext_email, "aiko@example.com");
        type(composer, R.id.edittext_feedback, "The driver was very kind.");
        submit(composer);

        assertTrue(TestHost.runUntil(composer::isFinishing, 10000));
        assertEquals(composer.getString(R.string.we_will_be_in_touch), ShadowToast.getTextOfLatestToast());
        Map<String, String> sent = server.records("feedback").get(0);
        assertEquals("aiko@example.com", sent.get("email"));
        assertTrue(sent.get("comment").contains("The driver was very kind."));
    }

    // J2 check: an invalid email stops the composer with its own message; nothing is sent.
    @Test
    public void j2_invalidEmail() throws Exception {
        MessageComposerActivity composer = open(MessageComposerActivity.class, row(openHelp(), R.id.textview_contact_hailo));
        type(composer, R.id.edittext_email, "aiko@example");
        type(composer, R.id.edittext_feedback, "Hello");
        submit(composer);

        assertEquals(composer.getString(R.string.error_invalid_email_check), ShadowToast.getTextOfLatestToast());
        TestHost.runUntil(() -> false, 300);
        assertFalse(composer.isFinishing());
        assertTrue(server.records("feedback").isEmpty());
    }

    // J3: the FAQ row opens the help page with back/forward buttons; a mail link leaves the app.
    @Test
    public void j3_faq() throws Exception {
        WebviewActivity page = open(WebviewActivity.class, row(openHelp(), R.id.textview_help_questions));
        assertEquals(page.getString(R.string.faq_long), title(page));
        assertEquals("https://tokyo.example.invalid/help", webView(page).getLastLoadedUrl());
        assertPageShownWhenLoaded(page);
        assertNotNull(TestHost.viewWithText(page.getWindow().getDecorView(), page.getString(R.string.go_back)));

        assertTrue(webView(page).getWebViewClient().shouldOverrideUrlLoading(
                page.findViewById(R.id.webview_policy), "mailto:support@tokyo.example.invalid"));
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:support@tokyo.example.invalid", mail.getDataString());
    }

    // J4: the cancellation policy row and the terms and privacy links open their pages (no
    // back/forward buttons there).
    @Test
    public void j4_policies() throws Exception {
        ContactHailoActivity help = openHelp();
        WebviewActivity page = open(WebviewActivity.class, row(help, R.id.textview_cancellation_policy));
        assertEquals(help.getString(R.string.cancellation_policy), title(page));
        assertEquals("https://tokyo.example.invalid/cancellation", webView(page).getLastLoadedUrl());
        assertPageShownWhenLoaded(page);
        assertNull(TestHost.viewWithText(page.getWindow().getDecorView(), page.getString(R.string.go_back)));

        page = open(WebviewActivity.class, link(help, R.id.textview_terms_and_conditions));
        assertEquals(help.getString(R.string.hailo_terms_conditions_title), title(page));
        assertEquals("https://tokyo.example.invalid/terms", webView(page).getLastLoadedUrl());

        page = open(WebviewActivity.class, link(help, R.id.textview_privacy_policy));
        assertEquals(help.getString(R.string.privacy_policy), title(page));
        assertEquals("https://tokyo.example.invalid/privacy", webView(page).getLastLoadedUrl());
    }

    // J4 check: a page whose certificate fails is not shown: the web page's load is cancelled,
    // never let through
    @Test
    public void j4_certificateErrorCancelsLoad() throws Exception {
        WebviewActivity page = open(WebviewActivity.class, row(openHelp(), R.id.textview_cancellation_policy));
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        String url = webView(page).getLastLoadedUrl();
        SslCertificate certificate = new SslCertificate("tokyo.example.invalid", "Unknown CA", new Date(), new Date());
        webView(page).getWebViewClient().onReceivedSslError(page.findViewById(R.id.webview_policy), handler,
                new SslError(SslError.SSL_UNTRUSTED, certificate, url));
        assertTrue(answers.contains("cancel"));
        assertFalse(answers.contains("proceed"));
    }

    // J5: signed in with a ride taken half an hour ago: Help, Lost property, All trips, the trip,
    // a description, Send. The driver can be called; the stand-in holds the report for that job.
    @Test
    public void j5_reportLostItem() throws Exception {
        TestHost.signIn(server, "j5@example.com");
        savePastTrip("7001", 30);
        LostItemActivity item = openLostItem();
        assertTrue(TestHost.runUntil(() -> item.findViewById(R.id.layout_call_driver).isShown(), 5000));
        assertEquals("Kenji Sato", text(item, R.id.textview_driver_name));

        type(item, R.id.edittext_note, "A black umbrella on the back seat");
        submit(item);
        assertTrue(TestHost.runUntil(item::isFinishing, 10000));
        open(LostItemDoneActivity.class, shadowOf(item).getNextStartedActivity());
        Map<String, String> sent = server.records("feedback").get(0);
        assertEquals("1", sent.get("lostprop"));
        assertEquals("7001", sent.get("job"));
        assertTrue(sent.get("comment").contains("A black umbrella on the back seat"));
    }

    // J5 check: a ride more than an hour ago offers no call to the driver.
    @Test
    public void j5_noCallAfterAnHour() throws Exception {
        TestHost.signIn(server, "j5@example.com");
        savePastTrip("7002", 61);
        LostItemActivity item = openLostItem();
        TestHost.runUntil(() -> false, 500);
        assertFalse(item.findViewById(R.id.layout_call_driver).isShown());
        assertEquals(item.getString(R.string.send_us_a_description),
                ((EditText) item.findViewById(R.id.edittext_note)).getHint().toString());
    }

    // J6: the help screen's tour button closes help and opens the tour, which pages through;
    // a new install offers "Rate" there, which opens the store and closes the tour.
    @Test
    public void j6_tour() throws Exception {
        ContactHailoActivity help = openHelp();
        TourActivity2 tour = open(TourActivity2.class, row(help, R.id.button_tour));
        assertTrue(help.isFinishing());
        pageThrough(tour, R.array.tour2_strings, R.id.tour_text);

        TextView rate = tour.findViewById(R.id.button_create_account);
        assertEquals(tour.getString(R.string.android_rate_hailo), rate.getText().toString());
        rate.performClick();
        assertTrue(tour.isFinishing());
        assertEquals("market://details?id=com.renmelia.consumer", shadowOf(tour).getNextStartedActivity().getDataString());
    }

    // J6: once rated, the tour from the signed-out side menu offers sign-up instead.
    @Test
    public void j6_tourSignUp() throws Exception {
        TestHost.app().getSettings().setRatingReminder(-1L);
        startHome();
        TourActivity2 tour = open(TourActivity2.class, drawerClick(R.id.button_tour));
        TextView create = tour.findViewById(R.id.button_create_account);
        assertEquals(tour.getString(R.string.android_create_a_free_account), create.getText().toString());
        create.performClick();
        assertTrue(tour.isFinishing());
        assertEquals(AccountCreationActivity.class.getName(),
                shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
    }

    // J7: "Tips" opens the guide, which pages through its slides; "Got it" closes it.
    @Test
    public void j7_helpTips() throws Exception {
        HelpTourActivity tips = open(HelpTourActivity.class, row(openHelp(), R.id.textview_hailo_tips));
        pageThrough(tips, R.array.help_tour_title_strings, R.id.help_tour_title);
        TestHost.viewWithText(tips.getWindow().getDecorView(), tips.getString(R.string.got_it_button_title)).performClick();
        assertTrue(tips.isFinishing());
    }

    // J8: a coach mark built for a view (no code in the app shows one): the bubble answers 1,
    // the background 0.
    @Test
    public void j8_coachMark() throws Exception {
        ContactHailoActivity help = Robolectric.buildActivity(ContactHailoActivity.class).setup().get();
        Intent intent = CoachMarkActivity.CoachMarkBuilder.forView(help.findViewById(R.id.button_tour),
                CoachMarkActivity.CoachMarkLocation.BOTTOM_CENTERED).setFirstLine("Take the tour").build();
        int[] reasons = new int[2];
        for (int i = 0; i < 2; i++) {
            CoachMarkActivity mark = open(CoachMarkActivity.class, intent);
            assertEquals("Take the tour", text(mark, R.id.text_first_line));
            assertFalse(mark.findViewById(R.id.text_second_line).isShown());
            mark.findViewById(i == 0 ? R.id.coachmark_text_layout : R.id.background_layout).performClick();
            assertTrue(mark.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(mark).getResultCode());
            reasons[i] = shadowOf(mark).getResultIntent().getIntExtra("extra_key_dismiss_reason", -1);
        }
        assertArrayEquals(new int[] {1, 0}, reasons);
    }

    // J9: the over-capacity screen (no code in the app starts it): "Retry" closes it.
    @Test
    public void j9_overCapacity() throws Exception {
        OverCapacityActivity busy = open(OverCapacityActivity.class, new Intent(TestHost.app(), OverCapacityActivity.class));
        assertEquals(busy.getString(R.string.retry), text(busy, R.id.submit_button_label));
        submit(busy);
        assertTrue(busy.isFinishing());
    }

    // J10: the cross-sell offer (no code in the app starts it) shows the city's text; "Sounds
    // good" opts in and marks it seen; back opts out.
    @Test
    public void j10_crossSell() throws Exception {
        Intent intent = new Intent(TestHost.app(), CrossSellInterstitialActivity.class);
        CustomerPreferences settings = TestHost.app().getSettings();
        CrossSellInterstitialActivity offer = open(CrossSellInterstitialActivity.class, intent);
        assertEquals(offer.getString(R.string.cross_sell_interstitial_text), text(offer, R.id.textview_info));
        offer.findViewById(R.id.button_sounds_good).performClick();
        assertTrue(offer.isFinishing());
        assertTrue(settings.isCrossSellOptin());
        assertTrue(settings.hasSeenCrossSellInterstitial());

        offer = open(CrossSellInterstitialActivity.class, intent);
        offer.onBackPressed();
        assertTrue(offer.isFinishing());
        assertFalse(settings.isCrossSellOptin());
    }

    // ---- helpers

    private void startHome() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    /** Clicks an item of the side menu on the home screen; returns the activity it starts. */
    private Intent drawerClick(int id) {
        home.findViewById(R.id.group_burger).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        slideDrawer(true);
        Fragment drawer = home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_container);
        drawer.getView().findViewById(id).performClick();
        slideDrawer(false);
        return shadowOf(home).getNextStartedActivity();
    }

    /** From the start: the help item of the side menu (signed out "Help", signed in "Contact"). */
    private ContactHailoActivity openHelp() {
        startHome();
        boolean signedIn = TestHost.app().getSettings().isLoggedIn();
        return open(ContactHailoActivity.class, drawerClick(signedIn ? R.id.textview_contact_hailo : R.id.button_help));
    }

    /** Help, Lost property, All trips, the only trip listed. */
    private LostItemActivity openLostItem() throws Exception {
        LostPropertyActivity lost = open(LostPropertyActivity.class, row(openHelp(), R.id.textview_lost_property));
        TestHost.viewWithText(lost.getWindow().getDecorView(), lost.getString(R.string.all_trips)).performClick();
        TripListActivity list = open(TripListActivity.class, shadowOf(lost).getNextStartedActivity());
        ListView trips = list.findViewById(R.id.trip_listview);
        assertTrue(TestHost.runUntil(() -> trips.getAdapter() != null && trips.getAdapter().getCount() == 2, 5000));
        trips.performItemClick(null, 1, 0);
        return open(LostItemActivity.class, shadowOf(list).getNextStartedActivity());
    }

    /** A paid ride of the signed-in customer, kept on the device as the app keeps it after payment. */
    private static void savePastTrip(String job, long minutesAgo) {
        HailoApplication app = TestHost.app();
        CityConfig city = CityRegistry.getCityConfig(app);
        app.getTripStore().saveTrips(new Trip(app.getSettings().getAccountIdOrDefault(), 5,
                System.currentTimeMillis() - minutesAgo * 60000L, Trip.RideType.PERSONAL, job, job,
                "Tokyo Station", "Marunouchi, Chiyoda", "Haneda Airport", null, null, null,
                city.getCityCode(), city.getLocalizedName(), "6200", null, null, null, null, "6200", "card",
                "Kenji Sato", "+81312345678", 0, 0, false, null, false, null));
    }

    /** Swipes to each slide in turn; each shows its own text once selected. */
    private static void pageThrough(Activity tour, int textsId, int textViewId) {
        ViewPager pager = tour.findViewById(R.id.viewpager);
        String[] texts = tour.getResources().getStringArray(textsId);
        assertEquals(texts.length, pager.getAdapter().getCount());
        for (int i = 0; i < texts.length; i++) {
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            View title = TestHost.viewWithText(pager, texts[i]);
            assertEquals(texts[i], textViewId, title.getId());
            assertTrue(texts[i], title.isShown());
        }
    }

    /** The progress view shows until the page has loaded (the WebView loads nothing here). */
    private static void assertPageShownWhenLoaded(WebviewActivity page) {
        View progress = page.findViewById(R.id.progress_bar);
        WebView web = page.findViewById(R.id.webview_policy);
        assertTrue(progress.isShown());
        webView(page).getWebViewClient().onPageFinished(web, webView(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShown());
        assertTrue(web.isShown());
    }

    private static ShadowWebView webView(WebviewActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.webview_policy));
    }

    private static String title(AppCompatActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** Runs the side menu's slide open or shut frame by frame (nothing draws under Robolectric). */
    private void slideDrawer(boolean open) {
        DrawerLayout drawerLayout = home.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 60 && (drawerLayout.isDrawerOpen(GravityCompat.START) != open
                || drawerLayout.isDrawerVisible(GravityCompat.START) != open); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawerLayout.computeScroll();
        }
    }

    /** Clicks a row of the activity; returns the activity it starts. */
    private static Intent row(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks the link in the text view; returns the activity it starts. */
    private static Intent link(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        Spanned text = (Spanned) view.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The action bar's submit action of a SubmitActivity. */
    private static void submit(Activity activity) {
        activity.findViewById(R.id.actionbar_submit_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
