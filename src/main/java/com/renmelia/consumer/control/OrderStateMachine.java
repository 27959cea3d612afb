/*
 * Tracks a customer's ride order as one integer state code held in StateData. Each code is a power
 * of two (1, 2, 4, 64 up to 32768), so one AND with a bit mask tests whether the code is in a
 * group. Quote info payloads reach applyQuoteInfo and push messages reach onStateUpdate. Both drop
 * payloads from an older driver index and route the change through transitionToWithFlag. That
 * method checks the allowed source states, sets the code, runs a StateAction, then notifies,
 * records analytics, broadcasts and starts services. Snapshots are saved on a looper thread.
 */
package com.renmelia.consumer.control;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.AnalyticsTracker;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.a.ObservableFlag;
import com.renmelia.consumer.entities.DriverDetails;
import com.renmelia.consumer.entities.PushMessage;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.persistence.RecentLocation;
import com.renmelia.consumer.services.DriverTrackingService;
import com.renmelia.consumer.services.MessageReceiverService;
import com.renmelia.consumer.services.requests.FareEstimateTask;
import com.renmelia.consumer.services.requests.FeedbackTask;
import com.renmelia.consumer.services.requests.JobStateCheckTask;
import com.renmelia.consumer.services.requests.SystemEventTask;
import com.renmelia.consumer.services.image.CarImageTask;
import com.renmelia.consumer.services.image.DriverImageTask;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;

import java.util.Map;

/**
 * Owns one StateData for its lifetime. Here the state code is changed only by
 * transitionToWithFlag, by forceJobFlowState and by the reset inside saveState. Every query below
 * reads that same code.
 */
public class OrderStateMachine {

    private final HailoApplication application;

    /**
     * The live state. getStateData returns this same instance, so callers read and change it
     * directly.
     */
    private final StateData state;

    /**
     * Preferences used for the selected place, the account id, ride statistics, the auto retry
     * count and state resets.
     */
    private final CustomerPreferences store;

    /**
     * Receives the copies that publishStateSnapshot queues, so StateData is saved off the calling
     * thread.
     */
    private final StateLooperThread handlerThread;

    public OrderStateMachine(HailoApplication application, CustomerPreferences store) {
        this.application = application;
        this.store = store;
        state = new StateData();
        handlerThread = new StateLooperThread(application);
        // The worker creates its handler only once run executes. Until then publishStateSnapshot
        // finds no handler and drops its snapshot.
        handlerThread.start();
    }

    public boolean isOrderPending() {
        // Mask 0x80c7 covers 1, 2, 4, 64, 128 and 32768. A rehail (32768) therefore counts as
        // pending again, while every driver job state returns false.
        return (state.getState() & 0x80c7) != 0;
    }

    public boolean isJobInProgress() {
        return isJobFlowState();
    }

    public boolean isJobFlowState() {
        return isDriverJobState(state.getState());
    }

    /**
     * Mask 0x5f00 covers 256, 512, 1024, 2048, 4096 and 16384. It leaves out 8192 and 32768, so
     * forceJobFlowState refuses both.
     */
    public static boolean isDriverJobState(int state) {
        return (state & 0x5f00) != 0;
    }

    public boolean isDriverAssigned() {
        return isDriverAssignedState(state.getState());
    }

    /**
     * Mask 0xdfc0 covers every code from 64 to 32768 except 8192, so only 1, 2, 4 and 8192 count
     * as unassigned. onStateChanged toggles the connectivity receiver when the code crosses into
     * or out of this set.
     */
    public static boolean isDriverAssignedState(int state) {
        return (state & 0xdfc0) != 0;
    }

    public boolean isDriverOnJob() {
        // Mask 0x1c00 covers 1024, 2048 and 4096.
        return (state.getState() & 0x1c00) != 0;
    }

    public boolean shouldRunDriverTracking() {
        FileLogger.logDebug("StateMachine", "Current time:" + System.currentTimeMillis()
                + " homeBackgounded:" + state.getBgStartTime());
        // With single-bit codes, mask 0x100 matches only state 256. Tracking starts only there,
        // and only while isHomeBackgrounded holds.
        return (state.getState() & 0x100) != 0 && isHomeBackgrounded();
    }

    public boolean isHomeBackgrounded() {
        // Mask 0x9fc0 is the assigned set without 16384. In it, the result is true when no start
        // time is stored (negative) or the start was under 15 minutes (900000 ms) ago. For
        // example, start 1000000 and now 1600000 gives 600000, which is true; now 2000000 gives
        // 1000000, which is false.
        if ((state.getState() & 0x9fc0) != 0) {
            if (state.getBgStartTime() < 0
                    || (System.currentTimeMillis() - state.getBgStartTime() < (15 * 60 * 1000))) {
                return true;
            }
        }
        return false;
    }

    public boolean isInState(int... states) {
        // Compares for exact equality with any argument. An empty argument list returns false.
        int currentState = state.getState();
        for (int state : states) {
            if (currentState == state) {
                return true;
            }
        }
        return false;
    }

    public StateData getStateData() {
        return state;
    }

    /**
     * A fare estimate still in flight is dropped when it arrives, so it no longer updates the
     * state's fare details.
     */
    public void stopFareUpdates() {
        FareEstimateTask.invalidatePendingRequests();
    }

