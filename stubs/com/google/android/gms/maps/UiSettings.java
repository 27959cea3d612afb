// Stand-in for Google Play services' UiSettings (GoogleMap.e()): the map's on-screen controls.
package com.google.android.gms.maps;

public final class UiSettings {

	boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	/** setMyLocationButtonEnabled(boolean) */
	public void a(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
