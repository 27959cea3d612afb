package com.renmelia.consumer.utils;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.cities.PhoneNumber;
import com.renmelia.consumer.services.requests.SystemEventTask;
import com.renmelia.utils.DialerIntents;
import com.renmelia.utils.FileLogger;

import java.util.List;

/**
 * Call and SMS helpers built on DialerIntents.
 */
public class PhoneHelper extends DialerIntents {

    private static final String TAG = PhoneHelper.class.getSimpleName();

    /**
     * Place a customer initiated call to phone number
     * @param ctx the context for dialing the number
     * @param number the number to dial
     * @param jobId the job related to the call
     * @param serviceType the service type reported with the call event
     */
    public static void placeCall(Context ctx, String number, String jobId, String serviceType) {
        dialNumber(ctx, number);

        // The application context must match the cast type, or this throws ClassCastException. The
        // event is sent only after dialNumber returns.
        SystemEventTask task = SystemEventTask.SystemEventTaskBuilder.create((HailoApplication)ctx.getApplicationContext(), "system.event", "call")
                .setJobId(jobId)
                .setServiceType(serviceType)
                .setCallInitiator("customer")
                .build();

        task.execute(new Void[0]);
    }

    /**
     * The Telephony call below runs only behind a runtime SDK check.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean openSmsApp(Context ctx) {
        Exception err = null;
        boolean output = false;
        try {
            ctx.startActivity(createSmsIntent());
            output = true;
        } catch (Exception e) {
            err = e;

            // On KitKat and later, a failed SMS intent falls back to launching the default SMS
            // app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    // Fall back to launching the default SMS app
                    String defaultPackage = Telephony.Sms.getDefaultSmsPackage(ctx);
                    if (!TextUtils.isEmpty(defaultPackage)) {
                        final PackageManager packageManager =  ctx.getPackageManager();
                        final Intent startLaunchableFromPackage = packageManager.getLaunchIntentForPackage(defaultPackage);
                        if (startLaunchableFromPackage != null) {
                            ctx.startActivity(startLaunchableFromPackage);
                            // Cleared only after the fallback activity has actually started.
                            err = null;
                            output = true;
                        } else {
                            throw new ActivityNotFoundException("Default SMS package \"" + defaultPackage + "\" has no launch intent");
                        }
                    } else {
                        throw new ActivityNotFoundException("No default SMS package");
                    }
                } catch (Exception fallbackError) {
                    // Re-assign error
                    err = fallbackError;
                }
            }
        }

        // Failures are logged, never thrown. The return value says whether any activity was
        // started.
        if (err != null) {
            FileLogger.logErrorException(TAG, "Failed to open SMS application", err);
        }
        return output;
    }

    /**
     * Build PhoneContact from the current phone
     * @param ctx the context
     * @return PhoneContact for the current phone
     */
    public static PhoneContact getPhoneContact(Context ctx) {
        PhoneContact contact = null;
        try {
            // Any exception, such as a missing permission, is logged and null is returned. A null
            // number also ends in null.
            TelephonyManager tMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            contact = findContactByNumber(ctx, tMgr.getLine1Number());
        } catch (Exception e) {
            FileLogger.logErrorException(TAG, "Failed to retrieve phone number!", e);
        }
        return contact;
    }

    /**
     * Find the PhoneContact matching the given phoneNumber
     * @param ctx  the context
     * @param phoneNumber the number purporting to relate to a PhoneNumber
     * @return PhoneContact or null if none found
     */
    public static PhoneContact findContactByNumber(Context ctx, String phoneNumber) {
        // Only numbers starting with '+' and followed by at least one more character are matched.
        if (phoneNumber != null && phoneNumber.length() > 1 && phoneNumber.charAt(0) == '+') {
            final List<PhoneNumber> availableContacts = CityRegistry.getAll(ctx);
            // The first PhoneNumber whose normalize returns non-null wins, so the registry order
            // decides the match.
            for (PhoneNumber contact : availableContacts) {
                String normalized = contact.normalize(phoneNumber);
                if (normalized != null) {
                    PhoneContact phoneContact = new PhoneContact();
                    phoneContact.contact = contact;
                    phoneContact.normalizedNumber = normalized;
                    return phoneContact;
                }
            }
        }
        return null;
    }

    /**
     * Pair of PhoneNumber and number matching the PhoneNumber.
     */
    public static class PhoneContact {
        public PhoneNumber contact;
        public String normalizedNumber;
    }
}
