/*
 * Runs the bottom panel shown while a job is in progress. It has a tip button and label that open
 * a slider of fixed tip percentages, and a referral panel the user can dismiss. Three local
 * broadcasts and onResume all lead to refresh, which reads the current order and referral and sets
 * the text, slider position and visibility of these views. Map move events fade the panels out and
 * then back in. The shared tipPanelOpen flag decides which panel refreshPanels and hidePanels
 * animate, whether updateViews overwrites the slider, and whether the referral panel may show.
 */
package com.renmelia.consumer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.raf.Referral;
import com.renmelia.consumer.raf.ReferralMessages;
import com.renmelia.consumer.utils.ViewAnimations;
import com.renmelia.consumer.widgets.DraggableLayout;
import com.renmelia.consumer.widgets.ViewSeekbar;
import com.renmelia.utils.FileLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class Home2BottomJobRunningFragment extends HomeBaseFragment {

    /**
     * Tip values handed to the slider through setProgressValues. They are installed only when the
     * tip panel opens in tipClickListener, not in bindListeners.
     */
    private static final int[] tipPercentages = new int[] {0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50,
            100};

    private Button tipButton;
    private ViewSeekbar tipSeekBar;

    /**
     * Set to true by tipClickListener and back to false by the done button. It chooses between
     * slider and background bar in refreshPanels and hidePanels, keeps updateViews from moving the
     * slider, and hides the referral panel.
     */
    private boolean tipPanelOpen;

    private TextView tipLabel;

    private View backgroundBar;

    private Button doneButton;

    /**
     * Set when the user dismisses the referral panel. It is kept across recreation through the
     * saved instance bundle and is also written to the store.
     */
    private boolean rafPobBadgeDismissed;

    /**
     * largeSpan enlarges the digits and smallSpan shrinks the last character of each label;
     * buildPercentLabel reuses the same two instances for every label.
     */
    private final RelativeSizeSpan largeSpan = new RelativeSizeSpan(1.25f);
    private final RelativeSizeSpan smallSpan = new RelativeSizeSpan(0.7f);

    private DraggableLayout draggableLayout;

    private View rafInfoPanel;
    private TextView referInfoText;
    private TextView referNicknameText;
    private View dismissReferFriendImage;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putBoolean("raf_pob_badge_dismissed", rafPobBadgeDismissed);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is null on a first creation, so the flag keeps its default of false.
        if (null != savedInstanceState) {
            rafPobBadgeDismissed = savedInstanceState.getBoolean("raf_pob_badge_dismissed");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home2_bottom_job_running_fragment_layout, container, false);

        tipButton = findView(v, R.id.tip_button);
        tipLabel = findView(v, R.id.tip_label);
        backgroundBar = findView(v, R.id.background_bar);
        tipSeekBar = findView(v, R.id.tipping_panel);
        doneButton = findView(v, R.id.done_button);

        draggableLayout = findView(v, R.id.draggable_layout);
        rafInfoPanel = findView(v, R.id.raf_info_panel);
        referInfoText = findView(v, R.id.text_refer_info);
        referNicknameText = findView(v, R.id.text_refer_nickname);
        dismissReferFriendImage = findView(v, R.id.image_dismiss_refer_friend);

        // bindListeners reads the fields assigned above, so it has to run after the findView
        // lookups.
        bindListeners(v);

        // Each new view registers the receivers and onDestroyView removes them, so a recreated
        // view does not leave duplicate registrations behind.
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
        // refreshPanels runs the fade-in animations and refresh then sets contents and visibility
        // from the current order.
        refreshPanels();
        refresh();
    }

    private void bindListeners(View v) {
        // Tip controls start hidden and updateViews shows them once the state and order allow. The
        // label uses INVISIBLE rather than GONE, so it keeps its layout space.
        tipSeekBar.setVisibility(View.GONE);
        tipButton.setVisibility(View.GONE);
        tipLabel.setVisibility(View.INVISIBLE);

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

        // The button and the label both open the tip panel.
        tipButton.setOnClickListener(tipClickListener);
        tipLabel.setOnClickListener(tipClickListener);

        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle UI to close panel
                tipPanelOpen = false;
                // The slider slides away and the background bar returns. The referral panel fades
                // back only under the same conditions refreshPanels checks.
                ViewAnimations.slideDown(tipSeekBar, 200, true,
                        false, null);
                ViewAnimations.slideUp(backgroundBar, 200, false, null);

                Referral referral = store.getAccountDetails().getReferral();
                if (!rafPobBadgeDismissed && featureFlags.isRafEnabled() &&
                        referral != null && referral.isIncentivised()) {
                            ViewAnimations.fadeIn(rafInfoPanel, 200,
                                    false, null);
                }

                // The chosen tip is reported only if it differs from the order's stored
                // percentage. For example, a stored 10 with the slider at 15 reports 15, while
                // leaving it at 10 reports nothing; the order itself is not changed here.
                int currentTip = stateData.getOrderDetails().getCardTipPercentage();
                int tip = tipSeekBar.getProgress();

                if (tip != currentTip) {
                    reportClickWithData(R.id.tips_layout, tip);
                }
            }
        });

        // On the first bind v is null, so each binder looks up its view inside tipSeekBar and
        // returns it so the slider can pass it back on later binds.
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

        // The first drag for an order sets usedTipSlider, publishes a state snapshot and sends one
        // analytics event. Later drags skip all of this because the flag stays set.
        tipSeekBar.setViewSeekbarListener(new ViewSeekbar.SeekbarListener() {
            @Override
            public void onDragStart() {
                final OrderDetails orderDetails = stateData.getOrderDetails();
                if (!orderDetails.isUsedTipSlider()) {
                    orderDetails.setUsedTipSlider(true);
                    stateMachine.publishStateSnapshot();
                    JSONObject props = new JSONObject();
                    try {
                        props.put("Slider Type", "Static Slider Tip UI");
                    }  catch (JSONException e1) {
                        // Should never see this as the value is valid JSON format.
                        FileLogger.logError(tag, "Failed to add Mixpanel Property");
                    }
                    MixpanelTracker.track(app, "Tip UI User Interacted", props);
                }
            }

            // Left empty because the value is reported when the done button is pressed.
            @Override
            public void onProgressCommitted(int progress) {
            }
        });

        rafInfoPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // We want the panel to behave like a button, click only if the panel has not
                // been flung out of the way.
                if (draggableLayout.isMoved()) {
                    draggableLayout.animateToRest();
                } else {
                    MixpanelTracker.track(app, "RaF PoB Share Pressed", null);
                    reportClick(R.id.raf_anchor);
                }
            }
        });

        dismissReferFriendImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set both locally and in the store. fadeOutFull hides the panel now,
                // and the flag keeps updateViews and refreshPanels from showing it again.
                rafPobBadgeDismissed = true;
                store.setRafPobBadgeDismissed(true);
                MixpanelTracker.track(app, "RaF PoB Dismiss Pressed", null);
                ViewAnimations.fadeOutFull(rafInfoPanel, 300, true, false, null);
            }
        });
    }

    @Override
    public void handleEvent(int id, Object data) {
        // Panels fade out while the map is being moved and return once the move finishes.
        super.handleEvent(id, data);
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
        // Panels animate in only when the map is still and the fragment is resumed.
        return !isMapMoving && isResumed();
    }

    private void refreshPanels() {
        if (isVisibleAndResumed()) {
            // With the tip panel open only the slider returns; otherwise the background bar
            // returns, plus the referral panel if it is eligible.
            if (tipPanelOpen) {
                ViewAnimations.fadeIn(tipSeekBar, 200, false, null);
            } else {
                ViewAnimations.fadeIn(backgroundBar, 200, false, null);

                Referral referral = store.getAccountDetails().getReferral();
                if (!rafPobBadgeDismissed && featureFlags.isRafEnabled() &&
                        referral != null && referral.isIncentivised()) {
                            ViewAnimations.fadeIn(rafInfoPanel, 200,
                                    false, null);
                }
            }
        }
    }

    private void hidePanels() {
        // Unlike refreshPanels there is no resumed check; it fades out the same set of views that
        // refreshPanels would show.
        if (tipPanelOpen) {
            ViewAnimations.fadeOut(tipSeekBar, 200, true, false, null);
        } else {
            ViewAnimations.fadeOut(backgroundBar, 200, true, false,
                    null);
            ViewAnimations.fadeOut(rafInfoPanel, 200, true, false,
                null);
        }
    }

    /**
     * Builds a two-line label made of the number, a newline and the percent string. For progress
     * 25 with a one-character percent string the length is 4: largeSpan covers 0 to 2 and
     * smallSpan covers 3 to 4. smallSpan always covers only the final character.
     */
    private SpannableStringBuilder buildPercentLabel(int progress) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String percent = String.valueOf(progress);
        ssb.append(percent).append("\n").append(getString(R.string.android_percent));
        ssb.setSpan(largeSpan, 0, percent.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.setSpan(smallSpan, ssb.length() - 1, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    private OnClickListener tipClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggle UI to open panel
            tipPanelOpen = true;
            // Values and position are set before slideUp, so the slider appears already on the
            // order's current tip.
            tipSeekBar.setProgressValues(tipPercentages);
            tipSeekBar.setProgress(stateData.getOrderDetails().getCardTipPercentage());
            ViewAnimations.slideDown(backgroundBar, 200, false, false,
                    null);
            ViewAnimations.slideUp(tipSeekBar, 200, false, null);
            // Only the flag and feature checks guard this fade-out; referral eligibility is not
            // checked here.
            if (!rafPobBadgeDismissed && featureFlags.isRafEnabled()) {
                ViewAnimations.fadeOut(rafInfoPanel, 200, true, false,
                        null);
            }
        }
    };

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
            // No action check here; the receiver is registered only for the set-tip action.
            refresh();
        }
    };

    private void refresh() {
        // getView is null before onCreateView and after the view is destroyed, and updateViews
        // returns early in that case.
        updateViews(getView());
    }

    private void updateViews(View v) {
        // Broadcasts can arrive while the fragment is detached, so this return comes before any
        // field is touched.
        if (getActivity() == null || v == null) {
            return;
        }

        OrderDetails orderDetails = stateData.getOrderDetails();

        // With no order the whole panel becomes INVISIBLE but still keeps its space.
        v.setVisibility(orderDetails != null ? View.VISIBLE : View.INVISIBLE);

        // With no order the button shows empty text and the slider resets to 0. An open tip
        // panel keeps the user's slider position.
        tipButton.setText(orderDetails == null ? "" :
            buildPercentLabel(orderDetails.getCardTipPercentage()));
        if (!tipPanelOpen) {
            tipSeekBar.setProgress(orderDetails != null ? orderDetails.getCardTipPercentage() : 0);
        }
        // Tip controls appear only in session state 1024, tipping enabled, an order present
        // and a non-cash payment. Every other case hides them.
        if (stateMachine.isInState(new int[]{1024})) {
            if (getCityConfig().isHideAutoTip() || orderDetails == null
                    || orderDetails.getPaymentType() == StateData.PaymentType.CASH) {
                tipButton.setVisibility(View.GONE);
                tipLabel.setVisibility(View.INVISIBLE);
            } else {
                tipButton.setVisibility(View.VISIBLE);
                tipLabel.setVisibility(View.VISIBLE);
            }
        } else {
            tipButton.setVisibility(View.GONE);
            tipLabel.setVisibility(View.INVISIBLE);
        }

        // Referral texts are refreshed whenever the feature is on and the referral is
        // incentivised, even when the panel ends up hidden, so they are current if it reappears.
        Referral referral = store.getAccountDetails().getReferral();
        if (featureFlags.isRafEnabled() &&
                referral != null && referral.isIncentivised()) {
                    referInfoText.setText(
                            ReferralMessages.getMessage(app, referral,
                                    1));
                    referNicknameText.setText(
                            ReferralMessages.getMessage(app, referral,
                            0));
            if (tipPanelOpen || rafPobBadgeDismissed) {
                rafInfoPanel.setVisibility(View.GONE);
            } else {
                // A null order falls to the card margin because the ternary checks orderDetails !=
                // null first.
                rafInfoPanel.setVisibility(View.VISIBLE);
                // Position RAF panel depending on payment type
                int margin = getResources().getDimensionPixelOffset(orderDetails != null &&
                        orderDetails.getPaymentType() == StateData.PaymentType.CASH ?
                                R.dimen.raf_panel_bottom_margin_cash_job :
                                R.dimen.raf_panel_bottom_margin_card_job);
                ((MarginLayoutParams) rafInfoPanel.getLayoutParams()).bottomMargin = margin;
            }
        } else {
            // Hidden when the feature is off or the referral is missing or not incentivised.
            rafInfoPanel.setVisibility(View.GONE);
        }
    }
}
