/*
 * Asks the server for every A/B test variant of one participant and wraps the raw reply in a
 * string response object. The GET request's participant fields depend on whether the stored
 * preferences hold an API token, and completion changes no local state.
 */
package com.renmelia.consumer.services.requests;

import android.text.TextUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.responses.ABTestsReadAllVariantsStringResponse;
import com.renmelia.consumer.services.ApiRequest;

public class ABTestsReadAllVariantsTask extends BaseApiTask {
    private final String participantId;

    public ABTestsReadAllVariantsTask(HailoApplication application, String participantId, int timeout) {
        super(application, "com.renmelia.consumer.broadcast.ab_tests_read_all_variants", timeout);
        this.participantId = participantId;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest apiRequest = new ApiRequest();
        // With no API token, the device id stands in as participant with type "3". The
        // constructor's participantId is sent, with type "1", only once a token exists.
        if (TextUtils.isEmpty(store.getApiToken())) {
            apiRequest.addParam("participantType", "3");
            apiRequest.addParam("participantId", store.getDeviceId());
        } else {
            apiRequest.addParam("participantId", participantId);
            apiRequest.addParam("participantType", "1");
        }
        return apiRequest.get(application, "/experiment/readallvariants", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String httpResponse) {
        return new ABTestsReadAllVariantsStringResponse(httpResponse);
    }

    @Override
    protected void onResult(TaskResult result) {
    }

}
