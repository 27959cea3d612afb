/*
 * Shows a help screen for the current order: a driver panel, help sections shown or hidden by
 * state, a no-fee notice, and a cancel button whose dialog can close the screen with a cancel
 * result for the caller. onCreate only binds views and the panel's call action. onResume sets
 * every visibility from the state machine, the stored order details and the current charges, so
 * the screen is rebuilt on each return. The driver image receiver is registered near the end of
 * onResume and unregistered in onPause; when it fires, the panel is refreshed from the stored
 * driver details. A call placed from the panel or from the dialog sets driverCalled, which removes
 * the call option from later cancel dialogs.
 */
package com.renmelia.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.control.CancellationHelper;
import com.renmelia.consumer.control.FeaturesFlagsManager.FlagId;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.dialogs.GenericDialogFragment.ButtonSpec.ButtonSpecBuilder;
import com.renmelia.consumer.entities.Charges;
import com.renmelia.consumer.entities.DriverDetails;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.services.image.DriverImageTask;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.PhoneHelper;
import com.renmelia.consumer.utils.WebviewLauncher;
import com.renmelia.consumer.widgets.DriverPanelView;
import com.renmelia.consumer.widgets.DriverPanelView.DriverPanelListener;

import org.json.JSONObject;

public class HelpActivity extends BaseActivity {
    private View directionsDivider;
    private View directionsText;
    private View cancellationDivider;
    private View cancellationText;
    private TextView helpText;
    private TextView callDriverInfo;
    private View notOnBoardTitle;
    private View notOnBoardInfo;
    private TextView noFeeText;
    private Button cancelButton;
    private DriverPanelView driverPanel;

    /**
     * Set by callDriver and read each time the cancel button is pressed.
     */
    private boolean driverCalled = false;

    private BroadcastReceiver driverImageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renmelia.consumer.broadcast.get_driver_image".equals(intent.getAction())) {
                // The image task is not restarted here; the panel only redraws from the stored
                // details, this time animated.
                updateDriverPanel(false, true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_issue_layout);

        directionsDivider = findView(R.id.divider_directions);
        directionsText = findView(R.id.textview_directions);
        cancellationDivider = findView(R.id.divider_cancellation);
        cancellationText = findView(R.id.textview_cancellation);
        helpText = (TextView) findView(R.id.textview_help);
        callDriverInfo = (TextView) findView(R.id.textview_call_driver_info);
        notOnBoardTitle = findView(R.id.textview_not_on_board_title);
        notOnBoardInfo = findView(R.id.textview_not_on_board_info);
        noFeeText = (TextView) findView(R.id.textview_no_fee);
        cancelButton = (Button) findView(R.id.button_cancel);
        driverPanel = (DriverPanelView) findView(R.id.driver_panel);

