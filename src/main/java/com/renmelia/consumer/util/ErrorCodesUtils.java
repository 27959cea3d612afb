package com.renmelia.consumer.util;

import com.renmelia.consumer.R;
import com.renmelia.screen.ScreenUtils;
import com.renmelia.utils.FileLogger;

public class ErrorCodesUtils extends ScreenUtils {

    /**
     * Check if a given error code relates to preauth
     */
    public static boolean isPreauthError(int code) {
        // All of these except 1405 have their own preauth message in getErrorMessage. 1405 has no
        // case there, so it gets the default message and a debug log entry.
        return code == 4005 ||
                code == 4019 ||
                code == 150010 ||
                code == 150100 ||
                code == 150200 ||
                code == 150300 ||
                code == 150500 ||
                code == 1405;
    }

    /**
     * Some error codes have a specific title rather than just "Error", this method returns the
     * appropriate message for these errors or the default "Error".
     */
    public static int getErrorTitle(final int errorCode) {
        // R.string.error is used for any code without a specific title.
        return getErrorTitle(errorCode, R.string.error);
    }

    /**
     * Returns the specific title for the given error code, or the given default title.
     */
    public static int getErrorTitle(final int errorCode, int defaultTitle) {
        // Any code not listed below, including unknown ones, returns the default unchanged. Unlike
        // getErrorMessage, nothing is logged here.
        int title = defaultTitle;
        switch (errorCode) {
            /**
             * A generic "Whoops" is shown instead of an "Error" pop up for these codes
             */
            case 1022:
            case 6020:
                title = R.string.error_alert_title_whoops;
                break;
            /**
             * A generic "Sorry!" is shown instead of an "Error" pop up for these codes
             */
            case 6002:
            case 6003:
            case 6004:
            case 6006:
            case 6008:
            case 6019:
            case 5510:
                title = R.string.sorry;
                break;
            // 6021 is the only promo code with the sorry_e title. The other promo codes use
            // R.string.sorry.
            case 6021:
                title = R.string.sorry_e;
                break;
            // -7 and -1 also have message cases in getErrorMessage, so title and body stay paired.
            case -7:
                title = R.string.android_error_title_open_sms_application;
                break;
            case -1:
                title = R.string.android_no_internet_connection;
                break;
            case 5514:
                title = R.string.error_editing_expired_title;
                break;
            case 7001:
                title = R.string.payment_issue;
                break;
            default:
                break;
        }
        return title;
    }

    /**
     * We translate error codes from the API into short detailed messages.
     *
     * This is to avoid the user getting just "Error".
     *
     * Where possible we show the reason the failure occurred, and if relevant, a recommendation of
     * what to do to fix the error.
     */
    public static int getErrorMessage(final int errorCode, boolean isCar) {
        // isCar only changes the wording for codes 112, 1050 and 1051. Every other code ignores
        // it.
        return getErrorMessage(errorCode, R.string.android_error_client, isCar);
    }

