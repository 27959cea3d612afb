/*
 * Singleton that wraps a Google Play Services location client and passes each location fix to
 * every registered callback. The first addListener builds the location request and connects, and
 * onConnected then asks for updates; removing the last listener stops updates and disconnects, and
 * a later addListener starts the cycle again. An optional supplier replaces each delivered fix,
 * and each getLocation result while connected. checkLocationSettings runs an asynchronous settings
 * check; handleSettingsResult turns its result into a SettingsState, starts a resolution dialog
 * when one is required, and reports to the caller's callback.
 */
package com.renmelia.location;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.f;
import com.google.android.gms.location.h;
import com.renmelia.utils.FileLogger;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A location provider which uses Google Play Services.
 */
public class LocationProvider {

	private static LocationProvider instance;

	public enum SettingsState {
		UNKNOWN, OK, NOT_OK, UNAVAILABLE;
	}

	private static final String LOG_TAG = LocationProvider.class
			.getSimpleName();

	private GoogleApiClient googleApiClient;
	private LocationRequest locationRequest;
	private LocationSettingsResult settingsResult;
	private LocationSettingsRequest settingsRequest;

	/**
	 * UNKNOWN until a settings result is handled.
	 */
	private SettingsState settingsState;
	private boolean dialogShown;

	/**
	 * A LinkedBlockingQueue, whose iterators do not throw ConcurrentModificationException, so
	 * fixes can be delivered while listeners are added or removed.
	 */
	private Collection<LocationCallback> listeners;

	/**
	 * When set, each delivered fix, and each getLocation result while connected, comes from this
	 * supplier instead.
	 */
	private LocationSupplier locationSupplier;

	/**
	 * Provides location updates directly.
	 */
	public interface LocationSupplier {

		public Location getLocation();

	}
	
	public interface ResolutionCallback {
		void onStatusChanged(SettingsState settingsState);
	}

	private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

		@Override
		public void onConnected(Bundle connectionHint) {
			requestLocationUpdates();
		}

