/*
 * Holds a tip amount as an int and parcels it as a single int, so the private Parcel constructor
 * reads back exactly what writeToParcel writes.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

public class SetTipInRideResponse implements Parcelable {
    private int tipAmount;

    public SetTipInRideResponse(int tipAmount) {
        this.tipAmount = tipAmount;
    }

    private SetTipInRideResponse(Parcel in) {
        tipAmount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.tipAmount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds instances from a Parcel through CREATOR, since the Parcel constructor is
     * private.
     */
    public static final Parcelable.Creator<SetTipInRideResponse> CREATOR = new Parcelable.Creator<SetTipInRideResponse>() {
        @Override
        public SetTipInRideResponse createFromParcel(Parcel in) {
            return new SetTipInRideResponse(in);
        }

        @Override
        public SetTipInRideResponse[] newArray(int size) {
            return new SetTipInRideResponse[size];
        }
    };

    public int getTipAmount() {
        return tipAmount;
    }
}
