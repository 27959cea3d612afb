/*
 * Reverse-geocodes a latitude and longitude through the backend's /geocode/googlereverse endpoint
 * and parses the reply's response object into a GoogleGeocoderByLatLonResponse. The city config
 * supplies the request language and decides whether postcodes are weighted when parsing. Parse
 * errors are rethrown unchecked by sneakyThrow, leaving BaseApiTask to handle them.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.persistance.responses.GoogleGeocoderByLatLonResponse;
import com.renmelia.utils.StringUtils;

import org.json.JSONObject;

public class GoogleReverseGeocodeRequest extends BaseApiTask {

    private final CityConfig cityConfig;
    private final double latitude;
    private final double longitude;

    public GoogleReverseGeocodeRequest(HailoApplication application, String taskName, int bypassCacheBeforeSeconds, int retryIntervalSeconds,
            CityConfig cityConfig, double latitude, double longitude) {
        super(application, taskName, bypassCacheBeforeSeconds, retryIntervalSeconds, 10000);

        this.cityConfig = cityConfig;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    protected Object parseResponse(String body) {
        try {
            JSONObject json = new JSONObject(body);

            JSONObject response = json.optJSONObject("response");
            // A reply without a response object yields a null payload rather than an error.
            if (response == null) {
                return null;
            }
            // Passes true (postcodes count) unless the city ignores postcode importance.
            return GoogleGeocoderByLatLonResponse.fromJson(response, !cityConfig.isGeocoderIgnorePostcodeImportance());

        } catch (Exception e) {
            // Rethrows the original exception, checked or not, without wrapping, so parseResponse
            // needs no throws clause.
            throw sneakyThrow(e);
        }
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest req = new ApiRequest();
        req.addParam("latitude", StringUtils.formatDouble(latitude));
        req.addParam("longitude", StringUtils.formatDouble(longitude));
        req.addParam("language", cityConfig.getLanguage());
        return req.get(application, "/geocode/googlereverse", timeout, taskName);
    }

    @Override
    protected void onResult(TaskResult result) {
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the compiler lets a checked exception escape;
        // the return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
