package com.renmelia.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.renmelia.consumer.R;
import com.renmelia.consumer.TestHost;
import com.renmelia.consumer.activities.ChangeEmailActivity;
import com.renmelia.consumer.activities.ChangeLoyaltyNumberActivity;
import com.renmelia.consumer.activities.ChangeMobileActivity;
import com.renmelia.consumer.activities.ChangeNameActivity;
import com.renmelia.consumer.activities.ChangePasswordActivity;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.activities.LauncherActivity;
import com.renmelia.consumer.activities.ProfileActivity;
import com.renmelia.consumer.activities.SearchAddressActivity;
import com.renmelia.consumer.fragments.VerifyMobileFragment;
import com.renmelia.consumer.services.CustomerAddressesSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import apistub.ApiStubServer;

/** Profile and account edits (jobs D1–D7). */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    private ApiStubServer server;
    private Intent profileIntent;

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

    /** From the start: the home screen, its drawer opened, "profile" clicked; the profile it opens. */
    private ProfileActivity openProfile() throws Exception {
        Intent next = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The drawer's slide is not animated here: it opens and, once clicked, closes at once.
        drawer.openDrawer(GravityCompat.START, false);
        home.findViewById(R.id.textview_profile).performClick();
        drawer.closeDrawer(GravityCompat.START, false);
        profileIntent = started(home, ProfileActivity.class);
        return reopenProfile();
    }

    private ProfileActivity reopenProfile() {
        return Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
    }

    /** The activity the last click started, checked to be of the given class. */
    private static Intent started(Activity from, Class<? extends Activity> type) throws Exception {
        Intent[] next = new Intent[1];
        assertTrue(TestHost.runUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 3000));
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Clicks the profile row holding the view with the given id; builds the screen it opens. */
    private static <T extends Activity> T openRow(ProfileActivity profile, int id, Class<T> type) throws Exception {
        ((View) profile.findViewById(id).getParent()).performClick();
        return Robolectric.buildActivity(type, started(profile, type)).setup().get();
    }

    /** The submit action in the action bar (SubmitActivity's menu). */
    private static void submit(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.actionbar_submit_view).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String toastAfter(Callable<Boolean> done) throws Exception {
        assertTrue(TestHost.runUntil(done, 10000));
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The customer as the stand-in holds it (GET /customer/index with the app's token). */
    private JsonObject serverCustomer() throws Exception {
        URL url = new URL(server.apiUrl() + "/customer/index?api_token="
                + URLEncoder.encode(TestHost.app().getSettings().getApiToken(), "UTF-8"));
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("payload");
        }
    }

    /** A form POST straight to the stand-in; its JSON answer. */
    private JsonObject post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /**
     * A customer whose account holds an Iberia Plus number, on the stand-in before the app signs in
     * (TestHost.signIn then finds the customer there).
     */
    private void signInWithIberiaNumber(String email, String number) throws Exception {
        String token = post("/customer/index", "firstname=Aiko&lastname=Mori&password=secret123&email="
                + URLEncoder.encode(email, "UTF-8")).get("api_token").getAsString();
        post("/loyalty/set", "type=avios&number=" + number + "&api_token=" + URLEncoder.encode(token, "UTF-8"));
        TestHost.signIn(server, email);
    }

    /** D1: signed in, the drawer's profile shows the account the stand-in holds. */
    @Test
    public void d1_viewProfile() throws Exception {
        TestHost.signIn(server, "d1@example.com");
        ProfileActivity profile = openProfile();
        assertEquals("Aiko Mori", text(profile, R.id.name_text_subtitle));
        assertEquals("d1@example.com", text(profile, R.id.email_text_subtitle));
    }

    /** D2: the profile's name row; a new name is sent, confirmed and shown on the profile again. */
    @Test
    public void d2_changeName() throws Exception {
        TestHost.signIn(server, "d2@example.com");
        ChangeNameActivity screen = openRow(openProfile(), R.id.name_text_subtitle, ChangeNameActivity.class);
        type(screen, R.id.edittext_first_name, "Haruka");
        type(screen, R.id.edittext_last_name, "Sato");
        submit(screen);
        assertEquals("Your name has been updated", toastAfter(screen::isFinishing));
        assertEquals("Haruka", serverCustomer().get("firstname").getAsString());
        assertEquals("Haruka Sato", text(reopenProfile(), R.id.name_text_subtitle));
    }

    /** D3: the profile's email row; the new address is sent and shown on the profile again. */
    @Test
    public void d3_changeEmail() throws Exception {
        TestHost.signIn(server, "d3@example.com");
        ChangeEmailActivity screen = openRow(openProfile(), R.id.email_text_subtitle, ChangeEmailActivity.class);
        type(screen, R.id.edittext_new_email, "d3-new@example.com");
        submit(screen);
        assertEquals("Your email address has been updated", toastAfter(screen::isFinishing));
        assertEquals("d3-new@example.com", serverCustomer().get("email").getAsString());
        assertEquals("d3-new@example.com", text(reopenProfile(), R.id.email_text_subtitle));
    }

    /**
     * D4: the profile's mobile row; a Japanese number is sent, the code the stand-in texted is
     * typed on the verify step, the screen closes and the profile shows the number.
     */
    @Test
    public void d4_changeMobile() throws Exception {
        TestHost.signIn(server, "d4@example.com");
        ChangeMobileActivity screen = openRow(openProfile(), R.id.mobile_text_subtitle, ChangeMobileActivity.class);
        type(screen, R.id.edittext_mobile, "090 1234 5678");
        submit(screen);
        assertTrue(TestHost.runUntil(() -> screen.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof VerifyMobileFragment, 10000));
        // "Send again" (SendCodeRequest) before the code is typed.
        int[] resent = {-1};
        TestHost.app().getBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resent[0] = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
            }
        }, new IntentFilter("resend.sms"));
        screen.findViewById(R.id.button_resend).performClick();
        assertEquals("Text message sent again", ShadowToast.getTextOfLatestToast());
        assertTrue(TestHost.runUntil(() -> resent[0] == 0, 10000));
        String code = server.smsCode("+819012345678");
        type(screen, R.id.edittext_pin, code);
        assertTrue(TestHost.runUntil(screen::isFinishing, 10000));
        assertEquals("+819012345678", serverCustomer().get("phone").getAsString());
        assertEquals("+819012345678", text(reopenProfile(), R.id.mobile_text_subtitle));
    }

    /** D5: the profile's change-password row; the stand-in takes the new password for sign-in. */
    @Test
    public void d5_changePassword() throws Exception {
        TestHost.signIn(server, "d5@example.com");
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.textview_change_password).performClick();
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class,
                started(profile, ChangePasswordActivity.class)).setup().get();
        type(screen, R.id.edittext_current_password, "secret123");
        type(screen, R.id.edittext_new_password, "newsecret456");
        type(screen, R.id.edittext_confirm_password, "newsecret456");
        submit(screen);
        assertEquals("Your password has been changed", toastAfter(screen::isFinishing));
        assertTrue(post("/customer/login", "identifier=d5%40example.com&password=newsecret456").get("status").getAsBoolean());
    }

    /** D6: with an Iberia Plus number on the account, the loyalty row changes it. */
    @Test
    public void d6_changeLoyaltyNumber() throws Exception {
        signInWithIberiaNumber("d6@example.com", "IB000001");
        ProfileActivity profile = openProfile();
        assertEquals("IB000001", text(profile, R.id.loyalty_text_subtitle));
        ChangeLoyaltyNumberActivity screen = openRow(profile, R.id.loyalty_text_subtitle, ChangeLoyaltyNumberActivity.class);
        type(screen, R.id.edittext_loyalty_number, "IB765432");
        submit(screen);
        assertEquals("Your Iberia Plus number was successfully changed", toastAfter(screen::isFinishing));
        assertEquals("IB765432", serverCustomer().getAsJsonObject("loyalty").getAsJsonArray("avios").get(0).getAsString());
        assertEquals("IB765432", text(reopenProfile(), R.id.loyalty_text_subtitle));
    }

    /**
     * D2–D6 checks: an empty first name, a malformed email, an unparsable mobile, an empty current
     * password, a new password too short, new passwords that differ and an Iberia number not 8
     * long each get the screen's own message, and the screen stays open.
     */
    @Test
    public void d2_d6_invalidInputs() throws Exception {
        signInWithIberiaNumber("d9@example.com", "IB000001");
        ProfileActivity profile = openProfile();

        Activity screen = openRow(profile, R.id.name_text_subtitle, ChangeNameActivity.class);
        type(screen, R.id.edittext_first_name, "  ");
        assertEquals("Please enter a valid name.", rejected(screen));

        screen = openRow(profile, R.id.email_text_subtitle, ChangeEmailActivity.class);
        type(screen, R.id.edittext_new_email, "aiko.example.com");
        assertEquals("Invalid email address", rejected(screen));

        screen = openRow(profile, R.id.mobile_text_subtitle, ChangeMobileActivity.class);
        type(screen, R.id.edittext_mobile, "12-ab");
        assertEquals("Please enter a valid mobile number.", rejected(screen));

        profile.findViewById(R.id.textview_change_password).performClick();
        screen = Robolectric.buildActivity(ChangePasswordActivity.class,
                started(profile, ChangePasswordActivity.class)).setup().get();
        type(screen, R.id.edittext_current_password, "");
        type(screen, R.id.edittext_new_password, "newsecret456");
        type(screen, R.id.edittext_confirm_password, "newsecret456");
        assertEquals("Please enter your current password.", rejected(screen));
        type(screen, R.id.edittext_current_password, "secret123");
        type(screen, R.id.edittext_new_password, "abc");
        type(screen, R.id.edittext_confirm_password, "abc");
        assertEquals("Your password must be 5 to 15 characters long.", rejected(screen));
        type(screen, R.id.edittext_new_password, "newsecret456");
        type(screen, R.id.edittext_confirm_password, "newsecret457");
        assertEquals("The new passwords do not match.", rejected(screen));

        screen = openRow(profile, R.id.loyalty_text_subtitle, ChangeLoyaltyNumberActivity.class);
        type(screen, R.id.edittext_loyalty_number, "IB12345");
        assertEquals("Invalid Iberia Plus number", rejected(screen));
    }

    /**
     * D4 checks: the number the account already has closes the screen with no request (no text
     * sent); for a new number, a wrong SMS code gets the error dialog, the PIN is cleared and the
     * number stays unchanged on the stand-in.
     */
    @Test
    public void d4_mobileChecks() throws Exception {
        post("/customer/index", "firstname=Aiko&lastname=Mori&password=secret123&email=d4c%40example.com&phone=%2B819012345678");
        TestHost.signIn(server, "d4c@example.com");
        ProfileActivity profile = openProfile();
        ChangeMobileActivity screen = openRow(profile, R.id.mobile_text_subtitle, ChangeMobileActivity.class);
        type(screen, R.id.edittext_mobile, "090 1234 5678");
        submit(screen);
        assertTrue(screen.isFinishing());
        assertNull(server.smsCode("+819012345678"));

        ChangeMobileActivity again = openRow(profile, R.id.mobile_text_subtitle, ChangeMobileActivity.class);
        type(again, R.id.edittext_mobile, "090 8765 4321");
        submit(again);
        assertTrue(TestHost.runUntil(() -> again.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof VerifyMobileFragment, 15000));
        String code = server.smsCode("+819087654321");
        type(again, R.id.edittext_pin, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        assertTrue(TestHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains("The code is not valid. Please check it and try again."), 15000));
        assertEquals("", text(again, R.id.edittext_pin));
        assertTrue(!again.isFinishing());
        assertEquals("+819012345678", serverCustomer().get("phone").getAsString());
    }

    /** Submits; the toast shown, with the screen still open. */
    private static String rejected(Activity screen) throws Exception {
        ShadowToast.reset();
        submit(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!screen.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * D7: the profile's home and work rows open the address search; the picked places are kept
     * for the city, synced to the stand-in by CustomerAddressesSyncService and shown on the profile.
     */
    @Test
    public void d7_setHomeAndWork() throws Exception {
        TestHost.signIn(server, "d7@example.com");
        ProfileActivity profile = openProfile();
        pickAddress(profile, R.id.home_title, "Tokyo Tower");
        syncAddresses();
        pickAddress(profile, R.id.work_title, "Shibuya Station");
        syncAddresses();
        JsonObject city = serverCustomer().getAsJsonObject("addresses").getAsJsonObject("TYO");
        assertTrue(city.getAsJsonObject("home").toString().contains("Tokyo Tower"));
        assertTrue(city.getAsJsonObject("work").toString().contains("Shibuya Station"));
        ProfileActivity again = reopenProfile();
        assertTrue(text(again, R.id.home_address).contains("Tokyo Tower"));
        assertTrue(text(again, R.id.work_address).contains("Shibuya Station"));
    }

    /** Clicks a profile address row, types the query in the search it opens, picks the hit, returns the result. */
    private static void pickAddress(ProfileActivity profile, int rowTitle, String query) throws Exception {
        ((View) profile.findViewById(rowTitle).getParent()).performClick();
        Intent intent = started(profile, SearchAddressActivity.class);
        SearchAddressActivity search = Robolectric.buildActivity(SearchAddressActivity.class, intent).setup().get();
        type(search, R.id.edittext_search, query);
        ListView list = search.findViewById(R.id.listview_destinations_search);
        int[] hit = {-1};
        assertTrue(TestHost.runUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (texts(row).contains(query)) {
                    hit[0] = i;
                    return true;
                }
            }
            return false;
        }, 10000));
        list.performItemClick(list.getAdapter().getView(hit[0], null, list), hit[0], list.getAdapter().getItemId(hit[0]));
        assertTrue(TestHost.runUntil(search::isFinishing, 10000));
        shadowOf(profile).receiveResult(intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i))).append('\n');
        }
        return all.toString();
    }

    /** Runs the sync service the app started; waits for its task to finish. */
    private void syncAddresses() throws Exception {
        // Other services the app starts (the prebook cleaner after sign-in) are not this job's.
        Intent intent;
        do {
            intent = shadowOf(TestHost.app()).getNextStartedService();
            assertNotNull("no address sync started", intent);
        } while (!CustomerAddressesSyncService.class.getName().equals(intent.getComponent().getClassName()));
        Robolectric.buildService(CustomerAddressesSyncService.class, intent).create().startCommand(0, 1);
        assertTrue(TestHost.runUntil(() -> !TestHost.app().getSettings().getAccountDetails()
                .getCustomerAddresses().hasUnsyncedChanges(), 10000));
    }
}