    /**
     * Labels the code for logs. 64 and 128 share a label, and so do 4096 and 8192; 2 and any other
     * code get "unknown state".
     */
    public String getStateName() {
        String result;
        switch (state.getState()) {
            case 1:
                result = "acquiring cabs";
                break;
            case 4:
                result = "no-drivers";
                break;
            case 64:
            case 128:
                result = "customer-accept";
                break;
            case 256:
                result = "driver-accept";
                break;
            case 512:
                result = "driver-arrived";
                break;
            case 1024:
                result = "driver-pob";
                break;
            case 2048:
                result = "driver-clear";
                break;
            case 4096:
            case 8192:
                result = "driver-payment";
                break;
            case 16384:
                result = "scrubbed by driver";
                break;
            case 32768:
                result = "system-rehailing";
                break;
            default:
                result = "unknown state";
                break;
        }
        return result;
    }

    /**
     * Compares the current code with the server's state string. Null input returns false, and so
     * do 1, 2, 64, 128 and unknown codes, because they have no server string here. 16384 matches
     * either the scrub or the breakdown string.
     */
    public boolean isServerStateMatch(String receivedServerState) {

        if (receivedServerState == null) {
            return false;
        }

        boolean result = false;
        int clientState = state.getState();

        FileLogger.logDebug("StateMachine", "Comparing clientState:" + clientState
                + " to serverState:" + receivedServerState);

        switch (clientState) {
            case 4:
                result = "no-drivers".equals(receivedServerState);
                break;
            case 256:
                result = "driver-accept".equals(receivedServerState);
                break;
            case 512:
                result = "driver-arrived".equals(receivedServerState);
                break;
            case 1024:
                result = "driver-pob".equals(receivedServerState);
                break;
            case 2048:
                result = "driver-clear".equals(receivedServerState);
                break;
            case 4096:
            case 8192:
                result = "driver-payment".equals(receivedServerState);
                break;
            case 16384:
                result = "driver-scrub".equals(receivedServerState)
                        || "driver-breakdown".equals(receivedServerState);
                break;
            case 32768:
                result = "system-rehailing".equals(receivedServerState);
                break;
            default:
                return result;
        }

        return result;
    }

    /**
     * Maps only the four driver stages, ignoring case. Any other server state, including payment,
     * scrub or null, falls back to 1.
     */
    public static int getStateCodeFromOrder(@NonNull OrderDetails orderDetails) {
        String serverState = orderDetails.getJobServerState();
        if ("driver-accept".equalsIgnoreCase(serverState)) {
            return 256;
        } else if ("driver-arrived".equalsIgnoreCase(serverState)) {
            return 512;
        } else if ("driver-pob".equalsIgnoreCase(serverState)) {
            return 1024;
        } else if ("driver-clear".equalsIgnoreCase(serverState)) {
            return 2048;
        }
        return 1;
    }

    private static boolean setStateTimestamp(@Nullable OrderDetails orderDetails, int newState,
            boolean userTimestamps) {
        // Stamps with the device clock. The payment push path calls setStateTimestampAt directly
        // with the server's time instead.
        return setStateTimestampAt(orderDetails, newState, userTimestamps,
                System.currentTimeMillis());
    }

    // sets the time stamp of the given state and of every earlier state of the job flow
    private static boolean setStateTimestampAt(@Nullable OrderDetails orderDetails, int newState,
            boolean useTimestamps, long timestampMillis) {
        // The switch relies on fall-through, so entering a stage also stamps every earlier stage
        // down to 128. When useTimestamps is true the earlier stamps are overwritten, which
        // restarts the timeline for a newer driver. When false, only missing stamps are added, and
        // the result says whether any were. Example: newState 512, false, only 128 present: 512
        // and 256 are added and true is returned. 1, 2, 4, 64, 8192, 16384 or a null order change
        // nothing and return false.
        boolean updated = false;
        if (orderDetails != null) {
            switch (newState) {
                case 4096:
                    if (useTimestamps) {
                        orderDetails.setTimestamp(4096, timestampMillis);
                        updated = true;
                    } else {
                        updated |= orderDetails.addTimestampIfAbsent(4096, timestampMillis);
                    }

                case 2048:
                    if (useTimestamps) {
                        orderDetails.setTimestamp(2048, timestampMillis);
                        updated = true;
                    } else {
                        updated |= orderDetails.addTimestampIfAbsent(2048, timestampMillis);
                    }

                case 1024:
                    if (useTimestamps) {
                        orderDetails.setTimestamp(1024, timestampMillis);
                        updated = true;
                    } else {
                        updated |= orderDetails.addTimestampIfAbsent(1024, timestampMillis);
                    }

                case 512:
                    if (useTimestamps) {
                        orderDetails.setTimestamp(512, timestampMillis);
                        updated = true;
                    } else {
                        updated |= orderDetails.addTimestampIfAbsent(512, timestampMillis);
                    }

                case 256:
                    if (useTimestamps) {
                        orderDetails.setTimestamp(256, timestampMillis);
                        updated = true;
                    } else {
                        updated |= orderDetails.addTimestampIfAbsent(256, timestampMillis);
                    }

                // 128 and 32768 add only the 128 stamp, and only when filling gaps. With
                // useTimestamps true they change nothing and return false.
                case 128:
                case 32768:
                    if (!useTimestamps) {
                        updated |= orderDetails.addTimestampIfAbsent(128, timestampMillis);
                    }
                    break;

                default:
                    break;
            }
        }
        return updated;
    }

    /**
     * Keeps the 128 stamp, so the order's time before driver acceptance survives a rehail.
     * Removing the later stamps lets the next driver's stages be stamped afresh, since
     * addTimestampIfAbsent would otherwise keep the old ones.
     */
    private static void clearDriverTimestamps(@Nullable OrderDetails orderDetails) {
        if (orderDetails != null) {
            orderDetails.removeTimestamp(256);
            orderDetails.removeTimestamp(512);
            orderDetails.removeTimestamp(1024);
            orderDetails.removeTimestamp(2048);
            orderDetails.removeTimestamp(4096);
        }
    }

