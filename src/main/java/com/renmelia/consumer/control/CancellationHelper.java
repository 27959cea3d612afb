package com.renmelia.consumer.control;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.entities.Charges;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.utils.PriceFormatter;
import com.renmelia.utils.DateTimeUtils;
import com.renmelia.utils.FileLogger;

public class CancellationHelper {

    private final static String TAG = CancellationHelper.class.getSimpleName();

    public enum CancellationState {
        NONE(0),
        EARLY(1),
        NORMAL(2),
        NO_CARD(3),
        ARRIVED(4),
        ARRIVED_NO_CARD(5),
        ETA_DIVERGENCE(6),
        MAX_LATENESS(7),
        POST_POB(8);

        private int value;

        CancellationState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Determine the cancellation state, including the early scrub scenario
     *
     * @param currentCharges    charges to check against
     * @param currentTime       current time in ms
     * @param orderDetails      order details, must be non-null
     * @param stateMachine      state machine, must be non-null
     * @param hasCard           true if a card is attached
     * @return  A cancellation state defining what happens here
     */
    public static CancellationState getCancellationState(Charges currentCharges, long currentTime, OrderDetails orderDetails, OrderStateMachine stateMachine, boolean hasCard) {
        // Delegates to computeState. The values read here come from the order and the state
        // machine.
        boolean arrived = stateMachine.isInState(new int[]{512});
        boolean driverOnJob = stateMachine.isDriverOnJob();

        // The start time is the driver-accepted timestamp, then the payment timestamp, then the
        // device clock. With neither timestamp, elapsed time is about zero if currentTime is near
        // now, so the early window applies.
        long startTime = orderDetails.hasDriverAcceptedTimestamp() ? orderDetails.getDriverAcceptedTimestamp() : (orderDetails.hasPaymentTimestamp() ? orderDetails.getPaymentTimestamp() : System.currentTimeMillis());
        int indicativeEtaMinutes = orderDetails.getIndicativeEtaMinutesOrDefault(0);
        // A missing current or promised ETA defaults to 20 minutes. A missing indicative ETA
        // defaults to 0, which computeState then maps to 20.
        int promisedEtaMinutes = orderDetails.getPromisedEtaMinutesOrDefault(20);
        return computeState(currentCharges, currentTime,  startTime, orderDetails.getCurrentEtaMinutesOrDefault(20), indicativeEtaMinutes, promisedEtaMinutes, arrived, driverOnJob, hasCard);
    }

    /**
     * Order of checks matters. A driver on the job wins outright. Inside the early window, ETA
     * divergence is checked before lateness. Once the driver has arrived, both delay states are
     * skipped. With no charges, only the card and arrival flags decide.
     */
    public static CancellationState computeState(Charges currentCharges, long currentTime, long startTime, int currentEta, int indicativeEta, int promisedEtaMinutes, boolean arrived, boolean driverOnJob, boolean hasCard) {

        if (driverOnJob) {
            return CancellationState.POST_POB;
        }
        //Unknown, assume 20 mins
        if (indicativeEta <= 0) {
            int defaultEta = 20;
            FileLogger.logInfo(TAG, "Uknown indicative ETA (" + indicativeEta + ") mapped to " + defaultEta);
            indicativeEta = defaultEta;
        }


        // The int cast wraps if the gap exceeds about 24.8 days. A start time later than
        // currentTime gives a negative elapsed time, which stays inside the early window.
        int elapsedMillis = (int) (currentTime - startTime);
        int elapsedSec = (elapsedMillis / 1000);
        // give drivers a few seconds grace period
        int timePassedInSec = elapsedSec - 5;

        FileLogger.logInfo(TAG, "Cancel when timePassedInSec = " + timePassedInSec);


        CancellationState cancellationState;
        if (currentCharges != null && timePassedInSec < currentCharges.getEarlyScrubWindow() && !arrived) {
            // Divergence in seconds is current ETA minus what remains of the indicative ETA.
            // Example: current 10 min, indicative 8 min, 60 s passed gives 600 - (480 - 60) = 180,
            // which is compared with getMaxEtaDivergence().
            cancellationState = ((currentEta * 60) - ((indicativeEta * 60) - timePassedInSec)) > currentCharges.getMaxEtaDivergence()
                    ? CancellationState.ETA_DIVERGENCE
                    : isLateBeyondLimit(currentCharges.getMaxLateness(), timePassedInSec, currentEta * 60, promisedEtaMinutes * 60)
                    ? CancellationState.MAX_LATENESS
                    : CancellationState.EARLY;
        } else if (!arrived && currentCharges != null && isLateBeyondLimit(currentCharges.getMaxLateness(), timePassedInSec, currentEta * 60, promisedEtaMinutes * 60)) {
            cancellationState = CancellationState.MAX_LATENESS;
        } else {
            cancellationState = hasCard
                    ? (arrived ? CancellationState.ARRIVED : CancellationState.NORMAL)
                    : (arrived ? CancellationState.ARRIVED_NO_CARD : CancellationState.NO_CARD);
        }

        return cancellationState;

    }

