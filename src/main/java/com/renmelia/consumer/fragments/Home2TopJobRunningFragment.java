/*
 * Top overlay shown while a job runs: help and menu buttons, plus either a prebooked pickup time
 * or an ETA progress bar. Broadcasts for state changes, order info and successful driver tracking
 * all call refresh, as does onActivityCreated. refresh re-reads the order from stateData and picks
 * between the two displays in updateProgress. Map movement fades the whole view out and back in,
 * and getContentOffset returns the bottom edge of the lowest visible part of the overlay.
 */
package com.renmelia.consumer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.PrebookData;
import com.renmelia.consumer.utils.ResourceUtils;
import com.renmelia.consumer.utils.ViewAnimations;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.widgets.DotsProgressBar;
import com.renmelia.utils.DateTimeUtils;

import java.util.concurrent.TimeUnit;

public class Home2TopJobRunningFragment extends HomeBaseFragment {

    private DotsProgressBar etaProgressBar;
    private TextView helpButton;
    private View prebookPickupLayout;
    private TextView pickupTimeText;
    private View burgerButton;
    private View whiteGradient;

    /*---------- Init and Lifecycle ----------*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home2_top_job_running_fragment_layout, container, false);

        etaProgressBar = (DotsProgressBar) findView(v, R.id.top_eta_progressbar);
        helpButton = (TextView) findView(v, R.id.button_help);
        prebookPickupLayout = findView(v, R.id.prebook_pickup_time_layout);
        pickupTimeText = (TextView) findView(v, R.id.pickup_time_text);
        burgerButton = findView(v, R.id.burger_button);
        whiteGradient = findView(v, R.id.white_gradient);

        helpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick(R.id.button_help);
            }
        });

        burgerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick(R.id.burger_button);
            }
        });

        // Registered with the view and unregistered in onDestroyView, so no receiver outlives the
        // views that refresh updates.
        broadcastManager.registerReceiver(stateReceiver, new IntentFilter(
                "com.renmelia.consumer.broadcast.state_change"));
        broadcastManager.registerReceiver(orderInfoReceiver, new IntentFilter(
                "com.renmelia.consumer.broadcast.order_info"));
        broadcastManager.registerReceiver(trackDriverReceiver, new IntentFilter(
                "com.renmelia.consumer.broadcast.track_driver"));

        return v;
    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renmelia.consumer.broadcast.state_change".equals(intent.getAction())) {
                refresh();
            }
        }
    };

    private BroadcastReceiver orderInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renmelia.consumer.broadcast.order_info".equals(intent.getAction())) {
                refresh();
            }
        }
    };

    private BroadcastReceiver trackDriverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renmelia.consumer.broadcast.track_driver".equals(intent.getAction())) {
                int errorCode = intent.getIntExtra(
                        "com.renmelia.consumer.broadcast.broadcast_error_key", -1);
                // Only an error extra of 0 refreshes; a missing extra reads as -1 and is ignored
                // like any other error.
                if (errorCode == 0) {
                    refresh();
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        broadcastManager.unregisterReceiver(stateReceiver);
        broadcastManager.unregisterReceiver(orderInfoReceiver);
        broadcastManager.unregisterReceiver(trackDriverReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getResources().getBoolean(R.bool.translucent_decor_enabled)) {
            // Adjust margins of controls to compensate for status bar.
            int systemWindowTopPadding = ResourceUtils.getStatusBarHeight(getActivity());
            // All five top-anchored views move down by the status-bar height so they sit below it.
            ViewUtils.addMarginsToAll(0, systemWindowTopPadding, 0, 0, whiteGradient, burgerButton,
                    helpButton, etaProgressBar, prebookPickupLayout);
        }

        // Called here, once the activity exists, because refresh does nothing while getActivity()
        // is null.
        refresh();
    }

    /**
     * Returns the bottom edge, in parent coordinates, of the first visible view in the order
     * prebook layout, ETA bar, white gradient, or 0 if the fragment is not added or has no view.
     * Example: with the prebook layout gone and the ETA bar visible and ending at 180 px, the
     * result is 180.
     */
    @Override
    public int getContentOffset() {
        int bottom = 0;
        if (isAdded() && getView() != null) {
            View pad = null;
            if (prebookPickupLayout != null
                    && prebookPickupLayout.getVisibility() == View.VISIBLE) {
                pad = prebookPickupLayout;
            } else if (etaProgressBar != null && etaProgressBar.getVisibility() == View.VISIBLE) {
                pad = etaProgressBar;
            } else {
                pad = whiteGradient;
            }
            if (pad != null) {
                bottom = pad.getBottom();
            }
        }
        return bottom;
    }

