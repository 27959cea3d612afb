/*
 * Runs the bottom panel for a running job where the tip slider stays in place, alongside a
 * referral panel the user can dismiss. Dragging the slider marks the order as having used it, and
 * each committed position that differs from the order's tip is passed on through
 * reportClickWithData. Local broadcasts and onResume call refresh, which sets the slider position,
 * background bar visibility and referral text from the current order. The set-tip broadcast also
 * shows a result message, which TipDismissHandler hides five seconds later. Map move events fade
 * the slider and referral panel out and back in.
 */
package com.renmelia.consumer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.raf.Referral;
import com.renmelia.consumer.raf.ReferralMessages;
import com.renmelia.consumer.utils.ViewAnimations;
import com.renmelia.consumer.utils.WeakHandler;
import com.renmelia.consumer.widgets.ViewSeekbar;
import com.renmelia.utils.FileLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bottom panel fragment shown while a job is running, with the tip slider always visible.
 */
public class Home2BottomJobRunningVisibleTipFragment extends HomeBaseFragment {

    /**
     * Tip values installed once in bindListeners, since the slider is always present.
     */
    private static final int[] tipPercentages = new int[] {0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50,
        100};

    /**
     * Hides the tip result labels when its message arrives. It reaches the fragment through
     * getTarget and does nothing when that returns null.
     */
    private static final class TipDismissHandler extends WeakHandler<Home2BottomJobRunningVisibleTipFragment> {

        public TipDismissHandler(Home2BottomJobRunningVisibleTipFragment instance) {
            super(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            final Home2BottomJobRunningVisibleTipFragment me = getTarget();

            if (me == null) {
                return;
            }

            // Every message sent in this file uses what 0, so handleMessage does not check
            // msg.what.
            me.tipLabelsLayout.setVisibility(View.INVISIBLE);
        }

    }

    private ViewSeekbar tipSeekBar;

    private boolean rafPobBadgeDismissed;

    private final RelativeSizeSpan largeSpan = new RelativeSizeSpan(1.25f);
    private final RelativeSizeSpan smallSpan = new RelativeSizeSpan(0.7f);

    private TextView tipLabelFirstLine;
    private TextView tipLabelSecondLine;

    private View tipLabelsLayout;

    /**
     * Message 0 is the pending hide of the result labels. Each drag start removes it and each
     * set-tip broadcast reschedules it.
     */
    private TipDismissHandler tipHandler = new TipDismissHandler(this);

    private View rafInfoPanel;
    private TextView referInfoText;
    private TextView referNicknameText;
    private View dismissReferFriendImage;

    /**
     * Shown only when the tip conditions in updateViews hold; otherwise it is GONE.
     */
    private View backgroundBar;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("raf_pob_badge_dismissed", rafPobBadgeDismissed);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != savedInstanceState) {
            rafPobBadgeDismissed = savedInstanceState.getBoolean("raf_pob_badge_dismissed");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home2_bottom_job_running_visible_tip_fragment_layout, container, false);

        tipLabelFirstLine = findView(v, R.id.tip_label_first_line);
        tipLabelSecondLine = findView(v, R.id.tip_label_second_line);
        tipLabelsLayout = findView(v, R.id.tip_labels_layout);

        tipSeekBar = findView(v, R.id.tip_seek_bar);

        rafInfoPanel = findView(v, R.id.raf_info_panel);
        referInfoText = findView(v, R.id.text_refer_info);
        referNicknameText = findView(v, R.id.text_refer_nickname);
        dismissReferFriendImage = findView(v, R.id.image_dismiss_refer_friend);

        backgroundBar = findView(v, R.id.background_bar);

        bindListeners(v);

