package com.renmelia.consumer.googlenow;

import android.app.IntentService;
import android.content.Intent;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.requests.BaseApiTask;
import com.renmelia.utils.FileLogger;

import java.io.IOException;

/**
 * Verifies the Google Now token with the server and sends a new auth code when none is held.
 */
public class GoogleNowService extends IntentService {

	private static final String TAG = GoogleNowService.class.getSimpleName();

	public GoogleNowService() {
		super(GoogleNowService.class.getSimpleName());
	}

	/**
	 * IntentService runs this on a worker thread, so the blocking retries do not hold up the UI.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		HailoApplication app = (HailoApplication) getApplication();
		VerifyGoogleNowTokenTask task = new VerifyGoogleNowTokenTask(app, null);
		BaseApiTask.TaskResult result = task.executeWithRetries();
		// When verification fails nothing else is tried until the next intent.
		if (result.isSuccess()) {
			// The payload is the VerifyTokenResponse built by
			// VerifyGoogleNowTokenTask.parseResponse.
			VerifyTokenResponse response = (VerifyTokenResponse) result.getPayload();
			if (response.hasRefreshToken()) {
				FileLogger.logInfo(TAG, "all good, refresh token already exists");
			} else {
				// we don't have a refresh token, get an auth code so that we
				// can
				// get a refresh token
				String accessCode = requestGoogleAuthCode();
				if (accessCode != null) {
					FileLogger.logInfo(TAG, "we got the auth code, sending it to the server...");
					new GoogleNowAuthTask(app, null, accessCode).executeWithRetries();
				}
			}
		}
	}

	/**
	 * Returns null on any failure but the one caught last, which revokes the token it carries and
	 * then calls this method again.
	 */
	private String requestGoogleAuthCode() {
		String token = null;
		try {
			token = com.google.android.a.c.a(this,
					"CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com");
		} catch (IOException e) {
			FileLogger.logInfo(TAG, FileLogger.stackTraceToString(e));
		} catch (com.google.android.a.c.c_2 e) {
			FileLogger.logInfo(TAG, FileLogger.stackTraceToString(e));
		} catch (com.google.android.a.c.a_2 e) {
			FileLogger.logInfo(TAG, FileLogger.stackTraceToString(e));
		} catch (com.google.android.a.c.d e) {
			FileLogger.logInfo(TAG, FileLogger.stackTraceToString(e));
		} catch (com.google.android.a.c.b_2 e) {
			// we already have a token, revoke it first
			FileLogger.logInfo(TAG, "token already exists, we'll have to revoke it first");
			revokeToken(e.a());
			return requestGoogleAuthCode();
		}
		return token;
	}

	private void revokeToken(String token) {
		new RevokeGoogleTokenTask((HailoApplication) getApplication(), null, token).executeWithRetries();
	}

}
