/*
 * Builds a forward geocode query for the backend's /geocode/osmforward endpoint and parses the
 * reply's response array into a MapQuestGeocoderByAddressResponse. The street text always goes
 * with JSON format, address details, the city's country codes and language. The city name is added
 * only when useCity is true, and a result limit only when limit is positive. OsmGeocoder builds
 * this task and reads its payload.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.persistance.responses.MapQuestGeocoderByAddressResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class OsmForwardGeocodeRequest extends BaseApiTask {

    private final String street;
    private final CityConfig cityConfig;
    private final String countryCodes;
    private final String city;
    private final String language;
    private final boolean useCity;
    private final int limit;

    public OsmForwardGeocodeRequest(HailoApplication application, String taskName, int bypassCacheBeforeSeconds, int retryIntervalSeconds,
            CityConfig cityConfig, String street, boolean useCity, int limit) {
        super(application, taskName, bypassCacheBeforeSeconds, retryIntervalSeconds, 10000);
        this.street = street;
        this.cityConfig = cityConfig;
        // Country, city and language are read from cityConfig once, at construction.
        this.countryCodes = cityConfig.getCountryCode();
        this.city = cityConfig.getEnglishName();
        this.language = cityConfig.getLanguage();
        this.useCity = useCity;
        this.limit = limit;
    }

    @Override
    protected Object parseResponse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            JSONArray response = json.optJSONArray("response");

            // A missing or non-array response key gives a null payload, which OsmGeocoder turns
            // into a null address list.
            return response == null ? null : MapQuestGeocoderByAddressResponse.fromJson(response, null);

        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest req = new ApiRequest();
        req.addParam("format", "json");
        req.addParam("street", street);
        req.addParam("countrycodes", countryCodes);
        req.addParam("accept-language", language);
        req.addParam("addressdetails", "1");
        // e.g. useCity true with limit 5 adds city and limit=5, while useCity false with limit 0
        // sends neither.
        if (useCity) {
            req.addParam("city", city);
        }
        if (limit > 0) {
            req.addParam("limit", String.valueOf(limit));
        }
        return req.get(application, "/geocode/osmforward", timeout, taskName);
    }

    @Override
    protected void onResult(TaskResult result) {
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Same unchecked rethrow as in the other request tasks.
        throw (T) thrown;
    }

}
