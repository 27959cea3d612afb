/*
 * Lists a city's airport places in a RecyclerView, optionally with fixed fares, and returns the
 * tapped place to the calling activity. onCreateView loads airports from the store, builds the
 * adapter, shows a spinner while the list is empty, and registers a receiver for places-fares
 * broadcasts; onDestroyView unregisters it. When a successful result for the latest
 * PlacesFaresTask arrives, the receiver reloads the places, keeps fares only in dropoff mode, and
 * rebuilds the adapter. Tapping a row goes through onPlaceSelected, which sets the activity
 * result, finishes the activity and sends Mixpanel events. Fields such as pickup, cache, store and
 * bookingDetails come from the base class.
 */
package com.renmelia.consumer.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.entities.Places;
import com.renmelia.consumer.entities.PlacesFares;
import com.renmelia.consumer.entities.responses.PlacesFaresResponse;
import com.renmelia.consumer.services.requests.PlacesFaresTask;
import com.renmelia.consumer.utils.PriceFormatter;
import com.renmelia.consumer.utils.ViewAnimations;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.ui.ShapeProgressBar;
import com.renmelia.utils.FileLogger;

import java.util.List;

import org.json.JSONObject;

/**
 * Fragment displaying an airport choices list.
 */
public class DestinationsAirportsFragment extends BaseDestinationsFragment {
    private RecyclerView airportsList;

