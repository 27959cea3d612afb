/*
 * Acknowledges to the backend, through a POST to /experiment/ack, which experiment variants this
 * participant has been given. The constructor filters the variants once: only valid ones without
 * the sent-ack flag go into both the comma-separated variants parameter and the variantNames list.
 * parseResponse wraps that list in an ABTestsAckResponse without reading the body. buildRequest
 * chooses the participant identity by whether the store holds an API token.
 */
package com.renmelia.consumer.services.requests;

import android.text.TextUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.responses.ABTestsAckResponse;
import com.renmelia.consumer.entities.responses.ExperimentVariants;
import com.renmelia.consumer.services.ApiRequest;

import java.util.ArrayList;
import java.util.List;

public class AbTestsAckRequest extends BaseApiTask {

    private final String participantId;
    private final List<String> variantNames;
    private final String variantsParam;

    public AbTestsAckRequest(HailoApplication application, String participantId, List<ExperimentVariants.ExperimentVariant> variants, int retries) {
        super(application, "com.renmelia.consumer.broadcast.ab_tests_ack", retries);
        this.participantId = participantId;
        // Must be created before buildVariants runs, because that method appends to it.
        this.variantNames = new ArrayList<String>(variants.size());
        this.variantsParam = buildVariants(variants);
    }

    /**
     * Builds experimentId:variantId pairs joined by commas; e.g. qualifying variants (e1, v2) and
     * (e3, v4) give "e1:v2,e3:v4". If none qualify, the result is an empty string and variantNames
     * stays empty.
     */
    private String buildVariants(List<ExperimentVariants.ExperimentVariant> variants) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (ExperimentVariants.ExperimentVariant variant : variants) {
            if (variant.isValid() && !variant.hasSentAckFlag()) {
                variantNames.add(variant.getExperimentId());
                if (!first) {
                    sb.append(",");
                }
                sb.append(variant.getExperimentId()).append(":").append(variant.getVariantId());
                first = false;
            }
        }
        return sb.toString();
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest req = new ApiRequest();
        // Without a signed-in customer (no API token), the device is acknowledged as participant
        // type 3 and the participantId argument goes unused.
        if (TextUtils.isEmpty(store.getApiToken())) {
            req.addParam("participantType", "3");
            req.addParam("participantId", store.getDeviceId());
        } else {
            // With a token, the caller's participantId is sent as participant type 1.
            req.addParam("participantId", participantId);
            req.addParam("participantType", "1");
        }
        req.addParam("variants", variantsParam);
        return req.post(application, "/experiment/ack", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String body) {
        // The body is ignored; the payload lists the experiment ids included in the request, in
        // the order they were sent.
        return new ABTestsAckResponse(variantNames);
    }

    @Override
    protected void onResult(TaskResult result) {
    }

}
