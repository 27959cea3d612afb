/*
 * Shows the receipt for one trip, looked up by the reference in its arguments: pickup time,
 * rating, route, note, fare and a destination map. Each onResume reloads the trip from the store
 * in the background, binds it and tries the cached order details; on a cache miss a server request
 * is started and its reply comes back as a local broadcast on an action unique to this instance.
 * The receiver then merges the order into the trip, saves it and rebinds the changed parts. The
 * trip, cityConfig, orderDetails and tripInfoUpdater fields are shared by the load callback, the
 * receiver and the menu, and stay null until a load succeeds.
 */
package com.renmelia.consumer.trips.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.fragments.BaseFragment;
import com.renmelia.consumer.persistence.TripStore2;
import com.renmelia.consumer.services.requests.ServerStateTask;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.trips.populators.TripPopulator;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.ClipboardUtils;
import com.renmelia.consumer.utils.PriceFormatter;
import com.renmelia.consumer.utils.SafeNumbers;
import com.renmelia.consumer.utils.TimestampFormatter;
import com.renmelia.consumer.utils.TripSorter;
import com.renmelia.utils.FileLogger;

public class TripReceiptFragment extends BaseFragment {

	private static final String TAG = TripReceiptFragment.class.getSimpleName();

	/**
	 * Generated per instance so that only this fragment's server reply reaches its receiver, even
	 * with several receipts alive in a pager.
	 */
	private final String tripInfoAction = UniqueIdGenerator.generateId();

	private String referenceId;

	private TripInfoView tripInfoView;

	private PickupDestinationView pickupDestinationView;

	private FareDetailsView fareDetailsView;

	private View amountsLayout;

	private TextView cancelledView;

	private TextView currencyView;

	private TextView totalCostView;

	private TextView totalView;

	private ImageView pwhIcon;

	private ImageView prebookIcon;

	private RatingBar ratingBar;

	private Trip trip;

	private CityConfig cityConfig;

	private OrderDetails orderDetails;

	private BroadcastReceiver tripInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replies can arrive after the fragment is detached, when its views are no longer
			// usable.
			if (!isAdded()) {
				return;
			}