    private void resetJobFlow() {
        // Clears driver-specific runtime data: the ObservableFlag singleton, the allocation
        // failure flag, the driver location and the cached driver and car image tasks. Both the
        // quote info path and the push rehail path call it.
        FileLogger.logDebug("StateMachine", "resetJobFlowOnRehail()");
        ObservableFlag.getInstance().setEnabled(false);
        state.setAllocationFailed(false);
        state.setDriverLocation(null);
        state.clearDriverLocation();
        state.setDriverLocationSet(false);
        DriverImageTask.clearInstance();
        CarImageTask.clearInstance();
    }

    public void applyQuoteInfo(@Nullable final OrderDetails quoteDetails) {
        // A null payload is ignored. A payload with a positive driver index lower than the current
        // one is rejected, but index 0 always passes. Example: current 2, payload 1 is rejected;
        // payload 3 sets isNewerDriver. That flag widens the allowed source states and makes
        // timestamps overwrite. An unknown or null server state makes no transition, so the action
        // never runs.
        if (quoteDetails == null) {
            return;
        }

        int oldState = state.getState();
        String oldServerState = quoteDetails.getJobServerState();

        OrderDetails existingDetails = state.getOrderDetails();
        // Grab old driver index
        int oldDriverIndex =
                existingDetails != null ? existingDetails.getDriverDetails().getDriverIndex() : 0;
        // Grab new driver index
        final int newDriverIndex = quoteDetails.getDriverDetails().getDriverIndex();
        // With no existing order the old index is 0, so any positive payload index counts as
        // newer.
        final boolean isNewerDriver = newDriverIndex > oldDriverIndex;

        FileLogger.logDebug("StateMachine", "tryChangeStateAfterQuoteInfo" + ", from:" + oldState
                + " to:" + oldServerState);
        FileLogger.logDebug("StateMachine", "tryChangeStateAfterQuoteInfo"
                + ", current driver index = " + oldDriverIndex + ", new = " + newDriverIndex);
        if ((newDriverIndex > 0) && (newDriverIndex < oldDriverIndex)) {
            FileLogger.logWarn("StateMachine", "tryChangeStateAfterQuoteInfo"
                    + ", rejecting payload due to older driverIndex detected!"
                    + " current driver index = " + oldDriverIndex + ", new = " + newDriverIndex);
            return;
        }

        // transitionToWithFlag runs this only when the transition is allowed, and only after it
        // has set the new code. isInState and getState inside therefore see the target state, not
        // oldState.
        StateAction action = new StateAction() {
            @Override
            public void execute() {
                OrderDetails orderDetails = state.getOrderDetails();
                // we have no order details, use the ones from quote info payload
                if (orderDetails == null) {
                    orderDetails = quoteDetails;
                    state.setOrderDetails(quoteDetails);
                    // The payload does not carry the addresses held in state, so they are copied
                    // onto it before the merge below.
                    orderDetails.setPickupAddress(state.getPickupAddress());
                    orderDetails.setDestinationAddress(state.getDestinationAddress());
                }

                if ("system-rehailing".equals(oldServerState)) {
                    // Runs before the merge, so the new driver's details land on a cleared driver
                    // state and an empty stage timeline.
                    resetJobFlow();
                    // reset driver timestamps
                    clearDriverTimestamps(orderDetails);
                }

                // merge the quote info payload into the current order details
                orderDetails.copyFrom(application, quoteDetails, 63);

                OrderDetails originalOrder = state.getOriginalOrderDetails();
                // On entering 256, the fare and ETAs from the original order replace the merged
                // ones. The card type is carried over only when both orders use a card with the
                // same id, compared ignoring case.
                if (isInState(256) && originalOrder != null) {
                    // apply previous estimates
                    orderDetails.setFareAmountCents(originalOrder.getFareAmountCents());
                    orderDetails.setCurrentEtaMinutes(originalOrder.getCurrentEtaMinutes());
                    orderDetails.setIndicativeEtaMinutes(originalOrder.getIndicativeEtaMinutes());

                    if (orderDetails.getPaymentType() == StateData.PaymentType.CARD
                            && orderDetails.getPaymentType() == originalOrder.getPaymentType()
                            && orderDetails.getCardId().equalsIgnoreCase(originalOrder.getCardId())) {
                        orderDetails.setCardType(originalOrder.getCardType());
                    }
                }

                // apply driver scrub reason
                if ("driver-scrub".equals(oldServerState)) {
                    orderDetails.setScrubType(quoteDetails.getScrubType());
                }
                // apply breakdown reason
                if ("driver-breakdown".equals(oldServerState)) {
                    orderDetails.setScrubType(OrderDetails.SCRUB_TYPE_DRIVER_BREAKDOWN);
                }
                // apply customer scrub
                if ("customer-scrub".equals(oldServerState)) {
                    orderDetails.setScrubType(OrderDetails.SCRUB_TYPE_CUSTOMER_SCRUB);
                }

                // set the state time stamps using the device time
                if (setStateTimestamp(orderDetails, getStateData().getState(), isNewerDriver)) {
                    FileLogger.logInfo("StateMachine",
                            "Used device local time to update OrderDetails (from /quote/info)"
                                    + " timestamp (state = \"" + oldServerState + "\")"
                                    + " set to " + orderDetails.getTimestamp(getStateData().getState())
                                    / 1000);
                }

                // Queues a saved snapshot, then caches the merged order so readers of the cache
                // see it.
                publishStateSnapshot();
                application.getOrderDetailsCache().put(orderDetails);
            }
        };

        if ("driver-accept".equals(oldServerState)) {
            // The session event fires only when the accept transition was allowed.
            if (transitionToWithFlag(256, action, isNewerDriver)) {
                application.getSessionManager().onSessionEvent(SessionManager.SessionEvent.DRIVER_ACCEPTED);
            }
        } else if ("driver-arrived".equals(oldServerState)) {
            transitionToWithFlag(512, action, isNewerDriver);
        } else if ("driver-pob".equals(oldServerState)) {
            transitionToWithFlag(1024, action, isNewerDriver);
        } else if ("driver-payment".equals(oldServerState)) {
            transitionToWithFlag(4096, action, isNewerDriver);
        } else if ("driver-clear".equals(oldServerState)) {
            transitionToWithFlag(2048, action, isNewerDriver);
        } else if ("driver-scrub".equals(oldServerState)) {
            transitionToWithFlag(16384, action, isNewerDriver);
        } else if ("driver-breakdown".equals(oldServerState)) {
            transitionToWithFlag(16384, action, isNewerDriver);
        } else if ("customer-scrub".equals(oldServerState)) {
            // A customer scrub from state 128 returns to 4 (no drivers). From any other state it
            // is treated as a scrub (16384), which is allowed from every assigned state.
            transitionToWithFlag(oldState == 128
                            ? 4
                            : 16384,
                    action,
                    isNewerDriver);
        } else if ("no-drivers".equals(oldServerState)) {
            transitionToWithFlag(4, action, isNewerDriver);
        } else if ("system-rehailing".equals(oldServerState)) {
            transitionToWithFlag(32768, action, isNewerDriver);
        }
    }

