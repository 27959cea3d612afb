/*
 * Refreshes the quote of the ongoing order from a server-state reply, on top of the handling that
 * ServerStateTask.onResult does first. The result is used only when the checked jobId matches the
 * ongoing order's job id, compared ignoring case. Otherwise it is logged and dropped.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.entities.Charges;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.responses.ServerStateResponse;
import com.renmelia.utils.FileLogger;

public class JobStateCheckTask extends ServerStateTask {

    public JobStateCheckTask(HailoApplication application, String action, String jobId) {
        super(application, action, jobId);
    }

    @Override
    protected void onResult(TaskResult result) {
        // The parent runs first, so its order-details caching and trip sync happen even when the
        // checks below drop the result.
        super.onResult(result);

        OrderDetails orderDetails = stateData.getOrderDetails();
        String ongoingJobId = orderDetails == null ? null : orderDetails.getJobId();
        // First check whether there is an ongoing order
        if (orderDetails == null) {
            FileLogger.logInfo(taskName, "Ignoring jobId: " + jobId + " since we have no ongoing order");
            return; // Ongoing job must be set
        }
        if (ongoingJobId == null || !ongoingJobId.equalsIgnoreCase(jobId)) {
            FileLogger.logInfo(taskName, "Ignoring jobId: " + jobId + " since ongoing job id is: " + ongoingJobId);
            return; // Job id mismatch
        }

        int statusCode = result.getCode();
        ServerStateResponse response = (ServerStateResponse) result.getPayload();

        if (statusCode == 0 && response != null) {
            Charges charges = (response.getOrderDetails() == null) ? null : response
                    .getOrderDetails().getCharges();
            CityConfig cityConf = getCityConfig();
            // Charges are saved only when their city matches the current city code (ignoring
            // case), so charges for another city never replace the local pricing.
            if (charges != null && cityConf.getCityCode().equalsIgnoreCase(charges.getCity())) {
                application.getPricingManager().setCharges(charges);
                application.getPricingManager().savePricing();
            }

            stateMachine.applyQuoteInfo(response.getOrderDetails());
            stateMachine.publishStateSnapshot();
        }
    }
}
