// Stand-in for Google Play services' CameraUpdate: a camera move, worked out against the map's
// current camera and view size when the map applies it (see CameraUpdateFactory).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

	CameraUpdate() {
	}

	abstract CameraPosition apply(GoogleMap map);
}
