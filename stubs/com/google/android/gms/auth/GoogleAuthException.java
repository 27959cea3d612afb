// Stand-in for Google Play services' GoogleAuthException: getting or clearing a Google auth token
// failed for good (the account's authenticator failed or the request was cancelled).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
