/*
 * Loads the account's trips on each resume and shows them grouped by month, or an empty text.
 * LoadTripsTask waits on a background thread until the customer store fills a ValueHolder and
 * counts down a latch. onPostExecute then sorts the list on the UI thread and either builds the
 * sectioned adapter or regroups the existing one. The click listener reads trips from that
 * adapter, so rows can only be tapped once a non-empty load has set it.
 */
package com.renmelia.consumer.trips.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.renmelia.async.task.BackgroundTask;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.activities.LostItemActivity;
import com.renmelia.consumer.adapters.TripSectionedAdapter;
import com.renmelia.consumer.persistence.ValueHolder;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.utils.TripSorter;
import com.renmelia.utils.FileLogger;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

/**
 * Lost property's "all trips": lists all past trips from the local DB by month. Tapping a trip
 * opens LostItemActivity for it, which loads that trip by its reference.
 */
public class TripListActivity extends BaseActivity {

    private static final String TAG = TripListActivity.class.getSimpleName();

    private PinnedHeaderListView tripListView;
    private TextView emptyText;
    /**
     * Null until the first non-empty load, then reused by every later load.
     */
    private TripSectionedAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_list_layout);
        getSupportActionBar().setTitle(R.string.choose_your_trip);

        tripListView = findView(R.id.trip_listview);
        emptyText = findView(R.id.no_past_trips);

        tripListView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int section, int position, long id) {
                // Section and position index the adapter's month groups, not a flat list.
                Trip trip = (Trip) adapter.getItem(section, position);
                Intent intent = new Intent(TripListActivity.this, LostItemActivity.class);
                intent.putExtra("extra_key_reference", trip.getReference());
                startActivity(intent);
            }

            @Override
            public void onSectionClick(AdapterView<?> parent, View view, int section, long id) {}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on every resume, so trips deleted or added meanwhile show up.
        new LoadTripsTask().execute(new Void[0]);
    }

    private class LoadTripsTask extends BackgroundTask<Void, Void, List<Trip>> {

        @Override
        protected List<Trip> doInBackground(Void... params) {
            // The store call counts this latch down once the holder is filled, so this thread
            // blocks until the store has answered.
            CountDownLatch latch = new CountDownLatch(1);
            ValueHolder<List<Trip>> holder = new ValueHolder<List<Trip>>();
            // RideType.ALL asks for every ride type, for the signed-in account or the default id.
            application.getCustomerStore().getTripsByRideType(preferences.getAccountIdOrDefault(),
                    Trip.RideType.ALL.getId(), latch, holder);
            try {
                latch.await();
            } catch (InterruptedException e) {
                FileLogger.logWarn(TAG, "loading Trips from DB - interrupted!");
                // A null result goes on to onPostExecute like an empty list.
                return null;
            }
            return holder.value;
        }

        @Override
        protected void onPostExecute(List<Trip> result) {
            // The load may end after the activity has begun closing; its views are then left
            // alone.
            if (isFinishing()) {
                return;
            }
            if (result != null && result.size() > 0) {
                tripListView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                // Month sections need the list in local time order.
                TripSorter.sortTrips(result, 1);
                // The first load creates the adapter with the list; later loads regroup the same
                // adapter by month and ask the list to redraw.
                if (adapter == null) {
                    adapter = new TripSectionedAdapter(TripListActivity.this, result);
                    tripListView.setAdapter(adapter);
                } else {
                    adapter.groupTripsByMonth(result);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // An interrupted or failed load shows the empty state as well.
                tripListView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }
}
