/*
 * Handles account-migration requests delivered as intents, running each on the IntentService
 * worker thread. A CHECK action replies through sendCheckResponse, sending a token only when the
 * account is already migrated. The MIGRATE and login-success actions route by the stored migration
 * status to a terminated, failed or info screen, or to login when the account has no valid id.
 * resumeMigrationFlow is the shared path that replies with the best available token.
 */
package com.renmelia.consumer.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.activities.AccountLoginActivity;
import com.renmelia.consumer.activities.migration.MigrationCustomerTerminatedActivity;
import com.renmelia.consumer.activities.migration.MigrationFailedActivity;
import com.renmelia.consumer.activities.migration.MigrationInfoActivity;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.utils.MyTaxiHelper;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.TokenEncryptor;

public class MigrationService extends IntentService {

    private static String TAG = MigrationService.class.getSimpleName();

    public MigrationService(String name) {
        super(name);
    }

    /**
     * Android creates services through a no-argument constructor, so this one supplies the default
     * worker name.
     */
    public MigrationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        FileLogger.logInfo(TAG, "Received intent " + TokenEncryptor.describeIntent(intent));
        HailoApplication application = (HailoApplication) getApplication();
        if ("com.renmelia.consumer.action.CHECK".equals(intent.getAction())) {
            String migrationStatus = application.getSettings().getAccountDetails().getMigration();
            if ("migrated".equals(migrationStatus)) {
                resumeMigrationFlow();
            } else {
                // Not migrated yet, so the reply carries a null token.
                MyTaxiHelper.sendCheckResponse(application, null);
            }
        } else if ("com.renmelia.consumer.action.MIGRATE".equals(intent.getAction())
                || "com.renmelia.consumer.action.MYTAXI_TRIGGERED_LOGIN_SUCCESS".equals(intent.getAction())) {
            AccountDetails details = application.getSettings().getAccountDetails();
            // Without a valid account id the user is sent to login instead of any migration
            // screen.
            if (details.hasValidId()) {
                String migrationStatus = details.getMigration();
                Intent startingIntent = null;
                if ("migrated".equals(migrationStatus)) {
                    resumeMigrationFlow();
                    FileLogger.logWarn(TAG, "User already migrated or attempted to be migrated, state=" + migrationStatus);
                } else if ("terminated".equals(migrationStatus)) {
                    startingIntent = new Intent(this, MigrationCustomerTerminatedActivity.class);
                    // A service has no activity task of its own, so each activity started here
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    startingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startingIntent);
                } else if ("attempted".equals(migrationStatus)) {
                    startingIntent = new Intent(this, MigrationFailedActivity.class);
                    startingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startingIntent);
                } else {
                    // An unset status, or the literal "empty", becomes "soft" before the info
                    // screen opens, and any other status is kept. Example: null becomes "soft".
                    details.setMigration(TextUtils.isEmpty(migrationStatus) || "empty".equals(migrationStatus)
                            ? "soft" : migrationStatus);
                    startingIntent = new Intent(application, MigrationInfoActivity.class);
                    startingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startingIntent.putExtra("extra_migration_flow_source", "mytaxi");
                    startActivity(startingIntent);
                }
            } else {
                Intent loginIntent = AccountLoginActivity.createIntent(application);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NEW_TASK together with CLEAR_TASK replaces any existing task stack with the
                // login screen, and the extra below marks the login as started from this flow.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                loginIntent.putExtra("com.renmelia.consumer.activities.login.KEY_EXTRA_MYTAXI_LOGIN", true);
                startActivity(loginIntent);
            }
        }
    }

    private void resumeMigrationFlow() {
        HailoApplication application = (HailoApplication) getApplication();
        CustomerPreferences prefs = application.getSettings();
        String mtToken = prefs.getAccountDetails().getMigrationToken();
        // The migration token is preferred and the API token is the fallback; if both are empty
        // the reply carries null rather than an empty string.
        if (TextUtils.isEmpty(mtToken)) {
            mtToken = prefs.getApiToken();
        }
        MyTaxiHelper.sendCheckResponse(application, TextUtils.isEmpty(mtToken) ? null : mtToken);
    }
}
