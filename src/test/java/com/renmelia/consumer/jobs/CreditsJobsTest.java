/*
 * Robolectric tests that drive the credits, promo code and referral screens through the real
 * views. Each test gets a fresh API stub server and a Tokyo location in setUp. It then calls
 * startSignedIn, which must run before openCredits or drawerView because it sets home. Navigation
 * works by clicking views, then turning the intent each activity started into a built activity
 * with follow; settle advances time so the side menu can slide. Assertions read banners, pager
 * pages, started intents, the clipboard and toasts, and tearDown stops the server and resets the
 * app process.
 */
package com.renmelia.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.TestHost;
import com.renmelia.consumer.activities.CreditsActivity;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.activities.WalletActivity;
import com.renmelia.consumer.dialogs.EnterPromoCodeDialogFragment;
import com.renmelia.consumer.raf.DetailReferFriendActivity;
import com.renmelia.consumer.utils.DialogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import apistub.ApiStubServer;

/** Credits, promo codes and referrals (JOBS.md F1–F4). */
@RunWith(RobolectricTestRunner.class)
public class CreditsJobsTest {

    /**
     * Started fresh for each test in setUp and stopped in tearDown; redeemElsewhere posts straight
     * to its apiUrl.
     */
    private ApiStubServer server;
    /**
     * Null until startSignedIn runs; openCredits, drawerView and the f2/f4 drawer checks
     * dereference it.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        // Set before any activity is built, so the home screen can resolve a city when
        // startSignedIn creates it.
        TestHost.setLocation(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG);
    }

    /**
     * The home screen finds its city, then the customer signs in (a region change clears the
     * account's referral, SessionManager).
     */
    private void startSignedIn() throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Sign-in waits for a non-negative city index, because a region change after sign-in would
        // clear the referral.
        assertTrue(TestHost.runUntil(() -> TestHost.app().getSettings().getCurrentCityIndex() >= 0, 5000));
        TestHost.signIn(server, "aiko@example.com");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestHost.newProcess();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity pops the queue, so each started intent can be followed only once,
        // and in order.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        // Checks the target class before building, so a wrong navigation fails here rather than
        // inside the next activity.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The side menu's wallet item, then the wallet's credits row. */
    private CreditsActivity openCredits() throws Exception {
        home.findViewById(R.id.group_burger).performClick();
        // Without settling, the drawer has not slid open and the wallet item click may do nothing.
        settle(home);
        home.findViewById(R.id.textview_wallet).performClick();
        settle(home);
        WalletActivity wallet = follow(home, WalletActivity.class);
        wallet.findViewById(R.id.layout_credits).performClick();
        CreditsActivity credits = follow(wallet, CreditsActivity.class);
        // A visible credits list is taken as the sign that the credits screen has finished
        // loading.
        assertTrue(TestHost.runUntil(() -> credits.findViewById(R.id.credits_list).getVisibility() == View.VISIBLE, 5000));
        return credits;
    }

