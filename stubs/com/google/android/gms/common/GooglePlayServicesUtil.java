// Stand-in for Google Play services' GooglePlayServicesUtil: the stand-ins in this tree are the
// services, so they are always available; the error dialog is a plain alert naming the code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** requestCode would start a repair; there is none to start here. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
			DialogInterface.OnCancelListener cancelListener) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available on this device (error " + errorCode + ").")
				.setOnCancelListener(cancelListener)
				.create();
	}
}
