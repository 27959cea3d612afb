/*
 * Requests the drivers near one pickup point and turns the reply into app state: pricing, feature
 * flags, average ETAs, fare info, places and the next state-machine transition. A result is served
 * from the cache when isLocal allows it; otherwise onPreExecute clears the cache and onResult
 * refills it. The static recentTaskId lets only the newest task's result through, because
 * deliverResult drops any other. A 0 status asks the state machine to move to 2 and other outcomes
 * ask for 4. A flags change can start one more request with isRetry set.
 */
package com.renmelia.consumer.services.requests;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.entities.Charges;
import com.renmelia.consumer.entities.PickupTime;
import com.renmelia.consumer.entities.Places;
import com.renmelia.consumer.entities.PricingInfo;
import com.renmelia.consumer.entities.flags.Flags;
import com.renmelia.consumer.entities.responses.NearestDriversResponse;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.consumer.utils.ServiceParamsHelper;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.StringUtils;

import java.util.List;

import org.json.JSONObject;

public class NearestDriversTask extends BaseApiTask {

    private static final String TAG = NearestDriversTask.class.getSimpleName();

    /**
     * Shared by all instances. Each constructor pre-increments it and takes the new value as its
     * task id, so the task built last matches it until invalidateRecentTask is called. Example:
     * tasks are built with ids 1 and 2; if task 1 answers after task 2 was built, then 2 != 1 and
     * deliverResult ignores the answer.
     */
    private static int recentTaskId = 0;

    private final double latitude;
    private final double longitude;
    private final boolean accessible;
    private final int passengers;
    private final PickupTime pickupTime;
    /**
     * Set on re-requests. It makes isLocal false, so the cache is skipped and the network is
     * always hit.
     */
    private final boolean isRetry;
    private final boolean optInXSell;

    public NearestDriversTask(HailoApplication application, String taskName, double latitude,
            double longitude, boolean accessible, int passengers, PickupTime pickupTime, boolean isRetry,
            boolean optInXSell) {
        super(application, taskName, ++recentTaskId);
        this.latitude = latitude;
        this.longitude = longitude;
        this.accessible = accessible;
        this.passengers = passengers;
        this.pickupTime = pickupTime;
        this.isRetry = isRetry;
        this.optInXSell = optInXSell;
    }

    public static int getRecentTaskId() {
        return recentTaskId;
    }

    /**
     * Bumps the counter without building a task, so no task in flight matches it any more and
     * deliverResult drops all of their results.
     */
    public static void invalidateRecentTask() {
        recentTaskId++;
        FileLogger.logVerbose(TAG, "invalidated ND task, recentTaskId = " + recentTaskId);
    }


    @Override protected void onPreExecute() {
        super.onPreExecute();
        if (!isLocal()) {
            // remotely fetching, invalidate previous result
            cache.clearNearestDrivers();
        }
    }

    @Override
    protected ApiRequest buildRequest() {
        ApiRequest apiRequest = new ApiRequest();
        CityConfig cityConfig = CityRegistry.getCityConfig(application);
        ServiceParamsHelper.addPickupTime(apiRequest, pickupTime);
        // The coordinates go out as a single "lat,lng" string built with StringUtils.formatDouble.
        apiRequest.addParam("coord", StringUtils.formatDouble(latitude) + "," + StringUtils.formatDouble(longitude));
        apiRequest.addParam("passengers", passengers);

        if (accessible) {
            apiRequest.addParam("accessible", "1");
        }
        // service type
        apiRequest.addParam("service_type", cityConfig.getServiceTypeIdsString());
        
        // xsell - opt-in optional param
        if (featureFlags.isCrossSellEnabled()) {
            // Sent only when cross-sell is enabled; otherwise the parameter is left out entirely.
            apiRequest.addParam("optinXSell", optInXSell);
        }
        
        return apiRequest.get(application, "/customer/neardrivers", timeout, taskName);
    }

    @Override
    protected boolean isLocal() {
        // The cache answers only on a first try, and only when it holds a response and
        // needsRefresh returns false for this point.
        return !isRetry && cache.hasNearestDriversResponse()
                && !cache.needsRefresh(new LatLng(latitude, longitude));
    }

    @Override
    protected TaskResult localResult() {
        // A cached reply is always reported with status 0.
        return new TaskResult(0, cache.getNearestDriversResponse());
    }

    @Override
    protected Object parseResponse(String response) {
        return null;
    }

