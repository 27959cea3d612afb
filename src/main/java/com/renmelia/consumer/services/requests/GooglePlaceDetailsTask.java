/*
 * Fetches the details of one place on a background thread and reports the outcome as a broadcast
 * rather than a return value. doInBackground takes the language from the current city, opens the
 * request with the key from resources, parses the body and passes the parsed response to
 * BaseApiTask.broadcast. The broadcast carries the caller's action string and taskId so that
 * receivers can match it to their request. A network failure is logged and broadcast as -6 with no
 * payload, and the finally block closes any connection that was opened.
 */
package com.renmelia.consumer.services.requests;

import android.text.TextUtils;

import com.renmelia.async.task.BackgroundTask;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.entities.responses.GooglePlaceDetailsResponse;
import com.renmelia.consumer.http.HttpUtils;
import com.renmelia.net.ConnectionFactory;
import com.renmelia.utils.FileLogger;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GooglePlaceDetailsTask extends BackgroundTask<Void, Void, Void> {

    private static final String TAG = GooglePlaceDetailsTask.class.getSimpleName();

    private HailoApplication application;
    private String action;
    private String placeId;
    /**
     * Sent back with every broadcast, the failure one included, so the receiver can tell which
     * request a result belongs to.
     */
    private int taskId;

    public GooglePlaceDetailsTask(HailoApplication application, String action, String placeId,
            int taskId) {
        this.application = application;
        this.action = action;
        this.placeId = placeId;
        this.taskId = taskId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            CityConfig cityConf = CityRegistry.getCityConfig(application);
            String gLocale = cityConf.getLanguage();
            // A city with no language set (null or empty) falls back to "en".
            gLocale = TextUtils.isEmpty(gLocale) ? "en" : gLocale;
            connection = ConnectionFactory.openPlaceDetails(placeId, gLocale, application.getString(R.string.google_places_key));
            connection.connect();
            GooglePlaceDetailsResponse response = GooglePlaceDetailsResponse.parse(HttpUtils.readBody(connection));
            int statusCode = !response.getAvailable() ? 0 : -6;
            BaseApiTask.broadcast(application, action, statusCode, response, taskId);
        } catch (IOException e) {
            FileLogger.logErrorException(TAG, "Call failed for uniqueTaskId = " + taskId, e);
            BaseApiTask.broadcast(application, action, -6, null, taskId);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

}
