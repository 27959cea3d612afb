package com.renmelia.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renmelia.consumer.R;
import com.renmelia.consumer.TestHost;
import com.renmelia.consumer.activities.BraintreeHandlerActivity;
import com.renmelia.consumer.activities.CarOptionsActivity;
import com.renmelia.consumer.activities.CarPhotoActivity;
import com.renmelia.consumer.activities.CardDetailsActivity;
import com.renmelia.consumer.activities.HelpActivity;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.activities.LauncherActivity;
import com.renmelia.consumer.activities.SelectLocationActivity;
import com.renmelia.consumer.activities.WalletActivity;
import com.renmelia.consumer.control.HailoNotifications;
import com.renmelia.consumer.control.OrderStateMachine;
import com.renmelia.consumer.fragments.Home2TopBookingSwipeyFragment;
import com.renmelia.consumer.receivers.ConnectivityReceiver;
import com.renmelia.consumer.services.BookingService;
import com.renmelia.consumer.services.DriverTrackingService;
import com.renmelia.consumer.services.MessageReceiverService;
import com.renmelia.consumer.services.requests.AddCardTask;
import com.renmelia.consumer.services.requests.AddCreditTask;
import com.renmelia.consumer.services.requests.CreditsTask;
import com.renmelia.consumer.trips.views.TripNoteActivity;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.wallet.ConfirmCostCentreActivity;
import com.renmelia.consumer.widgets.ViewSeekbar;
import com.renmelia.entities.HailoGeocodeAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import apistub.ApiStubServer;