    public boolean onStateUpdate(PushMessage message) {
        // Returns whether the message changed the state. The snapshot and the cache update happen
        // only then.
        boolean isStateChanged = tryChangeStateFromMessage(message.getExtras());
        if (isStateChanged) {
            publishStateSnapshot();
            application.getOrderDetailsCache().put(state.getOrderDetails());
        }
        return isStateChanged;
    }

    private boolean tryChangeStateFromMessage(final Map<String, Object> message) {
        if (message != null) {
            // A null message or a missing "type" falls through to return false.
            final String type = (String) message.get("type");
            if (type != null) {
                // ignore debug messages
                if ("customer-debug".equals(type)) {
                    return false;
                }

                // Prefers "oid" and falls back to "orderId".
                String orderId = (String) message.get("oid");
                if (orderId == null) {
                    orderId = (String) message.get("orderId");
                }

                OrderDetails orderDetails = state.getOrderDetails();
                if (orderDetails == null) {
                    FileLogger.logInfo("StateMachine", "Ignoring orderId: " + orderId + " since we have no ongoing order");
                    return false;
                }

                String currentOrderId = orderDetails.getJobId();
                // A missing id on either side is not a mismatch; only two different non-null ids
                // cause the message to be ignored.
                if (orderId != null && currentOrderId != null && !currentOrderId.equals(orderId)) {
                    FileLogger.logInfo("StateMachine", "Ignoring non matching orderId, current: " + currentOrderId + ", received orderId:" + orderId);
                    return false;
                }

                final int oldDriverIndex = orderDetails.getDriverDetails().getDriverIndex();
                Integer driverIndexObj = (Integer) message.get("driverIndex");
                // A missing "driverIndex" counts as 0, which always passes the older-driver check
                // below.
                int newDriverIndex = driverIndexObj != null ? driverIndexObj : 0;
                final boolean isNewerDriver = newDriverIndex > oldDriverIndex;
                FileLogger.logDebug("StateMachine", "tryChangeState(HMS)" + ", current driver index = "
                        + oldDriverIndex + ", new = " + newDriverIndex + " (" + driverIndexObj + ")");
                if ((newDriverIndex > 0) && (newDriverIndex < oldDriverIndex)) {
                    FileLogger.logWarn("StateMachine", "tryChangeState(HMS)"
                            + ", rejecting payload due to older driverIndex detected!"
                            + " current driver index = " + oldDriverIndex + ", new = " + newDriverIndex);
                    return false;
                }

                final OrderDetails order = orderDetails;
                if ("customer-job-details".equals(type)) {
                    // Only job details messages carrying the "ok" flag are processed.
                    Boolean accepted = (Boolean) message.get("ok");
                    if (accepted == null) {
                        FileLogger.logInfo("StateMachine", "Ignoring irrelevant message: "
                                + "customer-job-details" + " orderId:" + orderId + " that has no accepted field.");
                        return false;
                    }

                    HailoGeocodeAddress addr = state.getPickupAddress();
                    // This runs only for driver index 0 or 1. An accepted job with a selected
                    // place marks that place as recent. Otherwise an address with data is stored
                    // with source mask 100 (accepted, refined), 200 (accepted, unrefined) or 300
                    // (rejected, refined). A rejected unrefined address gets 0 and is not stored.
                    if (accepted && store.getSelectedPlaceId().length() > 0
                            && newDriverIndex <= 1) {
                        application.getLocationStore().markAsRecent(store.getSelectedPlaceId(), addr);
                    } else if (addr != null && addr.hasAddressData() && newDriverIndex <= 1) {
                        boolean refined = !TextUtils.isEmpty(addr.getField("refinement"));
                        int sourceMask;
                        if (accepted) {
                            sourceMask = refined ? 100 : 200;
                        } else {
                            sourceMask = refined ? 300 : 0;
                        }
                        if (sourceMask != 0) {
                            RecentLocation entity = RecentLocation.create(
                                    store.getAccountIdOrDefault(),
                                    CityRegistry.getInstance(application).getCityCode(),
                                    (System.currentTimeMillis() / 1000),
                                    sourceMask,
                                    false,
                                    true,
                                    addr);
                            application.getLocationStore().addOrUpdateRecent(entity);
                        }
                    }

                    if (!accepted) {
                        // The rejection goes to 4 without the newer-driver flag, and is allowed
                        // only from 1, 64, 128 or 32768.
                        return transitionTo(4, null);
                    } else {
                        // The accepted branch never changes the state code. It stamps 256 (and 128
                        // if absent), records the service types and requests order info. It then
                        // falls through to return false, so onStateUpdate neither publishes nor
                        // caches.
                        int eta = (Integer) message.get("eta");
                        // An ETA of 0 or less leaves both ETAs unchanged. The promised ETA is set
                        // only if it is still unset.
                        if (eta > 0) {
                            orderDetails.setCurrentEtaMinutes(eta);
                            orderDetails.setPromisedEtaMinutesIfUnset(eta);
                        }
                        if (setStateTimestamp(orderDetails, 256,
                                isNewerDriver)) {
                            FileLogger.logInfo("StateMachine",
                                    "OrderDetails timestamp from HMS (accepted) set to "
                                            + order.getDriverAcceptedTimestamp() / 1000);
                        }

                        Object serviceObj = message.get("service_type");
                        // Values that are not strings are ignored.
                        if (serviceObj != null && serviceObj instanceof String) {
                            orderDetails.setAllocatedServiceType((String) serviceObj);
                        }
                        Object jobServiceObj = message.get("job_service_type");
                        if (jobServiceObj != null && jobServiceObj instanceof String) {
                            orderDetails.setRequestedServiceType((String) jobServiceObj);
                        }

                        // request order info
                        new JobStateCheckTask(application, "com.renmelia.consumer.broadcast.order_info", orderId)
                                .execute(new Void[0]);
                    }
                } else if ("driver-scrub".equals(type)
                        || "driver-breakdown".equals(type)
                        || "checkin-scrub".equals(type)) {
                    FileLogger.logDebug("StateMachine", "MessagingConstants.CUSTOMER_SCRUB"
                            + ", type = " + type);
                    // Driver scrub, breakdown and check-in scrub all enter 16384. That is allowed
                    // from every assigned state, 16384 included, so a repeated scrub runs the
                    // action again.
                    return transitionToWithFlag(16384,
                            new StateAction() {
                                @Override
                                public void execute() {
                                    if ("driver-scrub".equals(type)) {
                                        Object acValue = message.get("ac");
                                        // The generic scrub is used when "ac" is missing, of another type, or a
                                        // non-numeric string.
                                        int ac = OrderDetails.SCRUB_TYPE_GENERIC_SCRUB;
                                        if (acValue != null && acValue.getClass() == Integer.class) {
                                            ac = (Integer) acValue;
                                        } else if (acValue != null && acValue.getClass() == String.class) {
                                            try {
                                                ac = Integer.parseInt((String) acValue);
                                            } catch (Throwable e) {
                                                ac = OrderDetails.SCRUB_TYPE_GENERIC_SCRUB;
                                            }
                                        }
                                        // The scrub type is set before the cancellation, trip sync
                                        // and feedback below, so each of them sees it.
                                        order.setScrubType(ac);
                                    } else if ("checkin-scrub".equals(type)) {
                                        order.setScrubType(OrderDetails.SCRUB_TYPE_GENERIC_SCRUB);
                                    } else {
                                        order.setScrubType(OrderDetails.SCRUB_TYPE_DRIVER_BREAKDOWN);
                                    }

                                    order.cancelWithoutCharge();
                                    application.getTripStore().syncCurrentOrder();

                                    // fire send feedback task
                                    FeedbackTask.send(application, order);
                                }
                            },
                            isNewerDriver);
                } else if ("driver-arrived".equals(type)) {
                    final int driverIndex = newDriverIndex;
                    return transitionToWithFlag(512, new StateAction() {
                        @Override
                        public void execute() {
                            // Extract driver location
                            try {
                                // A missing or non-numeric "lat" or "lon" is swallowed, leaving
                                // the previous driver location in place.
                                double driverLat = Double.parseDouble((String) message.get("lat"));
                                double driverLon = Double.parseDouble((String) message.get("lon"));
                                state.setDriverLocation(new LatLng(driverLat, driverLon));
                            } catch (Exception e) {
                            }
                            // Extract driver index
                            if (driverIndexObj != null) {
                                // Only set when the message carried an index. driverIndex holds
                                // the message's value, copied for use inside this action.
                                order.getDriverDetails().setDriverIndex(driverIndex);
                            }

                            // set driver arrived time
                            if (setStateTimestamp(order, 512,
                                    isNewerDriver)) {
                                FileLogger.logInfo("StateMachine",
                                        "OrderDetails driver arrived timestamp from HMS"
                                                + " (state = \""
                                                + type + "\") set to "
                                                + order.getArrivedTimestamp() / 1000);
                            }

                            // customer arrived analytics
                            SystemEventTask.SystemEventTaskBuilder.create(application, "system.event",
                                    "customerArrived")
                                    .setJobId(order.getJobId())
                                    .setJobReference(order.getReference())
                                    .build()
                                    .execute(new Void[0]);
                        }
                    }, isNewerDriver);
                } else if ("driver-clear".equals(type)) {
                    // No action runs. 2048 is allowed from 128, 256, 512, 1024 or 32768, but not
                    // from 2048 itself, so a repeated clear message is ignored.
                    return transitionToWithFlag(2048, null, isNewerDriver);
                } else if ("driver-payment".equals(type)) {
                    // 4096 is allowed from 128 through 2048 and from 32768, but not from 4096
                    // itself. A repeated payment message is therefore rejected, and the completion
                    // analytics in transitionToWithFlag run once per entry.
                    return transitionToWithFlag(4096, new StateAction() {
                        @Override
                        public void execute() {
                            String paymentType = (String) message.get("m");
                            // "ch" means cash and any other value means card. A missing "m" keeps
                            // the current payment type.
                            if (paymentType != null) {
                                if (paymentType.equals("ch")) {
                                    order.setPaymentType(StateData.PaymentType.CASH);
                                } else {
                                    order.setPaymentType(StateData.PaymentType.CARD);
                                }
                            }
                            order.setPaymentMessage((String) message.get("message"));
                            order.setAmountsFromString((String) message.get("b"));
                            order.setFleetFeeFromString((String) message.get("fleet_fee"));

                            // set payment time stamp
                            setStateTimestampAt(order, 4096,
                                    isNewerDriver,
                                    (Long) message.get("time"));
                            // set credit card details
                            try {
                                order.setCardType((String) message.get("c"));
                            } catch (Exception ex) {
                                // work with what we have
                            }

                            // The order is cached inside the action; onStateUpdate caches it again
                            // after the transition.
                            application.getOrderDetailsCache().put(order);
                        }
                    }, isNewerDriver);
                } else if ("driver-pob".equals(type)) {
                    final int driverIndex = newDriverIndex;
                    // This path sets no timestamp. If the 1024 stamp is still missing, the
                    // fall-through stamping of a later stage, such as clear or payment, fills it
                    // when gaps are being filled.
                    return transitionToWithFlag(1024, new StateAction() {
                        @Override
                        public void execute() {
                            // Extract driver index
                            if (driverIndexObj != null) {
                                order.getDriverDetails().setDriverIndex(driverIndex);
                            }

                            // customer pob analytics
                            SystemEventTask.SystemEventTaskBuilder.create(application, "system.event",
                                    "customerPob")
                                    .setJobId(order.getJobId())
                                    .setJobReference(order.getReference())
                                    .build()
                                    .execute(new Void[0]);
                        }
                    }, isNewerDriver);
                } else if ("system-rehailing".equals(type)) {
                    // A rehail is allowed only from 256, 512 or 1024. Its action clears the driver
                    // data and the stage stamps.
                    return transitionToWithFlag(32768, new StateAction() {
                        @Override
                        public void execute() {
                            resetJobFlow();
                            // reset driver timestamps
                            clearDriverTimestamps(order);
                        }
                    }, isNewerDriver);
                }
            }
        }

        // Any other message type returns false.
        return false;
    }

