// Stand-in for Google Play services' AdvertisingIdClient: this device has no advertising-id provider,
// so asking for the id throws GooglePlayServicesNotAvailableException (SERVICE_MISSING).
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public final class AdvertisingIdClient {

	private AdvertisingIdClient() {
	}

	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
	}

	/** The advertising id and whether the user limited ad tracking. */
	public static final class Info {
		private final String id;
		private final boolean limitAdTrackingEnabled;

		public Info(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}
}
