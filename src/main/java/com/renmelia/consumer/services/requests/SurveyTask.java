/*
 * Posts survey answers for an order to the server. Only the nested builder can create a task. The
 * builder starts a parameter set with type and orderid, adds answers, and hands that same
 * ApiRequest to the task, which posts it unchanged and ignores the reply.
 */
package com.renmelia.consumer.services.requests;

import android.text.TextUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.ApiRequest;

public class SurveyTask extends BaseApiTask {
    private final ApiRequest params;

    private SurveyTask(HailoApplication application, String taskName, ApiRequest params) {
        super(application, taskName);
        this.params = params;
    }

    @Override
    protected ApiRequest buildRequest() {
        return this.params.post(application, "/order/survey", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String httpResponse) {
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
        // Do nothing
    }

    public static class SurveyTaskBuilder {
        private final HailoApplication application;
        private final ApiRequest params;
        private final String name;

        private SurveyTaskBuilder(HailoApplication application, String name, String source, String orderId) {
            this.application = application;
            this.name = name;
            this.params = new ApiRequest();
            this.params.addParam("type", source);
            this.params.addParam("orderid", orderId);
        }

        public static SurveyTaskBuilder create(HailoApplication application, String name, String source, String orderId) {
            return new SurveyTaskBuilder(application, name, source, orderId);
        }

        /**
         * Answers with a null or empty key are skipped silently; values are not checked.
         */
        public SurveyTaskBuilder addBooleanParam(String key, boolean value) {
            if (!TextUtils.isEmpty(key)) {
                params.addParam(key, value);
            }
            return this;
        }

        /**
         * Same key rule as addBooleanParam, for string answers.
         */
        public SurveyTaskBuilder addParam(String key, String value) {
            if (!TextUtils.isEmpty(key)) {
                params.addParam(key, value);
            }
            return this;
        }

        /**
         * Each build passes the builder's own ApiRequest. Several tasks built from one builder
         * therefore share it, and later add calls reach all of them.
         */
        public SurveyTask build() {
            return new SurveyTask(application, name, params);
        }
    }
}