    public boolean transitionTo(int newState, StateAction action) {
        // Transitions without the newer-driver flag, so only the narrower source masks apply.
        return transitionToWithFlag(newState, action, false);
    }

    public boolean transitionToWithFlag(int newState, StateAction action, boolean isNewerDriver) {

        // Returns false and changes nothing when newState may not be entered from the current
        // code. An unknown newState is never allowed.
        int oldState = state.getState();

        // Allow transition? Each mask holds the states the new state may be entered from.
        boolean canTransition = false;
        switch (newState) {
            case 1:
                // Allowed from 1, 2, 4, 4096, 8192 or 16384.
                canTransition = (oldState & 0x7007) != 0;
                break;
            case 2:
                canTransition = (oldState & 0x1) != 0;
                break;
            case 4:
                // Allowed from 1, 64, 128 or 32768.
                canTransition = (oldState & 0x80c1) != 0;
                break;
            case 64:
                // Allowed from 2, 4 or 16384.
                canTransition = (oldState & 0x4006) != 0;
                break;
            case 128:
                canTransition = (oldState & 0x40) != 0;
                break;
            case 256:
                // Allowed from 128, 256 or 32768, and with a newer driver also from 512 or 1024.
                // Example: in 512, an accept from driver index 2 after 1 is taken as a rehailed
                // accept. The same driver's accept is rejected and reported.
                canTransition = (oldState & (isNewerDriver ? 0x8780 : 0x8180)) != 0;
                break;
            case 512:
                // Allowed from 128, 256, 512 or 32768, and with a newer driver also from 1024.
                canTransition = (oldState & (isNewerDriver ? 0x8780 : 0x8380)) != 0;
                break;
            case 1024:
                // Allowed from 128, 256, 512, 1024 or 32768, including 1024 itself.
                canTransition = (oldState & 0x8780) != 0;
                break;
            case 2048:
                // Same mask as 1024, so it is allowed from 1024 but not from 2048 itself.
                canTransition = (oldState & 0x8780) != 0;
                break;
            case 4096:
                // Allowed from 128, 256, 512, 1024, 2048 or 32768.
                canTransition = (oldState & 0x8f80) != 0;
                break;
            case 8192:
                canTransition = (oldState & 0x1000) != 0;
                break;
            case 16384:
                // Allowed from every assigned state, including 16384 itself.
                canTransition = (oldState & 0xdfc0) != 0;
                break;
            case 32768:
                // Allowed only from 256, 512 or 1024.
                canTransition = (oldState & 0x700) != 0;
                break;
            default:
                break;
        }

        // Ignore transition?
        if (!canTransition) {
            // report failed transitions between driver accept, arrived and pob
            if ((oldState == 256 || oldState == 512
                    || oldState == 1024)
                    && (newState == 256 || newState == 512 || newState == 1024)) {
                // Reports only failed moves among accept, arrived and passenger on board. Failures
                // into other states stay silent.
                notifyTransitionFailed();
            }
            return canTransition;
        }

        // Change state
        state.setState(newState);
        if (action != null) {
            action.execute();
        }

        // Show notification
        if ((oldState == newState && !isNewerDriver) || !isDriverAssigned()) {
            if ((oldState == 64 ||
                    oldState == 128) &&
                    isInState(4)) {
                application.getSessionManager().onSessionEvent(SessionManager.SessionEvent.ALLOCATION_FAILED);
                state.setAllocationFailed(true);
                showStateNotification();
            }
        } else {
            showStateNotification();
        }

        // Handle job analytics etc
        if (oldState != newState || isNewerDriver) {
            // Stamps the allocation start only when 64 or 128 is entered from another state.
            // Moving from 64 to 128 keeps the first stamp.
            if (oldState != 64 &&
                    oldState != 128 &&
                    (newState == 64 ||
                            newState == 128)) {
                state.setAllocationStartTime(System.currentTimeMillis());
            }

            // payment analytics
            if (newState == 4096) {

                application.getSessionManager().onSessionEvent(SessionManager.SessionEvent.JOB_COMPLETED);

                double jobCost = state.getOrderDetails().getTotal();
                // hasCompletedJourney is read before setHasCompletedJourney, so the first-journey
                // flag passed here is still accurate.
                application.getFacebookEventLogger().logJourneyCompleted(!store.hasCompletedJourney(), null);

                store.setHasCompletedJourney();
                store.recordRide(jobCost);
                application.updateLocationAnalytics();
                application.updateAnalyticsProperties();

                AnalyticsTracker.trackCompletedJourney(application, state);
                application.getFacebookEventLogger().logPurchase(state.getOrderDetails());

                Adjust.trackEvent(new AdjustEvent(
                        application.getString(R.string.adjust_event_completed_journey)));
            }

            onStateChanged(oldState, newState, isNewerDriver);
        }

        // Start background services based on new state
        if (shouldRunDriverTracking()) {
            application.startService(
                    new Intent(application, DriverTrackingService.class)
            );
        }

        // Started on every allowed transition into an assigned state, including repeats.
        if (isDriverAssigned()) {
            application.startService(
                    new Intent(application, MessageReceiverService.class)
            );
        }

        return canTransition;
    }

