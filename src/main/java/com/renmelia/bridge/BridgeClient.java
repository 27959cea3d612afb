package com.renmelia.bridge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renmelia.consumer.http.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Base of the clients that talk to the messaging bridge: the network check made before reaching
 * it and the reader for its (and the API's) response bodies.
 */
public class BridgeClient {

    /**
     * True when the device has a network connected or connecting.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * The whole body as text, gunzipped when the server sent gzip.
     */
    public static String readResponseBody(HttpURLConnection connection) throws IOException {
        return HttpUtils.readBody(connection);
    }
}
