/*
 * Posts a note for one order and job to the order annotate endpoint; the reply is neither parsed
 * nor acted on.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.ApiRequest;

public class OrderAnnotateTask extends BaseApiTask
{
    private final String orderId;
    private final String jobId;
    private final String annotationId;
    private final String note;
    private final String type;
    private final String reference;
    private final String costCentre;

    public OrderAnnotateTask(HailoApplication application, String action, String orderId,
            String jobId, String annotationId, String note, String type, String reference,
            String costCentre) {
        super(application, action);
        this.orderId = orderId;
        this.jobId = jobId;
        this.annotationId = annotationId;
        this.note = note;
        this.type = type;
        this.reference = reference;
        this.costCentre = costCentre;
    }

    @Override
    protected ApiRequest buildRequest()
    {
        ApiRequest apiRequest = new ApiRequest();
        // The constructor's reference and costCentre go out under the names "ref" and
        // "costcentre".
        apiRequest.addParam("orderid", orderId);
        apiRequest.addParam("jobid", jobId);
        apiRequest.addParam("note", note);
        apiRequest.addParam("type", type);
        apiRequest.addParam("ref", reference);
        apiRequest.addParam("costcentre", costCentre);

        return apiRequest.post(application, "/order/annotate", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String response)
    {
        // No payload is built from the reply, and onResult below ignores the result anyway.
        return null;
    }

    @Override
    protected void onResult(TaskResult result)
    {
    }
}
