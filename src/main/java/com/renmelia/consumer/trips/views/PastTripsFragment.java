/*
 * Lists the user's past trips from the local store, filtered by a ride-type spinner (all,
 * business, personal) and grouped into sections by a sectioned adapter. Each onResume and each
 * real change of spinner choice starts LoadTripsTask. That task blocks on a latch in the
 * background until the store fills a value holder. Back on the main thread it sorts the trips,
 * records their references in tripIds, and either builds the adapter and footer or regroups the
 * existing adapter. Tapping a trip opens the receipt pager with the whole id array and the chosen
 * trip's reference, and an empty result shows a message that matches the current ride type.
 */
package com.renmelia.consumer.trips.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelia.consumer.R;
import com.renmelia.consumer.adapters.TripSectionedAdapter;
import com.renmelia.consumer.fragments.BaseFragment;
import com.renmelia.consumer.persistence.ValueHolder;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.utils.TripSorter;
import com.renmelia.async.task.BackgroundTask;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class PastTripsFragment extends BaseFragment {

    private static final String TAG = PastTripsFragment.class.getSimpleName();

    private PinnedHeaderListView tripListView;
    /**
     * References of the listed trips, in sorted order. The array is passed whole to the receipt
     * pager along with the selected reference, and it is null until a load returns trips.
     */
    private String[] tripIds;
    private TripSectionedAdapter adapter;
    private TextView emptyText;
    /**
     * The current filter. The background task reads it when it queries the store, and the spinner
     * listener compares against it so that an unchanged selection does not reload.
     */
    private Trip.RideType rideType = Trip.RideType.ALL;
    private Spinner rideTypeSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.past_trips_fragment_layout, container, false);

        tripListView = (PinnedHeaderListView) findView(view, R.id.trip_listview);
        // A new list view needs its own adapter and footer on the next load.
        adapter = null;
        emptyText = (TextView) findView(view, R.id.no_past_trips);

        rideTypeSpinner = (Spinner) findView(view, R.id.spinner_ride_type);

        setupRideTypeSpinner();

        // The listener reads adapter and tripIds at click time, and both are set only by a load
        // that returned trips.
        tripListView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int section, int position, long id) {

                Trip selectedTrip = (Trip) adapter.getItem(section, position);
                Intent intent = new Intent(getActivity(), TripReceiptPagerActivity.class);
                intent.putExtra("extra_key_ids", tripIds);
                intent.putExtra("extra_key_selected", selectedTrip.getReference());
                startActivity(intent);
            }
            @Override
            public void onSectionClick(AdapterView<?> parent, View view, int section, long id) {}
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Load from DB (ensures the latest trips are loaded)
        loadTrips();
    }

    /**
     * Each call starts a separate task, which reads rideType when it runs in the background rather
     * than when it is created.
     */
    private void loadTrips() {
        new LoadTripsTask().execute(new Void[0]);
    }

    /**
     * The item order must match the position switch in onItemSelected: 0 is ALL, 1 is BUSINESS and
     * 2 is PERSONAL.
     */
    private void setupRideTypeSpinner() {
        List<String> items = new ArrayList<>(3);
        items.add(getString(R.string.all_trips));
        items.add(getString(R.string.business_trips));
        items.add(getString(R.string.personal_trips));

        ArrayAdapter<String> itemsArrayAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.item_past_trip_spinner_info, items);
        itemsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        rideTypeSpinner.setAdapter(itemsArrayAdapter);
        // Position 0 matches the initial rideType of ALL, so if the spinner reports this initial
        // selection, the ride type is unchanged and no extra load starts.
        rideTypeSpinner.setSelection(0);

        rideTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Trip.RideType newRideType = Trip.RideType.ALL;
                switch (position) {
                    case 0:
                        newRideType = Trip.RideType.ALL;
                        break;
                    case 1:
                        newRideType = Trip.RideType.BUSINESS;
                        break;
                    case 2:
                        newRideType = Trip.RideType.PERSONAL;
                        break;
                    default:
                        break;
                }
                // Only a real change reloads the list and shows a toast with the chosen label. For
                // example, picking position 1 while ALL is active sets BUSINESS, reloads and
                // toasts the business label.
                if (rideType != newRideType) {
                    rideType = newRideType;
                    loadTrips();
                    Toast.makeText(getActivity(), items.get(position), Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Keeps the list's order, so index i holds the reference of the i-th trip; an empty list gives
     * an empty array.
     */
    private String[] extractTripIds(List<Trip> trips) {
        String[] ids = new String[trips.size()];
        for (int i = 0; i < trips.size(); i++) {
            ids[i] = trips.get(i).getReference();
        }
        return ids;
    }

    /** Task to load trips from the DB */
    private class LoadTripsTask extends BackgroundTask<Void,Void,List<Trip>> {

        /**
         * Passes the latch and holder to the store's getTripsByRideType, then blocks this
         * background thread until the latch reaches zero before reading the holder. Returns null
         * if the wait is interrupted or the holder stays empty, and onPostExecute treats null the
         * same as an empty list.
         */
        @Override
        protected List<Trip> doInBackground(Void... params) {

            List<Trip> trips = null;

            CountDownLatch latch = new CountDownLatch(1);
            ValueHolder<List<Trip>> holder = new ValueHolder<List<Trip>>();
            app.getCustomerStore().getTripsByRideType(store.getAccountIdOrDefault(), rideType.getId(), latch, holder);
            try {
                latch.await();
            } catch (InterruptedException e) {
                FileLogger.logWarn(TAG, "loading Trips from DB - interrupted!");
                return trips;
            }
            if (holder.value != null) {
                trips = (List<Trip>)holder.value;
            }
            return trips;
        }

        /**
         * Runs on the main thread after the background load and switches between the list and the
         * empty message.
         */
        @Override
        protected void onPostExecute(List<Trip> result) {
            // The result is dropped if the fragment is no longer attached, since the activity and
            // views cannot be relied on then.
            if (isAdded()) {

                //If Trips Size > 0, then show the list of trips
                if (result != null && result.size() > 0) {
                    tripListView.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                    // Load the data on to the ListView
                    TripSorter.sortTrips(result, 1);
                    // The ids are taken after sorting, so tripIds follows the sorted order of the
                    // result list.
                    tripIds = extractTripIds(result);
                    // On the first load for this list view, the footer is added before setAdapter.
                    // Later loads regroup the new list into the same adapter and notify it, so the
                    // footer is added only once.
                    if (adapter == null) {
                        adapter = new TripSectionedAdapter(getActivity(), result);

                        tripListView.addFooterView(LayoutInflater.from(getActivity()).inflate(R.layout.trips_list_footer, tripListView, false));

                        tripListView.setAdapter(adapter);
                    } else {
                        adapter.groupTripsByMonth(result);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No trips present in the DB
                    // Show the empty text view
                    int stringResId = R.string.no_all_trips;
                    // The ALL message is the default, and the business and personal filters each
                    // replace it with their own string.
                    if (rideType == Trip.RideType.BUSINESS) {
                        stringResId = R.string.no_business_trips;
                    } else if (rideType == Trip.RideType.PERSONAL) {
                        stringResId = R.string.no_personal_trips;
                    }
                    tripListView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(stringResId);
                }
            }
        }
    }
}
