/*
 * Shows the user's upcoming trips as swipeable pages, one UpcomingTripFragment per trip id, and
 * lets a trip be edited in a confirm panel that slides over the pager. The id list and the
 * selected id come from the launching intent or from saved state, and are written back in
 * onSaveInstanceState. The confirm panel's presence is detected only through a back-stack entry
 * tagged "TAG_FRAGMENT_CONFIRM_PANEL", and the title, up icon, back key and note menu item all
 * switch on that check. When a trip's reference changes, the trips are reloaded from the store in
 * the background and the adapter is rebuilt if the sorted id order differs.
 */
package com.renmelia.consumer.trips.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.async.task.BackgroundTask;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.entities.BookingDetails;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.fragments.Home2BottomConfirmFragment;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.utils.FragmentBackStackUtils;
import com.renmelia.consumer.utils.TripSorter;

import java.util.Arrays;
import java.util.List;

public class UpcomingTripPagerActivity extends BaseActivity implements UpcomingTripFragment.UpcomingTripListener {

    @SuppressWarnings("unused")
    private static final String TAG = UpcomingTripPagerActivity.class.getSimpleName();

    private ViewPager pager;

    private String selectedId;
    private String[] tripIds;
    private TripPagerAdapter adapter;

    /**
     * Refreshes title, up icon and menu whenever the confirm panel is pushed or popped; attached
     * only between onResume and onPause.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener =
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    updateTitleAndMenu();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.trips_pager_layout);

        getSupportActionBar().setTitle(R.string.prebook);

        // A fresh launch reads the intent extras; a re-creation uses the values saved in
        // onSaveInstanceState, so ids renamed by onReferenceChanged survive rotation.
        if (savedInstanceState == null) {
            tripIds = getIntent().getStringArrayExtra("extra_key_ids");
            selectedId = getIntent().getStringExtra("extra_key_selected");
        } else {
            tripIds = savedInstanceState.getStringArray("save_key_ids");
            selectedId = savedInstanceState.getString("save_key_selected");
        }

        pager = (ViewPager) findView(R.id.pager);
        pager.setAdapter(adapter = new TripPagerAdapter(getSupportFragmentManager(), tripIds));
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {}
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
            @Override
            public void onPageSelected(int index) {
                // Keeps selectedId in step with swipes, so the note screen and state saving use
                // the trip on screen.
                selectedId = tripIds[index];
            }
        });
        // If selectedId is not among tripIds, indexOf gives -1 and ViewPager falls back to the
        // first page, and selectedId follows it.
        pager.setCurrentItem(Arrays.asList(tripIds).indexOf(selectedId));
        // Guards the array access when the intent carried no ids; getCurrentItem would then be 0
        // on an empty array.
        if (tripIds.length > 0) {
            selectedId = tripIds[pager.getCurrentItem()];
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("save_key_ids", tripIds);
        outState.putString("save_key_selected", selectedId);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_upcoming_trip, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The return value of super is ignored; returning true always shows the menu.
        super.onPrepareOptionsMenu(menu);

        final MenuItem noteItem = menu.findItem(R.id.menu_note);
        if (noteItem != null) {
            // The note item is hidden while the confirm panel is open, since the up button then
            // acts as a close button.
            noteItem.setVisible(!isConfirmPanelShown());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Up closes the confirm panel when it is open; otherwise it falls through to the base
        // handling.
        case android.R.id.home:
            if (isConfirmPanelShown()) {
                dismissConfirmPanel();
                return true;
            }
            break;
        case R.id.menu_note:
            openTripNote();
            return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called here as well as from the listener, because back-stack changes made while paused
        // are not reported to it.
        updateTitleAndMenu();
        
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onBackPressed() {
        if (isConfirmPanelShown()) {
            dismissConfirmPanel();
        } else {
            super.onBackPressed();
        }
    }

    private void openTripNote() {
        final Intent intent = new Intent(this, TripNoteActivity.class);
        intent.putExtra("extra_key_reference", selectedId);
        startActivity(intent);
    }

    private boolean isConfirmPanelShown() {
        return FragmentBackStackUtils.hasBackStackEntry(getSupportFragmentManager(),
                "TAG_FRAGMENT_CONFIRM_PANEL");
    }

    private void updateTitleAndMenu() {
        getSupportActionBar().setTitle(
                isConfirmPanelShown() ? R.string.edit_prebook : R.string.prebook);
        // Passing 0 restores the theme's default up indicator once the panel is gone.
        getSupportActionBar().setHomeAsUpIndicator(
                isConfirmPanelShown() ? R.drawable.ic_close_white_24dp : 0);
        supportInvalidateOptionsMenu();
    }

    /**
     * Only asks the panel to collapse; if no fragment carries the tag, nothing happens.
     */
    private void dismissConfirmPanel() {
        final Home2BottomConfirmFragment confirmFragment = (Home2BottomConfirmFragment)
                getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_CONFIRM_PANEL");

        if (confirmFragment != null) {
            confirmFragment.collapsePanel();
        }
    }

