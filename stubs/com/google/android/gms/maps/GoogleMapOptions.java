// Stand-in for Google Play services' GoogleMapOptions: options a SupportMapFragment is made with.
// Obfuscated setters: i(boolean) lite (static) mode, j(boolean) map toolbar.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

	boolean liteMode;
	boolean mapToolbarEnabled = true;

	/** liteMode(boolean) */
	public GoogleMapOptions i(boolean enabled) {
		liteMode = enabled;
		return this;
	}

	/** mapToolbarEnabled(boolean) */
	public GoogleMapOptions j(boolean enabled) {
		mapToolbarEnabled = enabled;
		return this;
	}
}
