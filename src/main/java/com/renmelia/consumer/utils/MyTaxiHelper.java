/*
 * Helpers for another taxi app identified by its package name: they check whether it is installed,
 * launch it, open its store page, and send it an encrypted token through an explicit service
 * intent. Sending happens only when the app is installed and its migration service can be
 * resolved; otherwise nothing is started.
 */
package com.renmelia.consumer.utils;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.TokenEncryptor;

public class MyTaxiHelper {
    /**
     * Tag used for the file log entries below.
     */
    private static String TAG = MyTaxiHelper.class.getSimpleName();

    public static boolean isMyTaxiInstalled(HailoApplication app) {
        return AppUtils.isPackageInstalled(app, "taxi.android.client");
    }

    public static void openMyTaxi(HailoApplication app) {
        AppUtils.launchApp(app, "taxi.android.client");
    }

    public static void openMyTaxiInStore(HailoApplication app) {
        AppUtils.openUrl((Application) app, "https://play.google.com/store/apps/details?id=taxi.android.client");
    }

    public static void sendCheckResponse(HailoApplication app, String token) {
        if (isMyTaxiInstalled(app)) {
            Intent intent = new Intent("taxi.android.client.action.CHECK_RESPONSE");
            // The token is passed through TokenEncryptor before it is put in the extra.
            intent.putExtra("taxi.android.client.extra.TOKEN", TokenEncryptor.encryptToken(token));
            // The explicit component sends the intent only to that package's migration service.
            intent.setComponent(new ComponentName("taxi.android.client",
                    "taxi.android.client.feature.migration.MigrationService"));
            // If no service resolves, nothing is started and nothing is logged.
            if (hasMigrationService(app, intent)) {
                FileLogger.logInfo(TAG, "Sending check response intent "
                    + TokenEncryptor.describeIntent(intent));
                app.startService(intent);
            }
        } else {
            FileLogger.logWarn(TAG, "Ignore check response as mytaxi is not installed");
        }
    }

    // Checks that the migration service can be resolved
    private static boolean hasMigrationService(HailoApplication app, Intent intent) {
        // The intent counts as resolvable when at least one service matches it.
        return app.getPackageManager().queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER).size() > 0;
    }
}
