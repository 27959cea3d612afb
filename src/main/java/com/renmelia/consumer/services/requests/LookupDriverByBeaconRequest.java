/*
 * Posts a beacon's uuid, major and minor numbers to /pwh/lookupbeacon and parses the whole JSON
 * body into a LookupDriverByIBeaconResponse. Parse errors are rethrown unchecked, and onResult
 * adds no side effects, so callers read the outcome from the task result.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.responses.LookupDriverByIBeaconResponse;
import com.renmelia.consumer.services.ApiRequest;

import org.json.JSONObject;

public class LookupDriverByBeaconRequest extends BaseApiTask {

    private final String uuid;
    private final int major;
    private final int minor;

    public LookupDriverByBeaconRequest(HailoApplication application, String taskName, String uuid, int major, int minor) {
        super(application, taskName);
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    @Override
    protected Object parseResponse(String body) {
        try {
            // The whole body is the response object, unlike the geocode requests, which read a
            // nested response key.
            return LookupDriverByIBeaconResponse.fromJson(new JSONObject(body));
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest req = new ApiRequest();
        req.addParam("uuid", uuid);
        req.addParam("major", major);
        req.addParam("minor", minor);
        return req.post(application, "/pwh/lookupbeacon", timeout, taskName);
    }

    @Override
    protected void onResult(TaskResult result) {
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Same unchecked rethrow as in the other request tasks: the erased cast lets a checked
        // exception pass undeclared.
        throw (T) thrown;
    }

}