    /**
     * Get the cancellation message as shown in a confirm dialog before a cancel. This
     * takes into account early scrub conditions and arrival status and driver on job.
     *
     * This returns an empty string if nothing needs to be said.
     *
     * See also {@link #getCompletedMessage}, which gives the message shown once the
     * cancellation is completed.
     *
     * @param context      Context, must be non-null
     * @param currentCharges    A fresh Charges object, if existing, or null if unknown
     * @param currentTime  Current time in ms
     * @param orderDetails Order details needed for determining how the state is
     * @param stateMachine State machine needed for determining how the state is
     * @param hasCard      True if card is attached
     * @param cityConfig   City configuration used for formatting the charge
     * @param prefs        Customer preferences (not used)
     * @return Message to show in confirm dialog box, may be empty if nothing needs to be said
     */
    public static String getCancelMessage(HailoApplication context, Charges currentCharges, long currentTime,
                                          OrderDetails orderDetails, OrderStateMachine stateMachine,
                                          boolean hasCard, CityConfig cityConfig, CustomerPreferences prefs) {
        CancellationState cancellationState = getCancellationState(currentCharges, currentTime, orderDetails, stateMachine, hasCard);
        return buildCancelMessage(context, currentCharges, cancellationState, stateMachine.isDriverOnJob(), cityConfig);
    }

    private static String buildCancelMessage(HailoApplication context, Charges currentCharges, CancellationState cancellationState, boolean driverOnJob, CityConfig cityConfig) {
        String message;
        // getCancellationState returns POST_POB when the driver is on the job, and POST_POB would
        // fall to the default empty message. This check shows the no-charge text instead.
        if (driverOnJob) {
            message = context.getString(R.string.cancellation_confirm_no_charge);
        } else {
            switch (cancellationState) {
                default:
                case NONE:
                    message = "";
                    break;
                case EARLY:
                    message = context.getString(R.string.cancellation_confirm_no_charge);
                    break;
                case ARRIVED_NO_CARD:
                case NO_CARD:
                    message = context.getString(R.string.cancellation_confirm_nocard);
                    break;
                case ETA_DIVERGENCE:
                case MAX_LATENESS:
                    message = context.getString(R.string.cancellation_confirm_delay);
                    break;
                case NORMAL:
                case ARRIVED:
                    // A missing or non-positive scrub charge always means no charge. When charging
                    // is disabled, a future charge is mentioned only if a start month is known.
                    if (currentCharges == null || currentCharges.getScrubCharge() <= 0) {
                        message = context.getString(R.string.cancellation_confirm_no_charge);
                    } else {
                        String formattedScrubCharge = PriceFormatter.formatDecimal(currentCharges.getScrubCharge(), cityConfig, 2);
                        if (currentCharges.getDisableCharge()) {
                            if (currentCharges.hasChargesStartMonth()) {
                                message = context.getString(R.string.cancellation_confirm_charge_future, currentCharges.getChargesStartMonth(), formattedScrubCharge);
                            } else {
                                message = context.getString(R.string.cancellation_confirm_no_charge);
                            }
                        } else {
                            message = context.getString(R.string.cancellation_confirm_charge_now, formattedScrubCharge);
                        }
                    }
                    break;
            }
        }
        return message;
    }

