/*
 * Pairs an icon resource id with a text resource id for an interstitial and carries them across
 * Android Parcels. Both ids start at -1, and isValid returns true only when both are above 0.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds resource ids for the icon and text to show in an interstitial
 */
public class CrossSellSpec implements Parcelable {

    /**
     * Interstitial image resource id
     */
    private int interstitialIconResId = -1;

    /**
     * Intestitial text resource id
     */
    private int interstitialTextResId = -1;


    public CrossSellSpec(int interstitialIconResId, int interstitialTextResId) {
        this.interstitialIconResId = interstitialIconResId;
        this.interstitialTextResId = interstitialTextResId;
    }

    /**
     * Reads the icon id before the text id, the same order writeToParcel uses; changing the order
     * on either side alone would swap the two ids.
     */
    public CrossSellSpec(Parcel parcel) {
        interstitialIconResId = parcel.readInt();
        interstitialTextResId = parcel.readInt();
    }

    /**
     * For example, (-1, 42) and (0, 42) both give false, while (7, 42) gives true.
     */
    public boolean isValid() {
        return interstitialIconResId > 0 && interstitialTextResId > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(interstitialIconResId);
        dest.writeInt(interstitialTextResId);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getInterstitialIconResId() {
        return interstitialIconResId;
    }

    public int getInterstitialTextResId() {
        return interstitialTextResId;
    }


    /**
     * Android uses this to rebuild specs from a Parcel through the Parcel constructor.
     */
    public static final Creator<CrossSellSpec> CREATOR = new Creator<CrossSellSpec>() {

        @Override
        public CrossSellSpec createFromParcel(Parcel source) {
            return new CrossSellSpec(source);
        }

        @Override
        public CrossSellSpec[] newArray(int size) {
            return new CrossSellSpec[size];
        }
        
    };

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" interstitialIconResId: ").append(interstitialIconResId);
        sb.append(" interstitialTextResId: ").append(interstitialTextResId);
        return sb.toString();
    }



}
