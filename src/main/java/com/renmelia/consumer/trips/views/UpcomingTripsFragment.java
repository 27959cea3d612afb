/*
 * Lists the account's upcoming trips in a month-sectioned list with pinned headers, or an empty
 * view when none exist. Trips are loaded from the trip store on a background task each time the
 * fragment resumes and again whenever the prebook-trips-changed local broadcast arrives while it
 * is resumed. Loaded trips are sorted and their ids kept, so a tap opens UpcomingTripPagerActivity
 * with the whole id list in list order plus the tapped trip's reference. An optional button hands
 * a "create prebook" result back to the host activity and closes it.
 */
package com.renmelia.consumer.trips.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.renmelia.async.task.BackgroundTask;
import com.renmelia.consumer.R;
import com.renmelia.consumer.adapters.TripSectionedAdapter;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.fragments.BaseFragment;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.TripSorter;

import java.util.List;

import org.json.JSONObject;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class UpcomingTripsFragment extends BaseFragment {
    
    private PinnedHeaderListView tripListView;
    private TripSectionedAdapter tripAdapter;
    private View emptyView;
    
    private String[] tripIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.startPreBooksCleaner();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.upcoming_trips_fragment_layout, container, false);

        tripListView = (PinnedHeaderListView) findView(view, R.id.trip_listview);
        emptyView = findView(view, R.id.no_upcoming_trips);

        // The prebook button and its divider stay hidden unless prebooking is enabled and no job
        // is in progress.
        if (AppUtils.isPrebookingEnabled(app) && !stateMachine.isJobInProgress()) {
            findView(view, R.id.divider_prebook).setVisibility(View.VISIBLE);
            final View prebookButton = findView(view, R.id.button_prebook);
            prebookButton.setVisibility(View.VISIBLE);
            prebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result is set before finish so the caller receives it; the tracking call
                    // still runs because finish only schedules closing.
                    getActivity().setResult(Activity.RESULT_OK,
                            new Intent().putExtra("extra_key_create_prebook", true));
                    getActivity().finish();
                    final JSONObject data = MixpanelTracker.buildProperties("Drivers",
                            cache.getDriverCount(), "Eta", cache.getServiceType());
                    MixpanelTracker.track(app, "Book for Later Trips Button Clicked", data);
                }
            });
        }

        tripListView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
            @Override
            public void onSectionClick(AdapterView<?> parent, View v, int section, long id) {}

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int section, int position, long id) {
                final Trip trip = (Trip) tripAdapter.getItem(section, position);
                MixpanelTracker.track(app, "PB View Details", null);

                final Intent intent = new Intent(getActivity(), UpcomingTripPagerActivity.class);
                // tripIds comes from the latest load, in the same sorted order as the list, so
                // swiping in the pager follows the list.
                intent.putExtra("extra_key_ids", tripIds);
                intent.putExtra("extra_key_selected", trip.getReference());
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads before registering, so a change made while paused, when no broadcast is received,
        // is still picked up.
        loadTrips();
        broadcastManager.registerReceiver(tripsChangedReceiver,
                new IntentFilter("com.renmelia.consumer.broadcast.db_prebook_trips_change"));
    }

    @Override
    public void onPause() {
        super.onPause();
        broadcastManager.unregisterReceiver(tripsChangedReceiver);
    }

    private void loadTrips() {
        new LoadTripsTask().execute();
    }

    private BroadcastReceiver tripsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadTrips();
        }
    };

    private class LoadTripsTask extends BackgroundTask<Void, Void, List<Trip>> {

        @Override
        protected List<Trip> doInBackground(Void... params) {
            return app.getTripStore().loadUpcomingTrips(
                    store.getAccountIdOrDefault());
        }

        @Override
        protected void onPostExecute(List<Trip> result) {
            // The result can arrive after the fragment was detached, when its views and activity
            // can no longer be used.
            if (isAdded()) {
                if (result != null && result.size() > 0) {
                    tripListView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);

                    TripSorter.sortTrips(result, 0);

                    tripIds = TripSorter.tripIds(result);

                    // The footer is added only once, on the first non-empty load, and before
                    // setAdapter; later loads regroup the existing adapter by month.
                    if (tripAdapter == null) {
                        tripAdapter = new TripSectionedAdapter(getActivity(), result);
                        tripListView.addFooterView(LayoutInflater.from(
                                getActivity()).inflate(R.layout.trips_list_footer, tripListView, false));
                        tripListView.setAdapter(tripAdapter);
                    } else {
                        tripAdapter.groupTripsByMonth(result);
                        tripAdapter.notifyDataSetChanged();
                    }

                } else {
                    // tripIds keeps its previous value here, but the list is hidden so no item can
                    // be tapped.
                    tripListView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
