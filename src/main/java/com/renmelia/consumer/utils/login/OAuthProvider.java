/*
 * Contract for sign-in providers that obtain an email and access token: login reports through
 * AuthCallback, and clearToken takes a ClearCallback for when a stored token is cleared.
 */
package com.renmelia.consumer.utils.login;

import android.content.Intent;

public interface OAuthProvider extends RegistrationStrategy {

  public interface AuthCallback {
    void onSuccess(String email, String accessToken);

    void onFailure();
  }

  public interface ClearCallback {
    void onCleared();
  }

  @Override
  void onActivityResult(int requestCode, int resultCode, Intent data);

  void clearToken(ClearCallback callback);

  void login(AuthCallback callback);

  @Override
  String getProviderName();

}
