// Stand-in for Google Play services' Status: a status code (0 success) and, for code 6 (resolution
// required), the activity intent that lets the user resolve it.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

public final class Status {

	private final int statusCode;
	private final Intent resolution;

	public Status(int statusCode) {
		this(statusCode, null);
	}

	public Status(int statusCode, Intent resolution) {
		this.statusCode = statusCode;
		this.resolution = resolution;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/** Starts the resolution activity; its result comes to activity.onActivityResult with requestCode. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (resolution == null) {
			throw new IntentSender.SendIntentException("status " + statusCode + " has no resolution");
		}
		try {
			activity.startActivityForResult(resolution, requestCode);
		} catch (ActivityNotFoundException e) {
			throw new IntentSender.SendIntentException(e);
		}
	}
}
