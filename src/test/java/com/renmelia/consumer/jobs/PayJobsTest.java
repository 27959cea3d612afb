package com.renmelia.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.TestHost;
import com.renmelia.consumer.activities.CardDetailsActivity;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.activities.LauncherActivity;
import com.renmelia.consumer.activities.WalletActivity;
import com.renmelia.consumer.beacon.BeaconService;
import com.renmelia.consumer.entities.flags.Flags;
import com.renmelia.consumer.paywithhailo.activity.PayWithHailoActivity;
import com.renmelia.consumer.wallet.ConfirmCostCentreActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import apistub.ApiStubServer;

/** Area K: paying in a street-hailed taxi (nearby taxis, taxi beacons, the check-in), on a phone-sized screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PayJobsTest {

    private static final String EMAIL = "aiko@example.com";
    /** A customer of the stand-in's organisation Kanda Trading, which wants a cost centre on business rides. */
    private static final String KANDA = "ken@kanda.example";
    /** Haneda Airport: in Tokyo, more than 10 km from every taxi of the stand-in's fleet. */
    private static final double HANEDA_LAT = 35.5494, HANEDA_LNG = 139.7798;
    private static final String EXPIRY = String.format("12/%02d", (java.time.Year.now().getValue() + 2) % 100);

    private ApiStubServer server;
    private double[] at = {TestHost.TOKYO_LAT, TestHost.TOKYO_LNG};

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

    // K1: with a business card whose organisation wants a cost centre, the drawer's "pay in taxi"
    // lists the taxis near the pickup; the chosen one is paid by that card with the cost centre
    // confirmed, and the app returns home with the ride on board.
    @Test
    public void k1_checkInAndPay() throws Exception {
        String token = newCustomer(KANDA);
        String card = newCard(token, "5555555555554444");
        call("/card/update", "card=" + card + "&name=business&organization_id=org-kanda&costcentre=CC-SALES&api_token=" + token);
        TestHost.signIn(server, KANDA);
        ActivityController<PayWithHailoActivity> pwh = openPwh(openHome().get());
        // The phone-sized list draws every row near Tokyo Station, the coffee shop's with its photo too.
        assertTrue(texts(pwh.get()).contains("[Marunouchi Coffee]"));
        chooseCar(pwh.get(), "Kenji Sato");
        assertTrue(texts(pwh.get()).contains("[Kenji Sato]"));
        pwh.get().findViewById(R.id.button_card).performClick();
        settle(pwh.get());
        Intent costIntent = shadowOf(pwh.get()).getNextStartedActivity();
        ConfirmCostCentreActivity confirm = Robolectric.buildActivity(ConfirmCostCentreActivity.class, costIntent).setup().get();
        ((Spinner) confirm.findViewById(R.id.cost_centre_spinner)).setSelection(1);
        settle(confirm);
        confirm.findViewById(R.id.confirm_button).performClick();
        shadowOf(pwh.get()).receiveResult(costIntent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertTrue(TestHost.runUntil(pwh.get()::isFinishing, 10000));
        Map<String, String> checkin = server.records("checkin").get(0);
        assertEquals(card, checkin.get("card"));
        assertEquals("TX101", checkin.get("merchant_id"));
        assertEquals("CC-RND", checkin.get("costcentre"));
        assertEquals(HomeActivity.class.getName(), shadowOf(pwh.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(server.lastOrderId(), TestHost.app().getStateManager().getStateData().getOrderDetails().getJobId());
    }

    // K1 checks: without a card the screen asks for one ("add a card to continue"); with the card
    // added, no taxi near Haneda gives "No drivers found".
    @Test
    public void k1_noCardNoTaxi() throws Exception {
        at = new double[] {HANEDA_LAT, HANEDA_LNG};
        TestHost.setLocation(HANEDA_LAT, HANEDA_LNG);
        TestHost.signIn(server, EMAIL);
        ActivityController<PayWithHailoActivity> pwh = openPwh(openHome().get());
        PayWithHailoActivity activity = pwh.get();
        assertTrue(texts(dialog()).contains(activity.getString(R.string.pwh_to_continue_add_card)));
        clickDialogButton(activity.getString(R.string.add_card));
        Intent cardIntent = shadowOf(activity).getNextStartedActivity();
        CardDetailsActivity details = Robolectric.buildActivity(CardDetailsActivity.class, cardIntent).setup().get();
        ((EditText) details.findViewById(R.id.edittext_card_number)).setText("4111 1111 1111 1111");
        ((EditText) details.findViewById(R.id.edittext_expiry_date)).setText(EXPIRY);
        ((EditText) details.findViewById(R.id.edittext_cvc)).setText("123");
        shadowOf(Looper.getMainLooper()).idle();
        details.getWindow().getDecorView().findViewById(R.id.actionbar_submit_view).performClick();
        assertTrue(TestHost.runUntil(details::isFinishing, 10000));
        pwh.pause();
        shadowOf(activity).receiveResult(cardIntent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        pwh.resume();
        TextView label = activity.findViewById(R.id.pwh_select_current_car_label);
        assertTrue(TestHost.runUntil(() -> label.getText().toString().equals(activity.getString(R.string.no_drivers_found)), 10000));
        assertFalse(activity.isFinishing());
    }

    // K2: signed in with a card, the home screen starts the beacon service; a taxi's beacon seen
    // close by for ten seconds is looked up on the stand-in, the app says "Looks like you're in a
    // taxi" and opens the check-in for that taxi's driver.
    // The beacon package is instrumented so that its clock (System.currentTimeMillis) is the
    // looper's, which the test moves on by ten seconds.
    @Test
    @Config(instrumentedPackages = "com.renmelia.consumer.beacon")
    public void k2_beaconInTaxi() throws Exception {
        String card = newCard(newCustomer(EMAIL), "4111111111111111");
        TestHost.signIn(server, EMAIL);
        Context app = TestHost.app();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Home comes back to the front once the city's pay-in-taxi flags are known.
        openHome().pause().resume();
        Robolectric.buildService(BeaconService.class, nextService(BeaconService.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
        // The fleet's beacon (its UUID, major 3, minor 1: the stand-in's taxi TX101), 1 m away.
        byte[] ad = new byte[30];
        System.arraycopy(new byte[] {2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15}, 0, ad, 0, 9);
        String uuid = "fe162917c59542ee91eab745b7f5b09d";
        for (int i = 0; i < 16; i++) {
            ad[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        }
        System.arraycopy(new byte[] {0, 3, 0, 1, -59}, 0, ad, 25, 5);
        ScanResult sighting = new ScanResult(adapter.getRemoteDevice("00:11:22:33:AA:BB"), ScanRecord.parseFromBytes(ad),
                -59, SystemClock.elapsedRealtimeNanos());
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting);
        assertTrue(TestHost.runUntil(() -> shadowOf(TestHost.app()).peekNextStartedActivity() != null, 10000));
        Intent prompt = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(PayWithHailoActivity.class.getName(), prompt.getComponent().getClassName());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.looks_like_you_in_taxi), String.valueOf(shadowOf(shown).getContentText()));
        PayWithHailoActivity pwh = Robolectric.buildActivity(PayWithHailoActivity.class, prompt).setup().get();
        settle(pwh);
        assertTrue(texts(pwh).contains("[Kenji Sato]"));
        assertTrue(server.records("checkin").isEmpty());
        // K2 check: with auto-pay on (the city's flag, which the stand-in's city data leaves off,
        // as a nearest-drivers answer would set it, and the user's setting), the check-in opened
        // from the prompt pays with the default card by itself.
        TestHost.app().getFeatureFlags().setFlags(Flags.fromJson(new JSONObject()
                .put("enablePwH", true).put("enablePwHBeacons", true).put("enablePwHAutoPay", true)));
        TestHost.app().getSettings().setInAppPayAutoCheckin(true);
        Robolectric.buildActivity(PayWithHailoActivity.class, prompt).setup();
        assertTrue(TestHost.runUntil(() -> !server.records("checkin").isEmpty(), 10000));
        assertEquals(card, server.records("checkin").get(0).get("card"));
        assertEquals("TX101", server.records("checkin").get(0).get("merchant_id"));
    }

    // K3: on the check-in, the payment row opens the wallet as a chooser; the card picked there
    // shows on the check-in and pays, a personal card without asking for a cost centre.
    @Test
    public void k3_chooseAnotherCard() throws Exception {
        String token = newCustomer(EMAIL);
        newCard(token, "4111111111111111");
        String other = newCard(token, "5555555555554444");
        TestHost.signIn(server, EMAIL);
        ActivityController<PayWithHailoActivity> pwh = openPwh(openHome().get());
        chooseCar(pwh.get(), "Kenji Sato");
        assertFalse(texts(pwh.get()).contains("4444"));
        pwh.get().findViewById(R.id.group_payment_options).performClick();
        Intent walletIntent = shadowOf(pwh.get()).getNextStartedActivity();
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class, walletIntent).setup().get();
        ViewGroup rows = wallet.findViewById(R.id.container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains("4444")) {
                rows.getChildAt(i).performClick();
            }
        }
        shadowOf(pwh.get()).receiveResult(walletIntent, shadowOf(wallet).getResultCode(), shadowOf(wallet).getResultIntent());
        settle(pwh.get());
        assertTrue(texts(pwh.get()).contains("\u2022\u2022\u2022\u2022 4444]"));
        pwh.get().findViewById(R.id.button_card).performClick();
        assertTrue(TestHost.runUntil(() -> !server.records("checkin").isEmpty(), 10000));
        assertEquals(other, server.records("checkin").get(0).get("card"));
        assertNull(server.records("checkin").get(0).get("costcentre"));
    }

    // K1 check: a check-in the server refuses (the chosen taxi taken meanwhile by another
    // passenger: 3502) shows the server's error and leaves the check-in open.
    @Test
    public void k1_checkInError() throws Exception {
        newCard(newCustomer(EMAIL), "4111111111111111");
        TestHost.signIn(server, EMAIL);
        ActivityController<PayWithHailoActivity> pwh = openPwh(openHome().get());
        chooseCar(pwh.get(), "Kenji Sato");
        String other = newCustomer("taken@example.com");
        call("/pwh/checkin", "merchant_id=TX101&card=" + newCard(other, "5555555555554444") + "&api_token=" + other);

        pwh.get().findViewById(R.id.button_card).performClick();
        String error = pwh.get().getString(R.string.no_drivers_found);
        assertTrue(TestHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(error), 15000));
        assertFalse(pwh.get().isFinishing());
        assertEquals(1, server.records("checkin").size());
    }

    /** The drawer's pay-in-taxi item, and the screen it opens. */
    private static ActivityController<PayWithHailoActivity> openPwh(HomeActivity home) throws Exception {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        settle(home);
        home.findViewById(R.id.textview_pwh).performClick();
        settle(home);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull(intent);
        ActivityController<PayWithHailoActivity> pwh = Robolectric.buildActivity(PayWithHailoActivity.class, intent).setup();
        settle(pwh.get());
        return pwh;
    }

    /** Waits for the nearby taxis and taps the one this driver drives. */
    private static void chooseCar(Activity pwh, String driver) throws Exception {
        ListView cars = pwh.findViewById(android.R.id.list);
        assertTrue(TestHost.runUntil(() -> cars.getAdapter() != null && cars.getAdapter().getCount() > 1, 10000));
        for (int i = 1; i < cars.getAdapter().getCount(); i++) {
            View row = cars.getAdapter().getView(i, null, cars);
            if (texts(row).contains("[" + driver + "]")) {
                cars.performItemClick(row, i, i);
                settle(pwh);
                return;
            }
        }
        throw new AssertionError("no " + driver + " in " + texts(cars));
    }

    /** From the launcher to the home screen, the device then reporting {@link #at}. */
    private ActivityController<HomeActivity> openHome() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        TestHost.setLocation(at[0], at[1]);
        TestHost.runUntil(() -> false, 500);
        return home;
    }

    private static Intent nextService(Class<?> type) {
        for (Intent intent; (intent = shadowOf(TestHost.app()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private String newCustomer(String email) throws Exception {
        return call("/customer/index", "firstname=Aiko&lastname=Mori&password=secret123&email=" + email)
                .getString("api_token");
    }

    private String newCard(String token, String number) throws Exception {
        return call("/customer/card", "cardnum=" + number + "&cvv=123&expiry=" + EXPIRY.replace("/", "")
                + "&api_token=" + token).getJSONObject("payload").getString("card");
    }

    /** A POST to the stand-in as another device of the customer would make it. */
    private JSONObject call(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(answer.toString(), answer.getBoolean("status"));
            return answer;
        }
    }

    private static View dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void clickDialogButton(String text) {
        View button = find(dialog(), text);
        assertNotNull("no button " + text + " in " + texts(dialog()), button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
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

    /** Runs the main looper for a second of frames, drawing the screen so animations and scrolls move. */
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

    private static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                out.append('[').append(((TextView) v).getText()).append(']');
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                out.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
