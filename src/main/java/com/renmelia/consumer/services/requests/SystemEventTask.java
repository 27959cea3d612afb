/*
 * Reports an app event to the server. The builder fills an ApiRequest with the event type, a
 * device timestamp in seconds, and optional job, pickup, marketing and call details, and build
 * hands that request to a new task. The task takes a location at construction; when the request is
 * built, it adds coordinates, accessibility and vehicle capacity before posting. The reply is not
 * parsed, and completion does nothing.
 */
package com.renmelia.consumer.services.requests;

import android.location.Location;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.utils.ViewUtils.AddressText;
import com.renmelia.consumer.utils.LocationUtils;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.StringUtils;

public class SystemEventTask extends BaseApiTask {
    /**
     * This object is shared with the builder that created the task, so the builder's later setter
     * calls modify it too.
     */
    private final ApiRequest params;
    private final Location location;

    private SystemEventTask(HailoApplication application, String taskName, ApiRequest params) {
        super(application, taskName);
        this.params = params;
        // The location is fixed when the task is created, not when the request is sent.
        this.location = LocationUtils.applyStoredLocation(application, application.getCurrentLocation());
    }

    @Override
    protected ApiRequest buildRequest() {
        // With no location at all, latitude, longitude and accuracy are left out rather than sent
        // as zero.
        if (location != null) {
            params.addParam("latitude", StringUtils.formatDouble(location.getLatitude()));
            params.addParam("longitude", StringUtils.formatDouble(location.getLongitude()));
            params.addParam("accuracy", StringUtils.formatDouble(location.getAccuracy()));
        }

        // The value is "true" only when the service-type feature is on and the account is marked
        // wheelchair accessible; otherwise "false" is sent.
        params.addParam("accessible",
                String.valueOf(featureFlags.isForServiceTypes() && store.getAccountDetails().isWheelchairAccessible()));
        params.addParam("vehicleCapacity", featureFlags.getEffectiveServiceTypeId());

        // buildRequest adds to the shared params, so the location and capacity fields are appended
        // at send time, after all builder calls.
        return this.params.post(application, "/system/event", timeout, taskName);
    }

    @Override
    protected Object parseResponse(String httpResponse) {
        return null;
    }

    @Override
    protected void onResult(TaskResult result) {
        // Do nothing
    }

    public static class SystemEventTaskBuilder {
        private final HailoApplication application;
        private final ApiRequest params;
        private final String name;

        private SystemEventTaskBuilder(HailoApplication application, String name, String eventType, long deviceTimestamp) {
            this.application = application;
            this.name = name;
            this.params = new ApiRequest();
            this.params.addParam("eventType", eventType);
            this.params.addParam("deviceTimestamp", deviceTimestamp);
        }

        public static SystemEventTaskBuilder create(HailoApplication application, String name, String eventType) {
            // Milliseconds are divided by 1000 with the fraction dropped; for example, 12,345 ms
            // becomes 12.
            long timestamp = System.currentTimeMillis() / 1000L;
            return new SystemEventTaskBuilder(application, name, eventType, timestamp);
        }

        public SystemEventTaskBuilder setJobId(String jobId) {
            params.addParam("jobId", jobId);
            return this;
        }

        public SystemEventTaskBuilder setJobReference(String jobReference) {
            params.addParam("jobReference", jobReference);
            return this;
        }

        public SystemEventTaskBuilder setPickupAddress(HailoGeocodeAddress pickupAddress) {
            // A null address adds nothing. Otherwise coordinates and text are added independently,
            // so an address with text but no valid location sends only pickupAddress.
            if (pickupAddress != null) {
                if (pickupAddress.hasValidLocation()) {
                    params.addParam("pickupLatitude", StringUtils.formatDouble(pickupAddress.getLatitude()));
                    params.addParam("pickupLongitude", StringUtils.formatDouble(pickupAddress.getLongitude()));
                }
                if (pickupAddress.hasAddressData()) {
                    // The text is formatted as a pickup for the city that CityRegistry reports as
                    // current.
                    AddressText addressText = new AddressText(pickupAddress, AddressText.AddressKind.PICKUP,
                            CityRegistry.getCurrentCity(application), true, true);
                    params.addParam("pickupAddress", addressText.getFormattedText());
                }
            }
            return this;
        }

        public SystemEventTaskBuilder setEstimatedEta(int estimatedEta) {
            // Negative values are not sent; zero is.
            if (estimatedEta >= 0) {
                params.addParam("estimatedEta", estimatedEta);
            }
            return this;
        }

        public SystemEventTaskBuilder setNearDrivers(int nearDrivers) {
            if (nearDrivers >= 0) {
                params.addParam("nearDrivers", nearDrivers);
            }
            return this;
        }

        /**
         * As with estimatedEta and nearDrivers, only zero or above reaches the request.
         */
        public SystemEventTaskBuilder setAutoTip(int autoTip) {
            if (autoTip >= 0) {
                params.addParam("autoTip", autoTip);
            }
            return this;
        }

        public SystemEventTaskBuilder setCustomerId(String customerId) {
            // Unlike the numeric setters, this and the other string setters add their value with
            // no check.
            params.addParam("customerId", customerId);
            return this;
        }

        public SystemEventTaskBuilder setCampaignIdentifier(String campaignIdentifier) {
            params.addParam("campaign_identifier", campaignIdentifier);
            return this;
        }

        public SystemEventTaskBuilder setSourceApplication(String sourceApplication) {
            params.addParam("source_application", sourceApplication);
            return this;
        }

        public SystemEventTaskBuilder setUrl(String url) {
            params.addParam("url", url);
            return this;
        }

        public SystemEventTaskBuilder setReferrer(String referrer) {
            params.addParam("referrer", referrer);
            return this;
        }

        public SystemEventTaskBuilder setAction(String action) {
            params.addParam("action", action);
            return this;
        }

        public SystemEventTaskBuilder setCallInitiator(String callInitiator) {
            params.addParam("callInitiator", callInitiator);
            return this;
        }

        public SystemEventTaskBuilder setServiceType(String serviceType) {
            params.addParam("serviceType", serviceType);
            return this;
        }

        /**
         * Setters called after build, setEvent included, still change the built task's parameters,
         * because the ApiRequest is shared.
         */
        public SystemEventTask build() {
            return new SystemEventTask(application, name, params);
        }

        public SystemEventTaskBuilder setEvent(String event) {
            params.addParam("event", event);
            return this;
        }
    }
}
