// Stand-in for Google Play services' FusedLocationProviderApi (LocationServices h.b): hands on to
// Android's LocationManager, so a Robolectric run sets the device location with ShadowLocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {

	FusedLocationProviderApi() {
	}

	/** getLastLocation(client): the newest last-known fix of the enabled providers, or null. */
	public Location a(GoogleApiClient client) {
		LocationManager manager = manager(client);
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	/**
	 * requestLocationUpdates(client, request, listener), delivered on the main looper; as the fused
	 * provider does, a fix it already has comes first.
	 */
	public void a(GoogleApiClient client, LocationRequest request, final f listener) {
		manager(client).requestLocationUpdates(request.provider(), Math.min(request.interval, request.fastestInterval),
				request.smallestDisplacement, listener, Looper.getMainLooper());
		final Location last = a(client);
		if (last != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.a(last);
				}
			});
		}
	}

	/** removeLocationUpdates(client, listener) */
	public void a(GoogleApiClient client, f listener) {
		manager(client).removeUpdates(listener);
	}

	static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
