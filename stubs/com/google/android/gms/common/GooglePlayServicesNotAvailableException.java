// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: a Play services
// feature is missing from the device (errorCode is a ConnectionResult code).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		super("Google Play services feature not available, error " + errorCode);
		this.errorCode = errorCode;
	}
}
