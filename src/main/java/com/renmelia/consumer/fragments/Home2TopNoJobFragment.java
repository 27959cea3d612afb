/*
 * Runs the top overlay of the home screen when there is no active job: an ETA dots indicator, a
 * burger menu, a book-for-later button, an animated view gated by ENABLE_PWH, and an inbox
 * indicator, all forwarding taps through reportClick. onResume registers broadcast receivers, a
 * news-feed listener and a session listener, and onPause removes the same ones. Each callback then
 * recomputes visibility, the ETA indicator or the next trip. Map-move and blocking-UI events,
 * tracked by HomeBaseFragment, decide when the overlay fades in or out. TripLoadTask loads the
 * next trip into currentTrip, which the inbox indicator reads.
 */
package com.renmelia.consumer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.appboy.events.FeedUpdatedEvent;
import com.renmelia.async.task.BackgroundTask;
import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.control.AppboyManager;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.SessionManager;
import com.renmelia.bridge.BridgeClient;
import com.renmelia.consumer.services.requests.ReverseGeocodePickupAddressTask;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.ResourceUtils;
import com.renmelia.consumer.utils.ViewAnimations;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.widgets.DotsProgressBar;

import org.json.JSONObject;

public class Home2TopNoJobFragment extends HomeBaseFragment {

    /**
     * In state 4, when there is network but no selectable service type, the first pass shows
     * refresh and clears this flag, and later passes show the sad face. It is set back to true by
     * state 2 or by a selectable service type.
     */
    private boolean                    initialEtaShown    = true;

    private Trip                       currentTrip;
    /**
     * Non-null while a TripLoadTask is running, so prebookIfEnabled starts at most one load at a
     * time. onPostExecute clears it.
     */
    private BackgroundTask             prebookTask        = null;