			// A missing extra gives -1, and only 0 counts as success below.
			int result = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);

			// The reply carries only a status; the order itself is read from the shared cache
			// under the trip's reference.
			OrderDetails ride = app.getOrderDetailsCache().get(trip.getReference());

			FileLogger.logDebug(TAG, "tripInfoReceiver, got result status:" + result);

			// The cached order must carry this trip's job id, so an entry for a different job is
			// ignored.
			if (result == 0 && ride != null
					&& trip.getReference().equals(ride.getJobId())) {
				orderDetails = ride;
				// When validate gave no populator the order is not merged or saved, but the views
				// below are still refreshed.
				if (tripInfoUpdater != null) {
					tripInfoUpdater.populate(trip, ride);
					app.getTripStore().saveTrips(trip);
				}
				setFare(trip);
				// Passing true hides the map when the refreshed trip has no destination
				// coordinates.
				showMap(trip, true);
				setPickupTime(trip);
				tripInfoView.setVehicleType(trip);
				setRating(trip);
				setTripInfo(trip, ride);
			}

		}
	};

	/**
	 * Set from trip.validate() on every load; applyOrderDetails and the receiver both merge order
	 * details into the trip through it.
	 */
	private TripPopulator tripInfoUpdater;

	@Override
	public View onCreateView(LayoutInflater inflater, final @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view =  inflater.inflate(R.layout.trip_receipt_layout, container, false);

		amountsLayout = findView(view, R.id.layout_amounts);
		currencyView = findView(view, R.id.textview_currency);
		totalCostView = findView(view, R.id.textview_totalcost);
		totalView = findView(view, R.id.textview_total);
		ratingBar = findView(view, R.id.rating);
		tripInfoView = findView(view, R.id.trip_info);
		tripInfoView.setOnTripTypeChangedListener(new TripInfoView.TripTypeListener() {
			@Override
			public void onTripTypeClick() {
				toggleTripType();
			}
		});
		pickupDestinationView = findView(view, R.id.pickup_destination);
		fareDetailsView = findView(view, R.id.fare_details);
		cancelledView = findView(view, R.id.textview_cancelled);
		pwhIcon = findView(view, R.id.imageview_pwh);
		prebookIcon = findView(view, R.id.imageview_prebook);

		// Registered here and unregistered in onDestroyView, so it lives exactly as long as the
		// views it updates.
		broadcastManager.registerReceiver(tripInfoReceiver, new IntentFilter(tripInfoAction));

		referenceId = getArguments().getString("extra_key_reference");

		findView(view, R.id.layout_job_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copying needs a loaded trip, and the toast appears only when the copy helper
				// reports success.
				if(trip != null && ClipboardUtils.copyToClipboard(getActivity(), trip.getReference())){
					Toast.makeText(getActivity(), R.string.android_copied_to_clipboard, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// The map starts empty; showMap later centres it on the destination once a trip is bound.
		setupMap();

		return view;
	}

	private void setupMap(){
		GoogleMapOptions options = new GoogleMapOptions();
		options.i(true);
		options.j(false);

		SupportMapFragment map = SupportMapFragment.newInstance(options);

		// Added as a child fragment under R.id.map_fragment so showMap can find it again by that
		// id.
		getChildFragmentManager().beginTransaction().replace(R.id.map_fragment, map).commit();
	}

	private void applyOrderDetails(){
		// A cache hit merges and saves at once; a miss asks the server and leaves the update to
		// tripInfoReceiver.
		orderDetails = app.getOrderDetailsCache().get(referenceId);
		if (orderDetails == null) {
			fetchOrderDetails();
		} else {
			if(tripInfoUpdater != null){
				tripInfoUpdater.populate(trip, orderDetails);
				app.getTripStore().saveTrips(trip);
			}
		}
	}

	private void fetchOrderDetails() {
		// Runs asynchronously and reports its outcome as a broadcast on tripInfoAction.
		new ServerStateTask(app, tripInfoAction, referenceId).execute();
	}


	private void loadTrip(){
		new TripStore2.TripLoaderTask(app, referenceId) {

			@Override
			protected void onPostExecute(Trip result) {
				// The fragment may be gone when loading finishes, and a null result leaves the
				// screen as it was.
				if(!isAdded() || result == null){
					return;
				}
				trip = result;
				// cityConfig must be set before bindTrip because the fare formatting reads it.
				cityConfig = CityRegistry.getCityConfig(trip.getCity());
				tripInfoUpdater = trip.validate();
				applyOrderDetails();
				// Rebuilding the menu lets onPrepareOptionsMenu pick the note icon now that a trip
				// exists.
				getActivity().invalidateOptionsMenu();

				// orderDetails is still null here after a cache miss, so trip info is bound
				// without an order until the broadcast arrives.
				bindTrip(result, orderDetails);
			}

		}.execute();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this the fragment gets no onPrepareOptionsMenu calls.
		setHasOptionsMenu(true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Before the first load the icon stays as inflated.
		if(trip != null){
			menu.findItem(R.id.menu_note).setIcon(trip.hasNote() ? R.drawable.ic_edit_note : R.drawable.ic_add_note);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		broadcastManager.unregisterReceiver(tripInfoReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up a note or ride type saved while this screen was
		// hidden.
		loadTrip();
	}

	private void bindTrip(@NonNull Trip trip, @Nullable OrderDetails orderDetails){
		setPickupTime(trip);
		setRating(trip);
		setTripInfo(trip, orderDetails);
		setJobId(trip);
		setPickup(trip);
		setNoteAndReference(trip);
		setFare(trip);
		// Passing false means a trip without coordinates hides the map only when it is active.
		showMap(trip, false);
	}

	private void setPickup(Trip trip){
		pickupDestinationView.setPickup(trip);
	}

	private void setTripInfo(@NonNull Trip trip, @Nullable OrderDetails orderDetails){
		tripInfoView.bind(trip, orderDetails, store.getAccountDetails());

	}
	private void setPickupTime(Trip trip){
		TextView pickupView = (TextView) findView(getView(), R.id.textview_pickup_time);

		// The time is shown in the trip's own time zone rather than the device's.
		pickupView.setText(TimestampFormatter.formatDayMonthAndTimeInZone(app, trip.getTimestamp(), TripSorter.timeZoneOf(trip)));

		prebookIcon.setVisibility(trip.isPrebook() ? View.VISIBLE : View.GONE);
	}

	private void setRating(Trip trip){
		// A rating of 0 or an active trip hides the bar.
		if(trip.getRating() != 0 && !trip.isActive()){
			ratingBar.setVisibility(View.VISIBLE);
			ratingBar.setRating(trip.getRating());
		} else {
			ratingBar.setVisibility(View.GONE);
		}
	}

	private void setJobId(Trip trip){
		((TextView)findView(getView(), R.id.textview_job_id)).setText(trip.getReference());
	}

	private void setNoteAndReference(Trip trip){
		String note = trip.getNote();
		// A null or empty note hides its whole row, and the reference row below follows the same
		// rule.
		findView(getView(), R.id.note_layout).setVisibility(TextUtils.isEmpty(note) ? View.GONE : View.VISIBLE);
		((TextView)findView(getView(), R.id.textview_note)).setText(note);

		String reference = trip.getNoteReference();
		findView(getView(), R.id.reference_layout).setVisibility(TextUtils.isEmpty(reference) ? View.GONE : View.VISIBLE);
		((TextView)findView(getView(), R.id.textview_reference)).setText(reference);
	}

	private void setFare(Trip trip) {
		setDestination(trip);

		// An active trip hides the breakdown and shows the cancelled label with only its total
		// beside it.
		if (trip.isActive()) {
			amountsLayout.setVisibility(View.GONE);
			cancelledView.setVisibility(View.VISIBLE);
			cancelledView.setText(String.format("- %s -", getString(R.string.cancelled)));
			setFareAmount();
		} else if (trip.getTotal() == null && trip.getMeter() == null && trip.getHailoFee() == null && trip.getTip() == null && trip.getCredit() == null){
			// With no amount of any kind recorded, the total reads "--" and the currency is
			// hidden.
			amountsLayout.setVisibility(View.GONE);
			currencyView.setVisibility(View.GONE);
			totalCostView.setText("--");
		} else {
			// Otherwise the totals and the full breakdown are shown, formatted with cityConfig.
			amountsLayout.setVisibility(View.VISIBLE);
			showFare(trip, cityConfig);
			fareDetailsView.bindTrip(trip, cityConfig);
		}
	}

	private void setDestination(Trip trip){
		pickupDestinationView.setDestination(trip);
	}

	private void setFareAmount() {
		double total = SafeNumbers.parseDouble(trip.getTotal());
		// A negative parsed total shows "--" in place of an amount.
		if(total >= 0){
			currencyView.setTextColor(getResources().getColor(R.color.hailo_grey_c));
			currencyView.setText(cityConfig.getCurrencySymbol());
			currencyView.setVisibility(View.VISIBLE);
			totalCostView.setTextColor(getResources().getColor(R.color.hailo_grey_c));
			totalCostView.setText(PriceFormatter.formatDecimalAlways(total, cityConfig, 2));
			totalCostView.setVisibility(View.VISIBLE);
		} else {
			currencyView.setVisibility(View.GONE);
			totalCostView.setText("--");
		}

	}

	private void showFare(Trip trip, CityConfig cityConfig) {
		double total = SafeNumbers.parseDouble(trip.getTotal());
		currencyView.setText(cityConfig.getCurrencySymbol());
		currencyView.setVisibility(View.VISIBLE);
		totalCostView.setText(PriceFormatter.formatDecimalAlways(total, cityConfig, 2));
		totalCostView.setVisibility(View.VISIBLE);
		// Both totals use two decimal places, but the header uses formatDecimalAlways and this
		// summary formatDecimal.
		totalView.setText(PriceFormatter.formatDecimal(total, cityConfig, 2));
		pwhIcon.setVisibility(trip.isPayingWithHailo() ? View.VISIBLE : View.GONE);
	}


	private void showMap(final Trip trip, final boolean removeIfNa){
		// Without coordinates the map is hidden only for active trips or when the caller asks, and
		// otherwise keeps its current visibility.
		if (trip.hasDestinationCoords()) {

			SupportMapFragment fragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map_fragment);

			fragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					// The map can become ready after the fragment has left, when there is no view
					// to update.
					if (!isAdded() || getView() == null) {
						return;
					}
					LatLng coords = new LatLng(trip.getDestinationLat(), trip.getDestinationLng());
					googleMap.a(CameraUpdateFactory.newLatLngZoom(coords, 15.0F));
					BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.mapicon_destination);
					googleMap.addMarker(new MarkerOptions().position(coords).icon(icon));

					googleMap.a(new GoogleMap.e() {

						@Override
						public void a(LatLng latLng) {
						}
					});

					// The map container is revealed only after the marker has been placed.
					findView(getView(), R.id.map_fragment).setVisibility(View.VISIBLE);

				}
			});

		} else if (trip.isActive() || removeIfNa){
			findView(getView(), R.id.map_fragment).setVisibility(View.GONE);
		}
	}

	private void toggleTripType(){
		if(trip != null){
			// Business becomes personal, and any other type becomes business.
			Trip.RideType type = trip.getRideType() == Trip.RideType.BUSINESS ? Trip.RideType.PERSONAL : Trip.RideType.BUSINESS;
			trip.setRideType(type);
			// The new type is written to the store at once, so the next resume's reload shows the
			// same type.
			app.getTripStore().updateRideType(trip.getReference(), trip.getOrderId(), trip.getCity(), type);
			tripInfoView.setTripType(trip);
		}
	}


	/**
	 * The reference travels in the arguments so it is still there when the platform re-creates the
	 * fragment.
	 */
	public static TripReceiptFragment newInstance(String referenceId) {
		Bundle args = new Bundle();
		args.putString("extra_key_reference", referenceId);
		TripReceiptFragment fragment = new TripReceiptFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
