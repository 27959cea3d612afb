/*
 * Fills the side navigation drawer and keeps its items in step with login state, credits, cards,
 * referral text, pending charges, upcoming pre-booked trips and the inbox unread count. setUp must
 * be called with the host DrawerLayout before any close is attempted. Its drawer listener
 * refreshes everything through updateMenu when the drawer opens. When the drawer closes, it passes
 * the tapped item id, held in pendingMenuItemId, to reportClick, so the click is handled only once
 * the drawer has finished closing. While the fragment is resumed, three local broadcasts trigger
 * partial refreshes, and upcoming trips load on a BackgroundTask whose result is applied only if
 * the fragment is still added.
 */
package com.renmelia.consumer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.appboy.events.FeedUpdatedEvent;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.control.AppboyManager;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.entities.Credits;
import com.renmelia.consumer.raf.ReferralMessages;
import com.renmelia.consumer.raf.Referral;
import com.renmelia.consumer.services.requests.CreditsTask;
import com.renmelia.consumer.signup.SignUpButtonsHelper;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.consumer.utils.ResourceUtils;
import com.renmelia.consumer.utils.ViewAnimations;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.async.task.BackgroundTask;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.PreDrawRunner;

import java.util.List;

import org.json.JSONObject;

public class HomeNavigationDrawerFragment extends BaseFragment {
    private View loggedOutGroup;
    private View hailoLogo;
    private Button tourButton;
    private Button helpButton;

    private View loggedInGroup;
    private View walletText;
    private View walletProblemBadge;
    private ImageView creditsIcon;
    private View historyText;
    private View profileText;
    private View inboxText;
    private TextView inboxBadge;
    private View serviceInfo;
    private View contactHailo;
    private TextView upcomingTripsBadge;

    private View debugLoggedOut;
    private View debugLoggedIn;

    private View referFriendPanel;
    private TextView referInfoText;
    private TextView referNicknameText;
    private View referAnchor;

    private View pwhGroup;
    private View pwhText;

    private View settlePaymentsGroup;
    private View settlePaymentsText;

    /**
     * Created in onActivityCreated because it needs the inflated root view; onActivityResult
     * forwards results to it.
     */
    private SignUpButtonsHelper paymentController;

    private DrawerLayout drawerLayout;
    /**
     * Default side until setUp replaces it; closeDrawer and the deferred close in onResume both
     * use it.
     */
    private int drawerGravity = Gravity.LEFT;

    /**
     * Login state last seen by this fragment, kept across recreation through the saved instance
     * state so onResume can detect a change.
     */
    private boolean wasLoggedIn = false;
    /**
     * Whether the next upcoming trip was within lead time on the last load; the badge colour is
     * animated only when this flips.
     */
    private boolean hasUpcomingTrip = false;
    /**
     * Id of the last tapped item, or 0 for none; set on click, cleared when the drawer opens, and
     * passed to reportClick once when the drawer closes.
     */
    private int pendingMenuItemId = 0;

