/*
 * Robolectric tests for choosing pickup and destination places against the stub API server, with
 * the device placed in Tokyo. Most tests call startHome to sign in and open the home screen, then
 * openFromConfirmPanel to click a pickup or destination row, and then build the
 * SelectLocationActivity from the intent that row started. The chosen result goes back to home
 * through destinationAfter or receiveResult, and the test reads what home shows. The helpers find
 * rows and labels by their visible text, and each click idles the main looper so the posted work
 * runs before the assertions.
 */
package com.renmelia.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.TestHost;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.activities.LauncherActivity;
import com.renmelia.consumer.activities.RefineLocationActivity;
import com.renmelia.consumer.activities.SearchAddressActivity;
import com.renmelia.consumer.activities.SelectLocationActivity;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.persistence.RecentLocation;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.entities.HailoGeocodeAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

import apistub.ApiStubServer;

/** Destinations and places (jobs H1–H7). */
@RunWith(RobolectricTestRunner.class)
public class PlacesJobsTest {

    /**
     * Started fresh in setUp for every test; h1_placeDetailsErrorShowsDialog stops it partway
     * through so the next request fails.
     */
    private ApiStubServer server;
    /**
     * Null until startHome or h7_starSignedOutOpensSignIn sets it; once set, startHome returns at
     * once, so a test keeps one home screen.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        // The pickup is found from this location, and the tests expect Tokyo names such as Tokyo
        // Station nearby.
        TestHost.setLocation(TestHost.TOKYO_LAT, TestHost.TOKYO_LNG);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including one that has already stopped the server.
        server.stop();
        TestHost.newProcess();
    }

    /** H1: typing part of a street name lists the gazetteer's address; choosing it sets the destination. */
    @Test
    public void h1_searchByTyping() throws Exception {
        // Also signs in and opens home through startHome if no test step has done so yet.
        Intent intent = openFromConfirmPanel(R.id.textview_set_destination);
        SelectLocationActivity select = open(SelectLocationActivity.class, intent);
        ((EditText) select.findViewById(R.id.edittext_search)).setText("Ginz");
        ListView list = select.findViewById(R.id.listview_destinations_search);
        // Search results come in asynchronously, so the check is polled for up to 8000 ms until
        // the Ginza row appears.
        assertTrue(TestHost.runUntil(() -> rowWith(list, "4-6-16 Ginza") >= 0, 8000));
        // clickRow idles the main looper, so the selection is handled before isFinishing is
        // checked.
        clickRow(list, rowWith(list, "4-6-16 Ginza"));
        assertTrue(select.isFinishing());
        String destination = destinationAfter(select, intent);
        assertTrue(destination, destination.contains("Ginza"));
    }