    /*---------- View Management ----------*/

    @Override
    public void handleEvent(int eventType, Object extra) {
        super.handleEvent(eventType, extra);

        switch (eventType) {
            case R.id.map_move_started:
                hideBar();
                break;

            case R.id.map_move_finished:
                showBar();
                break;
        }
    }

    private boolean canAnimate() {
        return !isMapMoving;
    }

    /**
     * Fades back in only while isMapMoving is false, whereas hideBar always fades out.
     */
    private void showBar() {
        if (canAnimate()) {
            // Fades the fragment's whole view over 200 ms, not just the bar.
            ViewAnimations.fadeIn(getView(), 200, false, null);
        }
    }

    private void hideBar() {
        ViewAnimations.fadeOut(getView(), 200, true, false, null);
    }

    private void refresh() {
        if (getActivity() != null) {
            updateProgress();
        }
    }

    private void updateProgress() {
        OrderDetails orderDetails = stateData.getOrderDetails();
        PrebookData prebookData;
        // Prebook data is read only for orders marked as prebooked; all other orders leave it
        // null.
        if (orderDetails != null && orderDetails.isPrebooked()) {
            prebookData = orderDetails.getPrebookData();
        } else {
            prebookData = null;
        }

        // The prebook display needs all three: an order, the PREBOOK job origin and prebook data.
        // A prebooked order with another origin falls through to the ETA display.
        if (orderDetails != null && orderDetails.getJobOrigin() == OrderDetails.JobOrigin.PREBOOK
                && prebookData != null) {
            // Show prebook pickup time
            prebookPickupLayout
                    .setVisibility(stateMachine.isInState(256, 512) ? View.VISIBLE
                            : View.GONE);
            // In this branch the pickup time row is visible only in state 256 or 512, and the ETA
            // bar is always hidden.
            etaProgressBar.setVisibility(View.GONE);

            // The pickup time is held in seconds and formatted from milliseconds, so 90 s becomes
            // 90,000 ms; the text is set even while the row is hidden.
            pickupTimeText.setText(DateTimeUtils.formatTime(app,
                    TimeUnit.SECONDS.toMillis(prebookData.getPickupTimeSeconds())));

        } else {
            // Show status message or ETA
            prebookPickupLayout.setVisibility(View.GONE);
            etaProgressBar.setVisibility(View.VISIBLE);

            // States 64, 128 and 32768 run the progress animation. State 256 shows the completed
            // bar with the current ETA in minutes, or 0 if none is known. Any other state hides
            // the bar.
            switch (stateData.getState()) {
                case 64:
                case 128:
                case 32768:
                    // Start the progress animation!
                    etaProgressBar.startProgress();
                    etaProgressBar.setVisibility(View.VISIBLE);
                    break;

                case 256:
                    if (orderDetails != null) {
                        int minutes = orderDetails.getCurrentEtaMinutesOrDefault(0);
                        etaProgressBar.showComplete(minutes);
                    } else {
                        // In state 256 with no order there is no ETA to show, so the progress
                        // animation runs instead.
                        etaProgressBar.startProgress();
                    }
                    etaProgressBar.setVisibility(View.VISIBLE);
                    break;

                default:
                    etaProgressBar.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