    private DotsProgressBar            etaProgressBar;
    private ImageView                  inboxIndicator;
    private ImageView                  pwhAnimationView;
    private AnimationDrawable          pwhAnimationDrawable;
    private View                       bookForLaterButton;
    private View                       whiteGradientView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home2_top_nojob_fragment_layout, container, false);

        inboxIndicator = (ImageView) findView(view, R.id.image_inbox_indicator);
        etaProgressBar = (DotsProgressBar) findView(view, R.id.top_eta_progressbar);

        // Must come after etaProgressBar is assigned, since updateEtaVisibility calls
        // setVisibility on it.
        updateEtaVisibility();

        etaProgressBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Taps are reported only while the bar shows its refresh state, and are ignored in
                // every other state.
                if (etaProgressBar.isState(DotsProgressBar.DotsState.REFRESH)) {
                    MixpanelTracker.track(app, "Info Bubble Tapped", null);
                    reportClick(R.id.button_try_again);
                }
            }
        });

        findView(view, R.id.group_burger).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                reportClick(R.id.burger_button);
            }
        });

        bookForLaterButton = findView(view, R.id.button_book_for_later);
        bookForLaterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                reportClick(R.id.button_prebook);
                // The "Eta" property takes cache.getServiceType(), the same value
                // updateEtaProgress shows as the ETA.
                JSONObject values = MixpanelTracker.buildProperties("Drivers", cache.getDriverCount(), "Eta", cache.getServiceType());
                MixpanelTracker.track(app, "Book for Later Home Button Clicked", values);
            }
        });

        pwhAnimationView = (ImageView) findView(view, R.id.pwh_animation);
        pwhAnimationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick(R.id.pwh_animation);
            }
        });
        // Assumes the layout gives this ImageView an AnimationDrawable; any other drawable throws
        // ClassCastException here. updatePwhVisibility starts and stops it.
        pwhAnimationDrawable = (AnimationDrawable) pwhAnimationView.getDrawable();
        whiteGradientView = findView(view, R.id.white_gradient);

        return view;
    }

    /**
     * Returns whether the bar ends up visible: a HIDE_INITIAL_ETA value of exactly 1 hides it, and
     * any other value shows it. updateEtaProgress skips all state handling when this returns
     * false.
     */
    private boolean updateEtaVisibility() {
        boolean visible = false;

        if (app.getFeatureFlags().getIntValue(FeaturesFlagsManager.FlagId.HIDE_INITIAL_ETA) == 1) {
            etaProgressBar.setVisibility(View.GONE);
        } else {
            etaProgressBar.setVisibility(View.VISIBLE);
            visible = true;
        }

        return visible;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With translucent decor the overlay draws under the status bar, so each view gets a top
        // margin equal to the status bar height.
        if (getResources().getBoolean(R.bool.translucent_decor_enabled)) {
            ViewUtils.addMarginsToAll(0, ResourceUtils.getStatusBarHeight(getActivity()), 0, 0, whiteGradientView, bookForLaterButton, pwhAnimationView, etaProgressBar, findView(getView(), R.id.group_burger));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called after super.onResume, which resets isMapMoving, so a stale move flag does not
        // keep the bubble hidden.
        showInfoBubble();

        updatePwhVisibility();

        appboyManager.addListener(feedUpdateListener);

        prebookIfEnabled();

        updateInboxIndicator();

        // Both receivers and prebookListener are unregistered in onPause, so callbacks only arrive
        // between resume and pause.
        broadcastManager.registerReceiver(stateChangeReceiver, stateChangeFilter);
        broadcastManager.registerReceiver(forceRefreshReceiver, new IntentFilter("com.renmelia.consumer.broadcast.force_adress_refresh"));
        sessionManager.addListener(prebookListener);
    }

    private void prebookIfEnabled() {
        if (featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PREBOOKING) && prebookTask == null) {
            prebookTask = new TripLoadTask().execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        broadcastManager.unregisterReceiver(stateChangeReceiver);
        broadcastManager.unregisterReceiver(forceRefreshReceiver);
        sessionManager.removeListener(prebookListener);

        appboyManager.removeListener(feedUpdateListener);

        // Hides the overlay without checking canShowInfoBubble, unlike showInfoBubble.
        hideInfoBubble();
    }

    @Override
    public void handleEvent(int id, Object data) {
        // The base call runs first so isMapMoving and isBlockingUiShown already reflect this event
        // when the switch below reads them.
        super.handleEvent(id, data);

        switch (id) {
            case R.id.map_move_finished:
                showInfoBubble();
                break;
            case R.id.map_move_started:
                hideInfoBubble();
                break;
            case R.id.selected_service_type_changed:
                updatePwhVisibility();
                break;
            // Both events share one branch; the flag the base class has just set tells which one
            // arrived.
            case R.id.urgent_prebook_blocking_ui_displayed:
            case R.id.urgent_prebook_blocking_ui_dismissed:
                if (isBlockingUiShown) {
                    hideInfoBubble();
                } else {
                    showInfoBubble();
                    prebookIfEnabled();
                }
        }
    }

    /**
     * The bubble may appear only when the map is still, no urgent-prebook blocking UI is shown,
     * and the fragment is resumed.
     */
    private boolean canShowInfoBubble() {
        return !isMapMoving && !isBlockingUiShown && isResumed();
    }

    private void showInfoBubble() {
        if (canShowInfoBubble()) {
            ViewAnimations.fadeIn(getView(), 200, false, null);

            // Progress restarts only when the pickup address is stale; otherwise the bar keeps its
            // current state.
            if (ReverseGeocodePickupAddressTask.isPickupStale()) {
                etaProgressBar.startProgress();
            }
        }
    }

    private void hideInfoBubble() {
        ViewAnimations.fadeOut(getView(), 200, true, false, null);
    }

    private void updatePwhVisibility() {
        // Broadcasts and events can arrive while the fragment is detached, so nothing is updated
        // without an activity.
        if (getActivity() != null) {
            boolean prebookEnabled = featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PREBOOKING);
            // The PWH animation is shown only when its flag is on and the prebooking flag is off.
            // The book-for-later button instead follows AppUtils.isPrebookingEnabled.
            final boolean pwhEnabled = featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PWH) && !prebookEnabled;

            bookForLaterButton.setVisibility(AppUtils.isPrebookingEnabled(app) ? View.VISIBLE : View.GONE);
            pwhAnimationView.setVisibility(pwhEnabled ? View.VISIBLE : View.GONE);
            // Start and stop are posted to the view's message queue, so they run after this
            // visibility change has been applied.
            pwhAnimationView.post(new Runnable() {
                @Override
                public void run() {
                    if (pwhEnabled) {
                        pwhAnimationDrawable.start();
                    } else {
                        pwhAnimationDrawable.stop();
                    }
                }
            });

            updateEtaProgress();
        }
    }

    private void updateEtaProgress() {
        if (updateEtaVisibility()) {
            // State 1 shows progress and state 2 shows the ETA. State 4 chooses among
            // no-connection, ETA, refresh and sad face. Any other state leaves the bar unchanged.
            switch (stateData.getState()) {
                case 1:
                    etaProgressBar.startProgress();
                    break;
                case 2:
                    initialEtaShown = true;
                    int eta = cache.getServiceType();
                    // For example, an ETA of 0 with PMUH not allowed shows refresh, while the same
                    // 0 with PMUH allowed is shown as complete.
                    if (eta <= 0 && !featureFlags.isPmuhAllowed()) {
                        etaProgressBar.startRefresh();
                    } else {
                        etaProgressBar.showComplete(eta);
                    }
                    break;
                case 4:
                    // No network takes priority over every other outcome in state 4.
                    if (!BridgeClient.isNetworkAvailable(getActivity())) {
                        etaProgressBar.showNoConnection();
                    } else if (AppUtils.isServiceTypeSelectable(this.app)) {
                        initialEtaShown = true;
                        eta = cache.getServiceType();
                        etaProgressBar.showComplete(eta);
                    } else if (initialEtaShown) {
                        initialEtaShown = false;
                        etaProgressBar.startRefresh();
                    } else {
                        etaProgressBar.showSadFace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void updateInboxIndicator() {
        // The delayed prebook path needs the fragment attached, because it reads the views and app
        // managers.
        if (isAdded()) {
            // show the inbox indicator for a prebook, after a short delay
            if (app.getPreBookManager().isWithinLeadTime(currentTrip) && featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PREBOOKING)) {
                inboxIndicator.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again after the delay, because the fragment may have detached or
                        // the trip may have left its lead time meanwhile.
                        if (isAdded() && app.getPreBookManager().isWithinLeadTime(currentTrip)) {
                            ViewAnimations.fadeIn(inboxIndicator, 200, false, null);
                        }
                    }
                }, 1000L);
            } else if (appboyManager.getUnreadCardCount() > 0) {
                // With no prebook to show, the indicator reflects whether any news-feed cards are
                // unread.
                ViewAnimations.fadeIn(inboxIndicator, 200, false, null);
            } else {
                ViewAnimations.fadeOut(inboxIndicator, 200, true, false, null);
            }
        }
    }

    private class TripLoadTask extends BackgroundTask<Void, Void, Trip> {
        @Override
        protected Trip doInBackground(Void... voids) {
            // Loads the account's next trip from the trip store, on the task's background path.
            return app.getTripStore().getNextTrip(store.getAccountIdOrDefault());
        }

        @Override
        protected void onPostExecute(Trip trip) {
            currentTrip = trip;
            // Clearing the guard lets the next prebookIfEnabled call start a fresh load.
            prebookTask = null;
            updateInboxIndicator();
        }
    }

    private IntentFilter stateChangeFilter = new IntentFilter("com.renmelia.consumer.broadcast.state_change");

    private AppboyManager.NewsFeedListener feedUpdateListener = new AppboyManager.NewsFeedListener() {
        @Override
        public void onFeedUpdated(FeedUpdatedEvent event) {
            updateInboxIndicator();
        }

        @Override
        public void onUnreadCleared() {
            updateInboxIndicator();
        }
    };

    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked even though the filter already matches it, so other actions
            // reaching this receiver are ignored.
            if ("com.renmelia.consumer.broadcast.state_change".equals(intent.getAction())) {
                updatePwhVisibility();
                // The next trip is reloaded only in states 2 and 4, the states where
                // updateEtaProgress shows a result rather than progress.
                if (stateMachine.isInState(new int[] {2, 4})) {
                    prebookIfEnabled();
                }
            }
        }
    };

    private BroadcastReceiver forceRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A forced refresh only recomputes visibility and the ETA; it does not reload the
            // trip.
            updatePwhVisibility();
        }
    };

    private SessionManager.SessionListener prebookListener = new SessionManager.SessionListener() {
        @Override
        public void onSessionEvent(SessionManager.SessionEvent event, Object obj) {
            // After a prebook is booked, the next trip is reloaded so the inbox indicator can
            // reflect it.
            if (event == SessionManager.SessionEvent.PREBOOK_BOOKED) {
                prebookIfEnabled();
            }
        }
    };
}
