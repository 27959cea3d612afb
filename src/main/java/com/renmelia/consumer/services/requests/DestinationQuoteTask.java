/*
 * Posts a destination, given as an address plus coordinates, for an existing quote id to the
 * server. Nothing is parsed from the reply, and completion changes no local state.
 */
package com.renmelia.consumer.services.requests;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.utils.StringUtils;

public class DestinationQuoteTask extends BaseApiTask {
    private final String quoteId;
    private final String destinationAddress;
    private final double destinationLatitude;
    private final double destinationLongitude;

    /**
     * Latitude and longitude are primitives, so every request built by this task carries numeric
     * coordinates; an address cannot be sent without them.
     */
    public DestinationQuoteTask(HailoApplication application, String taskName, String quoteId,
            String destinationAddress, double destinationLatitude, double destinationLongitude) {
        super(application, taskName);
        this.quoteId = quoteId;
        this.destinationAddress = destinationAddress;
        this.destinationLatitude = destinationLatitude;
        this.destinationLongitude = destinationLongitude;
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest params = new ApiRequest();
        params.addParam("quoteid", quoteId);
        params.addParam("destination_address", destinationAddress);
        // Coordinates are sent as strings made by StringUtils.formatDouble, not as raw doubles.
        params.addParam("destination_latitude", StringUtils.formatDouble(destinationLatitude));
        params.addParam("destination_longitude", StringUtils.formatDouble(destinationLongitude));

        // Unlike several sibling tasks, this one passes its task name to the request rather than
        // null.
        return params.post(application, "/quote/destination", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String httpResponse) {
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
    }
}
