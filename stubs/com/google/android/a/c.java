// Stand-in for Google Play services' Google Now authentication client (obfuscated as
// com.google.android.a.c, the auth-code call as a): the code is asked of Android's AccountManager
// for the device's first "com.google" account, with the server's client id as the token type. It
// blocks: never call it on the main thread. Failures: d no Google account, c_2 request cancelled,
// a_2 authenticator failure. b_2 (a code was already issued; it carries the token to revoke first)
// is never thrown here, since AccountManager hands back its cached token instead.
package com.google.android.a;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

public final class c {

	private c() {
	}

	/** getAuthCode(context, clientId): null when the user has yet to grant access. */
	public static String a(Context context, String clientId) throws IOException, a_2, b_2, c_2, d {
		AccountManager manager = AccountManager.get(context);
		Account[] accounts = manager.getAccountsByType("com.google");
		if (accounts.length == 0) {
			throw new d("no Google account on this device");
		}
		try {
			return manager.blockingGetAuthToken(accounts[0], clientId, true);
		} catch (OperationCanceledException e) {
			throw new c_2(e);
		} catch (AuthenticatorException e) {
			throw new a_2(e);
		}
	}

	/** The account's authenticator failed. */
	public static class a_2 extends Exception {
		a_2(Throwable cause) {
			super(cause);
		}
	}

	/** A token was already issued for this client; a() is that token, to be revoked first. */
	public static class b_2 extends Exception {
		private final String token;

		public b_2(String token) {
			super("a token was already issued");
			this.token = token;
		}

		public String a() {
			return token;
		}
	}

	/** The request was cancelled. */
	public static class c_2 extends Exception {
		c_2(Throwable cause) {
			super(cause);
		}
	}

	/** Google Now authentication is not available (no Google account). */
	public static class d extends Exception {
		d(String message) {
			super(message);
		}
	}
}
