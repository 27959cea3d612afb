/*
 * Shows one upcoming prebooked trip: when it is, its ID, pickup and destination, note, price and a
 * map of the route, plus actions to cancel it, copy its ID, switch it between business and
 * personal, and ask the host activity to edit it. On each resume it loads the trip from the trip
 * store and the order details from a five-minute cache, fetching them from the server on a miss.
 * Results arrive through three broadcast receivers that are registered in onCreateView and
 * unregistered in onDestroyView. Binding needs the trip, so order details that arrive first are
 * kept and used once the trip loads.
 */
package com.renmelia.consumer.trips.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.PrebookData;
import com.renmelia.consumer.entities.responses.UpdateQuoteResponse;
import com.renmelia.consumer.fragments.BaseFragment;
import com.renmelia.consumer.location.MapController;
import com.renmelia.consumer.persistence.TripStore2;
import com.renmelia.consumer.services.requests.CancelTripTask;
import com.renmelia.consumer.services.requests.ServerStateTask;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.ClipboardUtils;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.PriceFormatter;
import com.renmelia.consumer.utils.SafeNumbers;
import com.renmelia.consumer.utils.TimestampFormatter;
import com.renmelia.consumer.utils.TripSorter;
import com.renmelia.consumer.utils.WebviewLauncher;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.utils.FileLogger;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class UpcomingTripFragment extends BaseFragment {
	/**
	 * Host activities that implement this are picked up in onAttach; if the activity does not
	 * implement it, edit requests and reference changes are dropped without error.
	 */
	public interface UpcomingTripListener {
		/**
		 * Called when prebook edit is available and requested.
		 */
		void onPrebookEditRequested(Trip trip, OrderDetails orderDetails);

		/**
		 * Called when reference changes.
		 */
		void onReferenceChanged(String oldReference, String newReference);
	}

	/**
	 * Log tag used by the quote receiver's debug line.
	 */
	private static final String TAG = UpcomingTripFragment.class.getSimpleName();

	/**
	 * Order details cached for longer than this (300000 ms) count as stale, so
	 * loadCachedOrderDetails fetches them again.
	 */
	private final static long CACHE_MAX_AGE = TimeUnit.MINUTES.toMillis(5L);

	private CityConfig cityConfig;
	private boolean prebookEditEnabled;
	/**
	 * Booking reference this screen shows; it can be replaced at runtime when an update-quote
	 * broadcast names it as the old quote ID.
	 */
	private String reference;
	/**
	 * Each screen uses its own action strings, so it only receives results of tasks it started.
	 * The cancel action is kept across recreation.
	 */
	private String cancelAction = UniqueIdGenerator.generateId();
	/**
	 * Unlike the cancel action, this one is not saved, so a recreated fragment listens on a fresh
	 * action.
	 */
	private final String quoteAction = UniqueIdGenerator.generateId();
	private UpcomingTripListener listener;

	/**
	 * Both stay null until loaded, and both are cleared again when the reference changes, so every
	 * use checks them for null.
	 */
	private Trip trip;
	private OrderDetails orderDetails;

	// Views
	private View totalLayout;
	private TextView totalText;
	private TripInfoView tripInfoView;
	private PickupDestinationView pickupDestinationView;
	private Button editButton;

	/**
	 * Creates a new trip fragment for the given reference. The edit button can
	 * only be shown if prebookEditIsEnabled is set.
	 */
	public static UpcomingTripFragment newInstance(String reference, boolean prebookEditIsEnabled) {
		// These two keys are read back in onCreateView; the reference key is read only when there
		// is no saved state.
		Bundle args = new Bundle();
		args.putString("extra_key_reference", reference);
		args.putBoolean("extra_key_enable_prebook_edit", prebookEditIsEnabled);

		UpcomingTripFragment f = new UpcomingTripFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof UpcomingTripListener) {
			this.listener = (UpcomingTripListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.upcoming_trip_layout, container, false);

		// Cache views.
		totalLayout = findView(v, R.id.layout_total);
		totalText = (TextView) findView(v, R.id.textview_total);
		tripInfoView = (TripInfoView) findView(v, R.id.trip_info);
		tripInfoView.setOnTripTypeChangedListener(new TripInfoView.TripTypeListener() {
			@Override
			public void onTripTypeClick() {
				toggleTripType();
			}
		});
		pickupDestinationView = (PickupDestinationView) findView(v, R.id.pickup_destination);
		editButton = (Button) findView(v, R.id.button_edit);

		// The edit flag always comes from the arguments; only the reference and cancel action are
		// saved and restored.
		prebookEditEnabled = getArguments().getBoolean("extra_key_enable_prebook_edit");

		// Restore or extract reference.
		if (savedInstanceState == null) {
			reference = getArguments().getString("extra_key_reference");
		} else {
			// On recreation the saved reference wins over the argument, because an update-quote
			// broadcast may have changed it since creation.
			reference = savedInstanceState.getString(SAVE_KEY_REFERENCE);
			// The cancel action is restored before the cancel receiver is registered below, so a
			// cancel task started before recreation still reaches this screen.
			cancelAction = savedInstanceState.getString(SAVE_KEY_CANCEL_ACTION, cancelAction);
		}

		// Listen for interesting click actions.
		findView(v, R.id.layout_job_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Copying needs a loaded trip; the toast shows only when the copy reports success.
				if (trip != null && ClipboardUtils.copyToClipboard(getActivity(), trip.getReference())) {
					Toast.makeText(getActivity(), R.string.android_copied_to_clipboard, Toast.LENGTH_SHORT).show();
				}
			}
		});
		findView(v, R.id.cancel_booking).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmCancelBooking();
			}
		});
		findView(v, R.id.cancellation_policy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCancellationPolicy();
			}
		});
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestPrebookEdit();
			}
		});

		// Registration happens here and unregistration in onDestroyView, so results are received
		// only while the view exists.
		initMap();
		broadcastManager.registerReceiver(cancelReceiver, new IntentFilter(cancelAction));
		broadcastManager.registerReceiver(quoteReceiver, new IntentFilter(quoteAction));
		// This action is shared rather than unique per screen, so the receiver filters by
		// comparing the broadcast's quote ID with this screen's reference.
		broadcastManager.registerReceiver(updateQuoteReceiver, new IntentFilter(
				"com.renmelia.consumer.broadcast.update_quote"));
		return v;
	}

	private static final String SAVE_KEY_REFERENCE = "save_key_reference";
	private static final String SAVE_KEY_CANCEL_ACTION = "save_key_cancel_action";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SAVE_KEY_REFERENCE, reference);
		outState.putString(SAVE_KEY_CANCEL_ACTION, cancelAction);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The note icon depends on the trip, so loadTrip calls invalidateOptionsMenu once the trip
		// arrives, and this runs again.
		if (trip != null) {
			MenuItem noteItem = menu.findItem(R.id.menu_note);
			noteItem.setIcon(trip.hasNote() ? R.drawable.ic_edit_note : R.drawable.ic_add_note);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		broadcastManager.unregisterReceiver(cancelReceiver);
		broadcastManager.unregisterReceiver(quoteReceiver);
		broadcastManager.unregisterReceiver(updateQuoteReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both loads run on every resume, so the screen is rebound each time it returns to the
		// foreground. The trip load finishes later, while the cache read happens right away, so
		// the loader usually binds with the cached details.
		loadTrip();
		loadCachedOrderDetails();
	}

	private void initMap() {
		GoogleMapOptions options = new GoogleMapOptions();
		options.i(true);
		options.j(false);
		SupportMapFragment mapFragment = SupportMapFragment.newInstance(options);
		getChildFragmentManager().beginTransaction().replace(R.id.map_fragment, mapFragment).commit();
	}

	private void loadCachedOrderDetails() {
		// Returns null when the reference has no entry or its entry is older than CACHE_MAX_AGE,
		// which leads to a server fetch.
		orderDetails = app.getOrderDetailsCache().getIfFresh(reference, CACHE_MAX_AGE);
		if (orderDetails == null) {
			fetchOrderDetails();
		}
	}

	private void fetchOrderDetails() {
		// The task is tagged with this screen's quoteAction, so only quoteReceiver here sees its
		// result; that receiver reads the details back from the order details cache, not from the
		// intent.
		ServerStateTask task = new ServerStateTask(app, quoteAction, reference);
		task.execute();
	}

	private void loadTrip() {
		final UpcomingTripFragment fragment = this;
		TripStore2.TripLoaderTask loadTask = new TripStore2.TripLoaderTask(app, reference) {
			@Override
			protected void onPostExecute(Trip trip) {
				// The result can arrive after the fragment is detached, and a null trip leaves the
				// current state as it is.
				if (fragment.isAdded() && trip != null) {
					fragment.trip = trip;
					// cityConfig must be set before bindTrip, because bindTotalPrice formats the
					// price with it.
					cityConfig = CityRegistry.getCityConfig(fragment.trip.getCity());
					getActivity().invalidateOptionsMenu();
					bindTrip(trip, orderDetails);
				}
			}
		};
		loadTask.execute();
	}

	/**
	 * Called from the trip loader and from the quote and update-quote receivers; it rewrites every
	 * view, so calling it again with newer order details is harmless.
	 */
	private void bindTrip(@NonNull Trip trip, @Nullable OrderDetails orderDetails) {
		bindPickupTime(trip);
		bindTripInfo(trip, orderDetails);
		bindJobId(trip);
		bindPickupDestination(trip);
		bindNoteAndReference(trip);
		showRouteOnMap(trip);
		bindTotalPrice(trip, cityConfig);
		updateEditButton(trip, orderDetails);
	}

	private void bindPickupDestination(Trip trip) {
		pickupDestinationView.setPickup(trip);
		pickupDestinationView.setDestination(trip);
	}

	private void bindTripInfo(@NonNull Trip trip, @Nullable OrderDetails orderDetails) {
		tripInfoView.bind(trip, orderDetails, store.getAccountDetails());
	}

	private void bindPickupTime(Trip trip) {
		TextView textView = (TextView) findView(getView(), R.id.textview_pickup_time);
		// Formats the pickup time in the trip's own time zone rather than the device's zone.
		textView.setText(TimestampFormatter.formatDayMonthAndTimeInZone(app, trip.getTimestamp(), TripSorter.timeZoneOf(trip)));
	}

	private void bindJobId(Trip trip) {
		TextView textView = (TextView) findView(getView(), R.id.textview_job_id);
		textView.setText(trip.getReference());
	}

	private void bindNoteAndReference(Trip trip) {
		// Set note.
		String note = trip.getNote();
		// A null or empty note hides the whole note row; the same rule applies to the reference
		// row below.
		findView(getView(), R.id.note_layout).setVisibility(TextUtils.isEmpty(note) ? View.GONE : View.VISIBLE);

		TextView noteText = (TextView) findView(getView(), R.id.textview_note);
		noteText.setText(note);

		// Set reference.
		String theReference = trip.getNoteReference();
		findView(getView(), R.id.reference_layout).setVisibility(
				TextUtils.isEmpty(theReference) ? View.GONE : View.VISIBLE);

		TextView referenceText = (TextView) findView(getView(), R.id.textview_reference);
		referenceText.setText(theReference);
	}

	private void openCancellationPolicy() {
		WebviewLauncher.openCancellationPolicy(getActivity(), getCityConfig());
	}

	private void confirmCancelBooking() {
		MixpanelTracker.track(app, "PB Cancel Pressed", null);
		DialogUtils.showDialog(getActivity(),
				GenericDialogFragment.newInstance(R.string.cancel_prebook,
						R.string.are_you_sure_you_want_to_cancel_this_prebook, R.string.yes_cancel, R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								MixpanelTracker.track(app, "PB Cancel Confirm", null);
								// The trip can still be unloaded while the dialog is open; in that
								// case the confirm is tracked but nothing is cancelled.
								if (trip == null) {
									return;
								}
								CancelTripTask t = new CancelTripTask(app, cancelAction, trip);
								t.execute();

								// The tag must match the one cancelReceiver dismisses when the
								// task reports back.
								DialogUtils.showDialog(
										getChildFragmentManager(),
										ProgressDialogFragment.newInstance(getString(R.string.cancelling_prebook), true, true,
												null), "cancellation_in_progress");
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								MixpanelTracker.track(app, "PB Cancel No", null);
							}
						}, null));
	}

	private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAdded()) {
				DialogUtils.dismissDialog(getChildFragmentManager(), "cancellation_in_progress");
				// A missing error extra gives -1, which falls into the error branch; only 0 counts
				// as success and closes the activity.
				int errorKey = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
				switch (errorKey) {
				case 0: {
					UpcomingTripFragment.this.getActivity().finish();
				}
					break;
				default: {
					UpcomingTripFragment.this.showErrorDialog(errorKey);
				}
					break;
				}
			}
		}
	};

	private BroadcastReceiver quoteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAdded()) {
				final int errorKey = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
				// Read from the cache at once, then used in the runnable below, which runs
				// straight away on this same thread.
				final OrderDetails theOrderDetails = app.getOrderDetailsCache().get(reference);
				FileLogger.logDebug(TAG, "quoteInfoReceiver, got result status:" + errorKey);
				Runnable r = new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							// Binding waits for the trip. If the trip is still loading,
							// onPostExecute binds with the orderDetails stored here.
							if (errorKey == 0 && theOrderDetails != null) {
								orderDetails = theOrderDetails;
								if (trip != null) {
									bindTrip(trip, orderDetails);
								}
							} else {
								showErrorDialog(errorKey);
							}
						}
					}
				};
				r.run();
			}
		}
	};

	/** Handles reference changes. */
	private BroadcastReceiver updateQuoteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAdded()) {
				int errorKey = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
				if (errorKey == 0) {
					// got an update!
					UpdateQuoteResponse updateQuoteResult = intent
							.getParcelableExtra("com.renmelia.consumer.broadcast.broadcast_object_key");
					String oldReference = updateQuoteResult.getQuoteId();

					// Compare to current reference.
					if (reference.equalsIgnoreCase(oldReference)) {
						// Drop the data of the old reference.
						trip = null;
						orderDetails = null;
						reference = updateQuoteResult.getJobId();
						loadTrip();
						fetchOrderDetails();

						if (listener != null) {
							// The listener gets the old quote ID and the new job ID that is now
							// this screen's reference.
							listener.onReferenceChanged(updateQuoteResult.getQuoteId(), reference);
						}
					}
				}
			}
		}
	};

	/** Shows route on the map. */
	private void showRouteOnMap(final Trip trip) {
		// Without both pickup and destination coordinates the map stays hidden; the end of the
		// callback shows it again for a trip that has both.
		if (!trip.hasPickupCoords() || !trip.hasDestinationCoords()) {
			findView(getView(), R.id.map_fragment).setVisibility(View.GONE);
			return;
		}

		final SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(
				R.id.map_fragment);
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				// The map is delivered asynchronously and the fragment may have been removed by
				// then.
				if (!UpcomingTripFragment.this.isAdded()) {
					return;
				}

				map.c();

				LatLng pickupCoordinates = new LatLng(trip.getPickupLat(), trip.getPickupLng());
				BitmapDescriptor pickupIcon = BitmapDescriptorFactory.fromResource(R.drawable.mapicon_new_barty_arm_down);
				map.addMarker(new MarkerOptions().position(pickupCoordinates).icon(pickupIcon));

				LatLng destCoordinates = new LatLng(trip.getDestinationLat(), trip.getDestinationLng());
				BitmapDescriptor destIcon = BitmapDescriptorFactory.fromResource(R.drawable.mapicon_destination2);
				map.addMarker(new MarkerOptions().position(destCoordinates).icon(destIcon));

				// Padding 0 fits the pickup and destination as tightly as the bounds allow; the
				// top map padding set below keeps the marker icons visible.
				CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(
						MapController.boundsOf(new LatLng[] { pickupCoordinates, destCoordinates }), 0);

				final View mapView = findView(getView(), R.id.map_fragment);

				// Top padding keeps the marker icons inside the visible area.
				int mapPadding = getMarkerIconHeight();
				map.setPadding(0, mapPadding, 0, 0);

				map.a(camera);

				// If we're too zoomed in, select a more understandable
				// zoom level.
				LatLngBounds requestedBounds = map.f().getVisibleRegion().latLngBounds;
				// If either point lies outside the visible bounds after the first camera move, a
				// new camera is requested at cp.a with a zoom of cp.b minus one.
				if (!requestedBounds.contains(pickupCoordinates) || !requestedBounds.contains(destCoordinates)) {
					CameraPosition cp = map.b();
					map.a(CameraUpdateFactory.newLatLngZoom(cp.a, cp.b - 1));
				}

				// Listen for events.
				map.a(new GoogleMap.e() {
					@Override
					public void a(LatLng latlng) {
					}
				});

				mapView.setVisibility(View.VISIBLE);
			}
		});
	}

	private int getMarkerIconHeight() {
		// Uses the destination icon's intrinsic height in pixels as the top map padding, on the
		// assumption that a marker drawn upward from a point near the top edge needs that much
		// room.
		Drawable markerDrawable = getResources().getDrawable(R.drawable.mapicon_destination2);
		return markerDrawable.getIntrinsicHeight();
	}

	/** Shows the price of the trip. */
	private void bindTotalPrice(Trip trip, CityConfig cityConfig) {
		// Whatever SafeNumbers returns is tested against zero; any total of zero or below hides
		// the price row. For example, a total of "12.5" becomes 12.5 and is formatted to two
		// decimals using the city's settings.
		double price = SafeNumbers.parseDouble(trip.getTotal());
		if (price > 0) {
			String priceFormatted = PriceFormatter.formatDecimal(price, cityConfig, 2);
			totalText.setText(priceFormatted);
			totalLayout.setVisibility(View.VISIBLE);
		} else {
			totalLayout.setVisibility(View.GONE);
		}
	}

	private void updateEditButton(@NonNull Trip trip, @Nullable OrderDetails orderDetails) {
		// There must be prebook data and edit must be enabled for the button to
		// be shown.
		final PrebookData prebookData = (orderDetails != null && orderDetails.isPrebooked()) ? orderDetails
				.getPrebookData() : null;

		// The button is hidden unless all of these hold: edit was allowed at creation, the order
		// is prebooked with prebook data, the feature flag is on, and the trip's city matches the
		// current city code (ignoring case).
		if (!prebookEditEnabled || prebookData == null
				|| !featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PREBOOK_EDIT) ||
				// Must be in the same city.
				!getCityConfig().getCityCode().equalsIgnoreCase(trip.getCity())) {

			editButton.setVisibility(View.GONE);
			return;
		}

		// There's appropriate prebook data!
		long prebookTime = TimeUnit.SECONDS.toMillis(AppUtils.getPrebookTimeSeconds(trip, prebookData));
		TimeZone tz = TripSorter.timeZoneOf(trip);

		final boolean afterCancellationPeriod;
		final String editText;
		// 1000ms is buffer
		boolean afterOrWithinCancellationPeriod = System.currentTimeMillis() + 1000L > prebookTime;
		if (afterOrWithinCancellationPeriod) {
			editText = app.getString(R.string.edit);
			afterCancellationPeriod = false;
		} else {
			afterCancellationPeriod = true;
			// Day is judged in the trip's time zone; a same-day booking gets a time label, and any
			// later day gets a date label.
			boolean isToday = TimestampFormatter.isSameDay(prebookTime, System.currentTimeMillis(), tz);
			if (isToday) {
				editText = app.getString(R.string.prebook_edit_button_label_today,
						TimestampFormatter.formatTimeInZone(app, prebookTime, tz));

				// Update the button text when the prebook switches modes.
				final Trip t = trip;
				final OrderDetails orderInfo = orderDetails;
				// Runs this method again once the prebook time is reached, so the button switches
				// to the disabled edit label without a reload; for later days only a fresh bind
				// (for example on resume) updates it.
				editButton.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (UpcomingTripFragment.this.isAdded()) {
							updateEditButton(t, orderInfo);
						}
					}
				}, prebookTime - System.currentTimeMillis());
			} else {
				editText = app.getString(R.string.prebook_edit_button_label_not_today,
						TimestampFormatter.formatDateInZone(prebookTime, tz));
			}
		}

		editButton.setVisibility(View.VISIBLE);
		editButton.setText(editText);
		// The button can be tapped only while the prebook time is still more than one second away.
		editButton.setEnabled(afterCancellationPeriod);
	}

	private void toggleTripType() {
		if (trip != null) {
			// Toggle the trip type and store it
			Trip.RideType newRideType;
			// Any type other than BUSINESS, not just PERSONAL, is switched to BUSINESS.
			if (trip.getRideType() == Trip.RideType.BUSINESS) {
				newRideType = Trip.RideType.PERSONAL;
			} else {
				newRideType = Trip.RideType.BUSINESS;
			}
			trip.setRideType(newRideType);
			// The in-memory trip is changed first, then the store is updated, keyed by reference,
			// order ID and city, so the change lasts past the next loadTrip.
			app.getTripStore().updateRideType(trip.getReference(), trip.getOrderId(), trip.getCity(), newRideType);

			tripInfoView.setTripType(trip);
		}
	}

	private void requestPrebookEdit() {
		// Does nothing unless the fragment is attached and the trip, order details and listener
		// are all present.
		if (!isAdded()) {
			return;
		}
		if (trip != null && orderDetails != null && listener != null) {
			listener.onPrebookEditRequested(trip, orderDetails);
		}
	}
}