    private void notifyTransitionFailed() {
        // Sends the job id and customer id with the failure event.
        OrderDetails order = state.getOrderDetails();
        SystemEventTask.SystemEventTaskBuilder.create(application, "system.event",
                "jobStateTransitionFailed")
                .setCustomerId(store.getAccountIdOrDefault())
                .setJobId(order.getJobId())
                .build().execute(new Void[0]);
    }

    public void saveState() {
        // Hands the state to its reset with the preferences store. It then notifies listeners with
        // the codes from before and after; no driver change is flagged and no snapshot is
        // published.
        int oldState = state.getState();
        state.reset(store);
        onStateChanged(oldState, state.getState());
    }

    private void showStateNotification() {

        OrderDetails orderDetails = state.getOrderDetails();
        DriverDetails driverDetails = orderDetails != null ? orderDetails.getDriverDetails() : null;
        final boolean useCarStrings = application.getFeatureFlags()
                .isEnabled(FeaturesFlagsManager.FlagId.USE_CAR_STRINGS);
        FileLogger.logInfo("StateMachine", "showNotification()"
                + ", state = " + state.getState()
                + ", isUseCarStrings = " + useCarStrings);

        switch (state.getState()) {
            default:
                break;

            case 4:
                // no notification once the customer changed the order status
                if (state.getCustStatusChange() != null) {
                    break;
                }

                // transitionToWithFlag sets this flag just before calling here, when 64 or 128
                // falls to 4.
                if (state.isAllocationFailed()) {
                    application.getNotifications().showMessageNotification(
                            useCarStrings
                                    ? R.string.android_all_cars_are_busy
                                    : R.string.android_all_taxis_are_busy,
                            false
                    );
                } else {
                    application.getNotifications().showMessageNotification(
                            useCarStrings
                                    ? R.string.android_sorry_no_cars_available
                                    : R.string.android_sorry_no_taxis_available,
                            false
                    );
                }
                break;

            case 32768:
                application.getNotifications().showUpdatingDriverNotification();
                break;

            case 256:
                // Both the driver name and the registration must be known, or no notification is
                // shown.
                if (driverDetails == null || driverDetails.getDriverName() == null
                        || driverDetails.getVehicleRegistration() == null) {
                    break;
                }
                // A zero or negative auto retry count with driver index 0 or 1 counts as the first
                // accept. Anything else counts as a rehailed accept.
                if (store.getAutoRetrySeq() <= 0 && driverDetails.getDriverIndex() <= 1) {
                    // first accept
                    application.getNotifications().showOnItsWayNotification(driverDetails.getDriverName(),
                            driverDetails.getVehicleRegistration(), useCarStrings);
                } else {
                    // rehailed accept
                    application.getNotifications().showAutoRehailConfirmedNotification(driverDetails.getDriverName(),
                            driverDetails.getVehicleRegistration(), useCarStrings);
                }
                break;

            case 512:
                if (driverDetails == null) {
                    break;
                }

                if (driverDetails.getDriverName() != null) {
                    application.getNotifications().showBookingNotification(driverDetails.getDriverName(), useCarStrings);
                }
                // orderDetails is non-null here because driverDetails came from it. Prebooked jobs
                // get no arrival reminders.
                if (orderDetails.getJobOrigin()
                        != OrderDetails.JobOrigin.PREBOOK) {
                    application.getNotifications().scheduleArrivedReminders(driverDetails.getVehicleRegistration());
                }

                break;

            case 1024:
                if (driverDetails == null) {
                    break;
                }

                if (driverDetails.getDriverName() != null) {
                    application.getNotifications().showOnBoardNotification(driverDetails.getDriverName(), useCarStrings);
                }
                break;

            case 4096:
                // The city registry maps the message to a city-specific string resource.
                application.getNotifications().showMessageNotification(
                        CityRegistry.getInstance(application).mapResourceId(R.string.android_notification_driver_payment),
                        false
                );
                break;

            case 16384:
                // A customer scrub, or an order that should not notify, shows nothing.
                if (orderDetails == null || !orderDetails.hasScrubType()
                        || orderDetails.getScrubType()
                        == OrderDetails.SCRUB_TYPE_CUSTOMER_SCRUB) {
                    break;
                }

                int resourceId;
                // Unlisted scrub types fall back to the generic message.
                switch (orderDetails.getScrubType()) {
                    case OrderDetails.SCRUB_TYPE_NO_CUSTOMER_AT_PICKUP:
                        resourceId = R.string.android_notification_scrub_no_customer;
                        break;
                    case OrderDetails.SCRUB_TYPE_DRIVER_BREAKDOWN:
                        resourceId = R.string.android_notification_scrub_brokedown;
                        break;
                    default:
                        resourceId = R.string.notification_scrub_generic;
                        break;
                }
                application.getNotifications().showMessageNotification(
                        resourceId,
                        true
                );
                break;
        }
    }

