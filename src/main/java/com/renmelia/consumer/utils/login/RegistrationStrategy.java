/*
 * Common contract for sign-up methods: each can be parcelled, names its provider, receives
 * forwarded activity results and creates the customer through register.
 */
package com.renmelia.consumer.utils.login;

import android.content.Intent;
import android.os.Parcelable;

import com.renmelia.consumer.HailoApplication;

public interface RegistrationStrategy extends Parcelable {

  void register(HailoApplication application, String firstName, String lastName,
      String referralCode);

  String getProviderName();

  void onActivityResult(int requestCode, int resultCode, Intent data);

}
