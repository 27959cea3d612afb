package com.renmelia.consumer.utils;

import android.bluetooth.BluetoothAdapter;

public class BluetoothState {
    /**
     * Returns {@code true} if the Bluetooth adapter exists and is enabled.
     */
    public static boolean isBluetoothEnabled() {
        boolean res = false;
        // Any failure while reading the adapter is reported as disabled instead of crashing.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            res = adapter != null && adapter.isEnabled();
        }
        catch (Throwable ignored) {}
        return res;
    }
}
