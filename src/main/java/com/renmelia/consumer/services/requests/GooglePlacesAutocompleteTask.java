package com.renmelia.consumer.services.requests;

import android.text.TextUtils;
import android.util.Pair;

import com.renmelia.async.task.BackgroundTask;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.entities.responses.GoogleAutocompletePlacesResponse;
import com.renmelia.consumer.http.HttpUtils;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.HttpRequestHelper;
import com.renmelia.utils.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches Google place suggestions for a typed text around a location. The outcome is broadcast
 * with the given taskId so listeners can match it, as GooglePlaceDetailsTask does.
 */
public class GooglePlacesAutocompleteTask extends BackgroundTask<Void, Void, Void> {

    private static final String TAG = GooglePlacesAutocompleteTask.class.getSimpleName();

    /**
     * Settings value (CustomerPreferences string) naming the Google web services host, e.g.
     * "http://127.0.0.1:8080" for a local stand-in. Empty means the public Google host.
     */
    public static final String GOOGLE_HOST_KEY = "google_maps_host";

    private HailoApplication application;
    private String action;
    private String input;
    private double latitude;
    private double longitude;
    private int radius;
    private int taskId;

    public GooglePlacesAutocompleteTask(HailoApplication application, String action, String input,
            double latitude, double longitude, int radius, int taskId) {
        this.application = application;
        this.action = action;
        this.input = input;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.taskId = taskId;
    }

    /**
     * Full URL of a Google Maps web service path, on the host set in the settings. Other Google
     * calls (place details, forward geocode) can build their URL with it too.
     */
    public static String googleUrl(HailoApplication application, String path) {
        String host = application.getSettings().getStringValue(GOOGLE_HOST_KEY);
        return (TextUtils.isEmpty(host) ? "https://maps.googleapis.com" : host) + path;
    }

    /**
     * Params every Google places call carries: the location, the city language ("en" when the
     * city has none) and the places key.
     */
    static List<Pair<String, String>> placesParams(HailoApplication application, double latitude, double longitude) {
        CityConfig cityConf = CityRegistry.getCityConfig(application);
        String gLocale = cityConf.getLanguage();
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("location", StringUtils.formatDouble(latitude) + "," + StringUtils.formatDouble(longitude)));
        params.add(new Pair<String, String>("language", TextUtils.isEmpty(gLocale) ? "en" : gLocale));
        params.add(new Pair<String, String>("key", application.getString(R.string.google_places_key)));
        return params;
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            List<Pair<String, String>> query = placesParams(application, latitude, longitude);
            query.add(new Pair<String, String>("input", input));
            query.add(new Pair<String, String>("radius", String.valueOf(radius)));
            connection = HttpRequestHelper.get(googleUrl(application, "/maps/api/place/autocomplete/json"), 10000, query, null);
            connection.connect();
            GoogleAutocompletePlacesResponse response = GoogleAutocompletePlacesResponse.parse(HttpUtils.readBody(connection));
            // The response is broadcast even when not OK, so listeners can see a quota error.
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
