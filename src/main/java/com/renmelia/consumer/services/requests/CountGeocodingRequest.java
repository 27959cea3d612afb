package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.control.GeocodingUsageTracker.GeocodingMethod;
import com.renmelia.consumer.services.ApiRequest;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reports how often each geocoding method was used. The counts are copied when the task is
 * created; on success exactly those are taken off the tracker, so usage counted meanwhile stays.
 */
public class CountGeocodingRequest extends BaseApiTask {

    private final Map<GeocodingMethod, Integer> reportedCounts = new EnumMap<GeocodingMethod, Integer>(GeocodingMethod.class);

    public CountGeocodingRequest(HailoApplication application, String action, Map<GeocodingMethod, Integer> usageCounts) {
        super(application, action);
        for (Map.Entry<GeocodingMethod, Integer> entry : usageCounts.entrySet()) {
            if (entry.getValue() > 0) {
                reportedCounts.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        // One count per method, keyed by its name, e.g. REVERSE_OSM=3.
        for (Map.Entry<GeocodingMethod, Integer> entry : reportedCounts.entrySet()) {
            request.addParam(entry.getKey().name(), entry.getValue().intValue());
        }
        return request.post(application, "/geocode/usage", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String body) {
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
        // Runs on the main thread, as the tracker requires.
        if (result.getCode() == 0) {
            application.getGeocodingUsageTracker().onReportSent(reportedCounts);
        }
    }
}
