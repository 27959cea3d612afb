package com.renmelia.net;

import android.util.Pair;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.services.requests.GooglePlacesAutocompleteTask;
import com.renmelia.utils.HttpRequestHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens connections to outside web services.
 */
public final class ConnectionFactory {

    private static final String PLACE_DETAILS_PATH = "/maps/api/place/details/json";

    private static final int TIMEOUT_MS = 10000;

    private ConnectionFactory() {
    }

    /**
     * GET of the Google Place Details of placeId, in the given language, with the API key, on the
     * Google host of the settings (see GooglePlacesAutocompleteTask.googleUrl). The caller
     * connects and reads it.
     */
    public static HttpURLConnection openPlaceDetails(String placeId, String language, String key) throws IOException {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("placeid", placeId));
        params.add(new Pair<String, String>("language", language));
        params.add(new Pair<String, String>("key", key));
        String url = GooglePlacesAutocompleteTask.googleUrl(HailoApplication.from(CityRegistry.getContext()), PLACE_DETAILS_PATH);
        return HttpRequestHelper.get(url, TIMEOUT_MS, params, null);
    }
}
