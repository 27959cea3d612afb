// Stand-in for Google Play services' LocationSettingsStates: what the device's location settings
// allow. f() is isLocationUsable().
package com.google.android.gms.location;

public final class LocationSettingsStates {

	private final boolean locationUsable;

	LocationSettingsStates(boolean locationUsable) {
		this.locationUsable = locationUsable;
	}

	/** isLocationUsable(): every provider the checked requests need is on. */
	public boolean f() {
		return locationUsable;
	}
}