    /**
     * PayPal nonce, create account and sign in all close the drawer; PayPal sign-up leaves it as
     * it is.
     */
    private SignUpButtonsHelper.SignUpActions paymentListener = new SignUpButtonsHelper.SignUpActions() {
        @Override
        public void onPayPalNonce(PayPalAccountNonce nonce) {
            closeDrawer();
        }

        @Override
        public void onCreateAccount() {
            closeDrawer();
        }

        @Override
        public void onSignIn() {
            closeDrawer();
        }

        @Override
        public void onPayPalSignUp() {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.home_navigation_drawer_layout, container,
                false);

        // Restores the last seen login state so that a change made while the fragment was gone
        // still triggers the close in onResume.
        if (savedInstanceState != null) {
            wasLoggedIn = savedInstanceState.getBoolean("SAVE_KEY_IS_LOGGED_IN");
        }

        loggedOutGroup = ViewUtils.findViewIn(fragmentView, R.id.viewgroup_logged_out);
        hailoLogo = ViewUtils.findViewIn(fragmentView, R.id.imageview_hailo_logo);
        tourButton = (Button) ViewUtils.findViewIn(fragmentView, R.id.button_tour);
        helpButton = (Button) ViewUtils.findViewIn(fragmentView, R.id.button_help);

        loggedInGroup = ViewUtils.findViewIn(fragmentView, R.id.viewgroup_logged_in);
        walletText = ViewUtils.findViewIn(fragmentView, R.id.textview_wallet);
        walletProblemBadge = ViewUtils.findViewIn(fragmentView, R.id.textview_badge_wallet_problem);
        creditsIcon = (ImageView) ViewUtils.findViewIn(fragmentView, R.id.imageview_credits);
        historyText = ViewUtils.findViewIn(fragmentView, R.id.textview_history);
        profileText = ViewUtils.findViewIn(fragmentView, R.id.textview_profile);
        inboxText = ViewUtils.findViewIn(fragmentView, R.id.textview_inbox);
        inboxBadge = (TextView) ViewUtils.findViewIn(fragmentView, R.id.textview_badge_inbox);
        serviceInfo = ViewUtils.findViewIn(fragmentView, R.id.textview_service_info);
        contactHailo = ViewUtils.findViewIn(fragmentView, R.id.textview_contact_hailo);
        upcomingTripsBadge = (TextView) ViewUtils.findViewIn(fragmentView, R.id.textview_badge_upcoming_trips);

        // Both groups hold a view with the id textview_debug, so each one is looked up inside its
        // own group to get two distinct views.
        debugLoggedOut = ViewUtils.findViewIn(loggedOutGroup, R.id.textview_debug);
        debugLoggedIn = ViewUtils.findViewIn(loggedInGroup, R.id.textview_debug);

        referFriendPanel = ViewUtils.findViewIn(fragmentView, R.id.refer_friend_panel);
        // These are looked up inside the panel, not the whole layout.
        referInfoText = (TextView) ViewUtils.findViewIn(referFriendPanel, R.id.text_refer_info);
        referNicknameText = (TextView) ViewUtils.findViewIn(referFriendPanel, R.id.text_refer_nickname);
        referAnchor = ViewUtils.findViewIn(referFriendPanel, R.id.anchor);

        pwhGroup = ViewUtils.findViewIn(fragmentView, R.id.group_pwh);
        pwhText = ViewUtils.findViewIn(fragmentView, R.id.textview_pwh);

        settlePaymentsGroup = ViewUtils.findViewIn(fragmentView, R.id.group_settle_payments);
        settlePaymentsText = ViewUtils.findViewIn(fragmentView, R.id.textview_settle_payments);

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The id is only recorded here and handled later in onDrawerClosed; closeDrawer
                // needs drawerLayout to have been set through setUp.
                pendingMenuItemId = v.getId();

                closeDrawer();
                // Only inbox, wallet, service info and the referral panel send an analytics event;
                // the other items just record their id.
                switch (v.getId()) {
                case R.id.textview_inbox: {
                    // The inbox event carries the total and unread card counts at the moment of
                    // the tap.
                    JSONObject props = MixpanelTracker.buildProperties("Message Count",
                                                            appboyManager.getCardCount(),
                                                            "Unread Message Count",
                                                            appboyManager.getUnreadCardCount());
                    MixpanelTracker.track(app, "View Inbox", props);
                } break;
                case R.id.textview_wallet:
                    MixpanelTracker.track(app, "View Wallet", null);
                    break;
                case R.id.textview_service_info:
                    MixpanelTracker.track(app, "View Pricing Screen", null);
                    break;
                case R.id.refer_friend_panel: {
                    Referral ref = store.getAccountDetails().getReferral();
                    // The CTA event is sent only when the RaF flag is on and the account has a
                    // referral that is incentivised; a null referral or a disabled flag falls
                    // through to the share event.
                    if (featureFlags.isEnabled(FeaturesFlagsManager.FlagId.RAF_ENABLED)
                            && ref != null && ref.isIncentivised()) {
                        MixpanelTracker.track(app, "RaF CTA Button Pressed", null);
                    } else {
                        MixpanelTracker.track(app, "RaF Share with Friends", null);
                    }
                }
                }
            }
        };

        // Every tappable item shares one listener, which branches on the view id.
        tourButton.setOnClickListener(clickListener);
        helpButton.setOnClickListener(clickListener);

        referFriendPanel.setOnClickListener(clickListener);

        walletText.setOnClickListener(clickListener);
        historyText.setOnClickListener(clickListener);
        profileText.setOnClickListener(clickListener);
        settlePaymentsText.setOnClickListener(clickListener);
        pwhText.setOnClickListener(clickListener);

        inboxText.setOnClickListener(clickListener);
        serviceInfo.setOnClickListener(clickListener);
        contactHailo.setOnClickListener(clickListener);

        debugLoggedOut.setOnClickListener(clickListener);
        debugLoggedIn.setOnClickListener(clickListener);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With translucent decor the content is drawn under the status bar, so the profile text
        // and logo get a top margin equal to its height.
        if (getResources().getBoolean(
                R.bool.translucent_decor_enabled)) {
            int statusBarHeight = ResourceUtils.getStatusBarHeight(getActivity());

            ViewUtils.addMarginsToAll(0, statusBarHeight, 0, 0, profileText, hailoLogo);
        }

        // getView() is non-null here because onCreateView has already returned the layout.
        paymentController = new SignUpButtonsHelper(getView(), null, this, paymentListener, featureFlags);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("SAVE_KEY_IS_LOGGED_IN", wasLoggedIn);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receivers are registered on resume and removed in onPause, so broadcasts only update
        // the menu while the fragment is in the foreground.
        broadcastManager.registerReceiver(customerReceiver, new IntentFilter(
                "com.renmelia.consumer.broadcast.get_customer"));

        broadcastManager.registerReceiver(creditsReceiver, new IntentFilter(
                "com.renmelia.consumer.broadcast.get_credits"));

        broadcastManager.registerReceiver(stateChangeReceiver, new IntentFilter(
                "com.renmelia.consumer.broadcast.state_change"));

        // This also adds the inbox feed listener, which onPause removes again.
        updateMenu();

        // XOR is true only when the stored state and the current state differ, e.g. wasLoggedIn
        // false and now logged in gives true; the new state is then stored so the close happens
        // once per change.
        if (wasLoggedIn ^ store.isLoggedIn()) {
            wasLoggedIn = store.isLoggedIn();

            FileLogger.logInfo(tag, "Scheduled closing side navi due to logged-in state change to = " + wasLoggedIn);

            // If logged in state changes while menu is open, we close it.
            PreDrawRunner.PreDrawBuilder.of(this.drawerLayout).setAction(new Runnable() {
                @Override
                public void run() {
                    FileLogger.logInfo(tag, "Closing side navi");
                    drawerLayout.closeDrawer(drawerGravity);
                }
            }).enableWaitForDraw().execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        broadcastManager.unregisterReceiver(customerReceiver);
        broadcastManager.unregisterReceiver(creditsReceiver);
        broadcastManager.unregisterReceiver(stateChangeReceiver);
        // Removes the listener that updateMenu added during onResume.
        unregisterFeedListener();
    }

    private void updateMenu() {
        // Exactly one of the two groups is visible, chosen by the current login state.
        loggedInGroup.setVisibility(store.isLoggedIn() ? View.VISIBLE : View.GONE);
        loggedOutGroup.setVisibility(store.isLoggedIn() ? View.GONE : View.VISIBLE);

        if (store.isLoggedIn()) {
            // The task's broadcast uses the action creditsReceiver listens for, so a successful
            // fetch refreshes credits again after the immediate updateCredits below, which uses
            // the account details already in the store.
            new CreditsTask(app, "com.renmelia.consumer.broadcast.get_credits", false)
                    .execute();
        }

        // Hidden first and shown again only when debug flags are on, so the result does not depend
        // on earlier visibility.
        debugLoggedOut.setVisibility(View.GONE);
        debugLoggedIn.setVisibility(View.GONE);
        if (DebugFlags.isEnabled()) {
            debugLoggedOut.setVisibility(View.VISIBLE);
            debugLoggedIn.setVisibility(View.VISIBLE);
        }

        updateCredits();
        loadUpcomingTrips();
        updatePwhVisibility();
        // Runs on every resume and every drawer open; the listener is removed on pause and on
        // drawer close.
        appboyManager.addListener(feedListener);
        updateInboxBadge();
    }

    private void unregisterFeedListener() {
        appboyManager.removeListener(feedListener);
    }

    private AppboyManager.NewsFeedListener feedListener = new AppboyManager.NewsFeedListener() {
        @Override
        public void onFeedUpdated(FeedUpdatedEvent event) {
            updateInboxBadge();
        }

        @Override
        public void onUnreadCleared() {
            updateInboxBadge();
        }
    };

    private BroadcastReceiver customerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to -1, so only an explicit 0 counts as success and triggers
            // a refresh.
            int result = intent.getIntExtra(
                    "com.renmelia.consumer.broadcast.broadcast_error_key", -1);
            if (result == 0) {
                updateCredits();
            }
        }
    };

    private BroadcastReceiver creditsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int result = intent.getIntExtra(
                    "com.renmelia.consumer.broadcast.broadcast_error_key", -1);
            if (result == 0) {
                updateCredits();
            }
        }
    };

    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renmelia.consumer.broadcast.state_change".equals(action)) {
                // Trips and the PWH group are refreshed only while stateMachine is in state 2 or
                // 4; other state changes leave them as they are.
                if (stateMachine.isInState(new int[]{2, 4})) {
                    loadUpcomingTrips();
                    updatePwhVisibility();
                }
            }
        }

    };

    private void updateCredits() {
        // Guard for calls from receivers and async paths that can arrive after the fragment is
        // detached.
        if (isAdded()) {
            AccountDetails acc = store.getAccountDetails();
            // The icon is shown only when the account has credits that pass the active-credit
            // filter for the current city code.
            if (acc.hasCredits(
                    new Credits.CityActiveCreditFilter(getCityConfig().getCityCode()))) {
                creditsIcon.setVisibility(View.VISIBLE);
                // Off icon when the credits are clear or there are no cards, e.g. active credits
                // with an empty card list still show icon_credit_off.
                int icon = (acc.areCreditsClear() || !acc.hasCards()) ? R.drawable.icon_credit_off : R.drawable.icon_credit_on;
                creditsIcon.setImageResource(icon);
            } else {
                creditsIcon.setVisibility(View.GONE);
            }

            if (acc.hasCards()) {
                // Reset before the scan, so the badge is visible only if at least one card is not
                // authorised, e.g. cards [authorised, not authorised] show it and [authorised]
                // hide it.
                walletProblemBadge.setVisibility(View.GONE);
                // Any card that is not valid shows the wallet problem badge
                for (Card card : acc.getCards()) {
                    if (!card.isAuthorised()) {
                        walletProblemBadge.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            } else {
                walletProblemBadge.setVisibility(View.GONE);
            }

            Referral referral = acc.getReferral();
            // Message type 1 fills the info line and type 0 the nickname or invite hint.
            String referInfo = ReferralMessages.getMessage(app, referral, 1);
            String referNicknameOrInviteFriendsHint = ReferralMessages.getMessage(app, referral, 0);

            // With no info text, the anchor and info line are hidden and only the nickname line is
            // shown.
            if (TextUtils.isEmpty(referInfo)) {
                referAnchor.setVisibility(View.GONE);
                referInfoText.setVisibility(View.GONE);
                referNicknameText.setVisibility(View.VISIBLE);
            }
            else {
                referAnchor.setVisibility(View.VISIBLE);
                referInfoText.setVisibility(View.VISIBLE);
                referNicknameText.setVisibility(View.VISIBLE);
            }

            // The text is set in both branches, so an empty info text also clears the hidden view.
            referInfoText.setText(referInfo);
            referNicknameText.setText(referNicknameOrInviteFriendsHint);
            updateSettlePayments();
        }
    }

    /**
     * The given listener may be null; each callback is passed on to it only when it is non-null.
     */
    public void setUp(DrawerLayout drawerLayout, int drawerGravity, final DrawerLayout.DrawerListener listener) {
        this.drawerLayout = drawerLayout;
        this.drawerGravity = drawerGravity;

        this.drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (listener != null) {
                    listener.onDrawerSlide(drawerView, slideOffset);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The menu is rebuilt on every open, and the pending id is cleared so a click
                // recorded before this open is not reported later.
                updateMenu();
                if (listener != null) {
                    listener.onDrawerOpened(drawerView);
                }

                pendingMenuItemId = 0;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Pairs with the addListener in updateMenu, which ran when the drawer opened.
                unregisterFeedListener();
                if (pendingMenuItemId != 0) {
                    // Reports the recorded item exactly once and then resets it to 0, so a later
                    // close with no tap reports nothing.
                    reportClick(pendingMenuItemId);
                    pendingMenuItemId = 0;
                }

                if (listener != null) {
                    listener.onDrawerClosed(drawerView);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                if (listener != null) {
                    listener.onDrawerStateChanged(newState);
                }
            }
        });

    }

    private void closeDrawer() {
        drawerLayout.closeDrawer(drawerGravity);
    }

    private void updateInboxBadge() {
        int unreadMessages = appboyManager.getUnreadCardCount();
        // The count is written even when it is 0; the badge then fades out over 200 ms instead of
        // being hidden at once.
        inboxBadge.setText(String.valueOf(unreadMessages));

        if (unreadMessages > 0) {
            ViewAnimations.fadeIn(inboxBadge, 200, false, null);
        } else {
            ViewAnimations.fadeOut(inboxBadge, 200, true, false, null);
        }
    }

    private void loadUpcomingTrips() {
        // The badge depends on pre-booking; with the flag off it is hidden and no trips are
        // loaded.
        if (featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PREBOOKING)) {
            new UpcomingTripsTask().execute();
        } else {
            upcomingTripsBadge.setVisibility(View.GONE);
        }
    }

    private class UpcomingTripsTask extends BackgroundTask<Void, Void, List<Trip>> {

        @Override
        protected List<Trip> doInBackground(Void... params) {
            // Runs off the main thread; trips are loaded for the account id the store gives, which
            // may be a default id.
            return app.getTripStore()
                    .loadUpcomingTrips(store.getAccountIdOrDefault());
        }

        @Override
        protected void onPostExecute(List<Trip> result) {
            // The result may arrive after the fragment is detached, so the views are touched only
            // while it is added.
            if (isAdded()) {
                // A null or empty list hides the badge; otherwise the badge shows the number of
                // trips, e.g. 3 trips show "3".
                if (result != null && result.size() > 0) {
                    upcomingTripsBadge.setText(String.valueOf(result.size()));
                    upcomingTripsBadge.setVisibility(View.VISIBLE);

                    Trip nextTrip = app.getTripStore().chooseNextTrip(result);
                    // The colour is derived from the single next trip that chooseNextTrip picks
                    // from the list, not from the whole list.
                    boolean newHasUpcomingTrip = app.getPreBookManager().isWithinLeadTime(nextTrip);

                    // The badge is repainted only when lead-time status flips, so repeated loads
                    // with the same status do not restart the animation; because the field starts
                    // false, a first load with no trip within lead time leaves the layout's own
                    // background in place.
                    if (hasUpcomingTrip ^ newHasUpcomingTrip) {
                        hasUpcomingTrip = newHasUpcomingTrip;

                        Resources resources = getResources();
                        Drawable grey = resources
                                .getDrawable(R.drawable.background_menu_count_indicator_gray);
                        Drawable green = resources
                                .getDrawable(R.drawable.background_menu_count_indicator_green);

                        // The layers run from old colour to new: grey to green when a trip has
                        // come within lead time, green to grey when none is.
                        TransitionDrawable transitionDrawable = new TransitionDrawable(
                                new Drawable[]{
                                        hasUpcomingTrip ? grey : green,
                                        hasUpcomingTrip ? green : grey
                                });

                        ViewUtils
                                .setBackgroundCompat(upcomingTripsBadge, transitionDrawable);
                        transitionDrawable.startTransition(200);

                    }
                } else {
                    upcomingTripsBadge.setVisibility(View.GONE);
                }
            }
        }

    }

    private void updatePwhVisibility() {
        boolean isPwhEnabled = featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PWH);
        boolean isPreBookEnabled = featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PREBOOKING);

        // Visible only when both PWH and pre-booking are enabled and no job is in progress.
        pwhGroup.setVisibility(isPwhEnabled && isPreBookEnabled
                                && !stateMachine.isJobInProgress() ? View.VISIBLE
                                : View.GONE);
    }

    private void updateSettlePayments() {
        // Reads the stored account details; no request is made here.
        boolean hasOutstanding = store.getAccountDetails().hasPendingCharges();
        settlePaymentsGroup.setVisibility(hasOutstanding ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        paymentController.onActivityResult(requestCode, resultCode, data);
    }
}
