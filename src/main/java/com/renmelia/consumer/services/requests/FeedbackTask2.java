/*
 * Sends trip feedback for a job as a star rating and a single free-text comment. buildRequest
 * builds the comment from the app version, labels for each criterion the customer ticked, the
 * optional note, and the A/B experiment summary, then posts it to the feedback endpoint. The
 * response is not parsed, and onResult changes nothing.
 */
package com.renmelia.consumer.services.requests;

import android.text.TextUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.utils.AppUtils;

public class FeedbackTask2 extends BaseApiTask {

    /** local persistence store */
    private final CustomerPreferences accountStore;
    private boolean carQuality, professionalism, timings, fare;
    private int stars;
    private String note;
    private String jobId;

    public FeedbackTask2(HailoApplication application, String tag, String jobId, boolean carQuality,
            boolean professionalism, boolean timings, boolean fare, int stars, String note) {
        super(application, tag);
        accountStore = application.getSettings();

        this.jobId = jobId;
        this.carQuality = carQuality;
        this.professionalism = professionalism;
        this.timings = timings;
        this.fare = fare;
        this.stars = stars;
        this.note = note;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        request.addParam("jobid", jobId);
        // The star count is sent as given; no range is checked.
        request.addParam("stars", stars);

        // For example, with carQuality and fare set and the note "late", the comment reads:
        // version, then "\nCustomer selected following : [ Car Quality ] [ Fare ] ", then
        // "\nCustomer note : late", then "\nAB Tests: \n" followed by the summary.
        StringBuilder sb = new StringBuilder();
        sb.append(AppUtils.getEffectiveAppVersion(application));
        // The "selected" line appears only when at least one criterion is set. Each ticked label
        // is followed by a trailing space.
        if (carQuality || professionalism || timings || fare) {
            sb.append("\nCustomer selected following : ");

            if (carQuality) {
                sb.append("[ Car Quality ] ");
            }
            if (professionalism) {
                sb.append("[ Professionalism ] ");
            }
            if (timings) {
                sb.append("[ Timings ] ");
            }
            if (fare) {
                sb.append("[ Fare ] ");
            }
        }
        if (!TextUtils.isEmpty(note)) {
            sb.append("\nCustomer note : " + note);
        }
        // The A/B section is always added, even when no criteria or note were given.
        sb.append("\nAB Tests: \n");
        sb.append(application.getAbTestManager().getExperimentsSummary());
        request.addParam("comment", sb.toString());

        return request.post(application, "/feedback/survey", timeout, null);
    }

    @Override
    protected Object parseResponse(String jsonString) {
        // The response body is not needed, so no payload is produced.
        return null;
    }

    @Override
    protected void onResult(TaskResult taskResult) {

    }
}
