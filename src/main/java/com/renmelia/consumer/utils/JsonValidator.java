/*
 * Throws a JSONException naming the first listed key that is missing or holds JSON null; checking
 * stops at that key.
 */
package com.renmelia.consumer.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonValidator {

    public static void requireKeys(JSONObject json, String ...keys) throws JSONException {
        for (String key : keys) {
            if (json.isNull(key)) {
                throw new JSONException("key: '" + key + "' doesn't exist in the JSONObject.");
            }
        }
    }
}
