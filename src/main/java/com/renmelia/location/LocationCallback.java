package com.renmelia.location;

import android.location.Location;

/**
 * A callback interface for location monitoring.
 * 
 */
public interface LocationCallback {

	/**
	 * Called for every delivered fix, possibly with a supplier's location instead.
	 */
	public void onLocation(Location location);
	
}
