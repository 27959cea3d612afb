// Stand-in for Google Play services' LocationSource: an app-supplied source of the "my location"
// fixes a GoogleMap shows while its my-location layer is on.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {

		void onLocationChanged(Location location);
	}
}