    /** Runs the main looper through a second of drawn frames, so the side menu slides. */
    private static void settle(Activity activity) {
        // A 1×1 canvas is enough to make the decor view run its draw pass on each frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            // 60 frames of 17 ms advance the main looper clock by 1020 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Opens the promo code dialog with the screen's add button, types the code and presses OK. */
    private static void enterCode(CreditsActivity credits, String code) throws Exception {
        credits.findViewById(R.id.fab_add_credit).performClick();
        // Idling lets the fragment transaction that shows the dialog commit before the fragments
        // are searched.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = null;
        // If several promo dialogs are present, the loop keeps the last one listed.
        for (Fragment f : credits.getSupportFragmentManager().getFragments()) {
            if (f instanceof EnterPromoCodeDialogFragment) {
                dialog = (DialogFragment) f;
            }
        }
        assertNotNull("no promo code dialog", dialog);
        // The dialog's views live in its own window, not in the activity's view tree.
        View root = dialog.getDialog().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.edittext_promo_code)).setText(code);
        root.findViewById(R.id.button_1).performClick();
        // The wait's result is not asserted, so a timeout falls through to the caller's banner
        // assertion.
        TestHost.runUntil(() -> !DialogUtils.isDialogShowing(credits, "dialog_working"), 5000);
    }

    private static String banner(CreditsActivity credits) {
        // Reads the message view inside confirmation_layout, which returns its text even when that
        // layout is hidden.
        return ((TextView) credits.findViewById(R.id.confirmation_layout).findViewById(R.id.message)).getText().toString();
    }

    /** Redeems a code on the stand-in directly, as another device of the customer would. */
    private void redeemElsewhere(String code) throws Exception {
        String body = "code=" + code + "&api_token=" + TestHost.app().getSettings().getApiToken();
        // setDoOutput turns the request into a POST carrying the form body.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiUrl() + "/customer/usecredit").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Opening the input stream sends the request; HttpURLConnection throws IOException on an
        // error status, which fails the test.
        connection.getInputStream().close();
    }

    private View drawerView(int id) {
        // Drawer items live in the drawer fragment's view, so they are looked up there and not in
        // home.
        return home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_container).getView().findViewById(id);
    }

    // F1: the account's offer is shown in the credits screen's pager.
    @Test
    public void f1_seeCredits() throws Exception {
        startSignedIn();
        // Redeemed before the credits screen opens, so its first load already includes the offer.
        redeemElsewhere("RIDE10");
        CreditsActivity credits = openCredits();
        ViewPager pager = credits.findViewById(R.id.viewpager);
        // Pager pages are created after the adapter fills, so the test waits for the offer view to
        // exist.
        assertTrue(TestHost.runUntil(() -> pager.findViewById(R.id.textview_offer) != null, 5000));
        assertEquals("Ride credit", text(pager, R.id.textview_offer));
        assertEquals("One ride, valid for 60 days.", text(pager, R.id.textview_terms_and_conditions));
        // Only the prefix is checked, because the date that follows depends on when the code was
        // redeemed.
        assertTrue(text(pager, R.id.textview_expiry).startsWith(credits.getString(R.string.android_expires)));
    }

    // F2: a known code adds credit; the credits screen shows the offer, the side menu its icon.
    @Test
    public void f2_redeemPromoCode() throws Exception {
        startSignedIn();
        CreditsActivity credits = openCredits();
        // Lower case here, while f2_rejectedCodes uses upper case; both succeed on a fresh
        // account.
        enterCode(credits, "welcome5");
        assertEquals(credits.getString(R.string.code_successful), banner(credits));
        ViewPager pager = credits.findViewById(R.id.viewpager);
        assertTrue(TestHost.runUntil(() -> pager.findViewById(R.id.textview_offer) != null, 5000));
        assertEquals("Welcome credit", text(pager, R.id.textview_offer));

        // Closing credits returns control to home, whose drawer must now show the credits icon.
        credits.finish();
        home.findViewById(R.id.group_burger).performClick();
        settle(home);
        assertTrue(TestHost.runUntil(() -> drawerView(R.id.imageview_credits).getVisibility() == View.VISIBLE, 5000));
    }

    // F2: a blank code is not sent; an unknown code and a code used a second time reach the
    // "unsuccessful" banner with retry.
    @Test
    public void f2_rejectedCodes() throws Exception {
        startSignedIn();
        CreditsActivity credits = openCredits();
        enterCode(credits, "   ");
        // A blank code must not reach the unsuccessful banner, whatever banner text remains.
        assertNotEquals(credits.getString(R.string.code_unsuccessful), banner(credits));
        enterCode(credits, "NOSUCHCODE");
        assertEquals(credits.getString(R.string.code_unsuccessful), banner(credits));
        // button_action is the retry offered with the unsuccessful banner.
        assertEquals(View.VISIBLE, credits.findViewById(R.id.button_action).getVisibility());

        enterCode(credits, "WELCOME5");
        assertEquals(credits.getString(R.string.code_successful), banner(credits));
        // The same code a second time is refused: the first use succeeds, the second shows
        // unsuccessful.
        enterCode(credits, "WELCOME5");
        assertEquals(credits.getString(R.string.code_unsuccessful), banner(credits));
    }

    // F3: with no offers, the referral code on the credits screen opens the referral screen,
    // whose share button offers the code through the system share sheet.
    @Test
    public void f3_shareReferral() throws Exception {
        startSignedIn();
        CreditsActivity credits = openCredits();
        String code = TestHost.app().getSettings().getAccountDetails().getReferral().getCode();
        ViewPager pager = credits.findViewById(R.id.viewpager);
        // With no offers redeemed, the pager shows the referral page instead of an offer.
        assertTrue(TestHost.runUntil(() -> pager.findViewById(R.id.textview_raf_code) != null, 5000));
        TextView rafCode = pager.findViewById(R.id.textview_raf_code);
        assertEquals(code, rafCode.getText().toString());
        rafCode.performClick();

        DetailReferFriendActivity refer = follow(credits, DetailReferFriendActivity.class);
        assertEquals(code, text(refer.getWindow().getDecorView(), R.id.textview_promo_code));
        refer.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(refer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(code));

        // F3 check: a tap (press, then release) on the code copies it to the clipboard.
        settle(refer);
        View codeView = refer.findViewById(R.id.textview_promo_code);
        // Down and up share coordinates and are 50 ms apart, so they form a tap rather than a long
        // press or a drag.
        long down = SystemClock.uptimeMillis();
        codeView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        codeView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Settling lets the click handler, the clipboard write and the toast run.
        settle(refer);
        ClipData clip = ((ClipboardManager) refer.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertNotNull("nothing copied", clip);
        assertEquals(code, clip.getItemAt(0).getText().toString());
        assertEquals(refer.getString(R.string.android_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    // F4: moving to another city refreshes the credits; the side menu drops the Tokyo offer's icon.
    @Test
    public void f4_creditsFollowCity() throws Exception {
        startSignedIn();
        // Redeemed before the drawer opens, so the Tokyo offer's icon shows first.
        redeemElsewhere("WELCOME5");
        home.findViewById(R.id.group_burger).performClick();
        settle(home);
        assertTrue(TestHost.runUntil(() -> drawerView(R.id.imageview_credits).getVisibility() == View.VISIBLE, 5000));

        // Moves the device to new coordinates; the credits must refresh for the city found there.
        TestHost.setLocation(39.4699, -0.3763);
        // A longer timeout than the other waits: 8 s instead of 5 s.
        assertTrue(TestHost.runUntil(() -> drawerView(R.id.imageview_credits).getVisibility() == View.GONE, 8000));
    }

    private static String text(View root, int id) {
        // Fails with an exception if the id is missing from root or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
