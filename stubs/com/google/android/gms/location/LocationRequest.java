// Stand-in for Google Play services' LocationRequest: how often and how precisely location updates
// are wanted. Obfuscated: a() create, a(long) interval, b(long) fastest interval, a(float) smallest
// displacement, a(int) priority (100 = high accuracy, which the stand-in serves from GPS).
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	long interval;
	long fastestInterval = Long.MAX_VALUE;
	float smallestDisplacement;
	int priority;

	private LocationRequest() {
	}

	/** create() */
	public static LocationRequest a() {
		return new LocationRequest();
	}

	/** setInterval(ms) */
	public LocationRequest a(long millis) {
		interval = millis;
		return this;
	}

	/** setFastestInterval(ms) */
	public LocationRequest b(long millis) {
		fastestInterval = millis;
		return this;
	}

	/** setSmallestDisplacement(meters) */
	public LocationRequest a(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	/** setPriority(int) */
	public LocationRequest a(int priority) {
		this.priority = priority;
		return this;
	}

	/** The Android location provider that serves this request. */
	String provider() {
		return priority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
	}
}
