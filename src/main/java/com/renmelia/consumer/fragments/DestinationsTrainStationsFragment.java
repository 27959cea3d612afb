/*
 * Lists train stations from the local place store and returns the one the user taps as the
 * activity result. onCreateView loads cached stations, builds the adapter and registers
 * placesFaresReceiver. When a fare task broadcast arrives with the current task id and status 0,
 * the receiver reloads stations, stores fares in placesFares and sets a fresh adapter so rows can
 * show prices. updateVisibility ties the loading bar to the list: a null or empty station list
 * shows the spinner instead of rows. The receiver is registered per view and unregistered in
 * onDestroyView.
 */
package com.renmelia.consumer.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.entities.Places;
import com.renmelia.consumer.entities.Places.Place;
import com.renmelia.consumer.entities.Places.Place.PlaceCategory;
import com.renmelia.consumer.entities.PlacesFares;
import com.renmelia.consumer.entities.PlacesFares.PlaceFare;
import com.renmelia.consumer.entities.responses.PlacesFaresResponse;
import com.renmelia.consumer.services.requests.PlacesFaresTask;
import com.renmelia.consumer.utils.PriceFormatter;
import com.renmelia.consumer.utils.ViewAnimations;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.ui.ShapeProgressBar;
import com.renmelia.utils.FileLogger;

import java.util.List;

public class DestinationsTrainStationsFragment extends BaseDestinationsFragment {

    private ShapeProgressBar loadingBar;

    /**
     * Reassigned on each loadStations call. StationAdapter keeps the list reference it was built
     * with, which is why the receiver builds a new adapter after reloading.
     */
    private List<Place> stations;
    private RecyclerView stationList;
    private StationAdapter adapter;

    /**
     * Fares from the last successful broadcast. It is null before any arrives and whenever pickup
     * is set, and in both cases no row shows a price.
     */
    private PlacesFares placesFares;

    /**
     * Binds each Place to a row with its name and an optional fare. A null list counts as zero
     * items, so binding never asks getPlace for a row of a null list.
     */
    private class StationAdapter extends RecyclerView.Adapter<StationViewHolder> {

        private final LayoutInflater inflater;
        private final List<Place> places;

        public StationAdapter(Context context, List<Place> places) {
            this.inflater = LayoutInflater.from(context);
            this.places = places;
        }

        @Override
        public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = inflater.inflate(R.layout.train_station_list_item, parent, false);
            return new StationViewHolder(root);
        }

        @Override
        public void onBindViewHolder(StationViewHolder holder, int position) {
            Place place = getPlace(position);
            holder.nameView.setText(place.getName());

            CityConfig cityConfig = getCityConfig();

            String pickupCode = bookingDetails.getServiceType();

            PlaceFare placeFare = null;
            if (placesFares != null && place.hasCode()) {
                // The fare is looked up by the booking's service type paired with the station's
                // code, so stations without a code never get a fare.
                placeFare = placesFares.getPlaceFare(pickupCode, place.getCode());
            }

            // The stored fare is divided by the city's currency scale, so a fare of 1500 with a
            // scale of 100 shows as 15. It is 0 when no fare matches or fares are not loaded
            // yet.
            double fare = placeFare == null ? 0d : placeFare.getFare() / cityConfig.getScale();
            // Only positive fares are formatted and faded in; any other value hides the price
            // view.
            if (fare > 0) {
                String formatted = PriceFormatter.formatDecimalSmart(fare, cityConfig, 2);
                holder.priceView.setText(formatted);
                ViewAnimations.fadeInFromStart(holder.priceView, 200, false, null);
            } else {
                holder.priceView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return places == null ? 0 : places.size();
        }

        public Place getPlace(int i) {
            return places == null ? null : places.get(i);
        }
    }

    private class StationViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final TextView priceView;