        broadcastManager.registerReceiver(stateChangeReceiver, new IntentFilter(
                "com.renmelia.consumer.broadcast.state_change"));
        broadcastManager.registerReceiver(orderInfoReceiver, new IntentFilter("com.renmelia.consumer.broadcast.order_info"));
        broadcastManager.registerReceiver(tipInRideReceiver, new IntentFilter("com.renmelia.consumer.broadcast.set_tip_in_ride"));

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        broadcastManager.unregisterReceiver(stateChangeReceiver);
        broadcastManager.unregisterReceiver(orderInfoReceiver);
        broadcastManager.unregisterReceiver(tipInRideReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void bindListeners(View v) {
        findView(v, R.id.button_my_location).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick(R.id.button_my_location);
            }
        });

        findView(v, R.id.more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick(R.id.more);
            }
        });

        tipSeekBar.setProgressValues(tipPercentages);

        tipSeekBar.setViewSeekbarListener(new ViewSeekbar.SeekbarListener() {
            @Override
            public void onDragStart() {
                // A drag hides any result message at once and cancels its pending delayed hide.
                tipLabelsLayout.setVisibility(View.INVISIBLE);

                // Remove any pending messages which would hide view.
                tipHandler.removeMessages(0);
                final OrderDetails orderDetails = stateData.getOrderDetails();
                if (!orderDetails.isUsedTipSlider()) {
                    orderDetails.setUsedTipSlider(true);
                    stateMachine.publishStateSnapshot();
                    JSONObject json = new JSONObject();
                    try {
                        json.put("Slider Type", "Prominent Slider Tip UI");
                    }  catch (JSONException e1) {
                        // Should never see this as the value is valid JSON format.
                        FileLogger.logError(tag, "Failed to add Mixpanel Property");
                    }
                    MixpanelTracker.track(app, "Tip UI User Interacted",
                            json);
                }
            }

            @Override
            public void onProgressCommitted(int progress) {
                // Reports on each commit. For example, with an order tip of 10, committing at 20
                // reports 20 and committing back at 10 reports nothing. The order's percentage is
                // not changed here, so another commit at 20 before the order updates reports
                // again.
                int currentTip = stateData.getOrderDetails().getCardTipPercentage();
                int tip = tipSeekBar.getProgress();

                if (tip != currentTip) {
                    reportClickWithData(R.id.tips_layout, tip);
                }

            }
        });

        tipSeekBar.setAdapter(new ViewSeekbar.SeekbarAdapter() {
            @Override
            protected View bindSecondaryView(Context context, View v, int progress,
                    boolean userDragging) {
                if (v == null) {
                    v = findView(tipSeekBar, R.id.summary_bubble);
                }
                TextView textView = (TextView) v;
                textView.setText(buildPercentLabel(progress));
                return v;
            }

            @Override
            protected View bindPrimaryView(Context context, View v, int progress,
                    boolean userDragging) {
                if (v == null) {
                    v = findView(tipSeekBar, R.id.draggable_view);
                }
                TextView textView = (TextView) v;

                if (userDragging) {
                    // The label stays empty while the user drags.
                    textView.setText(null);
                } else {
                    textView.setText(buildPercentLabel(progress));
                }

                return v;
            }
        });

        rafInfoPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap sends the analytics event and passes the click on to reportClick.
                MixpanelTracker.track(app, "RaF PoB Share Pressed", null);
                reportClick(R.id.raf_anchor);
            }
        });

        dismissReferFriendImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set locally and in the store. fadeOutFull hides the panel now, and
                // the flag keeps updateViews and refreshPanels from showing it again.
                rafPobBadgeDismissed = true;
                store.setRafPobBadgeDismissed(true);
                MixpanelTracker.track(app, "RaF PoB Dismiss Pressed", null);
                ViewAnimations.fadeOutFull(rafInfoPanel, 300, true, false, null);
            }
        });

    }

    @Override
    public void handleEvent(int id, Object data) {
        super.handleEvent(id, data);
        // The slider and referral panel fade out while the map moves and return once it stops.
        switch (id) {
        case R.id.map_move_finished:
            refreshPanels();
            break;
        case R.id.map_move_started:
            hidePanels();
            break;
        }
    }

    private boolean isVisibleAndResumed() {
        return !isMapMoving && isResumed();
    }

    private void refreshPanels() {
        // The slider returns on each map stop while the fragment is resumed; the referral panel
        // returns only if it is not dismissed and is eligible.
        if (isVisibleAndResumed()) {
            ViewAnimations.fadeIn(tipSeekBar, 200, false, null);
            Referral referral = store.getAccountDetails().getReferral();
            if (!rafPobBadgeDismissed && featureFlags.isRafEnabled() &&
                    referral != null && referral.isIncentivised()) {
                        ViewAnimations.fadeIn(rafInfoPanel, 200,
                                false, null);
            }
        }
    }

    private void hidePanels() {
        // Both views fade out without any eligibility or resumed check.
        ViewAnimations.fadeOut(tipSeekBar, 200, true, false, null);
        ViewAnimations.fadeOut(rafInfoPanel, 200, true, false,
                null);
    }

    /**
     * Builds a two-line label made of the number, a newline and the percent string. For progress 5
     * with a one-character percent string the length is 3: largeSpan covers 0 to 1 and smallSpan
     * covers 2 to 3, the final character.
     */
    private SpannableStringBuilder buildPercentLabel(int progress) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String percent = String.valueOf(progress);
        ssb.append(percent).append("\n").append(getString(R.string.android_percent));
        ssb.setSpan(largeSpan, 0, percent.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.setSpan(smallSpan, ssb.length() - 1, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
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

    private BroadcastReceiver tipInRideReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // refresh runs first so the slider shows the order's tip before the message appears.
            // An error extra of 0 shows the updated text; any other value, including the default
            // of -1 when the extra is missing, shows the failure text.
            refresh();
            tipLabelsLayout.setVisibility(View.VISIBLE);
            int broadcast_error = intent.getIntExtra(
                            "com.renmelia.consumer.broadcast.broadcast_error_key", -1);
            tipLabelFirstLine.setText(broadcast_error == 0 ?
                            R.string.tip_updated_non_capitalized :
                                R.string.android_could_not_update_tip);
            tipLabelSecondLine.setVisibility(View.INVISIBLE);
            // Replacing any pending hide gives each new result the full 5000 ms on screen.
            tipHandler.removeMessages(0);
            tipHandler.sendEmptyMessageDelayed(0, 5000);
        }
    };

    private void refresh() {
        // getView is null before onCreateView and after the view is destroyed, and updateViews
        // then returns early.
        updateViews(getView());
    }

    private void updateViews(View v) {
        if (getActivity() == null || v == null) {
            return;
        }

        final OrderDetails orderDetails = stateData.getOrderDetails();

        // With no order the panel is INVISIBLE but still keeps its space.
        v.setVisibility(orderDetails != null ? View.VISIBLE : View.INVISIBLE);

        // There is no open or closed state here, so every refresh moves the slider to the order's
        // tip, or to 0 when there is no order.
        tipSeekBar.setProgress(orderDetails == null ? 0 :
            orderDetails.getCardTipPercentage());

        // The bar is hidden outside state 1024, tipping is disabled, there is no order,
        // or payment is cash.
        if (stateMachine.isInState(new int[]{1024})) {
            if (getCityConfig().isHideAutoTip() || orderDetails == null
                    || orderDetails.getPaymentType() == StateData.PaymentType.CASH) {
                hideBackgroundBar();
            } else {
                backgroundBar.setVisibility(View.VISIBLE);
            }
        } else {
            hideBackgroundBar();
        }

        // Referral texts are refreshed whenever the feature is on and the referral is
        // incentivised, even when the dismissed flag leaves the panel GONE.
        Referral referral = store.getAccountDetails().getReferral();
        if (featureFlags.isRafEnabled() &&
                referral != null && referral.isIncentivised()) {
                    referInfoText.setText(
                            ReferralMessages.getMessage(app, referral,
                                    1));
                    referNicknameText.setText(
                            ReferralMessages.getMessage(app, referral,
                            0));
            if (rafPobBadgeDismissed) {
                rafInfoPanel.setVisibility(View.GONE);
            } else {
                rafInfoPanel.setVisibility(View.VISIBLE);
            }
        } else {
            // Hidden when the feature is off or the referral is missing or not incentivised.
            rafInfoPanel.setVisibility(View.GONE);
        }
    }

    private void hideBackgroundBar() {
        // GONE removes the bar from layout, not just from sight.
        backgroundBar.setVisibility(View.GONE);
    }
}
