/*
 * Pairs a value with an int sync status that starts as not synced, using one of the three status
 * constants. It is marked GsonSerializable so it can be stored as JSON.
 */
package com.renmelia.consumer.utils;

import com.renmelia.utils.GsonSerializable;

public class SyncHolder<T> implements GsonSerializable {
    public static final int SYNC_STATUS_NOT_SYNCED = 0;
    public static final int SYNC_STATUS_SYNCING = 1;
    public static final int SYNC_STATUS_SYNCED = 2;

    private int syncStatus = SYNC_STATUS_NOT_SYNCED;
    private T data = null;

    public SyncHolder() {
    }

    public SyncHolder(T data) {
        // Chaining keeps the field defaults in one place before data is set.
        this();
        this.data = data;
    }

    public SyncHolder(T data, int syncStatus) {
        this(data);
        this.syncStatus = syncStatus;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    /**
     * Any int is accepted; nothing checks it against the three constants.
     */
    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public T getData() {
        return data;
    }
}
