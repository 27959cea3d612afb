/*
 * Wraps org.json calls that declare JSONException so callers need no try block: failures are
 * logged and replaced by a fallback instead of thrown.
 */
package com.renmelia.consumer.utils;

import com.renmelia.utils.FileLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static final String logTag = JsonUtils.class.getSimpleName();

    /**
     * Malformed JSON yields a new empty object, so callers cannot tell bad input from "{}".
     */
    public static JSONObject parseOrEmpty(String response) {
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            FileLogger.logErrorException(logTag, "Unexpected exception", e);
            return new JSONObject();
        }
    }

    /**
     * On failure the object keeps whatever it held for the key and the caller is not told.
     */
    public static void putQuietly(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            FileLogger.logErrorException(logTag, "Unexpected exception", e);
        }
    }

    public static void putBooleanQuietly(JSONObject json, String key, boolean value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            FileLogger.logErrorException(logTag, "Unexpected exception", e);
        }
    }

    /**
     * put rejects NaN and infinities, so such values are skipped with only a log entry.
     */
    public static void putDoubleQuietly(JSONObject json, String key, double value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            FileLogger.logErrorException(logTag, "Unexpected exception", e);
        }
    }

}