        public StationViewHolder(View root) {
            super(root);

            nameView = (TextView) ViewUtils.findViewIn(root, R.id.text_name);
            priceView = (TextView) ViewUtils.findViewIn(root, R.id.text_price);

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION while the row's position is unknown,
                    // for example after its item was removed. Such taps are ignored rather than
                    // used to index the list.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        Place clickedPlace = adapter.getPlace(getAdapterPosition());
                        selectPlace(clickedPlace);
                    }
                }
            });
        }
    }

    private BroadcastReceiver placesFaresReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive after the fragment is detached, and isAdded keeps them from
            // touching views or getActivity then.
            if (!isAdded()) {
                return;
            }

            // Only results whose task id matches PlacesFaresTask.getTaskCounter() are handled. A
            // missing id reads as -1.
            int broadcastId = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_task_id_key", -1);
            if (broadcastId == PlacesFaresTask.getTaskCounter()) {
                final int status = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
                FileLogger.logDebug(tag, "placesFaresTaskReceiver, got result status: " + status);

                // Status 0 is success. Any other status, including -1 for a missing extra, only
                // hides the loading bar and leaves the current list and fares as they were.
                if (status == 0) {
                    loadStations();
                    PlacesFaresResponse placesFaresResponse = intent.getParcelableExtra("com.renmelia.consumer.broadcast.broadcast_object_key");
                    placesFares = pickup || placesFaresResponse == null ? null : placesFaresResponse
                            .getFares();
                    // A new adapter is needed because StationAdapter holds the list it was created
                    // with, and loadStations has just reassigned stations.
                    adapter = new StationAdapter(getActivity(), stations);
                    stationList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    updateVisibility();
                } else {
                    hideLoading();
                }
            }
            
        }
    };

    private void loadStations() {
        Places places = store.getPlaces(getCityConfig());
        // A null store result leaves stations null, which the adapter treats as empty and
        // updateVisibility answers with the loading bar.
        stations = places == null ? null : places.getPlacesByCategory(PlaceCategory.TRAIN_STATION, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.destinations_train_stations_fragment_layout, container, false);

        // Stations are loaded before the adapter is built so cached stations show at once; the
        // fares broadcast later rebuilds the adapter.
        loadStations();

        loadingBar = (ShapeProgressBar) findView(root, R.id.progress_loading_places);

        stationList = (RecyclerView) findView(root, R.id.listview_destinations_train_stations);
        adapter = new StationAdapter(getActivity(), stations);

        stationList.setLayoutManager(new LinearLayoutManager(root.getContext()));
        stationList.setHasFixedSize(true);
        stationList.setAdapter(adapter);

        updateVisibility();

        root.setFocusable(true);
        root.setFocusableInTouchMode(true);

        // Paired with the unregister in onDestroyView, so the receiver only gets broadcasts while
        // this view exists.
        broadcastManager.registerReceiver(placesFaresReceiver, new IntentFilter("com.renmelia.consumer.broadcast.get_places_fares"));

        return root;
    }

    private void updateVisibility() {
        // Null and empty lists are handled alike: the list is hidden and the loading bar animates
        // until stations arrive.
        boolean isContentEmpty = stations == null || stations.isEmpty();
        stationList.setVisibility(isContentEmpty ? View.GONE : View.VISIBLE);

        if (isContentEmpty) {
            showLoading();
        } else {
            hideLoading();
        }
    }

    private void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
        loadingBar.startAnimation();
    }

    private void hideLoading() {
        loadingBar.setVisibility(View.GONE);
        loadingBar.stopAnimation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        broadcastManager.unregisterReceiver(placesFaresReceiver);
    }

    private void selectPlace(Place place) {
        // Without an address the result is still RESULT_OK but carries no extras. With one, the
        // address, a needs_geocoding flag of false and the place category are attached before the
        // hosting activity finishes.
        HailoGeocodeAddress address = place.toGeocodeAddress();

        Intent data = new Intent();
        if (address != null) {
            data.putExtra("extra_key_location", address);
            data.putExtra("extra_key_needs_geocoding", false);
            data.putExtra("extra_key_place_category", place.getCategory());
        }

        FragmentActivity activity = getActivity();
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
