package com.renmelia.consumer.location;

import com.google.android.gms.maps.model.LatLng;

/**
 * onDragging can fire for every touch move event, many times during a single drag.
 */
public interface MapCallbacks {

	/** Callback when the map center has settled after moving. */
	void onCenterChanged(LatLng center);

	/**
	 * Callback when the map center has started moving. This will be followed by
	 * {@link #onCenterChanged(LatLng)} once the map has settled again.
	 */
	void onMoveStarted();

	/**
	 * Callback when the user is dragging the map.
	 */
	void onDragging();

}
