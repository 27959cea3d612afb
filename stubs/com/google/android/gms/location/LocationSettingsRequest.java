// Stand-in for Google Play services' LocationSettingsRequest: the location requests whose device
// settings are to be checked. a_2 is its (obfuscated) Builder: a(LocationRequest) adds, a() builds.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationSettingsRequest {

	final List<LocationRequest> requests;

	private LocationSettingsRequest(List<LocationRequest> requests) {
		this.requests = requests;
	}

	public static final class a_2 {
		private final List<LocationRequest> requests = new ArrayList<LocationRequest>();

		/** addLocationRequest(LocationRequest) */
		public a_2 a(LocationRequest request) {
			requests.add(request);
			return this;
		}

		/** build() */
		public LocationSettingsRequest a() {
			return new LocationSettingsRequest(Collections.unmodifiableList(new ArrayList<LocationRequest>(requests)));
		}
	}
}