		@Override
		public void onConnectionSuspended(int cause) {
			// With no listeners left, nothing needs updates, so the suspended client stays
			// disconnected; otherwise it reconnects and onConnected requests updates again, and
			// any exception from connect is dropped.
			if (listeners.size() == 0)
				return;

			try {
				googleApiClient.connect();

			} catch (Exception e) {
			}
		}
	};

	private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			onConnectionError(result);
		}
	};

	private f locationListener = new f() {
		@Override
		public void a(Location location) {
			FileLogger.logDebug(LOG_TAG, "location changed ("
					+ location.getLatitude() + "," + location.getLongitude()
					+ ")");

			// The incoming fix is logged, then replaced by the supplier's location when one is
			// installed, before all listeners receive it.
			if (locationSupplier != null) {
				location = locationSupplier.getLocation();
			}

			for (LocationCallback listener : listeners) {
				listener.onLocation(location);
			}
		}
	};

	private LocationProvider(Context context) {
		googleApiClient = new GoogleApiClient.Builder(context).addApi(
				h.a).addConnectionCallbacks(connectionCallbacks)
				.addOnConnectionFailedListener(connectionFailedListener)
				.build();

		listeners = new LinkedBlockingQueue<>();

		settingsState = SettingsState.UNKNOWN;
		dialogShown = false;
	}

	/**
	 * The first caller's context builds the client; later calls return the same instance whatever
	 * context they pass.
	 */
	public static final LocationProvider getInstance(Context context) {
		if (instance == null) {
			instance = new LocationProvider(context);
		}
		return instance;
	}

	public Location getLocation() {
		// Returns null whenever the client is not connected, even if a supplier is installed.
		return googleApiClient.isConnected() ? locationSupplier != null ? locationSupplier
				.getLocation()
				: h.b.a(googleApiClient)
				: null;
	}

	/**
	 * Registers the given listener (if not already active) and starts
	 * monitoring location, using the given update interval in ms.
	 * 
	 * @param interval
	 *            Update interval (ms).
	 * @param listener
	 */
	public void addListener(long interval, LocationCallback listener) {
		if (listener == null)
			return;

		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		
		// Start location updates if this is the only listener
		if (listeners.size() == 1) {
			// The interval takes effect only when the count is 1: adding A at 1000 ms and then B
			// at 5000 ms keeps 1000 ms, while re-adding the sole listener with a new interval
			// restarts updates with that interval.
			startLocationUpdates(interval);
		}
	}

	/**
	 * De-registers the given listener and disconnects from the location
	 * service.
	 * 
	 * @param listener
	 */
	public void removeListener(LocationCallback listener) {
		if (listener == null)
			return;

		listeners.remove(listener);

		// If no more listeners, stop monitoring locations
		if (listeners.size() == 0) {
			stopLocationUpdates();
			googleApiClient.disconnect();
		}
	}

	private void startLocationUpdates(long interval) {
		// Create config for location requests (frequency of updates)
		locationRequest = LocationRequest.a();
		locationRequest.a(interval);
		locationRequest.b(interval);
		locationRequest.a(0.0F);
		// high accuracy priority
		locationRequest.a(100);

		// Build settingsRequest containing location config
		LocationSettingsRequest.a_2 builder = new LocationSettingsRequest.a_2();
		builder.a(locationRequest);
		// The settings request built here is what checkLocationSettings checks, so that method
		// needs addListener to have run first.
		settingsRequest = builder.a();

		// When not connected, onConnected requests updates once connect succeeds.
		if (googleApiClient.isConnected()) {
			requestLocationUpdates();
		} else {
			googleApiClient.connect();
		}
	}

	private void requestLocationUpdates() {
		// Without an active request, as after the last listener is removed, this does nothing.
		if (locationRequest != null) {
			h.b.a(googleApiClient, locationRequest,
					locationListener);
		}
	}

	private void stopLocationUpdates() {
		if (googleApiClient.isConnected()) {
			h.b.a(googleApiClient, locationListener);
		}

		// Clearing the request means a later reconnect does not resume updates until addListener
		// starts them again.
		locationRequest = null;
	}

	public void onSettingsSatisfied() {
		// Ignored while disconnected, which leaves the state unchanged.
		if (googleApiClient.isConnected()) {
			settingsState = SettingsState.OK;
			requestLocationUpdates();
		}
	}

	public void onResolutionFailed() {
	}

	/**
	 * Only the resolution-required branch sets this, and nothing here sets it back to false.
	 */
	public boolean isDialogShown() {
		return dialogShown;
	}

	protected void onConnectionError(ConnectionResult result) {
	}

	private void deliverLastLocation() {
		// The last known fix goes through the same listener as live fixes, so supplier
		// substitution and delivery to every listener apply to it too.
		if (googleApiClient.isConnected()) {
			Location lastLocation = h.b.a(googleApiClient);
			if (lastLocation != null) {
				locationListener.a(lastLocation);
			}
			requestLocationUpdates();
		}
	}

	public void handleSettingsResult(Activity activity, int requestCode, ResolutionCallback resolutionCallback) {
		// Without a stored result it returns before the callback, so the caller hears nothing.
		if (settingsResult == null) {
			return;
		}

		Status status = settingsResult.getStatus();
		// Codes other than the three handled leave settingsState as it was, but the callback still
		// receives it.
		switch (status.getStatusCode()) {
		case 0: // success
			FileLogger.logInfo(LOG_TAG, "Location settings are good");
			settingsState = SettingsState.OK;
			deliverLastLocation();
			break;

		case 6: // resolution required
			FileLogger.logInfo(LOG_TAG,
					"Location settings are not good, showing dialog");
			dialogShown = true;
			settingsState = SettingsState.NOT_OK;
			// With no activity, the state becomes NOT_OK and the dialog flag is set even though no
			// dialog is launched.
			if (activity != null) {
				try {
					status.startResolutionForResult(activity, requestCode);
					
				} catch (IntentSender.SendIntentException e) {
					onResolutionFailed();
				}
			}
			break;

		case 8502: // settings change unavailable
			FileLogger.logInfo(LOG_TAG, "Location was permanently denied");
			settingsState = SettingsState.UNAVAILABLE;
			break;
		}
		
		if (resolutionCallback != null) {
			resolutionCallback.onStatusChanged(settingsState);
		}
	}

	public void checkLocationSettings(final Activity activity,
			final int requestCode, final ResolutionCallback callback) {
		PendingResult<LocationSettingsResult> result = h.d
				.a(googleApiClient, settingsRequest);

		if (result != null) {
			result.setResultCallback(new ResultCallback() {
				@Override
				public void onResult(Result result) {
					handleResult((LocationSettingsResult) result);
				}

				public void handleResult(
						LocationSettingsResult locationSettingsResult) {
					// When the settings states are missing, nothing is stored and the callback is
					// never called.
					LocationSettingsStates states = locationSettingsResult == null ? null
							: locationSettingsResult.b();
					if (states != null) {
						if (states.f()) {
							// Replace the result with a successful status when the states check passes
							settingsResult = new LocationSettingsResult(
									new Status(0));
						} else {
							settingsResult = locationSettingsResult;
						}

						handleSettingsResult(activity, requestCode, callback);
					}
				}
			});
		}
	}
	
	/**
	 * Passing null removes the supplier, so real fixes are delivered again.
	 */
	public void setLocationSupplier(LocationSupplier sup) {
		locationSupplier = sup;
	}
}