    /** H1 check: when the place details cannot be had, an error dialog is shown and nothing is chosen. */
    @Test
    public void h1_placeDetailsErrorShowsDialog() throws Exception {
        Intent intent = openFromConfirmPanel(R.id.textview_set_destination);
        SelectLocationActivity select = open(SelectLocationActivity.class, intent);
        ((EditText) select.findViewById(R.id.edittext_search)).setText("Tokyo Tow");
        ListView list = select.findViewById(R.id.listview_destinations_search);
        // Waits until the "places" section header is listed; the place results follow it.
        assertTrue(TestHost.runUntil(() -> rowWith(list, select.getString(R.string.places)) >= 0, 8000));
        // Stopping the server before the click makes the place-details request fail.
        server.stop();
        // Header index + 1 is the first place under the header, for example header at 2 gives row
        // 3.
        clickRow(list, rowWith(list, select.getString(R.string.places)) + 1);
        assertTrue(TestHost.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), select.getString(R.string.android_error_client)) != null, 8000));
        // The screen staying open shows that no location was returned.
        assertFalse(select.isFinishing());
    }

    /** H2: choosing the pickup, the places near it are listed; one is picked. */
    @Test
    public void h2_pickNearbyPlace() throws Exception {
        Intent intent = openFromConfirmPanel(R.id.textview_pickup_address);
        SelectLocationActivity select = open(SelectLocationActivity.class, intent);
        // With no text typed, the pickup screen lists the places near the pickup.
        assertTrue(TestHost.runUntil(() -> shown(select, "Tokyo Station") != null, 8000));
        click(shown(select, "Tokyo Station"));
        assertTrue(select.isFinishing());
        Intent result = shadowOf(select).getResultIntent();
        // A place from the nearby list comes back flagged for geocoding, with its name kept in the
        // "refinement" field.
        assertTrue(result.getBooleanExtra("extra_key_needs_geocoding", false));
        assertEquals("Tokyo Station", ((HailoGeocodeAddress) result.getParcelableExtra("extra_key_location")).getField("refinement"));
    }

    /** H3: home is set from the places list through the address search, then picked as the destination. */
    @Test
    public void h3_setHomeAndPick() throws Exception {
        Intent intent = openFromConfirmPanel(R.id.textview_set_destination);
        SelectLocationActivity select = open(SelectLocationActivity.class, intent);
        // The set-home entry starts the address search instead of finishing the screen.
        click(shown(select, select.getString(R.string.set_home)));
        Intent searchIntent = shadowOf(select).getNextStartedActivity();
        assertEquals(SearchAddressActivity.class.getName(), searchIntent.getComponent().getClassName());
        SearchAddressActivity search = open(SearchAddressActivity.class, searchIntent);
        ((EditText) search.findViewById(R.id.edittext_search)).setText("Shibakoen");
        ListView list = search.findViewById(R.id.listview_destinations_search);
        assertTrue(TestHost.runUntil(() -> rowWith(list, "Shibakoen") >= 0, 8000));
        clickRow(list, rowWith(list, "Shibakoen"));
        // Robolectric does not carry results between activities built on their own, so the
        // search's result code and intent are handed to select by hand.
        shadowOf(select).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The condition is never true, so this simply runs pending work for 300 ms while the new
        // home is stored; the false return is ignored.
        TestHost.runUntil(() -> false, 300);

        // With home now set, the list shows a home entry, and picking it makes home's string the
        // destination.
        click(shown(select, select.getString(R.string.home)));
        assertTrue(select.isFinishing());
        assertEquals(select.getString(R.string.home), destinationAfter(select, intent));
    }

    /** H4: a recent pickup is starred from its menu, then picked from the saved list. */
    @Test
    public void h4_starRecentAndPick() throws Exception {
        startHome();
        // The recent must be stored before the select screen opens, so that its list includes it.
        RecentLocation recent = recordPickupAsRecent();
        Intent intent = openFromConfirmPanel(R.id.textview_pickup_address);
        SelectLocationActivity select = open(SelectLocationActivity.class, intent);
        assertTrue(TestHost.runUntil(() -> shown(select, select.getString(R.string.recent_locations)) != null, 5000));
        // rowOf climbs from the title text to its clickable row; the overflow indicator sits
        // inside that row.
        View row = rowOf(shown(select, recent.getTitle(TestHost.app())));
        click(row.findViewById(R.id.more_indicator));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener with the save_place item directly, as if that menu entry had
        // been tapped.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.save_place));
        TestHost.runUntil(() -> false, 300);
        // Reads favorites for the same account and city that recordPickupAsRecent used; the
        // starred recent must be the only one.
        List<RecentLocation> saved = TestHost.app().getLocationStore().getFavorites(accountId(), cityCode());
        assertEquals(1, saved.size());

        click(rowOf(shown(select, recent.getTitle(TestHost.app()))));
        assertTrue(select.isFinishing());
        assertEquals(recent.getAddress().getFormattedAddress(),
                ((HailoGeocodeAddress) shadowOf(select).getResultIntent()
                        .getParcelableExtra("extra_key_location")).getFormattedAddress());
    }

    /** H5: the airports tab shows the airport with its fare from the pickup; it is chosen. */
    @Test
    public void h5_airportWithFare() throws Exception {
        Intent intent = openFromConfirmPanel(R.id.textview_set_destination);
        SelectLocationActivity select = open(SelectLocationActivity.class, intent);
        ((ViewPager) select.findViewById(R.id.view_pager)).setCurrentItem(1);
        // The fare loads after the name, and priceOf returns "" until the price view is visible
        // with text.
        assertTrue(TestHost.runUntil(() -> priceOf(select, "Haneda Airport").length() > 0, 8000));
        click(shown(select, "Haneda Airport"));
        String destination = destinationAfter(select, intent);
        assertTrue(destination, destination.contains("Haneda Airport"));
    }

    /** H6: the train stations tab shows the station with its fare from the pickup; it is chosen. */
    @Test
    public void h6_stationWithFare() throws Exception {
        Intent intent = openFromConfirmPanel(R.id.textview_set_destination);
        SelectLocationActivity select = open(SelectLocationActivity.class, intent);
        ((ViewPager) select.findViewById(R.id.view_pager)).setCurrentItem(2);
        assertTrue(TestHost.runUntil(() -> priceOf(select, "Tokyo Station").length() > 0, 8000));
        click(shown(select, "Tokyo Station"));
        String destination = destinationAfter(select, intent);
        assertTrue(destination, destination.contains("Tokyo Station"));
    }

    /** H7: the pickup bar opens the refine screen; the building number is kept and the pickup starred. */
    @Test
    public void h7_refinePickup() throws Exception {
        startHome();
        // Tapping the pickup bar on home starts the refine screen.
        home.findViewById(R.id.place_info_container).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(RefineLocationActivity.class.getName(), intent.getComponent().getClassName());
        RefineLocationActivity refine = Robolectric.buildActivity(RefineLocationActivity.class, intent).setup().get();
        ((EditText) refine.findViewById(R.id.edittext_building_number)).setText("12");
        refine.findViewById(R.id.favorite_button).performClick();
        // The submit view is in the action bar, so it is looked up from the window's decor view.
        refine.getWindow().getDecorView().findViewById(R.id.actionbar_submit_view).performClick();
        assertTrue(refine.isFinishing());
        Intent result = shadowOf(refine).getResultIntent();
        shadowOf(home).receiveResult(intent, shadowOf(refine).getResultCode(), result);
        TestHost.runUntil(() -> false, 300);
        // The typed building number "12" ends up both as the place-around text and as the pickup's
        // NUMBER field.
        assertEquals("12", stateData().getPlaceAround());
        assertEquals("12", stateData().getPickupAddress().getField(HailoGeocodeAddress.NUMBER));
        List<RecentLocation> saved = TestHost.app().getLocationStore().getFavorites(accountId(), cityCode());
        assertEquals(1, saved.size());
        // The result intent carries the id of the favorite that the star created.
        assertEquals(saved.get(0).getId(), result.getStringExtra("extra_key_result_favorite_id"));
    }

    /** H7 check: signed out, starring the pickup opens the sign-in screens instead. */
    @Test
    public void h7_starSignedOutOpensSignIn() throws Exception {
        // There is no signIn here, so the launcher sends the app on signed out; home is set
        // directly because startHome would sign in.
        Intent next = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getNextStartedActivity();
        home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Waits for a pickup address so that the refine screen has one to star.
        assertTrue(TestHost.runUntil(() -> stateData().getPickupAddress() != null, 8000));
        home.findViewById(R.id.place_info_container).performClick();
        RefineLocationActivity refine = Robolectric.buildActivity(RefineLocationActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        refine.findViewById(R.id.favorite_button).performClick();
        Intent auth = shadowOf(refine).getNextStartedActivity();
        // The expected sign-in screen comes from AppUtils for the current settings.
        assertEquals(AppUtils.getAuthActivityClass(TestHost.app().getSettings()).getName(), auth.getComponent().getClassName());
        assertEquals(0, TestHost.app().getLocationStore().getFavoriteCount());
    }

    /** H1 check: in the set-home search, the recent places give way to matches and come back when nothing matches. */
    @Test
    public void h1_noMatchShowsRecents() throws Exception {
        startHome();
        RecentLocation recent = recordPickupAsRecent();
        SelectLocationActivity select = open(SelectLocationActivity.class, openFromConfirmPanel(R.id.textview_set_destination));
        click(shown(select, select.getString(R.string.set_home)));
        SearchAddressActivity search = open(SearchAddressActivity.class, shadowOf(select).getNextStartedActivity());
        ListView list = search.findViewById(R.id.listview_destinations_search);
        EditText field = search.findViewById(R.id.edittext_search);
        field.setText("Gin");
        // While "Gin" matches, the Ginza row shows and the recent's row is gone.
        assertTrue(TestHost.runUntil(() -> rowWith(list, "Ginza") >= 0 && rowWith(list, recent.getTitle(TestHost.app())) < 0, 8000));
        // "Qzx" is expected to match nothing, so the list should fall back to recents.
        field.setText("Qzx");
        assertTrue(TestHost.runUntil(() -> rowWith(list, "Ginza") < 0, 8000));
        // Two rows: the recent-locations header at 0 and the single recorded recent at 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(0, rowWith(list, search.getString(R.string.recent_locations)));
        assertEquals(1, rowWith(list, recent.getTitle(TestHost.app())));
    }

    // ---- helpers

    /** Signed in, the home screen open with its pickup address found. */
    private void startHome() throws Exception {
        if (home != null) {
            return;
        }
        // Signing in before the launcher is built lets the launcher go on to the home screen
        // signed in.
        TestHost.signIn(server, "places@example.com");
        Intent next = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getNextStartedActivity();
        home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Both conditions are needed: the confirm panel opens from the pick-me-up button, which
        // must be enabled, and its rows show the pickup.
        assertTrue(TestHost.runUntil(() -> stateData().getPickupAddress() != null
                && home.findViewById(R.id.button_pick_me_up).isEnabled(), 8000));
        // Runs pending work for another 1000 ms; the result is ignored.
        TestHost.runUntil(() -> false, 1000);
    }

    /** Opens the confirm panel ("Set pickup") and clicks one of its address rows; returns the intent started. */
    private Intent openFromConfirmPanel(int rowId) throws Exception {
        startHome();
        // While the panel's row is not in the view tree, pressing pick-me-up brings the panel up;
        // later calls in the same test skip this.
        if (home.findViewById(rowId) == null) {
            home.findViewById(R.id.button_pick_me_up).performClick();
            // The wait is not asserted; if the row never appears, the click below fails.
            TestHost.runUntil(() -> home.findViewById(rowId) != null, 5000);
        }
        home.findViewById(rowId).performClick();
        // Taking the next started activity also removes it from the shadow's queue.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectLocationActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Hands the chosen location back to the confirm panel; returns the destination it shows. */
    private String destinationAfter(Activity select, Intent intent) throws Exception {
        // Delivers select's result code and intent to home as the result for the intent home had
        // started.
        shadowOf(home).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        TestHost.runUntil(() -> false, 300);
        return ((TextView) home.findViewById(R.id.textview_destination_address)).getText().toString();
    }

    /** The pickup the app geocoded, kept as a recent place the way the state machine keeps it on a driver's accept. */
    private RecentLocation recordPickupAsRecent() throws Exception {
        // The pickup comes from state data, so home must already have found it; the timestamp is
        // in whole seconds (millis / 1000).
        RecentLocation recent = RecentLocation.create(accountId(), cityCode(), System.currentTimeMillis() / 1000, 200,
                false, true, stateData().getPickupAddress());
        // Asks the store for all locations, then waits for isReady, so the recent is added only
        // once the store reports ready.
        TestHost.app().getLocationStore().getAllLocations(accountId(), cityCode());
        assertTrue(TestHost.runUntil(() -> TestHost.app().getLocationStore().isReady(), 5000));
        TestHost.app().getLocationStore().addOrUpdateRecent(recent);
        return recent;
    }

    private static StateData stateData() {
        return TestHost.app().getStateManager().getStateData();
    }

    private static String accountId() {
        return TestHost.app().getSettings().getAccountIdOrDefault();
    }

    private static String cityCode() {
        return CityRegistry.getInstance(TestHost.app()).getCityCode();
    }

    /**
     * setup() takes the activity through create, start and resume until it is visible, using the
     * given intent.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lays the screen out (the paused looper draws no frames) and finds the shown text, or null. */
    private static TextView shown(Activity activity, String text) {
        // The decor view is measured exactly at 1080×1920 and laid out at that size before it is
        // searched.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return find(decor, text);
    }

    private static TextView find(View view, String text) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches any substring; the first match in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The price shown in the row of a place, or "" while none is shown. */
    private static String priceOf(Activity activity, String place) {
        TextView name = shown(activity, place);
        // The price is looked up inside the name's clickable row; with no name, there is no price.
        TextView price = name == null ? null : rowOf(name).findViewById(R.id.text_price);
        // A price view that exists but is hidden counts as no price.
        return price == null || price.getVisibility() != View.VISIBLE ? "" : price.getText().toString();
    }

    /** The clickable row around a view. */
    private static View rowOf(View view) {
        // Returns the view itself when it already has a click listener; otherwise climbs its
        // parents until one does.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void click(View view) {
        // Any view inside a row clicks the whole row; idling the main looper then runs whatever
        // the click posted.
        rowOf(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Index of the first list row whose texts contain text, or -1. */
    private static int rowWith(ListView list, String text) {
        // Each row is built fresh from the adapter with no convertView, so the search does not
        // depend on what the ListView has laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (find(list.getAdapter().getView(i, null, list), text) != null) {
                return i;
            }
        }
        return -1;
    }

    private static void clickRow(ListView list, int position) {
        // The item click goes through the list's listener with a freshly built row view, its
        // position and its adapter id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
