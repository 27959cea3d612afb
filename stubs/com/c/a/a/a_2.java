package com.c.a.a;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stands in for the device-fingerprint SDK (obfuscated as com.c.a.a.a) whose "blackbox" the app
 * sends with its API requests: an encoded description of this device.
 */
public class a_2 {

    /** The blackbox of this device. */
    public static String a(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String profile = "android;" + Build.VERSION.SDK_INT + ";" + Build.MANUFACTURER + ";" + Build.MODEL
                + ";" + androidId + ";" + TimeZone.getDefault().getID() + ";" + Locale.getDefault();
        return Base64.encodeToString(profile.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