        // Photo taps do nothing; the call button goes through the same callDriver used by the
        // dialog's call option.
        driverPanel.setListener(new DriverPanelListener() {

            @Override
            public void onPhotoClicked() {
                // NOOP
            }

            @Override
            public void onCallClicked() {
                callDriver();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSupportActionBar().setTitle(R.string.help);

        // True when the state machine is in any of states 64, 128 or 32768; in that case the
        // screen shows the panel without a driver and hides the other help sections.
        boolean driverNotFound = stateMachine.isInState(64, 128, 32768);

        OrderDetails jobDetails = this.stateData.getOrderDetails();
        DriverDetails driverDetails = (jobDetails != null) ? jobDetails.getDriverDetails() : null;

        // Null order details close the screen unless one of those states holds.
        if (jobDetails == null && !driverNotFound) {
            finish();
        } else {
            this.driverPanel.setHasDriver(!driverNotFound);
            this.callDriverInfo.setVisibility(driverNotFound ? View.GONE : View.VISIBLE);

            if (driverNotFound) {
                this.directionsDivider.setVisibility(View.GONE);
                this.directionsText.setVisibility(View.GONE);
                this.helpText.setVisibility(View.GONE);
                this.cancellationDivider.setVisibility(View.GONE);
                this.cancellationText.setVisibility(View.GONE);
                this.notOnBoardTitle.setVisibility(View.GONE);
                this.notOnBoardInfo.setVisibility(View.GONE);
                this.noFeeText.setVisibility(View.GONE);

            } else {
                // jobDetails is non-null here, because null order details outside those states
                // already finished the screen.
                this.driverPanel.setDriverName(driverDetails.getLocalizedDriverName(this.application));
                this.driverPanel.setRating(driverDetails.getDriverRating());
                // May start an image fetch, and draws without animation because the panel is being
                // set up rather than updated.
                updateDriverPanel(true, false);
                this.cancelButton.setVisibility(View.VISIBLE);
                this.cancelButton.setText(this.featureFlagsManager.isEnabled(FlagId.USE_CAR_STRINGS) ? R.string.cancel_car
                        : R.string.cancel_taxi);

                Charges currentCharges = this.pricingManager.getCharges();
                // Integer division by 60, e.g. 150 gives 2 and anything under 60 gives 0, which
                // hides the notice; missing charges also give 0.
                int cancellationGracePeriodMinutes = (currentCharges == null) ? 0
                        : (currentCharges.getEarlyScrubWindow() / 60);

                // The notice needs all four conditions: state 256, known charges, an EARLY result
                // from CancellationHelper at the current time, and at least one whole minute.
                if (stateMachine.isInState(256)
                        && currentCharges != null
                        && CancellationHelper.getCancellationState(currentCharges, System.currentTimeMillis(),
                                jobDetails, stateMachine, preferences.getAccountDetails().hasCards())
                                == CancellationHelper.CancellationState.EARLY
                        && (cancellationGracePeriodMinutes >= 1)) {

                    // Exactly 1 gets its own wording; larger values are formatted into the other
                    // string, e.g. 5 gives the within-5 version.
                    if (cancellationGracePeriodMinutes == 1) {
                        this.noFeeText.setText(R.string.no_fee_if_you_cancel);
                    } else {
                        this.noFeeText.setText(getString(R.string.ios_no_fee_if_you_cancel_within_d,
                                cancellationGracePeriodMinutes));
                    }

                    this.noFeeText.setVisibility(View.VISIBLE);
                } else {
                    this.noFeeText.setVisibility(View.GONE);
                }

                // Directions need state 256 or 512 and both a pickup name and pickup directions on
                // the order.
                if (stateMachine.isInState(256, 512)
                        && (jobDetails.hasPickupName() && jobDetails.hasPickupDirections())) {
                    this.directionsDivider.setVisibility(View.VISIBLE);
                    this.directionsText.setVisibility(View.VISIBLE);

                } else {
                    this.directionsDivider.setVisibility(View.GONE);
                    this.directionsText.setVisibility(View.GONE);

                }

                // State 1024 swaps the general help and cancellation rows for the not-on-board
                // rows; every other state shows the reverse.
                if (stateMachine.isInState(1024)) {
                    this.helpText.setVisibility(View.GONE);
                    this.cancellationDivider.setVisibility(View.GONE);
                    this.cancellationText.setVisibility(View.GONE);
                    this.notOnBoardTitle.setVisibility(View.VISIBLE);
                    this.notOnBoardInfo.setVisibility(View.VISIBLE);

                } else {
                    this.helpText.setVisibility(View.VISIBLE);
                    this.cancellationDivider.setVisibility(View.VISIBLE);
                    this.cancellationText.setVisibility(View.VISIBLE);
                    this.notOnBoardTitle.setVisibility(View.GONE);
                    this.notOnBoardInfo.setVisibility(View.GONE);
                }

                // Returning here also skips attaching the cancel listener, but the image receiver
                // is still registered.
                if (stateMachine.isInState(8192)) {
                    this.cancelButton.setVisibility(View.GONE);
                    this.broadcastManager.registerReceiver(this.driverImageReceiver, new IntentFilter(
                            "com.renmelia.consumer.broadcast.get_driver_image"));
                    return;
                }
            }

            // The listener reads driverCalled when pressed, not now, so a call made after this
            // resume still removes the call button.
            this.cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    showCancelDialog(driverCalled);
                }
            });

            this.broadcastManager.registerReceiver(this.driverImageReceiver, new IntentFilter(
                    "com.renmelia.consumer.broadcast.get_driver_image"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register in onResume; an image that arrives while paused is picked up on
        // the next resume through updateDriverPanel(true, false).
        this.broadcastManager.unregisterReceiver(this.driverImageReceiver);
    }

    /**
     * Does nothing until a driver is assigned and details exist. With a photo present it draws the
     * details; otherwise it starts the shared DriverImageTask when allowed and a URL exists, or
     * shows loading while a task instance already exists.
     */
    private void updateDriverPanel(boolean startGetImageTask, boolean animate) {
        OrderDetails jobDetails = this.stateData.getOrderDetails();
        DriverDetails driverDetails = (jobDetails != null) ? jobDetails.getDriverDetails() : null;

        if (!this.stateMachine.isDriverAssigned() || (driverDetails == null)) {
            return;
        }

        if (driverDetails.getDriverPhoto() == null) {
            // isInstantiated keeps repeated resumes from starting a second fetch; the receiver
            // passes startGetImageTask as false, so it never starts one.
            if (!DriverImageTask.isInstantiated() && startGetImageTask && !TextUtils.isEmpty(driverDetails.getDriverPhotoUrl())) {
                // The same pixel size is used for width and height, giving a square image.
                int size = getResources().getDimensionPixelSize(R.dimen.driver_image_size);
                DriverImageTask.getInstance(this.application, size, size).execute();
                this.driverPanel.showLoading();

            } else if (DriverImageTask.isInstantiated()) {
                this.driverPanel.showLoading();
            }

        } else {
            // animate is true only on the call from the receiver.
            this.driverPanel.setDriverDetails(driverDetails, animate);
        }
    }

    private void showCancelDialog(boolean didCallDriver) {
        // State and order are read again at press time, since they may have changed after
        // onResume; null order details close the screen the same way onResume does.
        boolean driverNotFound = this.stateMachine.isInState(64, 128, 32768);

        OrderDetails jobDetails = this.stateData.getOrderDetails();
        if (jobDetails == null && !driverNotFound) {
            finish();

        } else {
            // Prepare the message
            Charges currentCharges = this.pricingManager.getCharges();
            boolean hasCard = this.preferences.getAccountDetails().hasCards();
            // With no driver, a generic confirmation is used. Otherwise the message depends on the
            // charges, the current time and whether the account has a card.
            String message = driverNotFound ? getString(R.string.cancel_sure) : CancellationHelper.getCancelMessage(
                    this.application, currentCharges, System.currentTimeMillis(), jobDetails, this.stateMachine,
                    hasCard, getCityConfig(), this.preferences);

            boolean useCarString = this.featureFlagsManager.isEnabled(FlagId.USE_CAR_STRINGS);

            GenericDialogFragment.Builder builder = new GenericDialogFragment.Builder()
                    .setTitleRes(useCarString ? R.string.cancel_car_dialog_title : R.string.cancel_dialog_title)
                    .setBody(message);

            // The call option is offered only if no call has been placed from this screen and a
            // driver exists, and it is added before the cancel and dismiss buttons.
            if (!didCallDriver && !driverNotFound) {
                builder.addVerticalButton(new ButtonSpecBuilder().setTextRes(R.string.call_driver)
                .setClickListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callDriver();
                    }
                }).build());
            }

            GenericDialogFragment dialog = builder.addVerticalButton(new ButtonSpecBuilder().setTextRes(
                    useCarString ? R.string.cancel_car : R.string.cancel_taxi).setClickListener(
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The cancel choice reaches the calling screen as RESULT_OK
                                    // with extra_key_cancel_code set to 1000, and then this screen
                                    // closes.
                                    HelpActivity.this.setResult(RESULT_OK,
                                            new Intent().putExtra("extra_key_cancel_code", 1000));
                                    HelpActivity.this.finish();
                                }
                            }).build())
                            .addVerticalButton(new ButtonSpecBuilder().setTextRes(R.string.dismiss).build()).build();

            DialogUtils.showDialog(this, dialog);
        }
    }

    public void helpButtonClicked(View v) {
        // Logs an analytics event tagged with the login state, then opens the city help URL in the
        // in-app web view with navigation buttons and the FAQ title.
        JSONObject properties = MixpanelTracker.buildLoggedInProperties(this.preferences.isLoggedIn());
        MixpanelTracker.track(application, "About View Help", properties);
        startActivity(new Intent(this, WebviewActivity.class)
        .putExtra("extra_key_url", this.getCityConfig().getHelpUrl())
        .putExtra("extra_key_show_navigation_buttons", true)
        .putExtra("extra_key_activity_title", R.string.faq_long));
    }

    public void cancellationPolicyButtonClicked(View v) {
        JSONObject properties = MixpanelTracker.buildLoggedInProperties(this.preferences.isLoggedIn());
        MixpanelTracker.track(application, "About View Cancellation Policy", properties);

        WebviewLauncher.openCancellationPolicy(this, this.getCityConfig());
    }

    public void directionsButtonClicked(View v) {
        OrderDetails jobDetails = this.stateData.getOrderDetails();
        // Nothing happens without order details or pickup directions; the event is logged only
        // after the page has been opened.
        if (jobDetails != null && jobDetails.hasPickupDirections()) {
            WebviewLauncher.openWebPage(this, jobDetails.getPickupDirections());
            MixpanelTracker.track(application, "View Pickup Directions from Help", null);
        }
    }

    private void callDriver() {
        OrderDetails jobDetails = this.stateData.getOrderDetails();
        DriverDetails driverDetails = (jobDetails != null) ? jobDetails.getDriverDetails() : null;
        if (jobDetails != null) {
            // The call uses the driver's phone number together with the job id and city code;
            // driverCalled is set as soon as placeCall returns.
            PhoneHelper.placeCall(this, driverDetails.getDriverPhone(), jobDetails.getJobId(), jobDetails.getCityCode());
            this.driverCalled = true;
        }
    }
}
