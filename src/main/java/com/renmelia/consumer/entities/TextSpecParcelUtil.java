/*
 * Writes a text spec's text and colour strings to a Parcel and reads them back in the same order;
 * null strings come back as null.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;

public class TextSpecParcelUtil {
    public static void writeToParcel(AllocationScreenConfig.TextSpec target, Parcel dest, int flags) {
        dest.writeString(target.text);
        dest.writeString(target.textColor);
    }

    public static void readFromParcel(AllocationScreenConfig.TextSpec target, Parcel in) {
        target.text = in.readString();
        target.textColor = in.readString();
    }

}