/**
 * Booking a taxi and the ride (jobs B1–B17 and N3–N7): from the home
 * screen of a signed-in customer, through the confirm panel, the booking service and the stand-in's
 * dispatcher (moved with advanceOrder), to the receipt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookingJobsTest.RealSleepClock.class)
public class BookingJobsTest {

    private static final String CARD = "4111111111111111";
    /** openHome's card: a PayPal account, added with the nonce a linked account gives. */
    private static final String PAYPAL = "paypal";

    private ApiStubServer server;
    private ActivityController<HomeActivity> homeController;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Services a test keeps from running, to see another part work alone. */
    private final Set<String> skipped = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        TestHost.setLocation(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG);
        // Frames only as the clock moves: the allocation screen's endless animation would keep
        // idle() busy for ever.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() throws Exception {
        // The ride ends and the services stop here, so that no task of theirs finishes in the
        // next test.
        TestHost.app().forceStateReset();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        RealSleepClock.generation++;
        await(() -> false, 500);
        server.stop();
        TestHost.newProcess();
    }

    // B1
    /** The confirm panel's primary button requests a taxi; the allocation screen waits; the dispatcher's driver is shown. */
    @Test
    public void b1_requestTaxi() throws Exception {
        HomeActivity home = openHome("b1@example.com", CARD);
        requestTaxi(home);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.top_fragment_container)
                instanceof Home2TopBookingSwipeyFragment);
        assertTrue(texts(home).contains("Requesting your ride…"));
        advanceTo(256);
        assertTrue(await(() -> texts(home).contains("Kenji Sato") && texts(home).contains("品川 500 あ 1201"), 5000));
    }

    // B1, N5: the booking service's connectivity error
    /** Without the server the request fails; the booking service opens home, which says there is no connection. */
    @Test
    public void b1_noConnection() throws Exception {
        HomeActivity home = openHome("b1n@example.com", null);
        openConfirmPanel(home);
        server.stop();
        shadowOf(TestHost.app()).clearNextStartedActivities();
        home.findViewById(R.id.button_hailo_now).performClick();
        assertTrue(await(() -> shadowOf(TestHost.app()).peekNextStartedActivity() != null, 15000));
        Intent next = shadowOf(TestHost.app()).getNextStartedActivity();
        assertTrue(BookingService.hasConnectivityError(next));
        // The system brings the running home screen back with the new intent.
        homeController.pause().newIntent(next).resume();
        assertTrue(await(() -> dialogShowing("No internet connection"), 5000));
        assertTrue(machine().isInState(4));
    }

    // B2
    /** The service type chosen on the home screen is the one the confirm panel quotes for the destination, and the one booked. */
    @Test
    public void b2_serviceTypesAndFares() throws Exception {
        HomeActivity home = openHome("b2@example.com", CARD);
        chooseServiceType(home, "Executive");
        openConfirmPanel(home);
        setDestination(home);
        assertTrue(await(() -> texts(home).contains("Estimate:\n￥5,118"), 5000));
        assertEquals("Request Executive", ((TextView) home.findViewById(R.id.button_hailo_now)).getText().toString());
        home.findViewById(R.id.button_hailo_now).performClick();
        assertTrue(await(() -> machine().isInState(128), 15000));
        assertEquals("executive", machine().getStateData().getOrderDetails().getRequestedServiceType());
    }

    // B2 in Valencia: without a destination the metered taxi's page gives the booking fee in euros.
    @Test
    public void b2_bookingFee() throws Exception {
        TestHost.setLocation(39.4736, -0.3789);
        HomeActivity home = openHome("b2f@example.com", null);
        openConfirmPanel(home);
        assertTrue(await(() -> texts(home).contains("0,50\u00a0€ booking fee applies"), 5000));
    }

    // B3
    /** The pickup in the confirm panel opens the location screen; its address replaces the pickup only on OK. */
    @Test
    public void b3_changePickup() throws Exception {
        HomeActivity home = openHome("b3@example.com", null);
        openConfirmPanel(home);
        TextView pickup = home.findViewById(R.id.textview_pickup_address);
        Intent result = new Intent().putExtra("extra_key_location",
                new HailoGeocodeAddress("Yurakucho Station, Chiyoda, Tokyo", 35.6751, 139.7630));
        pickup.performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertTrue(request.intent.getBooleanExtra("extra_key_is_pickup", false));
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_CANCELED, result);
        await(() -> false, 500);
        assertEquals("Tokyo Station", pickup.getText().toString());
        pickup.performClick();
        request = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertTrue(await(() -> pickup.getText().toString().startsWith("Yurakucho Station"), 5000));
    }

    // B4
    /** A destination from the location screen is shown with its fare estimate; X clears both. */
    @Test
    public void b4_destination() throws Exception {
        HomeActivity home = openHome("b4@example.com", null);
        chooseServiceType(home, "Executive");
        openConfirmPanel(home);
        setDestination(home);
        assertTrue(await(() -> texts(home).contains("Roppongi Hills, Minato, Tokyo") && texts(home).contains("￥5,118"), 5000));
        home.findViewById(R.id.image_clear_destination).performClick();
        assertTrue(await(() -> texts(home).contains("Where are you going?") && !texts(home).contains("￥5,118"), 5000));
    }

    // B5
    /** The payment row opens the wallet to choose; cash chosen there comes back to the panel. */
    @Test
    public void b5_paymentChoice() throws Exception {
        HomeActivity home = openHome("b5@example.com", CARD);
        openConfirmPanel(home);
        TextView payment = home.findViewById(R.id.text_payment);
        assertEquals("Personal •••• 1111", payment.getText().toString());
        home.findViewById(R.id.group_payment).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class, request.intent).setup().get();
        await(() -> false, 500);
        clickText(wallet.getWindow().getDecorView(), "Cash");
        assertTrue(wallet.isFinishing());
        shadowOf(home).receiveResult(request.intent, shadowOf(wallet).getResultCode(), shadowOf(wallet).getResultIntent());
        assertTrue(await(() -> "Cash".equals(payment.getText().toString()), 5000));
    }

    // B5 check: with no card and PayPal off, the wallet opened to choose goes straight to adding a
    // card; backing out of that closes the wallet unchanged.
    @Test
    public void b5_noCardOpensAddCard() throws Exception {
        HomeActivity home = openHome("b5n@example.com", null);
        openConfirmPanel(home);
        home.findViewById(R.id.group_payment).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class, request.intent).setup().get();
        ShadowActivity.IntentForResult add = shadowOf(wallet).getNextStartedActivityForResult();
        assertEquals(CardDetailsActivity.class.getName(), add.intent.getComponent().getClassName());
        shadowOf(wallet).receiveResult(add.intent, Activity.RESULT_CANCELED, null);
        assertTrue(wallet.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wallet).getResultCode());
    }

    // B6
    /** The options row opens the car options; four seats chosen there come back to the panel. */
    @Test
    public void b6_carOptions() throws Exception {
        HomeActivity home = openHome("b6@example.com", null);
        openConfirmPanel(home);
        home.findViewById(R.id.group_options).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        CarOptionsActivity options = Robolectric.buildActivity(CarOptionsActivity.class, request.intent).setup().get();
        await(() -> false, 500);
        clickText(options.findViewById(R.id.car_sizes_layout), "4");
        assertTrue(options.isFinishing());
        shadowOf(home).receiveResult(request.intent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        assertTrue(await(() -> texts(home).contains("4\nSEATS"), 5000));
    }

    // B7
    /** Booking on a company card that needs a cost centre goes through the cost-centre screen; its choice goes with the booking. */
    @Test
    public void b7_costCentre() throws Exception {
        // Earlier, in the wallet, the customer made the card a Kanda Trading card.
        call("POST", "/customer/index", "firstname", "Aiko", "lastname", "Mori", "password", "secret123",
                "email", "b7@kanda.example");
        String token = call("POST", "/customer/login", "identifier", "b7@kanda.example", "password", "secret123")
                .get("api_token").getAsString();
        String card = call("POST", "/customer/card", "api_token", token, "cardnum", CARD, "expiry", "1230", "cvv", "123")
                .getAsJsonObject("payload").get("card").getAsString();
        call("POST", "/card/update", "api_token", token, "card", card, "organization_id", "org-kanda");
        HomeActivity home = openHome("b7@kanda.example", null);
        openConfirmPanel(home);
        home.findViewById(R.id.button_hailo_now).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ConfirmCostCentreActivity.class.getName(), request.intent.getComponent().getClassName());
        ConfirmCostCentreActivity confirm = Robolectric.buildActivity(ConfirmCostCentreActivity.class, request.intent).setup().get();
        assertTrue(texts(confirm).contains("Kanda Trading requires a cost centre"));
        ((Spinner) confirm.findViewById(R.id.cost_centre_spinner)).setSelection(1);
        confirm.findViewById(R.id.confirm_button).performClick();
        assertTrue(confirm.isFinishing());
        shadowOf(home).receiveResult(request.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertTrue(await(() -> machine().isInState(128), 15000));
        assertEquals("CC-RND", machine().getStateData().getOrderDetails().getCostCentreId());
    }

    // B8
    /**
     * PayPal payments are off (ENABLE_PAYPAL_PAYMENT has no server key and the debug flag stays
     * off): a linked PayPal account is not the ride's payment, so no Braintree step comes before
     * the request.
     */
    @Test
    public void b8_payPalAccountNotUsedToPay() throws Exception {
        HomeActivity home = openHome("b8@example.com", PAYPAL);
        assertTrue(TestHost.app().getSettings().getAccountDetails().getCards().get(0).isPaypal());
        requestTaxi(home);
        for (ShadowActivity.IntentForResult r; (r = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(BraintreeHandlerActivity.class.getName(), r.intent.getComponent().getClassName());
        }
    }

    // B9
    /** Cancel on the allocation screen, confirmed in its dialog, sends the cancel; home is idle again. */
    @Test
    public void b9_cancelDuringAllocation() throws Exception {
        HomeActivity home = openHome("b9@example.com", null);
        requestTaxi(home);
        home.findViewById(R.id.button_cancel).performClick();
        await(() -> false, 300);
        clickInDialog("Cancel request");
        assertTrue(await(() -> server.records("cancel").size() == 1, 10000));
        assertEquals(server.lastOrderId(), server.records("cancel").get(0).get("orderid"));
        assertTrue(await(() -> isShown(home, R.id.button_pick_me_up), 10000));
    }

    // B10
    /** A prebook on a card the bank declines gets the "Payment problem" dialog; "Use another card" opens the wallet without cash. */
    @Test
    public void b10_preauthDeclined() throws Exception {
        TestHost.app().getSettings().setAuthoriseAddedCards(false);
        HomeActivity home = openHome("b10@example.com", "4000000000000002");
        // The app offers prebooks to customers with a credit to use.
        new AddCreditTask(TestHost.app(), "test_credit", "WELCOME5").execute();
        home.findViewById(R.id.button_book_for_later).performClick();
        assertTrue(await(() -> isShown(home, R.id.button_prebook_time_set), 10000));
        home.findViewById(R.id.button_prebook_time_set).performClick();
        setDestination(home);
        home.findViewById(R.id.button_hailo_now).performClick();
        assertTrue(await(() -> dialogShowing("Payment problem"), 10000));
        clickInDialog("Use another card");
        Intent wallet = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(WalletActivity.class.getName(), wallet.getComponent().getClassName());
        assertFalse(TestHost.app().getSettings().getAccountDetails().getCards().get(0).isAuthorised());
    }

    // B1 check, B10: a request now in Valencia on a card the bank declines fails its
    // pre-authorisation; home shows "Payment problem", and "Use another card" books on the card
    // chosen in the wallet.
    @Test
    public void b1_preauthDeclined() throws Exception {
        TestHost.setLocation(39.4699, -0.3763);
        TestHost.app().getSettings().setAuthoriseAddedCards(false);
        HomeActivity home = openHome("b1p@example.com", "5105105105105100");
        new AddCardTask(TestHost.app(), "test_add_card", 4242424242424242L, "1230", "123", "Aiko", "Mori", null).execute();
        assertTrue(await(() -> TestHost.app().getSettings().getAccountDetails().getCards().size() == 2, 10000));
        openConfirmPanel(home);
        home.findViewById(R.id.button_hailo_now).performClick();
        assertTrue(await(() -> dialogShowing("Payment problem"), 15000));
        clickInDialog("Use another card");
        // The booking service's own start of home may come before or after the wallet's.
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(home).getNextStartedActivityForResult();
        } while (!WalletActivity.class.getName().equals(request.intent.getComponent().getClassName()));
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class, request.intent).setup().get();
        await(() -> false, 500);
        clickText(wallet.getWindow().getDecorView(), "\u2022\u2022\u2022\u2022 4242");
        shadowOf(home).receiveResult(request.intent, shadowOf(wallet).getResultCode(), shadowOf(wallet).getResultIntent());
        assertTrue(await(() -> machine().isInState(128), 15000));
        JsonObject order = call("GET", "/quote/info", "api_token", TestHost.app().getSettings().getApiToken(),
                "orderid", server.lastOrderId()).getAsJsonObject("payload").getAsJsonObject("info");
        assertEquals("visa", order.get("card_type").getAsString());
    }

    // B11
    /** The driver on the way, then arrived: driver, car and plate in the panel, "arrived", and the notification. */
    @Test
    public void b11_followDriver() throws Exception {
        HomeActivity home = openHome("b11@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        assertEquals("Kenji Sato is on the way in a taxi", notificationTitle(1));
        assertTrue(await(() -> texts(home).contains("Black Toyota Crown"), 5000));
        advanceTo(512);
        assertTrue(await(() -> texts(home).contains("Arrived just now"), 5000));
    }

    // B12
    /** The call icon in the driver panel dials the driver and tells the server. */
    @Test
    public void b12_callDriver() throws Exception {
        HomeActivity home = openHome("b12@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        home.findViewById(R.id.call_driver).performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+819000000101", dial.getData().getSchemeSpecificPart());
        assertTrue(await(() -> !server.records("event").isEmpty(), 5000));
        assertEquals("call", server.records("event").get(0).get("eventType"));
    }

    // B13
    /** The car row in the driver panel opens the car's photo with colour, make and plate; a tap closes it. */
    @Test
    public void b13_carPhoto() throws Exception {
        HomeActivity home = openHome("b13@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        home.findViewById(R.id.group_car_color_model).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        CarPhotoActivity photo = Robolectric.buildActivity(CarPhotoActivity.class, intent).setup().get();
        assertTrue(await(() -> isShown(photo, R.id.imageview_car_photo), 10000));
        assertTrue(texts(photo).contains("Black Toyota Crown\n品川 500 あ 1201"));
        photo.findViewById(R.id.group_root).performClick();
        assertTrue(photo.isFinishing());
    }

    // B14
    /** Help during the ride, "Cancel taxi" in its dialog: home sends the cancel with the help screen's code, free this early. */
    @Test
    public void b14_helpCancel() throws Exception {
        HomeActivity home = openHome("b14@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        home.findViewById(R.id.button_help).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, request.intent).setup().get();
        await(() -> false, 300);
        assertTrue(texts(help).contains("No fee if you cancel within 2 minutes"));
        help.findViewById(R.id.button_cancel).performClick();
        await(() -> false, 300);
        clickInDialog("Cancel taxi");
        assertTrue(help.isFinishing());
        shadowOf(home).receiveResult(request.intent, shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
        assertTrue(await(() -> server.records("cancel").size() == 1, 10000));
        assertEquals("1000", server.records("cancel").get(0).get("code"));
        assertEquals("0", server.records("cancel").get(0).get("charge"));
        assertTrue(await(() -> isShown(home, R.id.button_pick_me_up), 10000));
    }

    // B15
    /** "More" during the ride opens the job options; switching to business goes to the server with the trip. */
    @Test
    public void b15_rideType() throws Exception {
        HomeActivity home = openHome("b15@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        home.findViewById(R.id.more).performClick();
        assertTrue(await(() -> isShown(home, R.id.business_text), 5000));
        home.findViewById(R.id.business_text).performClick();
        assertTrue(await(() -> !server.records("annotate").isEmpty(), 15000));
        assertEquals("business", server.records("annotate").get(0).get("type"));
    }

    // B15: after a ride-type change, a note typed as soon as the note screen opens (before the
    // trip row that change made has loaded) is the one sent.
    @Test
    public void b15_noteAfterRideType() throws Exception {
        TestHost.setLocation(41.6540, -0.8800);
        HomeActivity home = openHome("b15n@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        home.findViewById(R.id.more).performClick();
        assertTrue(await(() -> isShown(home, R.id.business_text), 5000));
        home.findViewById(R.id.business_text).performClick();
        assertTrue(await(() -> server.records("annotate").size() == 1, 15000));
        home.findViewById(R.id.button_note).performClick();
        TripNoteActivity note = Robolectric.buildActivity(TripNoteActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) note.findViewById(R.id.edittext_note)).setText("Factura a Pilar SL");
        assertTrue(await(() -> note.findViewById(R.id.actionbar_submit_view) != null, 3000));
        note.findViewById(R.id.actionbar_submit_view).performClick();
        assertTrue(await(() -> server.records("annotate").size() == 2, 15000));
        assertEquals("Factura a Pilar SL", server.records("annotate").get(1).get("note"));
    }

    // B16
    /**
     * On board and paying by card in Singapore (Tokyo shows no tip), the customer's A/B variant
     * shows the prominent slider (a tap sends the tip, "tip updated") or the tip button with its
     * slider and Done. The tip is sent; the same tip again sends nothing.
     */
    @Test
    public void b16_tipDuringRide() throws Exception {
        TestHost.setLocation(1.2949, 103.8545);
        HomeActivity home = openHome("b16@example.com", CARD);
        requestTaxi(home);
        advanceTo(256);
        advanceTo(512);
        advanceTo(1024);
        assertTrue(await(() -> isShown(home, R.id.tip_seek_bar) || isShown(home, R.id.tip_button), 5000));
        boolean prominent = isShown(home, R.id.tip_seek_bar);
        ViewSeekbar slider = home.findViewById(prominent ? R.id.tip_seek_bar : R.id.tipping_panel);
        setTip(home, prominent, slider);
        // The tip as chosen: a ride update already on its way may show the old tip for a moment.
        int tip = slider.getProgress();
        assertTrue(await(() -> server.records("tip").size() == 1, 10000));
        assertEquals(String.valueOf(tip), server.records("tip").get(0).get("tip"));
        assertTrue(await(() -> texts(home).contains(prominent ? "tip updated" : tip + "\n%"), 5000));
        setTip(home, prominent, slider);
        await(() -> false, 1000);
        assertEquals(1, server.records("tip").size());
    }

    // B17
    /** On board, completed, charged: the receipt shows the fare charged; four stars and Done send the rating. */
    @Test
    public void b17_receiptAndRating() throws Exception {
        HomeActivity home = openHome("b17@example.com", CARD);
        requestTaxi(home);
        advanceTo(256);
        advanceTo(512);
        advanceTo(1024);
        advanceTo(2048);
        advanceTo(4096);
        assertTrue(await(() -> isShown(home, R.id.done_receipt_button), 5000));
        JsonObject trip = call("GET", "/customer/trips", "api_token", TestHost.app().getSettings().getApiToken())
                .getAsJsonArray("payload").get(0).getAsJsonObject();
        assertEquals(String.format("%,d", Math.round(trip.get("amount").getAsDouble())),
                ((TextView) home.findViewById(R.id.total_price)).getText().toString());
        home.findViewById(R.id.receipt_star_4).performClick();
        home.findViewById(R.id.done_receipt_button).performClick();
        assertTrue(await(() -> server.records("rating").size() == 1, 5000));
        assertEquals("4", server.records("rating").get(0).get("rating"));
        assertTrue(await(() -> isShown(home, R.id.button_pick_me_up), 10000));
    }

    // B17: in a city with a booking charge the receipt's total is what the stand-in charged.
    @Test
    public void b17_totalWithBookingCharge() throws Exception {
        TestHost.setLocation(37.3858, -5.9931);
        HomeActivity home = openHome("b17s@example.com", CARD);
        requestTaxi(home);
        for (int state : new int[] {256, 512, 1024, 2048, 4096}) {
            advanceTo(state);
        }
        assertTrue(await(() -> isShown(home, R.id.done_receipt_button), 5000));
        JsonObject order = call("GET", "/quote/info", "api_token", TestHost.app().getSettings().getApiToken(),
                "orderid", server.lastOrderId()).getAsJsonObject("payload").getAsJsonObject("info");
        double charged = order.get("fare").getAsDouble() + order.get("tip").getAsDouble()
                + order.get("booking_charge").getAsDouble() - order.get("credit_value").getAsDouble();
        String total = ((TextView) home.findViewById(R.id.total_price)).getText().toString();
        assertEquals(charged, Double.parseDouble(total.replace(',', '.')), 0.001);
    }

    // B18: a card ride with a promo credit (WELCOME5, read again as the promo screen does) ends on a
    // receipt with the credit line and the total the stand-in charged.
    @Test
    public void b18_receiptWithCredit() throws Exception {
        TestHost.setLocation(39.4669, -0.3772);
        HomeActivity home = openHome("b18@example.com", CARD);
        new AddCreditTask(TestHost.app(), "test_credit", "WELCOME5").execute();
        await(() -> false, 500);
        new CreditsTask(TestHost.app(), "test_credits", false).execute();
        assertTrue(await(() -> AppUtils.hasCredits(TestHost.app()), 5000));
        requestTaxi(home);
        for (int state : new int[] {256, 512, 1024, 2048, 4096}) {
            advanceTo(state);
        }
        assertTrue(await(() -> isShown(home, R.id.done_receipt_button), 5000));
        assertEquals("-5,00", ((TextView) home.findViewById(R.id.credit_price)).getText().toString());
        String token = TestHost.app().getSettings().getApiToken();
        long charged = call("GET", "/customer/trips", "api_token", token).getAsJsonArray("payload").get(0).getAsJsonObject().get("amount").getAsLong();
        String total = ((TextView) home.findViewById(R.id.total_price)).getText().toString();
        assertEquals(charged, Math.round(Double.parseDouble(total.replace(',', '.')) * 100));
    }

    // N3
    /** Once a driver is assigned the live-update stream alone (no polling) moves the ride on; each message is acknowledged. */
    @Test
    public void n3_liveUpdates() throws Exception {
        skipped.add(DriverTrackingService.class.getName());
        HomeActivity home = openHome("n3@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        advanceTo(512);
        assertTrue(await(() -> server.records("ack").size() == 2, 5000));
    }

    // N4
    /** The tracking service polls the driver's position; a driver a minute away brings the "nearly here" notification. */
    @Test
    public void n4_driverTracking() throws Exception {
        HomeActivity home = openHome("n4@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        assertTrue(await(() -> "Your taxi is nearly here".equals(notificationTitle(1)), 5000));
        assertEquals(35.684, machine().getStateData().getDriverLocation().latitude, 0.001);
    }

    // N5
    /** The booking service is in the foreground with its notification while the request waits, and stops once a driver takes the job. */
    @Test
    public void n5_bookingService() throws Exception {
        HomeActivity home = openHome("n5@example.com", null);
        requestTaxi(home);
        Service booking = services.get(BookingService.class.getName()).get();
        assertEquals("Requesting your ride…", shadowOf(booking).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        advanceTo(256);
        assertTrue(await(() -> shadowOf(booking).isForegroundStopped() && shadowOf(booking).isStoppedBySelf(), 15000));
    }

    // N6
    /** After a network change the receiver, enabled while a driver is assigned, re-reads the order from the server. */
    @Test
    public void n6_connectivityChange() throws Exception {
        skipped.add(DriverTrackingService.class.getName());
        skipped.add(MessageReceiverService.class.getName());
        HomeActivity home = openHome("n6@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        server.advanceOrder(server.lastOrderId());
        await(() -> false, 1000);
        assertTrue(machine().isInState(256));
        deliver(new ConnectivityReceiver(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(await(() -> machine().isInState(512), 10000));
    }

    // N7
    /** In the arrived state the reminder alarm brings a notification and the home screen to the front. */
    @Test
    public void n7_arrivedReminder() throws Exception {
        HomeActivity home = openHome("n7@example.com", null);
        requestTaxi(home);
        advanceTo(256);
        advanceTo(512);
        AlarmManager alarms = (AlarmManager) TestHost.app().getSystemService(Context.ALARM_SERVICE);
        Intent reminder = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (HailoNotifications.CloseTaxiAlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                reminder = intent;
            }
        }
        shadowOf(TestHost.app()).clearNextStartedActivities();
        deliver(new HailoNotifications.CloseTaxiAlarmReceiver(), reminder);
        assertEquals("Your taxi has been waiting for " + reminder.getIntExtra("EXTRA_TAXI_ARRIVED_REMINDER_MINUTES", -1) + " min",
                notificationTitle(1));
        assertEquals(HomeActivity.class.getName(), shadowOf(TestHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- the app's steps, as the user takes them

    /** Signed in (with a card added through the app's AddCardTask when given), on the home screen with drivers near. */
    private HomeActivity openHome(String email, String cardNumber) throws Exception {
        TestHost.signIn(server, email);
        if (cardNumber != null) {
            (PAYPAL.equals(cardNumber) ? new AddCardTask(TestHost.app(), "test_add_card", "nonce-b8", email, null)
                    : new AddCardTask(TestHost.app(), "test_add_card", Long.parseLong(cardNumber), "1230", "123", "Aiko", "Mori", null)).execute();
            assertTrue(await(() -> !TestHost.app().getSettings().getAccountDetails().getCards().isEmpty(), 10000));
        }
        Intent next = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getNextStartedActivity();
        homeController = Robolectric.buildActivity(HomeActivity.class, next).setup();
        HomeActivity home = homeController.get();
        assertTrue(await(() -> isShown(home, R.id.button_pick_me_up) && TestHost.app().getCache().getDriverCount() > 0, 10000));
        return home;
    }

    /** Pick-me-up on the idle screen opens the confirm panel. */
    private void openConfirmPanel(HomeActivity home) throws Exception {
        home.findViewById(R.id.button_pick_me_up).performClick();
        assertTrue(await(() -> isShown(home, R.id.button_hailo_now) && home.findViewById(R.id.button_hailo_now).isEnabled(), 10000));
    }

    /** The confirm panel's primary button; the booking service runs until the request waits for a driver. */
    private void requestTaxi(HomeActivity home) throws Exception {
        openConfirmPanel(home);
        home.findViewById(R.id.button_hailo_now).performClick();
        assertTrue(await(() -> machine().isInState(128), 15000));
    }

    /** The stand-in's dispatcher moves the order one step; the app follows until the state is reached. */
    private void advanceTo(int state) throws Exception {
        server.advanceOrder(server.lastOrderId());
        assertTrue("state " + state, await(() -> machine().isInState(state), 20000));
    }

    /** "Where are you going?" in the confirm panel; the location screen answers with Roppongi Hills. */
    private void setDestination(HomeActivity home) throws Exception {
        home.findViewById(R.id.textview_set_destination).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SelectLocationActivity.class.getName(), request.intent.getComponent().getClassName());
        Intent result = new Intent().putExtra("extra_key_location",
                new HailoGeocodeAddress("Roppongi Hills, Minato, Tokyo", 35.6605, 139.7292));
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, result);
        await(() -> false, 1500);
    }

    /** The home screen's service type selector, as the user taps a type. */
    private void chooseServiceType(HomeActivity home, String label) throws Exception {
        assertTrue(await(() -> TestHost.viewWithText(home.findViewById(R.id.service_type_container), label) != null, 5000));
        clickText(home.findViewById(R.id.service_type_container), label);
    }

    /** The tip slider tapped at three quarters (after the tip button, and then Done, for the plain slider). */
    private void setTip(HomeActivity home, boolean prominent, ViewSeekbar slider) throws Exception {
        if (!prominent) {
            home.findViewById(R.id.tip_button).performClick();
        }
        assertTrue(await(() -> slider.isShown() && slider.getWidth() > 0, 5000));
        View thumb = slider.findViewById(R.id.draggable_view);
        float x = slider.getWidth() * 3 / 4f;
        float y = thumb.getTop() + thumb.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        if (!prominent) {
            home.findViewById(R.id.done_button).performClick();
        }
    }

    // ---- the host's part

    private OrderStateMachine machine() {
        return TestHost.app().getStateManager();
    }

    /**
     * The booking service waits with SystemClock.sleep, which Robolectric turns into a jump of its
     * clock (the request would time out at once): here it waits in real time, and await moves the
     * clock along with real time.
     */
    @Implements(SystemClock.class)
    public static class RealSleepClock extends ShadowPausedSystemClock {
        /** Raised at the end of a test: sleeps under way end at once. */
        static volatile int generation;

        @Implementation
        protected static void sleep(long millis) {
            int started = generation;
            long end = System.currentTimeMillis() + millis;
            try {
                while (System.currentTimeMillis() < end && generation == started) {
                    Thread.sleep(Math.min(20, Math.max(1, end - System.currentTimeMillis())));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs the main looper, its frames and delayed messages, in step with real time, and the
     * services started meanwhile, until the condition holds or the time is up.
     */
    private boolean await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            runStartedServices();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Robolectric only records startService: the services started so far run here, one instance each. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        for (Intent intent; (intent = shadowOf(TestHost.app()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!skipped.contains(name)) {
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /**
     * Robolectric does not pass broadcasts to receivers declared in the manifest: the receiver,
     * enabled as the app left it, gets the intent here as the system would pass it.
     */
    private static void deliver(BroadcastReceiver receiver, Intent intent) {
        ComponentName component = new ComponentName(TestHost.app(), receiver.getClass());
        assertTrue(TestHost.app().getPackageManager().getComponentEnabledSetting(component)
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        receiver.onReceive(TestHost.app(), intent);
    }

    /** A call to the stand-in's API as the customer's other devices make it; the answer's JSON. */
    private JsonObject call(String verb, String path, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        boolean get = "GET".equals(verb);
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiUrl() + path + (get ? "?" + query : ""))
                .openConnection();
        if (!get) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(query.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    // ---- the screen

    private static boolean isShown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** Clicks the view showing this text, or the nearest ancestor that takes clicks. */
    private void clickText(View root, String text) throws Exception {
        View view = TestHost.viewWithText(root, text);
        assertTrue("no " + text, view != null);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        await(() -> false, 200);
    }

    private static boolean dialogShowing(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && TestHost.viewWithText(dialog.getWindow().getDecorView(), text) != null;
    }

    /** Clicks the view showing this text in the dialog on top. */
    private void clickInDialog(String text) throws Exception {
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** The visible texts, one a line. */
    private static String texts(Activity activity) {
        StringBuilder b = new StringBuilder();
        texts(activity.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void texts(View view, StringBuilder b) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            b.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), b);
            }
        }
    }

    /** Title of the app's status-bar notification with this id, or null. */
    private static String notificationTitle(int id) {
        NotificationManager manager = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
