/*
 * Pulls a job identifier out of a dispatch message by trying a fixed list of keys in order and
 * keeping the first non-empty string.
 */
package com.renmelia.consumer.utils;

import android.text.TextUtils;

import org.json.JSONObject;

public class JobIdParser {

    private static final String logTag = JobIdParser.class.getSimpleName();

    public static String extractJobId(JSONObject dispatchMessage) {
        String id;

        // optString gives "" for a missing key, so with none of the seven keys present the result
        // is "". Example: {"order":"A1","id":"9"} yields "A1".
        id = dispatchMessage.optString("job");

        if (TextUtils.isEmpty(id)) {
            id = dispatchMessage.optString("order");
        }

        if (TextUtils.isEmpty(id)) {
            id = dispatchMessage.optString("jobid");
        }
        if (TextUtils.isEmpty(id)) {
            id = dispatchMessage.optString("jobId");
        }
        if (TextUtils.isEmpty(id)) {
            id = dispatchMessage.optString("orderid");
        }
        if (TextUtils.isEmpty(id)) {
            id = dispatchMessage.optString("quoteid");
        }
        if (TextUtils.isEmpty(id)) {
            id = dispatchMessage.optString("id");
        }

        return id;
    }

}
