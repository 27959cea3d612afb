// Stand-in for Google Play services' location LocationListener (obfuscated as f, onLocationChanged
// as a): also an Android LocationListener, so the fused API registers it with LocationManager.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationListener;

public interface f extends LocationListener {

	/** onLocationChanged(Location) */
	void a(Location location);

	@Override
	default void onLocationChanged(Location location) {
		a(location);
	}
}