    /**
     * Work run inside a transition, after the new code is set and before notifications, analytics
     * and listeners. It runs only when the transition is allowed.
     */
    public interface StateAction {
        public void execute();
    }

    /**
     * Sets the job state to the passenger on board state.
     */
    public void forceDriverPob() {
        forceJobFlowState(1024);
    }

    /**
     * Forces the job state to the given driver job state and starts the message receiver
     * service.
     *
     * @param state a driver job state
     */
    public void forceJobFlowState(int state) {
        FileLogger.logInfo("StateMachine", "forceJobFlowState()"
                + ", state = " + state);

        // The transition masks, StateAction, notifications, analytics and snapshot publishing are
        // all bypassed. Only the listeners run and the message receiver service starts. Mask
        // 0x5f00 decides validity, so 8192 and 32768 are refused.
        if (!isDriverJobState(state)) {
            FileLogger.logError("StateMachine", "forceJobFlowState() called for a non-job state!");
            return;
        }
        int oldState = this.state.getState();
        this.state.setState(state);
        onStateChanged(oldState, state);
        application.startService(
                new Intent(application, MessageReceiverService.class)
        );
    }

    private void onStateChanged(int oldState, int newState) {
        // state changed: proceed to listeners that apply to any state
        onStateChanged(oldState, newState, false);
    }

