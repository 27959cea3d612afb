// Stand-in for Google Play services' GoogleAuthUtil: OAuth tokens of the device's "com.google"
// accounts, asked of Android's AccountManager (so a Robolectric run supplies them through
// ShadowAccountManager). Both calls block: never call them on the main thread.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {

	private static final String ACCOUNT_TYPE = "com.google";

	private GoogleAuthUtil() {
	}

	/** scope is the token type asked of the account, e.g. "oauth2:" and space-separated scopes. */
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		Bundle result;
		try {
			result = AccountManager.get(context).getAuthToken(new Account(accountName, ACCOUNT_TYPE), scope, null,
					false, null, null).getResult();
		} catch (OperationCanceledException e) {
			throw new GoogleAuthException("token request cancelled");
		} catch (AuthenticatorException e) {
			throw new GoogleAuthException(e.getMessage());
		}
		Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
		if (intent != null) {
			throw new UserRecoverableAuthException("user action needed for " + accountName, intent);
		}
		return result.getString(AccountManager.KEY_AUTHTOKEN);
	}

	public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
		AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
	}
}
