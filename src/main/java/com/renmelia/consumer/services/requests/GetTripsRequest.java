package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.PendingCharges;
import com.renmelia.consumer.entities.TripSummaryList;
import com.renmelia.consumer.services.ApiRequest;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Fetches the account's trip summaries. Unpaid trips are stored with the pending charges, where
 * the pending charges screens read them.
 */
public class GetTripsRequest extends BaseApiTask {

    private final boolean unpaid;

    public GetTripsRequest(HailoApplication application, String action, boolean unpaid) {
        super(application, action);
        this.unpaid = unpaid;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest request = new ApiRequest();
        request.addParam("unpaid", unpaid);
        return request.get(application, "/customer/trips", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String body) {
        try {
            // null when the list is empty or no trip parses
            return TripSummaryList.parseTrips(new JSONObject(body).getJSONArray("payload"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onResult(TaskResult result) {
        if (result.getCode() == 0 && unpaid) {
            AccountDetails details = store.getAccountDetails();
            PendingCharges pendingCharges = details.getPendingCharges();
            // Without pending charges there is nothing to attach the trips to.
            if (pendingCharges != null) {
                TripSummaryList trips = (TripSummaryList) result.getPayload();
                pendingCharges.setTrips(trips == null ? new ArrayList<TripSummaryList.TripSummary>() : trips.getTrips());
                store.setAccountDetails(details);
            }
        }
    }
}
