/*
 * Static helpers that copy a MigrateResponse's migration and migrationToken strings to and from a
 * Parcel.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;

public class MigrateResponseParcel {
    public static void writeToParcel(MigrateResponse response, Parcel p, int flags) {
        p.writeString(response.migration);
        p.writeString(response.migrationToken);
    }

    /**
     * Reads in the same order writeToParcel writes; changing either order would swap the two
     * values.
     */
    public static void readFromParcel(MigrateResponse response, Parcel p) {
        response.migration = p.readString();
        response.migrationToken = p.readString();
    }
}
