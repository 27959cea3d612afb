package com.renmelia.consumer.services.requests;

import android.text.TextUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;

/**
 * Reverse-geocodes the pickup location and stores the address as the pickup. Only the newest
 * task's result is applied and broadcast; older ones are dropped. While it runs, the pickup
 * address counts as stale.
 */
public class ReverseGeocodePickupAddressTask extends ReverseGeocodeTask {

    private static final String TAG = ReverseGeocodePickupAddressTask.class.getSimpleName();

    /** Id of the newest task; each constructor and each invalidation bumps it. */
    private static int recentTaskId = 0;
    /** True from the start of the newest task until its result or an invalidation. */
    private static boolean pickupPending = false;
    private static boolean pickupStaleForced = false;

    private final String refinementOverride;

    public ReverseGeocodePickupAddressTask(HailoApplication application, String requestTag, double lat, double lng,
            String refinementOverride, boolean allowOsmFallback) {
        super(application, requestTag, lat, lng, ++recentTaskId, allowOsmFallback);
        this.refinementOverride = refinementOverride;
        pickupPending = true;
    }

    public static int getRecentTaskId() {
        return recentTaskId;
    }

    /**
     * Makes any task in flight outdated, so its result is dropped.
     */
    public static void invalidatePickupTask() {
        recentTaskId++;
        pickupPending = false;
    }

    public static void setPickupStaleForced(boolean forced) {
        pickupStaleForced = forced;
    }

    public static boolean isPickupStale() {
        return pickupPending || pickupStaleForced;
    }

    @Override
    protected void deliverAddress(int responseCode, HailoGeocodeAddress address) {
        if (taskId != recentTaskId) {
            FileLogger.logInfo(TAG, "ignored irrelevant pickup address, got:" + taskId + " expected:" + recentTaskId);
            return;
        }
        pickupPending = false;
        if (responseCode == 0) {
            // e.g. a building name the user typed for this spot
            if (!TextUtils.isEmpty(refinementOverride)) {
                address.setRefinement(refinementOverride);
            }
            application.getStateManager().getStateData().setPickupAddress(address);
        }
        super.deliverAddress(responseCode, address);
    }
}