    /**
     * Get the cancellation message as shown in a dialog when an order is completed. This
     * takes into account early scrub conditions and arrival status and driver on job.
     *
     * This returns an empty string if nothing needs to be said - never null.
     *
     * See also {@link #getCancelMessage}, which gives the message shown before the cancel.
     *
     * @param context      Context, must be non-null
     * @param currentCharges    A fresh Charges object, if existing, or null if unknown
     * @param currentTime  Current time in ms
     * @param orderDetails Order details needed for determining how the state is
     * @param stateMachine State machine needed for determining how the state is
     * @param hasCard      True if card attached
     * @param cityConfig   City configuration used for formatting the charge
     * @param prefs        Customer preferences (not used)
     * @return Message to show to indicate end of late cancellation, may be empty if nothing needs to be said
     */
    public static String getCompletedMessage(HailoApplication context, Charges currentCharges, long currentTime,
                                             OrderDetails orderDetails, OrderStateMachine stateMachine, boolean hasCard,
                                             CityConfig cityConfig, CustomerPreferences prefs) {
        CancellationState cancellationState = getCancellationState(currentCharges, currentTime, orderDetails, stateMachine, hasCard);
        boolean driverOnJob = stateMachine.isDriverOnJob();
        // An empty string when charges are null. Every branch that uses it has already checked
        // that charges are non-null.
        String formattedScrubCharge = currentCharges == null ? "" : PriceFormatter.formatDecimal(currentCharges.getScrubCharge(), cityConfig, 2);
        String message;
        if (driverOnJob) {
            message = context.getString(R.string.cancellation_completed_no_charge);
        } else {
            switch (cancellationState) {
                default:
                case NONE:
                    message = "";
                    break;
                case EARLY:
                    message = context.getString(R.string.cancellation_completed_no_charge);
                    break;
                case ARRIVED_NO_CARD:
                case NO_CARD:
                    message = context.getString(R.string.android_cancellation_completed_no_card);
                    break;
                case ETA_DIVERGENCE:
                case MAX_LATENESS:
                    message = context.getString(R.string.cancellation_completed_delay);
                    break;
                case NORMAL:
                    if (currentCharges == null || currentCharges.getScrubCharge() <= 0) {
                        message = context.getString(R.string.cancellation_completed_no_charge);
                    } else {
                        // The early scrub window is in seconds, so multiplying by 1000 gives the
                        // milliseconds that formatDuration takes.
                        String earlyString = context.getString(R.string.android_over_s, DateTimeUtils.formatDuration(context, currentCharges.getEarlyScrubWindow() * 1000));
                        if (currentCharges.getDisableCharge()) {
                            if (currentCharges.hasChargesStartMonth()) {
                                message = context.getString(R.string.cancellation_completed_late_future, earlyString, currentCharges.getChargesStartMonth(), formattedScrubCharge);
                            } else {
                                message = context.getString(R.string.cancellation_completed_no_charge);
                            }
                        } else {
                            message = context.getString(R.string.cancellation_completed_late_now, earlyString, formattedScrubCharge);
                        }
                    }
                    break;
                // Unlike NORMAL, the arrived message does not mention the early window.
                case ARRIVED:
                    if (currentCharges == null || currentCharges.getScrubCharge() <= 0) {
                        message = context.getString(R.string.cancellation_completed_no_charge);
                    } else if (currentCharges.getDisableCharge()) {
                        if (currentCharges.hasChargesStartMonth()) {
                            message = context.getString(R.string.cancellation_completed_charge_later, currentCharges.getChargesStartMonth(), formattedScrubCharge);
                        } else {
                            message = context.getString(R.string.cancellation_completed_no_charge);
                        }
                    } else {
                        message = context.getString(R.string.cancellation_completed_charge_now, formattedScrubCharge);
                    }
                    break;
            }
        }
        return message;
    }

    /**
     * Get the charge for the given cancellation scenario. No charge applies if there are no
     * charges, charging is disabled, or for the eta divergence and lateness scenarios.
     *
     * @param currentCharges A fresh Charges object, if existing, or null
     * @param cancellationState Cancellation scenario
     * @return Scrub charge if applicable, {@link Double#MIN_VALUE} for scenarios without a known charge
     */
    public static double getCharge(Charges currentCharges, CancellationState cancellationState) {
        // NONE and POST_POB have no case below, so they keep Double.MIN_VALUE. That is the
        // smallest positive double, not a negative value.
        double result = Double.MIN_VALUE;

        // No charges, or charging disabled, gives 0 for every state.
        if (currentCharges == null || currentCharges.getDisableCharge()) {
            result = 0;
        } else {
            switch(cancellationState) {
                case NORMAL:
                case ARRIVED:
                case NO_CARD:
                case ARRIVED_NO_CARD:
                    result = currentCharges.getScrubCharge();
                    break;
                case EARLY:
                    // Inside the early window the early scrub charge applies, not the normal scrub
                    // charge.
                    result = currentCharges.getEarlyScrubCharge();
                    break;
                case MAX_LATENESS:
                case ETA_DIVERGENCE:
                    result = 0;
                    break;
            }
        }

        return result;
    }

    /**
     * A zero or negative maxLateness turns this check off. Example: 600 s passed plus a 900 s ETA
     * against a 1200 s promise is 300 s late, which is compared with maxLateness.
     */
    private static boolean isLateBeyondLimit(int maxLateness, int timePassedInSec, int etaInSeconds, int promisedEtaInSeconds) {
        return maxLateness > 0 && (timePassedInSec + etaInSeconds) - promisedEtaInSeconds > maxLateness;
    }

}