    private void onStateChanged(int oldState, int newState, boolean isNewerDriver) {
        // state changed: proceed to listeners that apply to any state

        application.getBroadcastManager().sendBroadcast(
                new Intent("com.renmelia.consumer.broadcast.state_change")
                        .putExtra("com.renmelia.consumer.broadcast.broadcast_state_change_driver_changed_key",
                                isNewerDriver)
        );

        // if we just entered or left a state where a driver is assigned,
        // toggle the connectivity receiver
        boolean wasAssigned = isDriverAssignedState(oldState);
        // Example: 128 to 4 leaves the assigned set, so the receiver is disabled; 4 to 256 enables
        // it; 256 to 512 leaves it alone.
        boolean isAssigned = isDriverAssignedState(newState);
        if (wasAssigned ^ isAssigned) {
            AppUtils.setConnectivityReceiverEnabled(application, isAssigned, "StateMachine");
        }
    }

    /**
     * Runs its own looper so snapshot saves and trip syncs happen off the caller's thread.
     */
    private static class StateLooperThread extends Thread {
        private final HailoApplication application;

        /**
         * Set on the worker thread inside run and null until then, so callers must check it.
         */
        public Handler handler;

        public StateLooperThread(HailoApplication application) {
            this.application = application;
        }

        @Override
        public void run() {
            // The looper must be prepared before the handler is built, because a Handler binds to
            // the current thread's looper.
            Looper.prepare();
            handler = new StateMessageHandler(application);
            Looper.loop();
        }

        private static class StateMessageHandler extends Handler {

            private final HailoApplication application;

            public StateMessageHandler(HailoApplication application) {
                this.application = application;
            }

            @Override
            public void handleMessage(Message msg) {
                // Only messages with what equal to 1 and an object attached are handled.
                if (msg.what != 1 || msg.obj == null) {
                    return;
                }
                // Needs an exact StateData class match; a subclass instance is ignored.
                if (msg.obj.getClass() == StateData.class) {
                    StateData.saveState(application.getSettings(), (StateData) msg.obj);
                    application.getTripStore().syncCurrentOrder();
                }
            }
        }
    }

    public void publishStateSnapshot() {
        // Queues a separate StateData filled by copyFrom instead of the live instance.
        StateData copy = new StateData();
        copy.copyFrom(state);

        // If the worker has not created its handler yet, this snapshot is dropped.
        if (handlerThread.handler != null) {
            // Drops any older snapshot not yet handled, so only the newest is written. Example:
            // three quick updates before the worker runs lead to one save.
            if (handlerThread.handler.hasMessages(1)) {
                handlerThread.handler.removeMessages(1);
            }
            Message.obtain(handlerThread.handler, 1, copy).sendToTarget();
        }
    }
}
