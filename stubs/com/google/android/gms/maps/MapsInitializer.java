// Stand-in for Google Play services' MapsInitializer: the maps here load nothing, so initializing
// only answers whether Play services are available (ConnectionResult code).
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static int initialize(Context context) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	}
}
