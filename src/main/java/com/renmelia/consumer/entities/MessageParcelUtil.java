/*
 * Writes and reads a message's title and body text parts and its optional display interval through
 * a Parcel, in a fixed order that the reader must mirror. The interval is prefixed by a presence
 * byte so that null is preserved, and unlike the alert encoding there is no second interval.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;

public class MessageParcelUtil {
    public static void writeToParcel(AllocationScreenConfig.Message target, Parcel dest, int flags) {
        dest.writeParcelable(target.title, flags);
        dest.writeParcelable(target.body, flags);
        dest.writeByte((byte)(target.timeDisplayedInterval != null ? 1 : 0));
        if (target.timeDisplayedInterval != null) {
            dest.writeInt(target.timeDisplayedInterval); 
        }
    }

    public static void readFromParcel(AllocationScreenConfig.Message target, Parcel in) {
        target.title = in.readParcelable(AllocationScreenConfig.TextSpec.class.getClassLoader());
        target.body = in.readParcelable(AllocationScreenConfig.TextSpec.class.getClassLoader());
        if (in.readByte() == 1) {
            target.timeDisplayedInterval = in.readInt();
        } else {
            target.timeDisplayedInterval = null;
        }
    }

}
