// Stand-in for Google Play services' LocationSettingsResult: the outcome of a location settings
// check (status 0 success, 6 resolution required, 8502 settings change unavailable). b() is
// getLocationSettingsStates().
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult implements Result {

	private final Status status;
	private final LocationSettingsStates states;

	public LocationSettingsResult(Status status) {
		this(status, null);
	}

	LocationSettingsResult(Status status, LocationSettingsStates states) {
		this.status = status;
		this.states = states;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	/** getLocationSettingsStates(): null when the result was made from a status alone. */
	public LocationSettingsStates b() {
		return states;
	}
}
