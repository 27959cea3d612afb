// Stand-in for Google Play services' Api: an API a GoogleApiClient is built with, named here by the
// Android system service it hands on to (connecting fails when the device lacks that service).
package com.google.android.gms.common.api;

public final class Api {

	final String systemService;

	public Api(String systemService) {
		this.systemService = systemService;
	}
}
