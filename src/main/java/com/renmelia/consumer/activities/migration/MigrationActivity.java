/*
 * Sends the account migration request on entry and reacts to its result, which arrives as a local
 * broadcast. Success reveals a button that opens or installs the other app, and code 3322 shows an
 * already-a-user dialog. Any other code shows a failure dialog: permanent for 3321, temporary
 * otherwise, and only the temporary one can retry the request. The last code, the failure count
 * and the button's visibility survive recreation; the request is re-sent only when they show no
 * handled result. Results arriving after onSaveInstanceState are parked and replayed in
 * onResumeFragments, so no dialog is shown on a saved state. Back is blocked throughout.
 */
package com.renmelia.consumer.activities.migration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.activities.MessageComposerActivity;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.services.requests.MigrateRequest;
import com.renmelia.consumer.utils.MigrationDialogs;
import com.renmelia.consumer.utils.MigrationEventLogger;
import com.renmelia.consumer.utils.MyTaxiHelper;
import com.renmelia.utils.FileLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrationActivity extends BaseActivity {

    private static final String LOG_TAG = MigrationActivity.class.getSimpleName();

    private TextView messageText;

    private Button openButton;

    /**
     * The flow source from the starting intent, added to every analytics event through
     * buildMigrationProperties.
     */
    private String migrationSource;

    /**
     * Counts results with a non-zero code. It is reported as the failed count in failure events
     * and is restored after recreation.
     */
    private int retryCount;
    
    /**
     * Code of the last handled result: 0 for success and also before any result, -1 when the
     * broadcast carried no code. Because 0 is ambiguous, restore also checks the button's
     * visibility.
     */
    private int lastErrorCode;

    /**
     * True from onSaveInstanceState until fragments resume. A result arriving meanwhile is kept in
     * pendingResult and handled on resume.
     */
    private boolean stateSaved;

    /**
     * Only the latest parked result is kept; a second arrival while the state is saved replaces
     * the first.
     */
    private Intent pendingResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        migrationSource = getIntent().getStringExtra("extra_migration_flow_source");

        setContentView(R.layout.migration_layout);

        messageText = (TextView) findViewById(R.id.migration_text);

        openButton = (Button) findViewById(R.id.install_open_mytaxi);
        openButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                trackMigrationEvent("Migration Complete Open mytaxi Button Pressed", false);
                openOrInstallMytaxi();
                finish();
            }
        });

        // A fresh start always sends the request. On recreation, the saved values rebuild the
        // screen instead.
        if (savedInstanceState == null) {
            startMigration();
        } else {
            lastErrorCode = savedInstanceState.getInt("save_last_error_code");
            retryCount = savedInstanceState.getInt("save_retries_count");
            // The installed check is run again here, so the wording can change if the other app
            // was installed in the meantime.
            if (savedInstanceState.getBoolean("save_open_visible")) {
                openButton.setText(MyTaxiHelper.isMyTaxiInstalled(application) ? R.string.open_my_taxi
                        : R.string.install_my_taxi);
                openButton.setVisibility(View.VISIBLE);
                messageText.setText(MyTaxiHelper.isMyTaxiInstalled(application) ? R.string.great_almost_done_open_mytaxi
                        : R.string.great_almost_done_install_mytaxi);
            }
            // No result was handled before recreation: the request or its result was lost.
            if (lastErrorCode == 0 && openButton.getVisibility() != View.VISIBLE) {
                startMigration();
            }
        }
        // Logged on every creation, including recreation.
        trackMigrationEvent("View Migration In Progress Page", false);
        MigrationEventLogger.logMigrationEvent(application, "migrationInProgress", preferences.getAccountIdOrDefault());

        // The receiver stays registered from create to destroy. Results that reach a stopped
        // activity are therefore still received, then handled or parked.
        broadcastManager.registerReceiver(migrationReceiver, new IntentFilter(
                "broadcast_action_migrate_customer"));
    }

    /**
     * Each call builds a new request bound to the action the receiver listens for. Retries also
     * come through here.
     */
    private void startMigration() {
        MigrateRequest request = new MigrateRequest(application,
                "broadcast_action_migrate_customer");
        request.execute(new Void[0]);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        broadcastManager.unregisterReceiver(migrationReceiver);
    }

    @Override
    protected void onResumeFragments() {
        // Fragment transactions are allowed again once onResumeFragments runs, so the flag is
        // cleared here rather than in onResume.
        super.onResumeFragments();

        stateSaved = false;
        if (pendingResult != null) {
            // The field is cleared before the replay, so the parked result is handled exactly
            // once.
            Intent result = pendingResult;
            pendingResult = null;
            migrationReceiver.onReceive(this, result);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that onCreate can tell a handled result from one still outstanding.
        outState.putInt("save_last_error_code", lastErrorCode);
        outState.putInt("save_retries_count", retryCount);
        outState.putBoolean("save_open_visible", openButton.getVisibility() == View.VISIBLE);
        // Set after super, so any result from here on is parked instead of shown.
        stateSaved = true;
    }

    /**
     * Back is blocked so that the flow can be left only through the open button or the dialogs,
     * all of which call finish.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * The back key is consumed here as well, before it can reach onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // swallow the back key
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Chooses open or store by the installed check at click time. Both branches log a migration
     * event and send their own attribution event.
     */
    private void openOrInstallMytaxi() {
        if (MyTaxiHelper.isMyTaxiInstalled(application)) {
            MyTaxiHelper.openMyTaxi(application);
            MigrationEventLogger.logMigrationEvent(application, "openMytaxi", preferences.getAccountIdOrDefault());
            Adjust.trackEvent(new AdjustEvent(getString(R.string.adjust_event_migration_open_mytaxi)));
        } else {
            MyTaxiHelper.openMyTaxiInStore(application);
            MigrationEventLogger.logMigrationEvent(application, "installMytaxi", preferences.getAccountIdOrDefault());
            Adjust.trackEvent(new AdjustEvent(getString(R.string.adjust_event_migration_install_mytaxi)));
        }
    }

    /**
     * Adds Retry Type from lastErrorCode: 0 gives None, 3321 gives Permanent, and any other code,
     * including -1, gives Temporary. Example: after a result with code 7, Retry Type is Temporary.
     */
    private void trackMigrationEvent(String event, boolean includeFailureCount) {
        try {
            JSONObject props = MixpanelTracker.buildMigrationProperties(migrationSource, application);

            String retryType;
            if (lastErrorCode == 0) {
                retryType = "None";
            } else if (lastErrorCode != 3321) {
                retryType = "Temporary";
            } else {
                retryType = "Permanent";
            }
            props.put("Retry Type", retryType);

            // Detect is added only once the success button is showing, and reports which action
            // that button will take.
            if (openButton.getVisibility() == View.VISIBLE) {
                props.put("Detect mytaxi",
                        MyTaxiHelper.isMyTaxiInstalled(application) ? "Open" : "Install");
            }

            if (includeFailureCount) {
                props.put("Migration Failed Count", retryCount);
            }

            MixpanelTracker.track(application, event, props);
        } catch (JSONException e) {
            FileLogger.logErrorException(LOG_TAG, "Failed to create mixpanel event", e);
        }
    }

    /**
     * The dialog cannot be cancelled, so its single button is the way out: it opens or installs
     * the other app and then finishes.
     */
    private void showAlreadyUserDialog() {
        trackMigrationEvent("View Already mytaxi User Popup", false);
        MigrationEventLogger.logMigrationEvent(application, "migrationAlreadyUser", preferences.getAccountIdOrDefault());
        String email = preferences.getAccountDetails().getEmailAddress();
        String message = getString(R.string.login_my_taxi_existing_email, email);
        GenericDialogFragment.Builder builder = new GenericDialogFragment.Builder();
        builder.setTitleRes(R.string.nice_already_mytaxi_user);
        builder.setBody(message);
        builder.setCancelable(false);
        
        GenericDialogFragment.ButtonSpec.ButtonSpecBuilder buttonBuilder = new GenericDialogFragment.ButtonSpec.ButtonSpecBuilder();
        buttonBuilder.setTextRes(R.string.login_to_mytaxi);
        buttonBuilder.setClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                trackMigrationEvent("Already mytaxi User Popup Button Pressed", false);
                openOrInstallMytaxi();
                finish();
            }
        });
        builder.addButton(buttonBuilder.build());
        builder.build().show(getSupportFragmentManager(), "migrated_dialog");
    }

    /**
     * temporary selects the wording and the event names. The three listeners are passed in this
     * order: the first acts by failure kind, the second finishes, and the third offers feedback
     * for temporary failures before finishing.
     */
    private void showFailureDialog(final boolean temporary) {
        trackMigrationEvent(temporary ? "View Migration Failed Temporary Popup"
                : "View Migration Failed Permanent Popup", true);
        MigrationEventLogger.logMigrationEvent(application, temporary ? "migrationFailedTemp" :
                "migrationFailedPerm", preferences.getAccountIdOrDefault());

        MigrationDialogs.showMigrationDialog(this, temporary, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A temporary failure retries with a new request; its result returns through the
                // same receiver, and retryCount grows on another failure. A permanent failure
                // sends the user to the other app or its store page and closes.
                if (temporary) {
                    trackMigrationEvent(temporary ? "Migration Failed Temporary Retry Button Pressed"
                            : "Migration Failed Permanent Retry Button Pressed", true);
                    startMigration();
                } else {
                    trackMigrationEvent("Migration Failed Permanent New mytaxi Account Button Pressed", false);
                    if (MyTaxiHelper.isMyTaxiInstalled(application)) {
                        MyTaxiHelper.openMyTaxi(application);
                    } else {
                        MyTaxiHelper.openMyTaxiInStore(application);
                    }
                    finish();
                }
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                trackMigrationEvent(temporary ? "Migration Failed Temporary Later Button Pressed"
                        : "Migration Failed Permanent Later Button Pressed", true);

                finish();
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The feedback composer opens only for temporary failures; in both cases this
                // screen closes.
                if (temporary) {
                    startActivity(MessageComposerActivity.Builder.create(MigrationActivity.this)
                            .setTitle(R.string.send_feedback)
                            .setMessageHint(R.string.android_enter_your_feedback_here)
                            .setFilterString("mytaxi_migration: Yes").build());
                }
                finish();
            }
        });
    }

    private BroadcastReceiver migrationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // While the state is saved, the result is only parked. It is replayed from
            // onResumeFragments.
            if (stateSaved) {
                pendingResult = intent;
                return;
            }
            // -1 when the extra is missing, which is handled below as a temporary failure.
            final int errorCode = intent.getIntExtra(
                    "com.renmelia.consumer.broadcast.broadcast_error_key", -1);
            lastErrorCode = errorCode;

            // Example: two failed results followed by a success leave retryCount at 2.
            retryCount += errorCode == 0 ? 0 : 1;

            // 3322 counts toward retryCount but shows the already-user dialog, not a failure
            // dialog.
            if (errorCode == 3322) {
                showAlreadyUserDialog();
            } else if (errorCode == 0) {
                openButton.setText(MyTaxiHelper.isMyTaxiInstalled(application) ? R.string.open_my_taxi
                        : R.string.install_my_taxi);
                openButton.setVisibility(View.VISIBLE);
                messageText.setText(MyTaxiHelper.isMyTaxiInstalled(application) ? R.string.great_almost_done_open_mytaxi
                        : R.string.great_almost_done_install_mytaxi);
                trackMigrationEvent("View Migration Complete Page", false);
                MigrationEventLogger.logMigrationEvent(application, "migrationCompleted",
                        preferences.getAccountIdOrDefault());
                Adjust.trackEvent(new AdjustEvent(getString(R.string.adjust_event_migration_successful)));

            } else {
                final boolean temporary;
                // Only 3321 is permanent; every other non-zero code, including -1, is temporary.
                if (errorCode == 3321) {
                    temporary = false;
                } else {
                    temporary = true;
                }

                showFailureDialog(temporary);
            }
        }
    };
}
