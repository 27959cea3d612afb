package com.braintreepayments.api.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stands in for the Braintree payments SDK's PayPalAccountNonce: the nonce of a PayPal account,
 * with the account's email and address. It travels between activities as a Parcelable.
 */
public class PayPalAccountNonce extends PaymentMethodNonce implements Parcelable {

    private final String email;
    private final PostalAddress address;

    private PayPalAccountNonce(Parcel in) {
        super(in.readString());
        email = in.readString();
        address = in.readInt() == 1 ? new PostalAddress(in.readString()) : null;
    }

    public String a() {
        return email;
    }

    /** The account's address, or null when it has none. */
    public PostalAddress b() {
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(nonce);
        out.writeString(email);
        out.writeInt(address != null ? 1 : 0);
        if (address != null) {
            out.writeString(address.f());
        }
    }

    public static final Creator<PayPalAccountNonce> CREATOR = new Creator<PayPalAccountNonce>() {
        @Override
        public PayPalAccountNonce createFromParcel(Parcel in) {
            return new PayPalAccountNonce(in);
        }

        @Override
        public PayPalAccountNonce[] newArray(int size) {
            return new PayPalAccountNonce[size];
        }
    };
}