    /**
     * Returns the message for the given error code, or the given default message when the code
     * is not known.
     */
    public static int getErrorMessage(final int errorCode, int defaultMessage, boolean isCar) {
        // Starts at the caller's default so that unlisted codes fall through to it after being
        // logged.
        int message = defaultMessage;
        switch (errorCode) {
            case -4: // No result back from geocoder
                message = R.string.android_error_address_lookup_fail;
                break;
            case -8:
                message = R.string.pwh_general_error;
                break;
            case -7:
                message = R.string.android_error_body_open_sms_application;
                break;
            case -2: // Malformed Server response
            case 500: // Internal Server Error
            case 503: // Unavailable
                message = R.string.android_error_server;
                break;
            case -1: // No Connection
                message = R.string.android_error_connectivity;
                break;
            case 112: // Location Invalid
                // 1050 and 1051 make the same car/taxi choice, but 1052 and 1053 have a single
                // wording.
                message = isCar ? R.string.please_try_searching_again_cars : R.string.please_try_searching_again;
                break;
            case 11:
                message = R.string.error_internal_server_problem;
                break;
            case 201: // Customer not found
            case 1007:
                message = R.string.android_error_invalid_customer;
                break;
            case 1000:
                message = R.string.android_error_missing_email;
                break;
            case 1001:
                message = R.string.android_error_invalid_email;
                break;
            case 1002:
                message = R.string.android_error_no_password;
                break;
            case 1004:
                message = R.string.android_error_phone_already_in_use;
                break;
            case 1005:
                message = R.string.android_error_email_already_in_use;
                break;
            case 1006:
                message = R.string.android_error_invalid_password;
                break;
            case 1010:
                message = R.string.android_error_invalid_email_password_combination;
                break;
            case 1012:
                message = R.string.error_invalid_current_password;
                break;
            case 1013:
                // single error message for SMS code endpoint errors
                message = R.string.android_error_validating_sms_code;
                break;
            case 1015:
                message = R.string.android_error_invalid_tip_value;
                break;
            case 1020:
                message = R.string.invalid_access_token;
                break;
            case 1021:
                message = R.string.invalid_username;
                break;
            case 1400: // creditcard failure
            case 1402:
                message = R.string.error_credit_card_general;
                break;
            case 1401:
                message = R.string.android_error_card_addition_preauth_fail;
                break;
            case 1050: // Zone is Region 2
                message = isCar ? R.string.zone_region2_cars : R.string.zone_region2;
                break;
            case 1051: // Zone is Region 3
                message = isCar ? R.string.zone_region3_cars : R.string.zone_region3;
                break;
            case 1052: // Zone is Region 4
                message = R.string.zone_region4;
                break;
            case 1053: // Zone is Region 5
                message = R.string.zone_region5;
                break;
            case 1054: // No name for airport (no zone)
                message = R.string.zone_airport_no_name;
                break;
            case 1055: // Fixed Fare - Pickup and Dropoff too close to each other
                message = R.string.fixed_fare_too_close;
                break;
            case 1151: // Customer is a card holder
                message = R.string.customer_card_only;
                break;
            case 1503:
                message = R.string.android_error_unknown_or_unsupported_card_type;
                break;
            case 1403:
                message = R.string.android_error_no_registered_card;
                break;
            case 1505:
            case 1512:
                message = R.string.android_error_invalid_cvc;
                break;
            // 3301 and 3303 share the 1013 text, so one message covers every SMS code failure.
            case 3301:
            case 3303:
                // single error message for SMS code endpoint errors
                message = R.string.android_error_validating_sms_code;
                break;
            case 3302:
                message = R.string.android_error_unknown_phone_number;
                break;
            case 3304:
                message = R.string.error_invalid_mobile_number;
                break;
            case 4003:
                message = R.string.prebook_address_missing;
                break;
            // 4005, 4019 and the 150xxx codes below are the ones isPreauthError reports, apart
            // from 1405.
            case 4005:
            case 4019:
                message = R.string.android_error_invalid_preauth;
                break;
            case 150100:
                message = R.string.android_error_preauth_declined;
                break;
            case 150010:
                message = R.string.android_error_preauth_requires_referral;
                break;
            case 150200:
                message = R.string.android_error_preauth_error_bank;
                break;
            case 150300:
                message = R.string.android_error_preauth_error_psp;
                break;
            case 150500:
                message = R.string.android_error_preauth_error_hailo;
                break;
            case 5506:
                message = R.string.unable_to_accept_booking_too_close_to_another_booking;
                break;
            // getErrorTitle gives 5510 the "Sorry!" title, so title and body come from different
            // groups.
            case 5510:
                message = R.string.unable_to_accept_booking_blackout_date;
                break;
            case 5512:
                message = R.string.unable_to_accept_booking_pickup_zone_not_available;
                break;
            case 5513:
                message = R.string.prebook_card_required;
                break;
            case 5514:
                message = R.string.error_editing_expired_body;
                break;
            // 6002, 6004 and 6008 share a message but, like 6003 and 6006, all get the "Sorry!"
            // title.
            case 6002:
            case 6004:
            case 6008:
                message = R.string.android_error_invalid_promotion_code;
                break;
            case 6003:
                message = R.string.error_credit_it_seems_like_you_ve_already_u;
                break;
            case 6006:
                message = R.string.android_error_credit_already_used;
                break;
            case 6019:
                message = R.string.promo_code_expired_6019;
                break;
            case 6020:
                message = R.string.promo_code_max_redemption_reached_6020;
                break;
            case 6021:
                message = R.string.promo_code_for_first_time_users_only_6021;
                break;
            case 7001:
                message = R.string.unable_to_process_payment;
                break;
            // 1022 pairs with the "Whoops" title from getErrorTitle.
            case 1022: // Loyalty number is already registered to another customer
                message = R.string.error_loyalty_number_already_in_use;
                break;
            case 3502: // No drivers found
                message = R.string.no_drivers_found;
                break;
            default:
                // Unknown codes still return the default message and never throw. The new
                // Exception is only passed to the log so that it carries a stack trace of the
                // caller.
                FileLogger.logDebugException("ErrorCodesUtils" ,
                                             "Received unexpected error code:" + errorCode,
                                             new Exception());
                break;
        }
        return message;
    }
}