    /**
     * Replaces the confirm container with an edit panel for this trip, pushed on the back stack
     * under the tag that isConfirmPanelShown looks for, which in turn fires backStackListener. The
     * shared stateData place is cleared and its pickup set from the trip, while the fragment is
     * built with global state off. commitAllowingStateLoss lets the commit go ahead even after the
     * activity's state was saved.
     */
    @Override
    public void onPrebookEditRequested(Trip trip, OrderDetails orderDetails) {
        final BookingDetails bookingDetails = BookingDetails.createFromTrip(application, trip,
                orderDetails);

        stateData.setPlaceAround((String) null, (LatLng) null);
        stateData.setPickupAddress(bookingDetails.getPickupAddress());

        final Home2BottomConfirmFragment confirmFragment = new Home2BottomConfirmFragment.ConfirmFragmentBuilder()
                .setBookingDetails(bookingDetails)
                .setDelegateGeoRequests(false)
                .setUseGlobalState(false)
                .setEditingTrip(trip, orderDetails)
                .build();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.bottom_confirm_fragment_container,
                        confirmFragment, "TAG_FRAGMENT_CONFIRM_PANEL")
                .addToBackStack("TAG_FRAGMENT_CONFIRM_PANEL")
                .commitAllowingStateLoss();

        MixpanelTracker.track(application, "Prebook Edit Clicked", null);
    }

    /**
     * Matches are case-insensitive. The array is edited in place and the same array is handed back
     * to the adapter, so notifyDataSetChanged sees the new id before the store reload finishes.
     */
    @Override
    public void onReferenceChanged(String oldReference, String newReference) {
        if (selectedId.equalsIgnoreCase(oldReference)) {
            selectedId = newReference;
        }

        for (int i = 0; i < tripIds.length; i++) {
            if (tripIds[i].equalsIgnoreCase(oldReference)) {
                tripIds[i] = newReference;
            }
        }

        adapter.updateIds(tripIds);

        reloadTrips();
    }

    /**
     * Sorts with the same TripSorter call as the list screen, so page order matches the list
     * order. An empty or null result closes the pager, since no trip is left to show. For example,
     * ids [A, B, C] with B selected and a reload giving [A, C]: indexOf gives -1, the pager shows
     * A and selectedId becomes A.
     */
    public void reloadTrips() {
        new BackgroundTask<Void, Void, List<Trip>>() {
            @Override
            protected List<Trip> doInBackground(Void... params) {
                final List<Trip> trips = application.getTripStore()
                        .loadUpcomingTrips(preferences.getAccountIdOrDefault());
                TripSorter.sortTrips(trips, 0);
                return trips;
            }

            @Override
            protected void onPostExecute(List<Trip> trips) {
                if (trips == null || trips.isEmpty()) {
                    finish();
                    return;
                }

                final String[] ids = TripSorter.tripIds(trips);

                if (!Arrays.equals(tripIds, ids)) {
                    tripIds = ids;

                    final TripPagerAdapter old = adapter;
                    pager.setAdapter(adapter = new TripPagerAdapter(
                            getSupportFragmentManager(), tripIds));
                    pager.setCurrentItem(Arrays.asList(tripIds).indexOf(selectedId));
                    // Keeps selectedId on the shown page when the pager fell back to the first one.
                    selectedId = tripIds[pager.getCurrentItem()];
                    // The replaced adapter no longer holds any ids
                    old.updateIds(null);
                }
            }
        }.execute();
    }

    /**
     * FragmentPagerAdapter keys its cached fragments by getItemId, so hashing the trip id ties
     * each fragment to a trip rather than to a page position.
     */
    private static class TripPagerAdapter extends FragmentPagerAdapter {
        private String[] ids;

        public TripPagerAdapter(FragmentManager fm, String[] ids) {
            super(fm);
            this.ids = ids;
        }

        public void updateIds(String[] ids) {
            this.ids = ids;
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return ids[position].hashCode();
        }

        @Override
        public Fragment getItem(int position) {
            return UpcomingTripFragment.newInstance(ids[position], true);
        }

        @Override
        public int getCount() {
            // A null id array counts as no pages, which is how a replaced adapter is emptied.
            return ids != null ? ids.length : 0;
        }
    }
}
