package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stands in for the Mixpanel analytics SDK's MixpanelAPI. It keeps the super properties and
 * writes each tracked event, with them merged in, to the log instead of sending it.
 */
public class MixpanelAPI {

    private static final String TAG = "MixpanelAPI";
    private static final Map<String, MixpanelAPI> instances = new HashMap<>();

    private JSONObject superProperties = new JSONObject();

    /** One instance per project token. */
    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI api = instances.get(token);
        if (api == null) {
            api = new MixpanelAPI();
            instances.put(token, api);
        }
        return api;
    }

    /** properties may be null. */
    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject event = new JSONObject();
        copy(superProperties, event);
        copy(properties, event);
        Log.d(TAG, eventName + " " + event);
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
        copy(properties, superProperties);
    }

    public synchronized void clearSuperProperties() {
        superProperties = new JSONObject();
    }

    private static void copy(JSONObject from, JSONObject to) {
        if (from == null) {
            return;
        }
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                to.put(key, from.opt(key));
            } catch (JSONException e) {
                Log.w(TAG, "Property " + key + " dropped", e);
            }
        }
    }
}
