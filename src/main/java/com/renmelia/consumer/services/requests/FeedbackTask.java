/*
 * Builds and posts a feedback report to the server. Parameters travel in a Bundle under fixed
 * keys: the builder fills the Bundle, the constructor copies each value into a final field, and
 * buildRequest turns those fields into form parameters. send adds a path for cancelled orders. On
 * a new thread it assembles a diagnostic text from the order, driver, state machine, A/B test
 * summary and recent logs, then builds and executes a task with that text.
 */
package com.renmelia.consumer.services.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.control.OrderStateMachine;
import com.renmelia.consumer.entities.DriverDetails;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.utils.FileLogger;

public class FeedbackTask extends BaseApiTask {
    private final CustomerPreferences store;
    private final String feedback;
    private final String email;
    private final String jobId;
    private final boolean lostProperty;
    /**
     * Holds user type.
     */
    private final String userType;

    /**
     * Missing keys give null strings and a false lostProperty, so a Bundle holding only FEEDBACK
     * is valid input.
     */
    public FeedbackTask(HailoApplication application, String taskName, Bundle parameters) {
        super(application, taskName);
        store = application.getSettings();
        feedback = parameters.getString("com.renmelia.consumer.services.tasks.feedback.FEEDBACK");
        email = parameters.getString("com.renmelia.consumer.services.tasks.feedback.EMAIL");
        jobId = parameters.getString("com.renmelia.consumer.services.tasks.feedback.JOB_ID");
        lostProperty = parameters.getBoolean("com.renmelia.consumer.services.tasks.feedback.LOST_PROPERTY");
        userType = parameters.getString("com.renmelia.consumer.services.tasks.feedback.USER_TYPE");
    }

    /**
     * Send a feedback with log an attached taken from the current state of application. Note,
     * feedback is sent from another thread.
     * 
     * @param application
     * @param orderDetails not null - job details
     */
    public static void send(final HailoApplication application, @NonNull final OrderDetails orderDetails) {
        // Gathering the report, including the log read, and execute both run on this new thread,
        // not on the caller's.
        new Thread(new Runnable() {

            @Override
            public void run() {
                FeedbackTask task = buildTask(application, orderDetails);
                task.execute();
            }
        }).start();
    }

    /**
     * orderDetails.getDriverDetails() must be non-null here, because its name and phone are read
     * directly.
     */
    private static FeedbackTask buildTask(HailoApplication application, @NonNull OrderDetails orderDetails) {
        DriverDetails driverDetails = orderDetails.getDriverDetails();
        OrderStateMachine sm = application.getStateManager();
        StateData sd = sm.getStateData();
        StringBuilder sb = new StringBuilder();
        // Collect general information about the phone
        if (sm.isInState(new int[]{256, 512})) {
            sb.append("Device logs for customer scrub (pre-POB):\n");
        } else if (sm.isInState(new int[]{16384})) {
            sb.append("DriverScrubCustomerFeedback\n");
            sb.append("Device logs for driver scrub:\n");
        }
        sb.append(AppUtils.getDebugInfo(application));
        sb.append("Canceled in state:").append(sm.getStateName());
        sb.append("\nOrderId: ").append(orderDetails.getJobId());
        sb.append("\nDriver: ").append(driverDetails.getDriverName());
        sb.append(", phone: ").append(driverDetails.getDriverPhone());
        sb.append("\nPickup Address: ").append(sd.getPickupAddress());
        sb.append("\nAB Tests: \n").append(application.getAbTestManager().getExperimentsSummary());

        // Append log
        sb.append("\nDevice log: \n").append(FileLogger.getLogs(1024 * 250));

        // No email or lost-property flag is set here, so the request carries neither email,
        // userType nor lostprop. It carries only comment, job and, for a logged-in user, customer.
        FeedbackTask task = FeedbackTaskBuilder
                .create(application, "send.feedback")
                .setFeedback(sb.toString())
                .setJobId(orderDetails.getJobId()).build();
        return task;
    }

    /**
     * Builder of Feedback Task.
     */
    public static final class FeedbackTaskBuilder {
        private final String name;
        private final HailoApplication application;
        private final Bundle extras = new Bundle();

        private FeedbackTaskBuilder(HailoApplication application, String name) {
            this.application = application;
            this.name = name;
        }

        /**
         * @param application
         * @param name
         * @return builder with mandatory parameters, never null
         */
        public static FeedbackTaskBuilder create(HailoApplication application, String name) {
            // Every builder starts with user type "customer". A later setUserType call replaces
            // it, because a Bundle keeps one value per key.
            return new FeedbackTaskBuilder(application, name).setUserType("customer");
        }

        /**
         * @param feedback
         * @return builder for chain call.
         */
        public FeedbackTaskBuilder setFeedback(String feedback) {
            extras.putString("com.renmelia.consumer.services.tasks.feedback.FEEDBACK", feedback);
            return this;
        }

        /**
         * @param email
         * @return builder for chain call.
         */
        public FeedbackTaskBuilder setEmail(String email) {
            extras.putString("com.renmelia.consumer.services.tasks.feedback.EMAIL", email);
            return this;
        }

        /**
         * @param jobId
         * @return builder for chain call.
         */
        public FeedbackTaskBuilder setJobId(String jobId) {
            extras.putString("com.renmelia.consumer.services.tasks.feedback.JOB_ID", jobId);
            return this;
        }

        /**
         * @param lostProperty
         * @return builder for chain call.
         */
        public FeedbackTaskBuilder setLostProperty(boolean lostProperty) {
            extras.putBoolean("com.renmelia.consumer.services.tasks.feedback.LOST_PROPERTY", lostProperty);
            return this;
        }

        /**
         * @param userType
         * @return builder for chain call.
         */
        public FeedbackTaskBuilder setUserType(String userType) {
            extras.putString("com.renmelia.consumer.services.tasks.feedback.USER_TYPE", userType);
            return this;
        }

        /**
         * Build a task.
         * 
         * @return feedback task, never null
         */
        public FeedbackTask build() {
            // The constructor copies values out of the Bundle, so changing the builder after build
            // does not alter a task already made.
            return new FeedbackTask(application, name, extras);
        }
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest params = new ApiRequest();
        // userType is sent only together with an email; without an email the server receives
        // neither.
        if (email != null) {
            params.addParam("email", email);
            params.addParam("userType", userType);
        }
        params.addParam("comment", feedback);
        if (lostProperty) {
            params.addParam("lostprop", "1");
        }
        // Send last job Id
        params.addParam("job", jobId);
        // The customer id is added only for a logged-in user whose id is not "-1".
        if (store.isLoggedIn() && !store.getAccountIdOrDefault().equals("-1")) {
            params.addParam("customer", store.getAccountIdOrDefault());
        }
        return params.post(application, "/feedback/give", timeout, null);
    }

    @Override
    protected Object parseResponse(String httpResponse) {
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
    }
}
