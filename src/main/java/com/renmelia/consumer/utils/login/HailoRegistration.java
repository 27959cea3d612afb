/*
 * Holds the details for a direct email and password sign-up, filled through setters. register
 * passes them, with the given names and referral code, to CreateCustomerTask. The fields are
 * package-visible so PayPalRegistration can reuse them, and the parcel form carries email,
 * password, phone and the opt-in flag.
 */
package com.renmelia.consumer.utils.login;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.requests.CreateCustomerTask;

public class HailoRegistration implements RegistrationStrategy {

  String email;
  String password;
  String phone;
  boolean optedIn;

  public static final Parcelable.Creator<HailoRegistration> CREATOR =
      new Parcelable.Creator<HailoRegistration>() {
        public HailoRegistration createFromParcel(Parcel in) {
          return new HailoRegistration(in);
        }

        public HailoRegistration[] newArray(int size) {
          return new HailoRegistration[size];
        }
      };

  public HailoRegistration() {
  }

  /**
   * Package-visible so the subclass can read the base fields first; the order must match
   * writeToParcel.
   */
  HailoRegistration(Parcel in) {
    email = in.readString();
    password = in.readString();
    phone = in.readString();
    // The opt-in flag travels as a byte, 1 for true and 0 for false.
    optedIn = in.readByte() != 0;
  }

  @Override
  public String getProviderName() {
    return "hailo";
  }

  /**
   * No external activity is started, so there is no result to handle.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  @Override
  public void register(HailoApplication application, String firstName, String lastName,
      String referralCode) {
    new CreateCustomerTask(application,
        "com.renmelia.consumer.broadcast.create_customer", firstName, lastName, email,
        password, phone, referralCode, optedIn).execute(new Void[0]);
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public void setOptedIn(boolean optedIn) {
    this.optedIn = optedIn;
  }

  public String getPhone() {
    return phone;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(email);
    dest.writeString(password);
    dest.writeString(phone);
    dest.writeByte((byte) (optedIn ? 1 : 0));
  }

}
