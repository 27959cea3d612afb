/*
 * Redeems a credit or promo code through the use-credit endpoint and parses the reply into an
 * AddCreditResponse. Nothing is changed locally; the parsed response is only passed on in the task
 * result.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.responses.AddCreditResponse;
import com.renmelia.consumer.services.ApiRequest;

import org.json.JSONObject;

public class AddCreditTask extends BaseApiTask {

    private final String code;

    public AddCreditTask(HailoApplication application, String tag, String code) {
        super(application, tag);

        this.code = code;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        request.addParam("code", code);
        // Percentage promotions are always allowed for this request.
        request.addParam("allowPercentPromo", String.valueOf(true));

        return request.post(application, "/customer/usecredit", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String jsonString) {
        try {
            return AddCreditResponse.fromJson(new JSONObject(jsonString));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Left empty on purpose: the result needs no local state change.
     */
    @Override
    protected void onResult(TaskResult taskResult) {

    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
