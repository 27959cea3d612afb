/*
 * Reverse-geocodes a latitude and longitude through the backend's /geocode/osmreverse endpoint and
 * parses the reply's response object into an OsmGeocoderByLatLonResponse. The coordinates are sent
 * as lat and lon alongside JSON format. Unlike the Google reverse request, it takes no city
 * config, so no language is sent.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.persistance.responses.OsmGeocoderByLatLonResponse;
import com.renmelia.utils.StringUtils;

import org.json.JSONObject;

public class OsmReverseGeocodeRequest extends BaseApiTask {

    private final double latitude;
    private final double longitude;

    public OsmReverseGeocodeRequest(HailoApplication application, String taskName, int bypassCacheBeforeSeconds, int retryIntervalSeconds, double latitude,
            double longitude) {
        super(application, taskName, bypassCacheBeforeSeconds, retryIntervalSeconds, 10000);

        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    protected Object parseResponse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            JSONObject response = json.optJSONObject("response");

            // A missing response object yields null instead of an error; JSON syntax errors are
            // rethrown unchecked.
            return response == null ? null : OsmGeocoderByLatLonResponse.fromJson(response);

        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest req = new ApiRequest();

        req.addParam("format", "json");
        // The coordinates are formatted with StringUtils.formatDouble, as in the Google reverse
        // request, but sent under the names lat and lon.
        req.addParam("lat", StringUtils.formatDouble(latitude));
        req.addParam("lon", StringUtils.formatDouble(longitude));

        return req.get(application, "/geocode/osmreverse", timeout, taskName);
    }

    @Override
    protected void onResult(TaskResult result) {
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