    @Override
    protected TaskResult parseEnvelope(String response) {
        try {
            JSONObject json = new JSONObject(response);

            // A true "status" maps to 0; otherwise the server's "code" is used. Any failure in
            // this block, malformed JSON included, yields -1 with a null payload.
            int statusCode = json.getBoolean("status") ? 0 : json.getInt("code");
            NearestDriversResponse nearestDriversResponse = NearestDriversResponse
                    .parseResponse(json, application);

            applyDebugFlags(nearestDriversResponse);

            return new TaskResult(statusCode, nearestDriversResponse);
        } catch (Exception e) {
            return new TaskResult(-1, null);
        }
    }

    @Override
    protected void deliverResult(TaskResult taskResult) {
        // Results from superseded or invalidated tasks are logged and not delivered, so onResult
        // runs only for the latest request.
        if (recentTaskId != taskId) {
            FileLogger.logInfo(taskName,
                    "ignored irrelevant response in nearestDriver, got:" + taskId
                            + " expected:" + recentTaskId);
        } else {
            super.deliverResult(taskResult);
        }
    }

    @Override
    protected void onResult(TaskResult result) {
        int statusCode = result.getCode();
        
        NearestDriversResponse nearestDriversResponse = (NearestDriversResponse) result.getPayload();
        CityConfig cityConfig = getCityConfig();
        boolean shouldReRequest = false;
        // Ranking is reset to 0 on every result; only the 503 branch below sets it to 2.
        stateData.setRanking(0);

        NearestDriversResponse.Payload payload = nearestDriversResponse == null ? null
                : nearestDriversResponse.getPayload();
        // This is set even when there is no payload, so a failed request clears the pre-booking
        // config to null.
        application.getPreBookManager().setConfig(payload == null ? null : payload.getPreBookingConfig());
        Charges charges = payload == null ? null : payload.getCharge(cityConfig.getCityCode());

        if (payload != null) {
            Flags flags = payload.getFlags();

            if (flags != null) {
                // Debug builds may override the easter egg flag
                if (DebugFlags.isEnabled() && store.hasDebugBartyOutfits()) {
                    // This must run before setEasterEggValue so the cache stores the overridden
                    // value.
                    flags.setValue(FeaturesFlagsManager.FlagId.EASTER_EGG_ID,
                            store.getDebugBartyOutfitsId());
                }
                cache.setEasterEggValue(flags.getIntValue(FeaturesFlagsManager.FlagId.EASTER_EGG_ID));
            }

            application.getAbTestManager().onTimestampReceived(payload.getAbTimestamp());

            // setFlags reports whether the new flags need a fresh request; that follow-up happens
            // at the end of this method.
            shouldReRequest = flags != null ? featureFlags.setFlags(flags) : false;

            if (charges != null) {
                application.getPricingManager().setCharges(charges);
            }

            if (payload.getMapPricingInfo() != null && !payload.getMapPricingInfo().isEmpty()) {
                application.getPricingManager().setPricingInfo(new PricingInfo(payload.getMapPricingInfo()),
                        cityConfig);
            }

            if (payload.getMapAverageETAs() != null) {
                stateData.setAverageEtaByServiceType(payload.getMapAverageETAs());
            }

            if (payload.getMapFareInfo() != null) {
                stateData.setFareInfoByServiceType(payload.getMapFareInfo());
            }

            // Saving comes after both the charges and the pricing info are set above, so both
            // updates go through one save.
            savePricing();

            featureFlags.refresh();

            // Places are fetched when an enabled category has none stored
            boolean needFetchPlaces = false;
            // Both checks feed one boolean, so at most one PlacesFaresTask starts, even when
            // airports and train stations are both missing.
            if (featureFlags.isEnabled(FeaturesFlagsManager.FlagId.HAS_AIRPORTS)) {
                Places places = store.getPlaces(cityConfig);
                List<Places.Place> placesList = places == null ? null
                        : places.getPlacesByCategory(Places.Place.PlaceCategory.AIRPORT, false);
                if (placesList == null || placesList.isEmpty()) {
                    needFetchPlaces = true;
                }
            }
            if (featureFlags.isEnabled(FeaturesFlagsManager.FlagId.HAS_TRAIN_STATIONS)) {
                Places places = store.getPlaces(cityConfig);
                List<Places.Place> placesList = places == null ? null
                        : places.getPlacesByCategory(Places.Place.PlaceCategory.TRAIN_STATION, false);
                if (placesList == null || placesList.isEmpty()) {
                    needFetchPlaces = true;
                }
            }
            if (needFetchPlaces) {
                LatLng location = stateData.getPickupLatLng();
                // Building this task advances PlacesFaresTask's shared counter, so any places
                // request still in flight is ignored when it returns.
                PlacesFaresTask placesTask = new PlacesFaresTask(application,
                        "com.renmelia.consumer.broadcast.get_places_fares", stateData.getPaymentType(),
                        stateData.getCardId(), location, featureFlags.getServiceTypeDisplayName(),
                        PickupTime.createEmpty(), featureFlags.isForServiceTypes()
                                && store.getAccountDetails().isWheelchairAccessible());
                placesTask.runTask();
            }
        }

        // isLocal is evaluated again here, after onPreExecute may have cleared the cache. A cached
        // result is re-indexed, since the flags applied above may have changed the service types.
        if (!isLocal()) {
            cache.updateNearestDrivers(new LatLng(latitude, longitude), nearestDriversResponse,
                    System.currentTimeMillis(), statusCode);
        } else {
            cache.updatePickupZone();
        }

        // Only a 0 status gets the extra checks below, which can change it.
        if (statusCode == 0) {
            if (payload.getFlags() != null) {
                CityRegistry.setFlags(application, payload.getFlags());
            }

            if (cache.getDriverCount() == 0) {
                
                String extraInfo = "No drivers (after filtering), total drivers count = " + (payload.getDrivers() != null ? payload.getDrivers().size() : 0);
                
                FileLogger.logInfo(taskName, extraInfo);
                // Zero drivers after filtering is treated as the no-drivers code 112, and that
                // code is also written back into result.
                statusCode = 112;
                result.setCode(statusCode);
            }
            if (charges == null) {
                FileLogger.logError(taskName, "Charges not received for city: "
                        + cityConfig.getCityCode());
                // -2 is kept only in the local variable. It sends control to the final branch
                // below (transition to 4) without changing result's code.
                statusCode = -2;
            }
        }

        // Each branch needs transitionTo to accept the change; if it refuses, control falls
        // through to the next test. Example: a status of 0 whose transitionTo(2) is refused is
        // neither a no-drivers code nor 503, so it ends in the last branch.
        if (statusCode == 0 && stateMachine.transitionTo(2, null)) {
            cache.setCrossStreet(payload.getCrossStreet());
            if (cache.hasCrossStreet() && !cache.isCrossStreetInvalid()) {
                cache.resolveCrossStreet();
            }
            HailoGeocodeAddress hailoPickup = stateData.getPickupAddress();
            // The resolved cross street is stored on the pickup address under "closest_xstreet".
            if (hailoPickup != null && cache.hasCrossStreet()) {
                hailoPickup.putField("closest_xstreet", cache.getCrossStreet());
            }
        } else if ((statusCode == 112 || statusCode == 1050
                || statusCode == 1051 || statusCode == 1052
                || statusCode == 1053 || statusCode == 1054 || statusCode == 1055)
                && stateMachine.transitionTo(4, null)) {
            // no-drivers status codes
            stateData.setRetryCount(0);
        } else if (statusCode == 503
                && stateMachine.transitionTo(4, null)) {
            stateData.setRanking(2);
        } else {
            // Every other outcome still calls transitionTo with 4.
            stateMachine.transitionTo(4, null);
        }

        // The follow-up request runs only when the state machine accepts moving to 1. It passes
        // isRetry as true, so the cache is bypassed.
        if (shouldReRequest && stateMachine.transitionTo(1, null)) {
            FileLogger.logInfo(taskName, "Re-Requesting ND");
            NearestDriversTask nearestDriversTask = new NearestDriversTask(application, action,
                    latitude, longitude, accessible, featureFlags.getEffectiveServiceTypeId(),
                    pickupTime, true, optInXSell);
            nearestDriversTask.runTask();

        }
    }

    private void savePricing() {
        application.getPricingManager().savePricing();
    }

    @Override
    protected int getFailureCode(int statusCode) {
        // Every failure status maps to -5, whatever the incoming code.
        return -5;
    }

    private void applyFlags(Flags flags) {
        if (DebugFlags.isEnabled()) {
            if (flags == null) {

            }
        }
    }

    private void applyDebugFlags(NearestDriversResponse response) {
        // In debug builds a payload without flags gets an empty Flags object. onResult then takes
        // its flags branch (easter egg value, featureFlags.setFlags) even when the server sent no
        // flags.
        if (DebugFlags.isEnabled() && response.getPayload() != null) {
            if (response.getPayload().getFlags() == null) {
                response.getPayload().setFlags(
                        new Flags());
            }

            applyFlags(response.getPayload().getFlags());
        }
    }

}
