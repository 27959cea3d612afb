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
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.TestHost;
import com.renmelia.consumer.activities.AddTipActivity;
import com.renmelia.consumer.activities.BraintreeHandlerActivity;
import com.renmelia.consumer.activities.CardDetailsActivity;
import com.renmelia.consumer.activities.CardSettingsActivity;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.activities.LauncherActivity;
import com.renmelia.consumer.activities.PendingChargesPaymentsActivity;
import com.renmelia.consumer.activities.PendingChargesSummaryActivity;
import com.renmelia.consumer.activities.WalletActivity;
import com.renmelia.consumer.entities.BookingDetails;
import com.renmelia.consumer.paywithhailo.activity.PayWithHailoActivity;
import com.renmelia.consumer.paywithhailo.activity.PayWithHailoSettingsActivity;
import com.renmelia.consumer.trips.views.PendingChargesTripsListActivity;
import com.renmelia.consumer.wallet.ConfirmCostCentreActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import apistub.ApiStubServer;

/** Area E: wallet, cards, PayPal, pending charges, pay-in-taxi settings, auto-tip. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    private static final String EMAIL = "aiko@example.com";
    /** A customer of the stand-in's organisation Kanda Trading (by the email's domain). */
    private static final String KANDA = "ken@kanda.example";
    /** Valencia: a city of the city data that offers tips (Tokyo hides the auto-tip). */
    private static final double VALENCIA_LAT = 39.4699, VALENCIA_LNG = -0.3763;
    /** A card expiry two years ahead, as typed (MM/YY). */
    private static final String EXPIRY = String.format("12/%02d", (java.time.Year.now().getValue() + 2) % 100);

    private ApiStubServer server;
    /** Where the device is once the home screen is up. */
    private double[] at = {TestHost.TOKYO_LAT, TestHost.TOKYO_LNG};

    /** Spinners select as on a device (a selection of -1 reports nothing), not through the shadow. */
    @BeforeClass
    public static void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void shadowSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        TestHost.setLocation(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG);
    }

    /**
     * The app's location provider is one per process (a static instance), holding the application
     * it was made with; the next test's application gets its own.
     */
    @After
    public void tearDown() throws Exception {
        server.stop();
        TestHost.newProcess();
    }

    // E1: the drawer's "wallet" opens the wallet: the card the stand-in holds, offers, promo code
    // and pay-in-taxi options.
    @Test
    public void e1_openWallet() throws Exception {
        newCard(newCustomer(EMAIL), "4111111111111111");
        String texts = texts(openWallet().get());
        assertTrue(texts, texts.contains("[Wallet][Add card][Accounts][Personal][\u2022\u2022\u2022\u2022 1111][Default][More]"
                + "[Offers][Enter promo code][Pay in taxi options]"));
    }

    // E2: two cards added from the wallet's menu; the stand-in checks and holds them, the wallet lists them.
    @Test
    public void e2_addCard() throws Exception {
        ActivityController<WalletActivity> wallet = openWallet();
        addCard(wallet, "4111 1111 1111 1111", "123");
        assertEquals("Card added", ShadowToast.getTextOfLatestToast());
        addCard(wallet, "5555 5555 5555 4444", "456");
        assertTrue(serverCard("1111").getBoolean("default"));
        assertEquals("mastercard", serverCard("4444").getString("type"));
        String texts = texts(wallet.get());
        assertTrue(texts, texts.contains("[\u2022\u2022\u2022\u2022 1111][Default]") && texts.contains("[\u2022\u2022\u2022\u2022 4444]"));
    }

    // E2 checks: an empty name, a number failing Luhn, a past expiry and an empty CVC stop at the
    // form's own message.
    @Test
    public void e2_cardChecks() throws Exception {
        WalletActivity wallet = openWallet().get();
        CardDetailsActivity unnamed = fillCard(wallet, "4111 1111 1111 1111", EXPIRY, "123");
        ((EditText) unnamed.findViewById(R.id.edittext_last_name)).setText("");
        submit(unnamed);
        assertEquals(wallet.getString(R.string.android_you_must_enter_a_first_last_name), ShadowToast.getTextOfLatestToast());
        String[][] cases = {
                {"4111 1111 1111 1112", EXPIRY, "123", wallet.getString(R.string.android_invalid_card_number)},
                {"4111 1111 1111 1111", "01/20", "123", wallet.getString(R.string.android_invalid_expiry)},
                {"4111 1111 1111 1111", EXPIRY, "", wallet.getString(R.string.android_invalid_cvc)}};
        for (String[] c : cases) {
            CardDetailsActivity details = fillCard(wallet, c[0], c[1], c[2]);
            submit(details);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertFalse(details.isFinishing());
        }
        assertFalse(customer().contains("lastfour"));
    }

    // E2 check: a card the server refuses (a two-digit CVC, code 1505) gets the error dialog with
    // the code's message; the form stays open and nothing is stored.
    @Test
    public void e2_cardRefused() throws Exception {
        WalletActivity wallet = openWallet().get();
        CardDetailsActivity details = fillCard(wallet, "4111 1111 1111 1111", EXPIRY, "12");
        submit(details);
        assertTrue(TestHost.runUntil(() -> texts(latestDialog()).contains(
                details.getString(R.string.android_error_invalid_cvc)), 15000));
        assertFalse(details.isFinishing());
        assertFalse(customer().contains("lastfour"));
    }

    // E3: linking PayPal (the wallet's PayPal flow): the client token comes from the stand-in, the
    // payment SDK's stand-in answers unpaid, and the screen ends in its own cancel path.
    @Test
    public void e3_linkPayPal() throws Exception {
        WalletActivity wallet = openWallet().get();
        Intent intent = new BraintreeHandlerActivity.ModeIntentBuilder(wallet, 1).build();
        BraintreeHandlerActivity paypal = Robolectric.buildActivity(BraintreeHandlerActivity.class, intent).setup().get();
        assertTrue(TestHost.runUntil(paypal::isFinishing, 10000));
        assertTrue(TestHost.app().getCache().hasSelectedBookingType());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(paypal).getResultCode());
        assertNull(shadowOf(paypal).getNextStartedActivity());
        assertFalse(customer().contains("paypal"));
    }

    // E4: a card row opens its settings; made default and set to business with the customer's
    // organisation and a cost centre, the stand-in holds it and the wallet shows it.
    @Test
    public void e4_editCard() throws Exception {
        ActivityController<WalletActivity> wallet = openWallet(KANDA);
        addCard(wallet, "4111 1111 1111 1111", "123");
        addCard(wallet, "5555 5555 5555 4444", "456");
        row(wallet.get(), "4444").performClick();
        Intent intent = shadowOf(wallet.get()).getNextStartedActivity();
        CardSettingsActivity settings = Robolectric.buildActivity(CardSettingsActivity.class, intent).setup().get();
        settings.findViewById(R.id.button_default).performClick();
        ((RadioButton) settings.findViewById(R.id.radio_business)).setChecked(true);
        ((Spinner) settings.findViewById(R.id.associated_business_spinner)).setSelection(1);
        settle(settings);
        ((Spinner) settings.findViewById(R.id.cost_centre_spinner)).setSelection(2);
        settle(settings);
        settings.onBackPressed();
        assertTrue(TestHost.runUntil(settings::isFinishing, 10000));
        wallet.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject card = serverCard("4444");
        assertTrue(card.getBoolean("default"));
        assertEquals("business", card.getString("name"));
        assertEquals("org-kanda", card.getString("organization_id"));
        assertEquals("CC-RND", card.getString("organization_costcentre_id"));
        assertEquals("[Business][\u2022\u2022\u2022\u2022 4444][Kanda Trading][CC-RND][Default]", texts(row(wallet.get(), "4444")));
        assertEquals("[Personal][\u2022\u2022\u2022\u2022 1111]", texts(row(wallet.get(), "1111")));
    }

    // E5: the card's settings menu deletes it after the confirmation; the stand-in and the wallet lose it.
    @Test
    public void e5_deleteCard() throws Exception {
        ActivityController<WalletActivity> wallet = openWallet();
        addCard(wallet, "4111 1111 1111 1111", "123");
        addCard(wallet, "5555 5555 5555 4444", "456");
        deleteCard(wallet, "4444");
        assertFalse(customer().contains("4444"));
        String texts = texts(wallet.get());
        assertTrue(texts, texts.contains("1111") && !texts.contains("4444"));
    }

    // E5 check: a card already gone from the stand-in (code 1405) is removed like a deleted one.
    @Test
    public void e5_deleteCardGoneOnServer() throws Exception {
        ActivityController<WalletActivity> wallet = openWallet();
        addCard(wallet, "4111 1111 1111 1111", "123");
        HttpURLConnection gone = (HttpURLConnection) new URL(server.apiUrl() + "/customer/card?api_token="
                + TestHost.app().getSettings().getApiToken() + "&card=" + serverCard("1111").getString("card")).openConnection();
        gone.setRequestMethod("DELETE");
        gone.getInputStream().close();
        deleteCard(wallet, "1111");
        assertFalse(texts(wallet.get()).contains("1111"));
    }

    // E6: in a city with tipping, the wallet's auto-tip row opens the tip screen; the chosen tip is
    // saved on the stand-in and shown on the row.
    @Test
    public void e6_autoTip() throws Exception {
        at = new double[] {VALENCIA_LAT, VALENCIA_LNG};
        ActivityController<WalletActivity> wallet = openWallet();
        row(wallet.get(), "Automatic tip").performClick();
        Intent intent = shadowOf(wallet.get()).getNextStartedActivity();
        AddTipActivity tip = Robolectric.buildActivity(AddTipActivity.class, intent).setup().get();
        TextView second = tip.findViewById(R.id.tip1);
        second.performClick();
        submit(tip);
        assertTrue(TestHost.runUntil(tip::isFinishing, 10000));
        assertEquals(tip.getString(R.string.auto_tip_saved), ShadowToast.getTextOfLatestToast());
        int percent = Integer.parseInt(second.getText().toString().replace("%", ""));
        assertEquals(percent, new JSONObject(customer()).getJSONObject("payload").getInt("autotip"));
        wallet.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(row(wallet.get(), "Automatic tip")).contains("[" + percent + "%]"));
    }

    // E7: with a card and an offer, the booking panel's payment choice opens the wallet, whose
    // credits switch turns the use of credits on the booking off.
    @Test
    public void e7_useCredits() throws Exception {
        String token = newCustomer(EMAIL);
        newCard(token, "4111111111111111");
        call("POST", "/customer/usecredit", "code=WELCOME5&api_token=" + token);
        TestHost.signIn(server, EMAIL);
        HomeActivity home = openHome();
        assertTrue(TestHost.runUntil(() -> TestHost.app().getCache().getDriverCount() > 0, 10000));
        home.findViewById(R.id.button_pick_me_up).performClick();
        assertTrue(TestHost.runUntil(() -> home.findViewById(R.id.group_payment) != null, 10000));
        home.findViewById(R.id.group_payment).performClick();
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        SwitchCompat useCredits = wallet.findViewById(R.id.switch_use_credits);
        assertTrue(texts(wallet).contains("[Apply offers]"));
        assertTrue(useCredits.isShown() && useCredits.isChecked());
        useCredits.performClick();
        assertFalse(BookingDetails.createFromState(TestHost.app()).isUseCredits());
    }

    // E8: a card ride in Singapore whose charge the bank declined left a pending charge on the stand-in;
    // signed in, the drawer's "settle payments" shows it with its trip, and settling with another card clears it.
    @Test
    public void e8_settlePendingCharges() throws Exception {
        String token = newCustomer(EMAIL);
        String lowFunds = newCard(token, "4000000000000341");
        newCard(token, "4111111111111111");
        String job = call("POST", "/quote/request", "payment_type=card&card=" + lowFunds + "&pickup_latitude=1.2834"
                + "&pickup_longitude=103.8607&destination_latitude=1.30755&destination_longitude=103.8607&api_token=" + token)
                .getJSONObject("payload").getString("job");
        call("POST", "/quote/accepted", "quoteid=" + job + "&api_token=" + token);
        while (!"driver-payment".equals(server.advanceOrder(job))) {
            // the ride runs to its (declined) payment
        }
        TestHost.signIn(server, EMAIL);
        ActivityController<PendingChargesSummaryActivity> summary = Robolectric.buildActivity(
                PendingChargesSummaryActivity.class, fromDrawer(openHome(), R.id.textview_settle_payments)).setup();
        String texts = texts(summary.get());
        assertTrue(texts, texts.contains("[Singapore trips][$9.02][Visa ending 0341][1 trip]"));
        summary.get().findViewById(R.id.button_view_trips).performClick();
        Activity trips = Robolectric.buildActivity(PendingChargesTripsListActivity.class,
                shadowOf(summary.get()).getNextStartedActivity()).setup().get();
        ListView tripList = trips.findViewById(R.id.listview_trips);
        assertTrue(TestHost.runUntil(() -> tripList.getVisibility() == View.VISIBLE, 10000));
        assertTrue(texts(trips).contains("[$9.02][Marina Bay Sands"));
        summary.get().findViewById(R.id.button_settle).performClick();
        Intent settleIntent = shadowOf(summary.get()).getNextStartedActivity();
        PendingChargesPaymentsActivity payments = Robolectric.buildActivity(PendingChargesPaymentsActivity.class,
                settleIntent).setup().get();
        ViewGroup methods = payments.findViewById(R.id.payments_layout);
        for (int i = 0; i < methods.getChildCount(); i++) {
            if (texts(methods.getChildAt(i)).contains("1111")) {
                methods.getChildAt(i).performClick();
            }
        }
        payments.findViewById(R.id.button_settle).performClick();
        assertTrue(TestHost.runUntil(() -> texts(latestDialog()).contains(payments.getString(R.string.thank_you)), 10000));
        clickDialogButton(payments.getString(R.string.ok));
        assertTrue(payments.isFinishing());
        shadowOf(summary.get()).receiveResult(settleIntent, shadowOf(payments).getResultCode(), null);
        assertTrue(summary.get().isFinishing());
        assertFalse(customer().contains("retryCharges"));
    }

    // E9: checking in to a taxi, the payment is picked in the wallet (its credits switch hidden)
    // and the organisation's cost centre confirmed; the check-in reaches the stand-in with both.
    @Test
    public void e9_payInTaxiCard() throws Exception {
        String token = newCustomer(KANDA);
        newCard(token, "4111111111111111");
        String business = newCard(token, "5555555555554444");
        call("POST", "/card/update", "card=" + business + "&name=business&organization_id=org-kanda&costcentre=CC-SALES&api_token=" + token);
        call("POST", "/customer/usecredit", "code=WELCOME5&api_token=" + token);
        TestHost.signIn(server, KANDA);
        Activity pwh = Robolectric.buildActivity(PayWithHailoActivity.class, fromDrawer(openHome(), R.id.textview_pwh))
                .setup().get();
        ListView cars = pwh.findViewById(android.R.id.list);
        assertTrue(TestHost.runUntil(() -> cars.getAdapter() != null && cars.getAdapter().getCount() > 1, 10000));
        cars.performItemClick(cars.getAdapter().getView(1, null, cars), 1, 1);
        settle(pwh);
        pwh.findViewById(R.id.group_payment_options).performClick();
        Intent walletIntent = shadowOf(pwh).getNextStartedActivity();
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class, walletIntent).setup().get();
        assertFalse(texts(wallet).contains("Apply offers"));
        row(wallet, "4444").performClick();
        shadowOf(pwh).receiveResult(walletIntent, shadowOf(wallet).getResultCode(), shadowOf(wallet).getResultIntent());
        settle(pwh);
        assertTrue(texts(pwh).contains("[Business \u2022\u2022\u2022\u2022 4444]"));
        pwh.findViewById(R.id.button_card).performClick();
        settle(pwh);
        Intent costIntent = shadowOf(pwh).getNextStartedActivity();
        ConfirmCostCentreActivity confirm = Robolectric.buildActivity(ConfirmCostCentreActivity.class, costIntent).setup().get();
        ((Spinner) confirm.findViewById(R.id.cost_centre_spinner)).setSelection(1);
        settle(confirm);
        confirm.findViewById(R.id.confirm_button).performClick();
        shadowOf(pwh).receiveResult(costIntent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertTrue(TestHost.runUntil(() -> !server.records("checkin").isEmpty(), 10000));
        assertEquals(business, server.records("checkin").get(0).get("card"));
        assertEquals("CC-RND", server.records("checkin").get(0).get("costcentre"));
    }

    // E10: the wallet's pay-in-taxi row opens its settings; both switches are stored.
    @Test
    public void e10_payInTaxiSettings() throws Exception {
        WalletActivity wallet = openWallet().get();
        row(wallet, wallet.getString(R.string.pwh_options)).performClick();
        Intent intent = shadowOf(wallet).getNextStartedActivity();
        PayWithHailoSettingsActivity settings = Robolectric.buildActivity(PayWithHailoSettingsActivity.class, intent)
                .setup().get();
        SwitchCompat push = settings.findViewById(R.id.switch_pay_with_hailo_push);
        SwitchCompat autoPay = settings.findViewById(R.id.switch_pay_with_hailo_auto_pay);
        boolean pushWas = push.isChecked(), autoPayWas = autoPay.isChecked();
        push.performClick();
        autoPay.performClick();
        assertEquals(!pushWas, TestHost.app().getSettings().isInAppPayPushNotifications());
        assertEquals(!autoPayWas, TestHost.app().getSettings().isInAppPayAutoCheckin());
    }

    /** Card row, its settings, menu "Delete card", the confirmation; back on the wallet once it closes. */
    private void deleteCard(ActivityController<WalletActivity> wallet, String lastFour) throws Exception {
        row(wallet.get(), lastFour).performClick();
        Intent intent = shadowOf(wallet.get()).getNextStartedActivity();
        CardSettingsActivity settings = Robolectric.buildActivity(CardSettingsActivity.class, intent).setup().get();
        shadowOf(settings).clickMenuItem(R.id.delete_card);
        clickDialogButton(settings.getString(R.string.android_delete_card));
        assertTrue(TestHost.runUntil(settings::isFinishing, 10000));
        wallet.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? new View(TestHost.app()) : dialog.getWindow().getDecorView();
    }

    /** The visible button with this text in the dialog on top. */
    private static void clickDialogButton(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View button = find(latestDialog(), text);
        assertNotNull("no button " + text + " in " + texts(latestDialog()), button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof Button && text.equalsIgnoreCase(((Button) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The stand-in's card with these last four digits. */
    private JSONObject serverCard(String lastFour) throws Exception {
        JSONObject cards = new JSONObject(customer()).getJSONObject("payload").getJSONObject("multicard");
        for (java.util.Iterator<String> i = cards.keys(); i.hasNext(); ) {
            JSONObject card = cards.getJSONObject(i.next());
            if (lastFour.equals(card.optString("lastfour"))) {
                return card;
            }
        }
        throw new AssertionError("stand-in has no card " + lastFour);
    }

    /** The wallet row showing this text. */
    private static View row(WalletActivity wallet, String text) {
        ViewGroup container = wallet.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (texts(container.getChildAt(i)).contains(text)) {
                return container.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text + " in " + texts(wallet));
    }

    /** A customer created on the stand-in before this device signs in; returns its token there. */
    private String newCustomer(String email) throws Exception {
        return call("POST", "/customer/index", "firstname=Aiko&lastname=Mori&password=secret123&email=" + email)
                .getString("api_token");
    }

    /** A card the customer added earlier (another device); returns its id. */
    private String newCard(String token, String number) throws Exception {
        return call("POST", "/customer/card", "cardnum=" + number + "&cvv=123&expiry=" + EXPIRY.replace("/", "")
                + "&api_token=" + token).getJSONObject("payload").getString("card");
    }

    /** A call to the stand-in as another device of the customer would make it; returns the answer. */
    private JSONObject call(String method, String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(answer.toString(), answer.getBoolean("status"));
            return answer;
        }
    }

    /** The stand-in's view of the signed-in customer (GET /customer/index). */
    private String customer() throws Exception {
        URL url = new URL(server.apiUrl() + "/customer/index?api_token="
                + URLEncoder.encode(TestHost.app().getSettings().getApiToken(), "UTF-8"));
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private ActivityController<WalletActivity> openWallet() throws Exception {
        return openWallet(EMAIL);
    }

    /** Signed in as this customer, from the start to the drawer's wallet item. */
    private ActivityController<WalletActivity> openWallet(String email) throws Exception {
        TestHost.signIn(server, email);
        return Robolectric.buildActivity(WalletActivity.class, fromDrawer(openHome(), R.id.textview_wallet)).setup();
    }

    /** The side menu opened and this item tapped; the screen it starts, once the menu has closed. */
    private static Intent fromDrawer(HomeActivity home, int item) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        settle(home);
        home.findViewById(item).performClick();
        settle(home);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    /** From the launcher to the home screen, the device then reporting {@link #at}. */
    private HomeActivity openHome() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // The next fix comes after the 5 s the screen's location listener asks between updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        TestHost.setLocation(at[0], at[1]);
        TestHost.runUntil(() -> false, 500);
        return home;
    }

    /** Wallet menu "Add card", the card form filled and submitted; back on the wallet once it closes. */
    private void addCard(ActivityController<WalletActivity> wallet, String number, String cvc) throws Exception {
        CardDetailsActivity details = fillCard(wallet.get(), number, EXPIRY, cvc);
        submit(details);
        assertTrue(TestHost.runUntil(details::isFinishing, 10000));
        wallet.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CardDetailsActivity fillCard(WalletActivity wallet, String number, String expiry, String cvc) {
        shadowOf(wallet).clickMenuItem(R.id.add_new_card);
        Intent intent = shadowOf(wallet).getNextStartedActivity();
        CardDetailsActivity details = Robolectric.buildActivity(CardDetailsActivity.class, intent).setup().get();
        ((EditText) details.findViewById(R.id.edittext_card_number)).setText(number);
        ((EditText) details.findViewById(R.id.edittext_expiry_date)).setText(expiry);
        ((EditText) details.findViewById(R.id.edittext_cvc)).setText(cvc);
        return details;
    }

    /** The action bar's submit action. */
    private static void submit(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.getWindow().getDecorView().findViewById(R.id.actionbar_submit_view).performClick();
    }

    /** Runs the main looper for a second of frames, drawing the screen so scrolls (the drawer) move. */
    private static void settle(Activity activity) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static String texts(View view) {
        StringBuilder b = new StringBuilder();
        texts(view, b);
        return b.toString();
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append('[').append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
