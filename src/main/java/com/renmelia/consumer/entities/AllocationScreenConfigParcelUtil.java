/*
 * Writes and restores an allocation screen config's message and alert lists through a Parcel. Each
 * list is preceded by a presence byte, so a null list comes back as null rather than as an empty
 * list. The reader must keep the writer's order: messages first, then alerts.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;

import java.util.ArrayList;

public class AllocationScreenConfigParcelUtil {
  
    public static void writeToParcel(AllocationScreenConfig target, Parcel dest, int flags) {
        dest.writeByte((byte)(target.messages != null ? 1 : 0));
        if (target.messages != null) {
            dest.writeList(target.messages); 
        }
        dest.writeByte((byte)(target.alerts != null ? 1 : 0));
        if (target.alerts != null) {
            dest.writeList(target.alerts); 
        }

    }

    public static void readFromParcel(AllocationScreenConfig target, Parcel in) {
        // readList appends into a fresh ArrayList, so a list written empty comes back empty, not
        // null.
        if (in.readByte() == 1) {
            ArrayList<AllocationScreenConfig.Message> messages = new ArrayList<AllocationScreenConfig.Message>();
            in.readList(messages, AllocationScreenConfig.Message.class.getClassLoader());
            target.messages = messages;
        } else {
            target.messages = null;
        }
        if (in.readByte() == 1) {
            ArrayList<AllocationScreenConfig.Alert> alerts = new ArrayList<AllocationScreenConfig.Alert>();
            in.readList(alerts, AllocationScreenConfig.Alert.class.getClassLoader());
            target.alerts = alerts;
        } else {
            target.alerts = null;
        }
    }

}
