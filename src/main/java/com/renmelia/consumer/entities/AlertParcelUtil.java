/*
 * Copies an alert's two text parts and two optional integer intervals into and out of an Android
 * Parcel. A Parcel carries no field names, so readFromParcel must consume the fields in exactly
 * the order writeToParcel produced them.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;

public class AlertParcelUtil {
  
    public static void writeToParcel(AllocationScreenConfig.Alert target, Parcel dest, int flags) {
        dest.writeParcelable(target.title, flags);
        dest.writeParcelable(target.body, flags);
        // Each nullable interval is written as a presence byte (1 present, 0 null) followed by the
        // int only when present, so a null is never unboxed.
        dest.writeByte((byte)(target.timeDisplayedInterval != null ? 1 : 0));
        if (target.timeDisplayedInterval != null) {
            dest.writeInt(target.timeDisplayedInterval); 
        }
        dest.writeByte((byte)(target.displayAfterInterval != null ? 1 : 0));
        if (target.displayAfterInterval != null) {
            dest.writeInt(target.displayAfterInterval);  
        }

    }

    public static void readFromParcel(AllocationScreenConfig.Alert target, Parcel in) {
        target.title = in.readParcelable(AllocationScreenConfig.TextSpec.class.getClassLoader());
        target.body = in.readParcelable(AllocationScreenConfig.TextSpec.class.getClassLoader());
        // Any flag other than 1 leaves the interval null and consumes no int, matching the writer
        // skipping it.
        if (in.readByte() == 1) {
            target.timeDisplayedInterval = in.readInt();
        } else {
            target.timeDisplayedInterval = null;
        }
        if (in.readByte() == 1) {
            target.displayAfterInterval = in.readInt();
        } else {
            target.displayAfterInterval = null;
        }
    }

}
