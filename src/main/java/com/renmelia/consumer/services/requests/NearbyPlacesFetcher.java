/*
 * Fetches Google places within 500 m of a point, on a background thread, and reports through a
 * broadcast rather than a return value. The query starts from the shared places params (location,
 * language, key), gets a radius added, and goes to the host that googleUrl picks. The parsed
 * response is broadcast with the action and taskId. An IOException is logged and broadcast as -6
 * with no payload. The connection is disconnected in finally on every path.
 */
package com.renmelia.consumer.services.requests;

import android.util.Pair;

import com.renmelia.async.task.BackgroundTask;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.responses.GooglePlacesResponse;
import com.renmelia.consumer.http.HttpUtils;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.HttpRequestHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * Fetches Google places around a location (the pickup). The outcome is broadcast with the given
 * taskId, as GooglePlacesAutocompleteTask does.
 */
public class NearbyPlacesFetcher extends BackgroundTask<Void, Void, Void> {

    private static final String TAG = NearbyPlacesFetcher.class.getSimpleName();

    /** Search radius in metres: places within a short walk of the pickup. */
    private static final int RADIUS_METERS = 500;

    private HailoApplication application;
    private String action;
    private double latitude;
    private double longitude;
    private int taskId;

    public NearbyPlacesFetcher(HailoApplication application, String action, double latitude, double longitude,
            int taskId) {
        this.application = application;
        this.action = action;
        this.latitude = latitude;
        this.longitude = longitude;
        this.taskId = taskId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            // placesParams builds a new list on each call, so adding the radius here does not
            // touch other callers.
            List<Pair<String, String>> query = GooglePlacesAutocompleteTask.placesParams(application, latitude, longitude);
            query.add(new Pair<String, String>("radius", String.valueOf(RADIUS_METERS)));
            // googleUrl uses the host from the settings, or the public Google host when that value
            // is empty.
            connection = HttpRequestHelper.get(GooglePlacesAutocompleteTask.googleUrl(application, "/maps/api/place/nearbysearch/json"),
                    10000, query, null);
            connection.connect();
            // readBody unpacks a gzip body and throws IOException for an error status, which lands
            // in the catch below.
            GooglePlacesResponse response = GooglePlacesResponse.parse(HttpUtils.readBody(connection));
            int statusCode = !response.getAvailable() ? 0 : -6;
            BaseApiTask.broadcast(application, action, statusCode, response, taskId);
        } catch (IOException e) {
            FileLogger.logErrorException(TAG, "Call failed for uniqueTaskId = " + taskId, e);
            // The payload is null here, but the taskId is still sent so the listener can match the
            // failure to its request.
            BaseApiTask.broadcast(application, action, -6, null, taskId);
        } finally {
            // connection is still null when the failure came before HttpRequestHelper.get
            // returned.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The broadcast is the only output, so the Void result is always null.
        return null;
    }

}
