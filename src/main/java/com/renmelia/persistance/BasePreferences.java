package com.renmelia.persistance;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * A SharedPreferences store named by the subclass, with one shared editor. It keeps what every
 * client of the API needs: this install's device id, the API token of the signed-in account and
 * the time of the last refresh of cached data.
 */
public abstract class BasePreferences {

    private static final String KEY_LAST_REFRESH_TIME = "last_refresh_time";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_API_TOKEN = "api_token";

    protected final Context context;
    protected final SharedPreferences preferences;
    protected final SharedPreferences.Editor editor;

    /**
     * getStoreName is called from here, so it must not depend on subclass fields.
     */
    protected BasePreferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(getStoreName(), Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Name of the SharedPreferences file.
     */
    public abstract String getStoreName();

    /**
     * Milliseconds since the epoch of the last refresh, 0 if none.
     */
    public long getLastRefreshTime() {
        return preferences.getLong(KEY_LAST_REFRESH_TIME, 0L);
    }

    public void setLastRefreshTime(long time) {
        editor.putLong(KEY_LAST_REFRESH_TIME, time).apply();
    }

    /**
     * A random id made on first use and kept for the life of the install.
     */
    public String getDeviceId() {
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            editor.putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * The platform's ANDROID_ID of this device and user.
     */
    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The token the API gave the signed-in account, or null.
     */
    public String getApiToken() {
        return preferences.getString(KEY_API_TOKEN, null);
    }

    public boolean hasApiToken() {
        return !TextUtils.isEmpty(getApiToken());
    }

    /**
     * A null or empty token signs the account out.
     */
    public void setApiToken(String apiToken) {
        editor.putString(KEY_API_TOKEN, apiToken).apply();
    }

    /**
     * Signed in while an API token is held.
     */
    public boolean isLoggedIn() {
        return hasApiToken();
    }
}
