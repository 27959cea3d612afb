// Stand-in for Google Play services' SettingsApi (LocationServices h.d): checks the requests'
// providers against Android's LocationManager. Off -> status 6 whose resolution opens the device's
// location settings; a provider the device lacks -> 8502.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class SettingsApi {

	SettingsApi() {
	}

	/** checkLocationSettings(client, request) */
	public PendingResult<LocationSettingsResult> a(GoogleApiClient client, LocationSettingsRequest request) {
		LocationManager manager = FusedLocationProviderApi.manager(client);
		List<String> present = manager.getAllProviders();
		boolean usable = true;
		boolean changeable = true;
		for (LocationRequest locationRequest : request.requests) {
			String provider = locationRequest.provider();
			usable &= manager.isProviderEnabled(provider);
			changeable &= present.contains(provider);
		}
		Status status = usable ? new Status(0)
				: changeable ? new Status(6, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) : new Status(8502);
		return new PendingResult<LocationSettingsResult>(
				new LocationSettingsResult(status, new LocationSettingsStates(usable)));
	}
}