    private ShapeProgressBar progressBar;
    private AirportAdapter adapter;
    /**
     * Null when the store has no places data for the city, in which case the list stays hidden.
     */
    private List<Places.Place> places;
    /**
     * Set only by the receiver; while it is null, every row hides its price.
     */
    private PlacesFares placesFares;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.destinations_airports_fragment_layout, container, false);

        // Runs before the adapter is built so the adapter starts with the current list.
        loadPlaces();

        progressBar = (ShapeProgressBar) findView(rootView, R.id.progress_loading_places);
        airportsList = (RecyclerView) findView(rootView, R.id.listview_destinations_airports);

        adapter = new AirportAdapter(getActivity(), places);

        airportsList.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        airportsList.setHasFixedSize(true);
        airportsList.setAdapter(adapter);

        // A null or empty list hides the RecyclerView and shows the spinner until the receiver
        // delivers data.
        updateListVisibility();

        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);

        // Paired with the unregister in onDestroyView, so broadcasts are received only while this
        // view exists.
        broadcastManager.registerReceiver(placesFaresReceiver,
                new IntentFilter("com.renmelia.consumer.broadcast.get_places_fares"));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final TextView tDiscountLabel = (TextView) ViewUtils.findViewIn(getView(), R.id.textview_header_discount);
        // The discount header appears only in dropoff mode with a positive pickup zone value.
        final boolean showDiscountMode = !pickup && cache.getPickupZoneValue() > 0; // show only in dropoff mode and when discount is > 0
        tDiscountLabel.setVisibility(showDiscountMode ? View.VISIBLE : View.GONE);
        if (cache.getPickupZoneValue() > 0) {
            // The value is cast to int, so a fractional value such as 15.7 shows as "15". The text
            // is set even when the label is hidden.
            String discount = Integer.toString((int) (cache.getPickupZoneValue()));
            tDiscountLabel.setText(getString(R.string.s_percent_off, discount));
        }
    }

    private void loadPlaces() {
        Places placesData = this.store.getPlaces(getCityConfig());
        places = (placesData == null) ? null : placesData.getPlacesByCategory(Places.Place.PlaceCategory.AIRPORT, true);
    }

    private void updateListVisibility() {
        // Treats null and empty the same: both count as "still loading".
        boolean isEmptyList = places == null || places.isEmpty();
        airportsList.setVisibility(isEmptyList ? View.GONE : View.VISIBLE);
        if (isEmptyList) {
            showProgress();
        } else {
            hideProgress();
        }
    }


    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.startAnimation();
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        progressBar.stopAnimation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        broadcastManager.unregisterReceiver(placesFaresReceiver);
    }

    @Override
    public void reset() {
        super.reset();
        reportClick(R.id.show_airport_discount_banner);
    }

    private BroadcastReceiver placesFaresReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts that arrive after the fragment is detached.
            if (!isAdded()) {
                return;
            }
            int taskIdReceived = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_task_id_key", -1);
            // Only the result of the most recent task is used; older results, or a broadcast
            // without an id (-1), are dropped.
            if (taskIdReceived != PlacesFaresTask.getTaskCounter())
                return;
            int status = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
            FileLogger.logDebug(tag, "placesFaresTaskReceiver, got result status: " + status);
            // Any non-zero status, including a missing status (-1), stops the spinner and leaves
            // the current list as it was.
            if (status != 0) {
                hideProgress();
                return;
            }
            loadPlaces();
            PlacesFaresResponse resp = intent.getParcelableExtra("com.renmelia.consumer.broadcast.broadcast_object_key");
            // Fares are kept only in dropoff mode, so pickup mode never shows prices.
            placesFares = (pickup || resp == null) ? null : resp.getFares();
            // A new adapter is needed because the adapter's list reference is final and places may
            // now be a different list.
            adapter = new AirportAdapter(getActivity(), places);
            airportsList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            updateListVisibility();
        }
    };

    private void onPlaceSelected(final Places.Place place) {
        HailoGeocodeAddress location = place.toGeocodeAddress();

        // Configure return to the right activity with data
        Intent data = new Intent();
        // With no address, the intent carries no extras but is still returned as RESULT_OK.
        if (location != null) {
            data.putExtra("extra_key_location", location);
            data.putExtra("extra_key_needs_geocoding", false); // we have an address already, no need to geocode
            data.putExtra("extra_key_place_category", place.getCategory());
        }
        getActivity().setResult(Activity.RESULT_OK, data);
        // finish() does not end this method, so the tracking below still runs.
        getActivity().finish();

        // reporting
        JSONObject mixpanelData = MixpanelTracker.buildProperties(new Object[]{"Mode", "Fixed Fare"});
        MixpanelTracker.track(app, "Destination Result Selected", mixpanelData);
        final ViewUtils.AddressText atext =
                new ViewUtils.AddressText(location, ViewUtils.AddressText.AddressKind.DESTINATION, getCityConfig(), true, false);
        // Before booking, the first property is "required" or "optional" depending on whether the
        // DBA-required flag is on for the booking's service type; after booking it is null.
        if (beforeBooking) {
            mixpanelData = MixpanelTracker.buildAddressProperties(
                    featureFlags.isServiceTypeFlagEnabled(FeaturesFlagsManager.FlagId.SERVICE_TYPE_DBA_REQUIRED, bookingDetails.getServiceType())
                            ? "required"
                            : "optional",
                    atext.getPrimaryText(), "Search Result", null
            );
            MixpanelTracker.track(app, "Selected Dest before Booking", mixpanelData);
        } else {
            mixpanelData = MixpanelTracker.buildAddressProperties(
                    null,
                    atext.getPrimaryText(), "Search Result", null
            );
            MixpanelTracker.track(app, "Selected Dest after Booking", mixpanelData);
        }
    }

    private class AirportAdapter extends RecyclerView.Adapter<AirportViewHolder> {

        private final LayoutInflater inflater;
        /**
         * Fixed for the adapter's lifetime; new data means a new adapter.
         */
        private final List<Places.Place> places;   // our data collection

        public AirportAdapter(Context context, List<Places.Place> newPlaces) {
            inflater = LayoutInflater.from(context);
            this.places = newPlaces;
        }

        @Override
        public AirportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(AirportViewHolder holder, int position) {
            fillItemView(holder, position);
        }

        public AirportViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            return new AirportViewHolder(inflater.inflate(R.layout.airport_list_item, parent, false));
        }

        public void fillItemView(final AirportViewHolder holder, final int position) {
            final Places.Place place = getPlace(position);
            holder.nameView.setText(place.getName());

            final CityConfig city = getCityConfig();
            final String serviceTypeCode = bookingDetails.getServiceType();

            // Fare to this airport, if known.
            PlacesFares.PlaceFare topAirportPrice = null;
            // Fares are looked up by the booking's service type and the place code, so a place
            // without a code never shows a price.
            if (placesFares != null && place.hasCode()) {
                topAirportPrice = placesFares.getPlaceFare(serviceTypeCode, place.getCode());
            }
            // The fare is divided by the city's currency scale, e.g. 2500 with scale 100 gives
            // 25. No known fare, or a fare of zero, hides the price.
            final double fareAmount =
                    topAirportPrice != null
                            ? topAirportPrice.getFare() / city.getScale()
                            : 0;
            if (fareAmount > 0) {
                holder.priceView.setText(PriceFormatter.formatDecimalSmart(fareAmount, city, 2));
                // The price is shown in the leaf color when a pickup zone discount is positive,
                // and in grey otherwise.
                holder.priceView.setTextColor(
                        holder.priceView.getContext()
                                .getResources()
                                .getColor(
                                        cache.getPickupZoneValue() > 0 ? R.color.hailo_leaf_a : R.color.hailo_grey_a));
                ViewAnimations.fadeInFromStart(holder.priceView, 200, false, null);
            } else {
                holder.priceView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, so getPlace is never asked for a position in it.
            return places == null ? 0 : places.size();
        }

        public Places.Place getPlace(final int position) {
            return places == null ? null : places.get(position);
        }
    }

    private class AirportViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final TextView priceView;

        public AirportViewHolder(View v) {
            super(v);
            nameView = (TextView) ViewUtils.findViewIn(v, R.id.text_name);
            priceView = (TextView) ViewUtils.findViewIn(v, R.id.text_price);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 is RecyclerView.NO_POSITION, for example when a row is tapped while it is
                    // being removed; the tap is then ignored.
                    if (getAdapterPosition() != -1) {
                        onPlaceSelected(adapter.getPlace(getAdapterPosition()));
                    }
                }
            });
        }
    }
}
