/*
 * Signs in through the Facebook SDK to obtain an access token and the account's email, then keeps
 * both for a later customer registration. login opens a fresh session asking for the email
 * permission. Its status callback asks once more if email was declined, fetches the profile with a
 * Graph me request, reports through AuthCallback and closes the session. The host activity must
 * forward onActivityResult so the session sees the login screen's result. Only the email and token
 * go into a parcel.
 */
package com.renmelia.consumer.utils.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.NonCachingTokenCachingStrategy;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.requests.CreateCustomerTask;

public class FacebookOAuthProvider implements OAuthProvider {

  private Activity activity;
  private String email;
  private String accessToken;

  public static final Parcelable.Creator<FacebookOAuthProvider> CREATOR =
      new Parcelable.Creator<FacebookOAuthProvider>() {
        public FacebookOAuthProvider createFromParcel(Parcel in) {
          return new FacebookOAuthProvider(in);
        }

        public FacebookOAuthProvider[] newArray(int size) {
          return new FacebookOAuthProvider[size];
        }
      };

  public FacebookOAuthProvider(Activity activity) {
    this.activity = activity;
  }

  /**
   * Reads the fields in the same order writeToParcel writes them.
   */
  private FacebookOAuthProvider(Parcel in) {
    email = in.readString();
    accessToken = in.readString();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The active session is the one openSession installed; after logout it is null and results are
    // ignored.
    Session session = Session.getActiveSession();
    if (session != null) {
      session.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  @Override
  public void register(HailoApplication application, String firstName, String lastName,
      String referralCode) {
    // Sends the email and token captured by a successful login, so login must have succeeded
    // first; the name parameters are not passed on.
    new CreateCustomerTask(application,
        "com.renmelia.consumer.broadcast.create_customer", email, accessToken, null,
        referralCode, true, getProviderName()).execute(new Void[0]);
  }

  @Override
  public void clearToken(ClearCallback callback) {
  }

  @Override
  public void login(final AuthCallback callback) {
    openSession(new Session.StatusCallback() {

      @Override
      public void call(final Session session, SessionState state, Exception exception) {
        switch (state) {
          case OPENED:
            final String accessToken = session.getAccessToken();
            // If email was declined, the same callback is reused for a second permission request,
            // whose outcome comes back as OPENED_TOKEN_UPDATED.
            if (session.getDeclinedPermissions().contains("email")) {
              final Session.NewPermissionsRequest request =
                  new Session.NewPermissionsRequest(activity, "email");
              session.requestNewReadPermissions(request.setCallback(this));
            } else {
              fetchProfile(session, accessToken);
            }
            break;
          case OPENED_TOKEN_UPDATED:
            final String accessToken1 = session.getAccessToken();
            // A second refusal of the email permission ends the login as a failure.
            if (session.getDeclinedPermissions().contains("email")) {
              logout(session);
              callback.onFailure();
            } else {
              fetchProfile(session, accessToken1);
            }
            break;
          // Other session states fall through without reporting anything to the callback.
          case CLOSED_LOGIN_FAILED:
            logout(session);
            callback.onFailure();
            break;
        }
      }

      private void fetchProfile(final Session session, final String accessToken) {
        Request.newMeRequest(session, new Request.GraphUserCallback() {

          @Override
          public void onCompleted(GraphUser user, Response response) {
            // A response without a graph object counts as failure and closes the session.
            if (response.getGraphObject() == null) {
              logout(session);
              callback.onFailure();
              return;
            }
            final String email = (String) response.getGraphObject().getProperty("email");
            // The outer fields are named explicitly because the parameters shadow them; they
            // outlive the session for register and parceling.
            FacebookOAuthProvider.this.accessToken = accessToken;
            FacebookOAuthProvider.this.email = email;
            callback.onSuccess(email, accessToken);
            // The session is closed after success as well, since the token and email are already
            // stored.
            logout(session);
          }

        }).executeAsync();
      }
    });
  }

  private void logout(Session session) {
    session.closeAndClearTokenInformation();
    Session.setActiveSession(null);
  }

  private Session openSession(final Session.StatusCallback callback) {
    // Each login builds a new session with a non-caching token strategy, so the SDK does not keep
    // the token between logins.
    final Session session = new Session.Builder(activity).setApplicationId(
            "YOUR_FACEBOOK_APP_ID").setTokenCachingStrategy(
            new NonCachingTokenCachingStrategy()).build();

    Session.setActiveSession(session);
    session.openForRead(
        new Session.OpenRequest(activity).setPermissions("email").setCallback(callback));

    return session;
  }

  @Override
  public String getProviderName() {
    return "facebook";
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
