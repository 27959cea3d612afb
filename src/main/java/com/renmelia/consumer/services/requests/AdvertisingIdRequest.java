/*
 * Sends the device's advertising identifier to Google's ad services conversion endpoint as a
 * remarketing-only ping and records in the store once this succeeds. buildRequest fetches the
 * identifier and the limit-ad-tracking flag from Google Play services and turns their
 * unavailability into an IOException. The response body is only logged, and success is judged by
 * the HTTP status alone.
 */
package com.renmelia.consumer.services.requests;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.utils.FileLogger;

import java.io.IOException;
import java.net.HttpURLConnection;

public class AdvertisingIdRequest extends BaseApiTask {

    public AdvertisingIdRequest(HailoApplication application, String taskName) {
        super(application, taskName);
    }

    @Override
    protected Object parseResponse(String body) {
        return null;
    }

    @Override
    protected TaskResult parseEnvelope(String body) {
        FileLogger.logInfo(taskName, "response = " + body);

        // HTTP 200 maps to code 0 and anything else to -2, with no payload; the body's content
        // plays no part in success.
        return new TaskResult(getResponseCode() == HttpURLConnection.HTTP_OK ? 0 : -2, null);
    }

    @Override
    protected boolean allowsEmptyBody() {
        // Permits an empty response, since only the status code decides the result.
        return true;
    }

    @Override
    protected ApiRequest buildRequest() throws IOException {
        ApiRequest req = new ApiRequest();

        String aid;
        boolean limitAdTracking;
        try {
            // getAdvertisingIdInfo is a blocking Play services call and must not run on the main
            // thread.
            AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(application);
            aid = advertisingIdInfo.getId();
            limitAdTracking = advertisingIdInfo.isLimitAdTrackingEnabled();
        } catch (GooglePlayServicesNotAvailableException e) {
            throw new IOException(e);
        } catch (GooglePlayServicesRepairableException e) {
            throw new IOException(e);
        }

        req.addParam("bundleid", "com.renmelia.consumer");
        req.addParam("rdid", aid);
        req.addParam("idtype", "advertisingid");
        // lat is 1 when the user has limited ad tracking, 0 otherwise.
        req.addParam("lat", limitAdTracking ? "1" : "0");
        req.addParam("remarketing_only", "1");

        // Unlike the backend requests, this passes an absolute URL and a null task name.
        return req.getUrl(application, "https://www.googleadservices.com/pagead/conversion/CONVERSION_ID/", timeout, null);
    }

    @Override
    protected void onResult(TaskResult result) {
        // Only a successful result sets the flag, so a failure leaves the store unchanged.
        if (result != null && result.isSuccess()) {
            store.setSentGoogleAdWordsRemarketRequest(true);
        }

    }

}
