/*
 * Extends direct sign-up with a PayPal token and email, which go to CreateCustomerTask together
 * with the inherited details. The parcel form appends the two PayPal strings after the base
 * fields.
 */
package com.renmelia.consumer.utils.login;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.requests.CreateCustomerTask;

public class PayPalRegistration extends HailoRegistration {

  private String payPalToken;
  private String payPalEmail;

  public static final Parcelable.Creator<PayPalRegistration> CREATOR =
      new Parcelable.Creator<PayPalRegistration>() {
        public PayPalRegistration createFromParcel(Parcel in) {
          return new PayPalRegistration(in);
        }

        public PayPalRegistration[] newArray(int size) {
          return new PayPalRegistration[size];
        }
      };

  public PayPalRegistration() {
  }

  public PayPalRegistration(Parcel in) {
    // The base fields must be read first because writeToParcel writes them first.
    super(in);

    payPalToken = in.readString();
    payPalEmail = in.readString();
  }


  public void setPayPalToken(String token) {
    this.payPalToken = token;
  }

  public void setPayPalEmail(String email) {
    this.payPalEmail = email;
  }

  @Override
  public String getProviderName() {
    return "paypal";
  }

  @Override
  public void register(HailoApplication application, String firstName, String lastName,
      String referralCode) {
    new CreateCustomerTask(application,
        "com.renmelia.consumer.broadcast.create_customer", firstName, lastName, email,
        password, phone, referralCode, optedIn, payPalToken, payPalEmail).execute(new Void[0]);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Base fields go first, matching the order in which the Parcel constructor reads them back.
    super.writeToParcel(dest, flags);

    dest.writeString(payPalToken);
    dest.writeString(payPalEmail);
  }

}
