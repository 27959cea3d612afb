// Stand-in for Google Play services' LocationServices (obfuscated as h): a API, b
// FusedLocationProviderApi, d SettingsApi.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class h {

	/** API: a client with it needs the device's location service. */
	public static final Api a = new Api(Context.LOCATION_SERVICE);

	/** FusedLocationApi */
	public static final FusedLocationProviderApi b = new FusedLocationProviderApi();

	/** SettingsApi */
	public static final SettingsApi d = new SettingsApi();

	private h() {
	}
}
