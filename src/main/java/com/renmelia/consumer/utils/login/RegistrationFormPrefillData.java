/*
 * Carries the three optional strings through a Parcel. writeToParcel writes firstName, email and
 * mobileNumber in that order, and CREATOR reads them back in the same order into the constructor,
 * so the two must change together.
 */
package com.renmelia.consumer.utils.login;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Details known before the registration form is shown, handed to the form in its arguments. Any
 * of them may be null.
 */
public class RegistrationFormPrefillData implements Parcelable {

  private final String firstName;
  private final String email;
  private final String mobileNumber;

  public static final Parcelable.Creator<RegistrationFormPrefillData> CREATOR =
      new Parcelable.Creator<RegistrationFormPrefillData>() {
        public RegistrationFormPrefillData createFromParcel(Parcel in) {
          // The three reads run left to right, matching both the constructor's parameter order and
          // the write order.
          return new RegistrationFormPrefillData(in.readString(), in.readString(),
              in.readString());
        }

        public RegistrationFormPrefillData[] newArray(int size) {
          return new RegistrationFormPrefillData[size];
        }
      };

  public RegistrationFormPrefillData(String firstName, String email, String mobileNumber) {
    this.firstName = firstName;
    this.email = email;
    this.mobileNumber = mobileNumber;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getEmail() {
    return email;
  }

  public String getMobileNumber() {
    return mobileNumber;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are set.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(firstName);
    dest.writeString(email);
    dest.writeString(mobileNumber);
  }

}
