/*
 * Drives the app's sign-in, registration, password-reset, sign-out and expired-token flows end to
 * end under Robolectric, against a local ApiStubServer started fresh in setUp and stopped in
 * tearDown. Most tests reach a screen through startHome or drawerClick: these go from
 * LauncherActivity to HomeActivity, open the side drawer and hand back the next started intent,
 * which open() turns into a running activity after checking its target class. The home and
 * homeController fields are shared state that startHome fills, so drawerView and slideDrawer only
 * work after it has run. Results are checked in two places: in the app through
 * CustomerPreferences, and on the server through the raw get and post helpers. Network replies
 * arrive asynchronously, so TestHost.runUntil polls each expected outcome up to a timeout.
 */
package com.renmelia.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.TestHost;
import com.renmelia.consumer.activities.AccountLoginActivity;
import com.renmelia.consumer.activities.ChangePasswordActivity;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.activities.LauncherActivity;
import com.renmelia.consumer.activities.ProfileActivity;
import com.renmelia.consumer.activities.registration.AccountCreationActivity;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.persistence.CustomerPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;

import apistub.ApiStubServer;

/** Jobs C1–C7: sign-in, registration and sign-out, each from the home screen the app opens. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Tests type the mobile number in local form and expect the app to store and send it as this
     * string, so smsCode lookups and mobile-number assertions are keyed on it.
     */
    private static final String PHONE = "+819012345678";

    private ApiStubServer server;
    /**
     * Null until startHome or c7_redirectAfterAlreadyRegistered builds the home screen;
     * c1_createAccount and the C7 redirect test pause and resume it through this controller.
     */
    private ActivityController<HomeActivity> homeController;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // A new server per test keeps customers, sessions and issued SMS codes from leaking from
        // one test into the next.
        server = TestHost.startServer();
        // Set before any activity is built, so the home screen starts with a known device
        // location.
        TestHost.setLocation(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestHost.newProcess();
    }

    // C1: "create account" in the side menu; name, email, mobile and password; signed in.
    @Test
    public void c1_createAccount() throws Exception {
        // drawerClick starts the home screen signed out and clicks the drawer item; open fails at
        // once if the returned intent targets another activity.
        AccountCreationActivity form = open(AccountCreationActivity.class, drawerClick(R.id.button_create_account));
        fillForm(form, "Aiko", "aiko@example.com", "090 1234 5678", "secret1");
        click(form, R.id.button_create_account);

        // The form finishes only after the server round trip completes, so polling for up to 10000
        // ms waits out the asynchronous request.
        assertTrue(TestHost.runUntil(form::isFinishing, 10000));
        // An SMS code recorded under PHONE shows that the locally typed "090 1234 5678" reached
        // the server in that normalized form.
        assertNotNull("the stand-in sent the SMS code", server.smsCode(PHONE));
        CustomerPreferences settings = TestHost.app().getSettings();
        assertTrue(settings.isLoggedIn());
        assertEquals(PHONE, settings.getAccountDetails().getMobileNumber());
        assertEquals("aiko@example.com", settings.getAccountDetails().getEmailAddress());
        // Cross-checks on the server side: the saved token must be valid there and must resolve to
        // the customer with this phone.
        assertTrue(get("/customer/index?api_token=" + settings.getApiToken()).contains("\"phone\":\"" + PHONE));
        // The drawer is checked only after the home screen passes through pause and resume, the
        // point at which it is expected to show the signed-in group.
        homeController.pause().resume();
        assertEquals(View.VISIBLE, drawerView(R.id.viewgroup_logged_in).getVisibility());
    }

    // C1 checks: an empty first name, an invalid email, an unparsable mobile and a short password
    // each stop the form with its own message.
    @Test
    public void c1_formChecks() throws Exception {
        AccountCreationActivity form = open(AccountCreationActivity.class, drawerClick(R.id.button_create_account));
        // A first name made only of spaces must count as empty, so the name check has to trim.
        fillForm(form, "  ", "aiko@example.com", "090 1234 5678", "secret1");
        click(form, R.id.button_create_account);
        // Every check reuses the same open form and reads only the most recent toast, so each
        // failing field must replace the previous message.
        assertEquals(form.getString(R.string.error_no_first_name), ShadowToast.getTextOfLatestToast());

        // The domain has no dot, which the email check must reject.
        fillForm(form, "Aiko", "aiko@example", "090 1234 5678", "secret1");
        click(form, R.id.button_create_account);
        assertEquals(form.getString(R.string.android_error_invalid_email), ShadowToast.getTextOfLatestToast());

        fillForm(form, "Aiko", "aiko@example.com", "12-ab", "secret1");
        click(form, R.id.button_create_account);
        assertEquals(form.getString(R.string.error_invalid_mobile_number), ShadowToast.getTextOfLatestToast());

        // A three-character password falls below the minimum the form enforces.
        fillForm(form, "Aiko", "aiko@example.com", "090 1234 5678", "abc");
        click(form, R.id.button_create_account);
        assertEquals(form.getString(R.string.android_error_invalid_password), ShadowToast.getTextOfLatestToast());
        // Lets 300 ms pass with the looper running, so a request wrongly started by any of the
        // four submits would have reached the server before the next assertion.
        TestHost.runUntil(() -> false, 300);
        assertNull("nothing sent", server.smsCode(PHONE));
    }

    // C1 check: a phone already in use offers to sign in with that number (panel after "Set pickup").
    @Test
    public void c1_phoneInUse() throws Exception {
        // The customer is created directly on the server first, so the registration below collides
        // with an existing phone.
        createCustomer("ken@example.com", PHONE, "secret1");
        startHome();
        // For a signed-out user, the pickup button shows a sign-in panel fragment tagged
        // "signin_panel" instead of booking, and its create-account button starts the form.
        click(home, R.id.button_pick_me_up);
        View panel = home.getSupportFragmentManager().findFragmentByTag("signin_panel").getView();
        panel.findViewById(R.id.button_create_account).performClick();
        AccountCreationActivity form = open(AccountCreationActivity.class, shadowOf(home).getNextStartedActivity());
        fillForm(form, "Aiko", "aiko@example.com", "090 1234 5678", "secret1");
        click(form, R.id.button_create_account);

        // The collision only shows up in the server reply, so the test polls the dialog's text
        // until the phone-in-use message appears.
        assertTrue(TestHost.runUntil(() -> dialogText(form).contains(form.getString(R.string.android_error_phone_in_use)), 10000));
        clickDialogButton(form, R.id.button_1);
        Intent login = shadowOf(form).getNextStartedActivity();
        // Accepting the dialog must lead to the sign-in screen, not back to registration.
        assertEquals(AccountLoginActivity.class.getName(), login.getComponent().getClassName());
        // The identifier arrives prefilled with the normalized PHONE, not the text the user typed.
        assertEquals(PHONE, ((EditText) open(AccountLoginActivity.class, login)
                .findViewById(R.id.edittext_login_identifier)).getText().toString());
        // A rejected registration must leave the app signed out.
        assertFalse(TestHost.app().getSettings().isLoggedIn());
    }

    // C4: "sign in" in the side menu with email and password.
    @Test
    public void c4_signIn() throws Exception {
        createCustomer("ken@example.com", PHONE, "secret1");
        AccountLoginActivity login = open(AccountLoginActivity.class, drawerClick(R.id.button_sign_in));
        signIn(login, "ken@example.com", "secret1");

        assertTrue(TestHost.runUntil(login::isFinishing, 10000));
        // The stored mobile number comes from the account details the server returned, not from
        // anything typed on this screen.
        assertTrue(TestHost.app().getSettings().isLoggedIn());
        assertEquals(PHONE, TestHost.app().getSettings().getAccountDetails().getMobileNumber());
    }

    // C4 check: a wrong password reaches the code's message for code 1010.
    @Test
    public void c4_wrongPassword() throws Exception {
        createCustomer("ken@example.com", PHONE, "secret1");
        AccountLoginActivity login = open(AccountLoginActivity.class, drawerClick(R.id.button_sign_in));
        signIn(login, "ken@example.com", "wrong1");

        // The server's rejection shows up as a dialog rather than a toast, so dialogText searches
        // all of its text views for the message.
        assertTrue(TestHost.runUntil(() -> dialogText(login).contains(
                login.getString(R.string.android_error_invalid_email_password_combination)), 10000));
        assertFalse(TestHost.app().getSettings().isLoggedIn());
    }

    // C5: "forgot password" on the sign-in screen; the SMS code the stand-in issued; new password.
    @Test
    public void c5_resetPassword() throws Exception {
        createCustomer("ken@example.com", PHONE, "secret1");
        AccountLoginActivity login = open(AccountLoginActivity.class, drawerClick(R.id.button_sign_in));
        login.findViewById(R.id.textview_forgot_password).performClick();
        ChangePasswordActivity reset = open(ChangePasswordActivity.class, shadowOf(login).getNextStartedActivity());
        type(reset, R.id.edittext_mobile, "090 1234 5678");
        // The first submit asks the server for a reset code, and the screen shows its second step
        // only after the reply; a visible new-password field marks that step.
        submit(reset);
        assertTrue(TestHost.runUntil(() -> reset.findViewById(R.id.edittext_new_password).getVisibility() == View.VISIBLE, 10000));

        // The reset code the server issued goes into the current-password field, which the second
        // step reuses for it.
        type(reset, R.id.edittext_current_password, server.smsCode(PHONE));
        type(reset, R.id.edittext_new_password, "newpass1");
        type(reset, R.id.edittext_confirm_password, "newpass1");
        submit(reset);
        assertTrue(TestHost.runUntil(reset::isFinishing, 10000));
        assertEquals(reset.getString(R.string.android_password_changed), ShadowToast.getTextOfLatestToast());

        // After the reset, the screen starts the sign-in screen with the normalized mobile
        // prefilled, so only the new password has to be typed.
        AccountLoginActivity again = open(AccountLoginActivity.class, shadowOf(reset).getNextStartedActivity());
        assertEquals(PHONE, ((EditText) again.findViewById(R.id.edittext_login_identifier)).getText().toString());
        type(again, R.id.edittext_password, "newpass1");
        submit(again);
        // Success is measured by the signed-in state rather than by the screen finishing.
        assertTrue(TestHost.runUntil(() -> TestHost.app().getSettings().isLoggedIn(), 10000));
    }

    // C5: the reset code typed on the second step stays when the screen is paused and resumed.
    @Test
    public void c5_resetCodeKeptOnResume() throws Exception {
        createCustomer("ken@example.com", PHONE, "secret1");
        AccountLoginActivity login = open(AccountLoginActivity.class, drawerClick(R.id.button_sign_in));
        login.findViewById(R.id.textview_forgot_password).performClick();
        // Built with its own controller instead of open(), so the test can pause and resume this
        // activity.
        ActivityController<ChangePasswordActivity> controller = Robolectric.buildActivity(
                ChangePasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        ChangePasswordActivity reset = controller.get();
        type(reset, R.id.edittext_mobile, "090 1234 5678");
        submit(reset);
        assertTrue(TestHost.runUntil(() -> reset.findViewById(R.id.edittext_new_password).getVisibility() == View.VISIBLE, 10000));

        String code = server.smsCode(PHONE);
        type(reset, R.id.edittext_current_password, code);
        // Pause then resume must not clear or overwrite the code already typed into the second
        // step.
        controller.pause().resume();
        assertEquals(code, ((EditText) reset.findViewById(R.id.edittext_current_password)).getText().toString());
    }

    // C5 checks: an unparsable mobile stops the first step; on the second, an empty reset code
    // stops the form before anything is sent and the old password still signs in.
    @Test
    public void c5_resetChecks() throws Exception {
        createCustomer("ken@example.com", PHONE, "secret1");
        AccountLoginActivity login = open(AccountLoginActivity.class, drawerClick(R.id.button_sign_in));
        login.findViewById(R.id.textview_forgot_password).performClick();
        ChangePasswordActivity reset = open(ChangePasswordActivity.class, shadowOf(login).getNextStartedActivity());
        type(reset, R.id.edittext_mobile, "12-ab");
        submit(reset);
        assertEquals(reset.getString(R.string.error_invalid_mobile_number), ShadowToast.getTextOfLatestToast());
        // The invalid mobile must be stopped on the device: the server must not have issued any
        // code.
        assertNull(server.smsCode(PHONE));

        type(reset, R.id.edittext_mobile, "090 1234 5678");
        submit(reset);
        // This second-step wait allows 15000 ms rather than 10000.
        assertTrue(TestHost.runUntil(() -> reset.findViewById(R.id.edittext_new_password).getVisibility() == View.VISIBLE, 15000));
        type(reset, R.id.edittext_new_password, "newpass1");
        type(reset, R.id.edittext_confirm_password, "newpass1");
        // The reset-code field is left empty on purpose while both new-password fields are filled.
        submit(reset);
        assertEquals(reset.getString(R.string.android_no_reset_code), ShadowToast.getTextOfLatestToast());
        // The form stays open so the user can correct the field.
        assertFalse(reset.isFinishing());
        // Signs in directly on the server ("%40" is the encoded "@") to prove the old password was
        // left unchanged.
        assertTrue(post("/customer/login", "identifier=ken%40example.com&password=secret1").contains("\"status\":true"));
    }

    // C6: profile from the side menu, "Log out", confirm; the stand-in drops the session.
    @Test
    public void c6_signOut() throws Exception {
        // Signs in before the home screen exists, so home opens in the signed-in state.
        TestHost.signIn(server, "ken@example.com");
        String token = TestHost.app().getSettings().getApiToken();
        startHome();
        click(home, R.id.group_burger);
        slideDrawer(true);
        // The slide shut is run to completion before the profile screen is opened.
        drawerView(R.id.textview_profile).performClick();
        slideDrawer(false);
        ProfileActivity profile = open(ProfileActivity.class, shadowOf(home).getNextStartedActivity());
        TestHost.viewWithText(profile.getWindow().getDecorView(), profile.getString(R.string.logout)).performClick();
        clickDialogButton(profile, R.id.button_1);

        // Checked without waiting: confirming signs out locally and closes the profile at once,
        // while the server's side is polled separately below.
        assertTrue(profile.isFinishing());
        assertFalse(TestHost.app().getSettings().isLoggedIn());
        // The old token must now get code 201 from the server, the same code C7 treats as an
        // unknown token.
        assertTrue(TestHost.runUntil(() -> get("/customer/index?api_token=" + token).contains("\"code\":201"), 10000));
    }

    // C7: the server no longer knows the token (code 201): the app signs the user out and says so.
    @Test
    public void c7_expiredToken() throws Exception {
        TestHost.signIn(server, "ken@example.com");
        // Ends the session on the server behind the app's back, so the app still holds a token the
        // server rejects.
        post("/customer/logout", "api_token=" + TestHost.app().getSettings().getApiToken());
        startHome();

        // A one-element array lets the polling lambda hand the found intent back out.
        Intent[] reset = new Intent[1];
        assertTrue(TestHost.runUntil(() -> {
            // Each poll takes the next intent started at application level; intents without the
            // reset extra are consumed and ignored.
            Intent next = shadowOf(TestHost.app()).getNextStartedActivity();
            if (next != null && next.getBooleanExtra("extra_reset_fired", false)) {
                reset[0] = next;
            }
            return reset[0] != null;
        }, 10000));
        assertFalse(TestHost.app().getSettings().isLoggedIn());
        // The home screen reopened from that intent must explain the sign-out with the logged-out
        // dialog.
        HomeActivity again = open(HomeActivity.class, reset[0]);
        assertTrue(dialogText(again).contains(again.getString(R.string.android_you_have_been_logged_out_header)));
    }

    // C7: a device that never had an account, signed out, opens hailo://profile; the form's
    // "Already registered", then sign-in: the profile opens.
    @Test
    public void c7_redirectAfterAlreadyRegistered() throws Exception {
        createCustomer("yui@example.com", "+818055550123", "yuipass7");
        // The deep-link intent goes straight to HomeActivity, skipping the launcher; signed out,
        // home forwards to the registration form.
        homeController = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("hailo://profile"))).setup();
        home = homeController.get();
        AccountCreationActivity form = open(AccountCreationActivity.class, shadowOf(home).getNextStartedActivity());
        click(form, R.id.button_already_registered);
        AccountLoginActivity login = open(AccountLoginActivity.class, shadowOf(form).getNextStartedActivity());
        signIn(login, "yui@example.com", "yuipass7");

        assertTrue(TestHost.runUntil(login::isFinishing, 10000));
        // Closing the sign-in screen must itself start the profile the deep link asked for.
        Intent opened = shadowOf(login).getNextStartedActivity();
        assertNotNull("the profile opens as the sign-in closes", opened);
        assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
        homeController.pause().resume();
        // The pending target is used once: resuming home afterwards must not start it a second
        // time.
        assertNull("home behind it does not open it again", shadowOf(home).getNextStartedActivity());
    }

    // C2 and C3: with the flags the stand-in leaves at their defaults (ENABLE_PAYPAL_SIGNUP) and
    // the debug flag off, neither the PayPal sign-up nor the Google and Facebook ones is offered.
    @Test
    public void c2_c3_paypalAndSocialSignUpNotOffered() throws Exception {
        AccountCreationActivity form = open(AccountCreationActivity.class, drawerClick(R.id.button_create_account));
        // drawerClick leaves the home screen in place, so its drawer can still be checked after
        // the form opens.
        assertEquals(View.GONE, drawerView(R.id.button_signup_paypal).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.button_google_sign_up).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.button_facebook_sign_up).getVisibility());
        // The divider label hides along with the social buttons, since nothing is left for it to
        // separate.
        assertEquals(View.GONE, form.findViewById(R.id.or_label).getVisibility());
    }

    // ---- helpers

    private void startHome() {
        // setup() runs create, start and resume, by which time the launcher has started its next
        // activity.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // Home is built from the launcher's own intent, so it receives whatever extras the
        // launcher passes.
        homeController = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = homeController.get();
    }

    /** Clicks a side-menu item of the signed-out home screen; returns the activity it starts. */
    private Intent drawerClick(int id) throws Exception {
        startHome();
        click(home, R.id.group_burger);
        slideDrawer(true);
        drawerView(id).performClick();
        // Clicking the item only records the started intent; the caller builds the activity from
        // it.
        return shadowOf(home).getNextStartedActivity();
    }

    private View drawerView(int id) {
        // The drawer's views live in the fragment in the navigation drawer container, so they are
        // looked up in its view rather than in the activity.
        Fragment drawer = home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_container);
        return drawer.getView().findViewById(id);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the work the new activity posted to the main looper during setup before the caller
        // touches its views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the side menu's slide open or shut frame by frame (nothing draws under Robolectric). */
    private void slideDrawer(boolean open) {
        DrawerLayout drawerLayout = home.findViewById(R.id.drawer_layout);
        // Allows at most 60 frames of 16 ms, about 960 ms, and stops as soon as the drawer is both
        // marked and visibly in the wanted state; computeScroll steps the slide that drawing would
        // otherwise advance.
        for (int i = 0; i < 60 && (drawerLayout.isDrawerOpen(GravityCompat.START) != open
                || drawerLayout.isDrawerVisible(GravityCompat.START) != open); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawerLayout.computeScroll();
        }
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs any work the handler posted, so assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text without idling; the fields are read only when the form is later submitted.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void fillForm(Activity form, String name, String email, String mobile, String password) {
        type(form, R.id.edittext_firstname, name);
        type(form, R.id.edittext_email, email);
        type(form, R.id.edittext_mobile, mobile);
        type(form, R.id.edittext_password, password);
    }

    private static void signIn(AccountLoginActivity login, String identifier, String password) {
        type(login, R.id.edittext_login_identifier, identifier);
        type(login, R.id.edittext_password, password);
        submit(login);
    }

    /** The action bar's submit action of a SubmitActivity. */
    private static void submit(Activity activity) {
        activity.findViewById(R.id.actionbar_submit_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message dialog (GenericDialogFragment) shown over the activity, or null. */
    private static Dialog dialog(FragmentActivity activity) {
        // Returns the first GenericDialogFragment whose dialog exists; a fragment whose dialog is
        // not yet created is skipped.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof GenericDialogFragment && ((GenericDialogFragment) f).getDialog() != null) {
                return ((GenericDialogFragment) f).getDialog();
            }
        }
        return null;
    }

    /** All texts of the message dialog shown over the activity; "" without one. */
    private static String dialogText(FragmentActivity activity) {
        Dialog dialog = dialog(activity);
        if (dialog == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Walks the dialog's whole view tree depth first, each text ending in a newline; buttons
        // are TextViews too, so their labels are included.
        collectTexts(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void clickDialogButton(FragmentActivity activity, int id) throws Exception {
        // Waits up to 5000 ms for the dialog, then looks it up again for the click; the assertion
        // fails first if it never appears.
        assertTrue(TestHost.runUntil(() -> dialog(activity) != null, 5000));
        dialog(activity).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A customer on the stand-in, made there directly. */
    private void createCustomer(String email, String phone, String password) throws Exception {
        // Email and phone are URL-encoded so "@" and "+" survive form decoding; the password is
        // appended as given, which the passwords used here allow.
        post("/customer/index", "firstname=Ken&lastname=Sato&email=" + URLEncoder.encode(email, "UTF-8")
                + "&phone=" + URLEncoder.encode(phone, "UTF-8") + "&password=" + password);
    }

    private String post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiUrl() + path).openConnection();
        // Enabling output makes HttpURLConnection send a POST with the body; getInputStream sends
        // it and throws on an HTTP error status.
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return read(connection.getInputStream());
    }

    private String get(String path) throws Exception {
        return read(new URL(server.apiUrl() + path).openStream());
    }

    private static String read(InputStream in) {
        try (Scanner s = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes the whole stream a single token; an empty reply gives "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }
}
