/*
 * Signs in with a Google account to obtain an OAuth token for the plus.login and email scopes,
 * keeping the email and token for registration. login picks an account unless an email is already
 * known, then fetches the token on a background thread. A recoverable error starts a consent
 * screen with request code 0, and its result, forwarded through onActivityResult, triggers one
 * non-interactive retry. The AuthCallback is stored because that retry reports to it later.
 * clearToken clears the cached token in the background, then nulls the field.
 */
package com.renmelia.consumer.utils.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.requests.CreateCustomerTask;
import com.renmelia.consumer.utils.AccountPickerHelper;
import com.renmelia.utils.FileLogger;

import java.io.IOException;

public class GoogleOAuthProvider implements OAuthProvider {

  private static final String TAG = GoogleOAuthProvider.class.getSimpleName();

  private Activity activity;
  private AccountPickerHelper accountHelper;
  private AuthCallback callback;
  private String email;
  private String accessToken;

  public static final Parcelable.Creator<GoogleOAuthProvider> CREATOR =
      new Parcelable.Creator<GoogleOAuthProvider>() {
        public GoogleOAuthProvider createFromParcel(Parcel in) {
          return new GoogleOAuthProvider(in);
        }

        public GoogleOAuthProvider[] newArray(int size) {
          return new GoogleOAuthProvider[size];
        }
      };

  public GoogleOAuthProvider(Activity activity) {
    this.activity = activity;
    accountHelper = new AccountPickerHelper(activity);
  }

  /**
   * Reads email then token, the order writeToParcel uses.
   */
  private GoogleOAuthProvider(Parcel in) {
    email = in.readString();
    accessToken = in.readString();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The account helper sees every result first; request code 0 is the one used when starting
    // recovery, so its result retries silently and a failure there reaches onFailure.
    accountHelper.onActivityResult(requestCode, resultCode, data);

    if (requestCode == 0) {
      requestAccessToken(false);
    }
  }

  @Override
  public void register(HailoApplication application, String firstName, String lastName,
      String referralCode) {
    new CreateCustomerTask(application,
        "com.renmelia.consumer.broadcast.create_customer", email, accessToken, null,
        referralCode, true, getProviderName()).execute(new Void[0]);
  }

  @Override
  public void clearToken(ClearCallback callback) {
    // With no token there is nothing to clear, and the callback is not called.
    if (accessToken != null) {
      clearAccessToken(callback);
    }
  }

  @Override
  public void login(final AuthCallback callback) {
    this.callback = callback;

    // A known email, from an earlier pick or a parcel, skips the account picker.
    if (email == null) {
      accountHelper.pickAccount(new AccountPickerHelper.AccountPickerCallback() {
        @Override
        public void onAccountPicked(String email) {
          GoogleOAuthProvider.this.email = email;
          requestAccessToken(true);
        }

        @Override
        public void onAccountPickFailed() {
          callback.onFailure();
        }
      });
    } else {
      requestAccessToken(true);
    }
  }

  @Override
  public String getProviderName() {
    return "google";
  }

  private void clearAccessToken(final ClearCallback callback) {
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        try {
          // Errors are only logged; onPostExecute still nulls the token and reports it cleared.
          GoogleAuthUtil.clearToken(activity, accessToken);
        } catch (GoogleAuthException e) {
          FileLogger.logErrorException(TAG, "Exception while clearing the access token", e);
        } catch (IOException e) {
          FileLogger.logErrorException(TAG, "Exception while clearing the access token", e);
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // Runs on the main thread after the background clear; the null check keeps a second
        // concurrent clear from reporting twice.
        if (accessToken != null) {
          FileLogger.logInfo(TAG, "cleared access token");
          accessToken = null;
          callback.onCleared();
        }
      }

    };

    task.execute(new Void[0]);
  }

  private void requestAccessToken(final boolean interactive) {
    AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
      // Set in the background only when recovery was launched, and read in onPostExecute to hold
      // back the failure report while the user answers the consent screen.
      private boolean recoveryStarted;

      @Override
      protected String doInBackground(Void... params) {
        try {
          return GoogleAuthUtil.getToken(activity, email,
              "oauth2:https://www.googleapis.com/auth/plus.login email");
        } catch (UserRecoverableAuthException userException) {
          FileLogger.logInfo(TAG, userException.getMessage());
          // Only the interactive attempt starts recovery; the retry from onActivityResult passes
          // false, so a second recoverable error ends in failure instead of looping.
          if (interactive) {
            activity.startActivityForResult(userException.getIntent(), 0);
            recoveryStarted = true;
          }
        } catch (GoogleAuthException fatalException) {
          FileLogger.logErrorException(TAG, "Exception while requesting the access token",
              fatalException);
        } catch (IOException transientException) {
          FileLogger.logErrorException(TAG, "Exception while requesting the access token",
              transientException);
        }
        // Reached after any caught exception; a null token means failure unless recovery started.
        return null;
      }

      @Override
      protected void onPostExecute(String token) {
        if (token != null) {
          FileLogger.logInfo(TAG, "received access token");
          // Storing the token lets clearToken and register use it later.
          accessToken = token;
          callback.onSuccess(email, token);
        } else if (!recoveryStarted) {
          callback.onFailure();
        }
      }

    };

    task.execute(new Void[0]);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(email);
    dest.writeString(accessToken);
  }

}
