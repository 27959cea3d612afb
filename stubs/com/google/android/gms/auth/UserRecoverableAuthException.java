// Stand-in for Google Play services' UserRecoverableAuthException: the token needs the user to act
// (e.g. grant access); getIntent() starts the activity that asks them.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
