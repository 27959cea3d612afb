/*
 * Wraps the Appboy SDK for the app: the constructor installs a navigator and a build-revision
 * attribute, and the rest forward sessions, user changes, in-app messages and profile attributes
 * to the SDK. If Appboy.getInstance throws, appboy stays null, and every method that checks it
 * then does nothing. News feed counts flow one way: addListener and removeListener call
 * updateFeedSubscription, which subscribes only while logged in with at least one listener.
 * FeedUpdateSubscriber receives each event and passes it to onFeedUpdated. That method posts to
 * the main thread, caches the counts and notifies listeners. The cached counts read as zero
 * whenever the user is logged out.
 */
package com.renmelia.consumer.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.appboy.Appboy;
import com.appboy.IAppboyNavigator;
import com.appboy.events.FeedUpdatedEvent;
import com.appboy.events.IEventSubscriber;
import com.appboy.ui.AppboyNavigator;
import com.appboy.ui.actions.ActivityAction;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.activities.NewsFeedActivity;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.raf.Referral;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.List;

public class AppboyManager {

    private final static String TAG = AppboyManager.class.getSimpleName();

    private CustomerPreferences prefs;
    private Appboy appboy;
    /**
     * Cached totals from the latest FeedUpdatedEvent. They are written on the main thread in
     * onFeedUpdated and reset to zero by any getter or updateFeedSubscription call made while
     * logged out.
     */
    private int cardCount;
    private int unreadCardCount;
    /**
     * Non-null exactly while this manager is subscribed to feed updates. updateFeedSubscription
     * checks it so it never subscribes twice or removes a subscription that does not exist.
     */
    private FeedUpdateSubscriber feedSubscriber = null;

    /**
     * addListener keeps this list free of duplicates, and null entries are skipped when listeners
     * are notified.
     */
    List<NewsFeedListener> listeners = new ArrayList<NewsFeedListener>();

    public AppboyManager(HailoApplication app) {
        prefs = app.getSettings();

        // Any Throwable from setup is logged rather than thrown. The app keeps running without the
        // SDK.
        try {
            appboy = Appboy.getInstance(app);
            // News feed navigation opens NewsFeedActivity through an ActivityAction. URI
            // navigation is delegated unchanged to the SDK's default AppboyNavigator.
            appboy.setAppboyNavigator(new IAppboyNavigator() {
                @Override
                public void gotoNewsFeed(Context context, Bundle extras) {
                    Intent newsFeed = new Intent(context, NewsFeedActivity.class);
                    ActivityAction a = new ActivityAction(newsFeed);
                    a.execute(context);
                }

                @Override
                public void gotoURI(Context context, Uri uri, Bundle bundle) {
                    AppboyNavigator navigator = new AppboyNavigator();
                    navigator.gotoURI(context, uri, bundle);
                }
            });

            appboy.getCurrentUser().setCustomUserAttribute("build_revision", AppUtils.getEffectiveAppVersion(app));

        } catch (Throwable t) {
            FileLogger.logErrorException(TAG, "Appboy initialisation has failed.", t);
        }
    }

    public void changeUser(String id) {
        if (appboy != null) {
            appboy.changeUser(id);
        }
    }

    public void addListener(NewsFeedListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
        updateFeedSubscription();
    }

    public void removeListener(NewsFeedListener l) {
        listeners.remove(l);
        updateFeedSubscription();
    }

    /**
     * Returns whatever the SDK's openSession reports, or false when the SDK is unavailable.
     */
    public boolean openSession(Activity a) {
        boolean isVisible = false;
        if (appboy != null) {
            isVisible = appboy.openSession(a);
        }
        return isVisible;
    }

    public void closeSession(Activity a) {
        if (appboy != null) {
            appboy.closeSession(a);
        }
    }

    /**
     * Unlike most methods here, this does not check appboy. It goes straight to the
     * AppboyInAppMessageManager singleton.
     */
    public void registerInAppMessages(Activity a) {
        AppboyInAppMessageManager.getInstance().registerInAppMessageManager(a);
    }

    public void unregisterInAppMessages(Activity a) {
        AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(a);
    }

    public void requestInAppMessageRefresh() {
        if (appboy != null) {
            appboy.requestInAppMessageRefresh();
        }
    }

    public void updateUserProfile(String firstName, String email, String phoneNumber, boolean promoEmailOptIn) {
        if (appboy != null) {
            try {
                // The account switch happens only when the SDK already holds a non-empty user id.
                // Otherwise the attributes are written to the current user as is.
                if (!TextUtils.isEmpty(appboy.getCurrentUser().getUserId())) {
                    // switch to the stored customer id before updating the profile
                    appboy.changeUser(prefs.getAccountIdOrDefault());
                }
                appboy.getCurrentUser().setCustomUserAttribute("registration_form_sent", true);
                appboy.getCurrentUser().setFirstName(firstName);
                appboy.getCurrentUser().setEmail(email);
                appboy.getCurrentUser().setPhoneNumber(phoneNumber);
                appboy.getCurrentUser().setIsSubscribedToEmails(promoEmailOptIn);
                // The opt-in date is stamped only when opting in. Opting out leaves any earlier
                // date in place.
                if (promoEmailOptIn) {
                    appboy.getCurrentUser().setCustomUserAttributeToNow("marketing_email_opted_in_date");
                }
            } catch(Exception ex) {
                FileLogger.logError(TAG, "Failed to update Appboy attributes");
            }
        }
    }

    public void updateRafAttribute(HailoApplication app) {
        if (appboy != null && app != null) {
            Referral referral = prefs.getAccountDetails().getReferral();

            try {
                // RAF becomes true only if the RAF_ENABLED flag is on and the referral is present
                // and incentivised. Any other combination, including a null referral, writes
                // false.
                if (app.getFeatureFlags().isEnabled(FeaturesFlagsManager.FlagId.RAF_ENABLED) && referral != null && referral.isIncentivised()) {
                    appboy.getCurrentUser().setCustomUserAttribute("RAF", true);
                } else {
                    appboy.getCurrentUser().setCustomUserAttribute("RAF", false);
                }
            } catch(Exception ex) {
                FileLogger.logError(TAG, "Failed to update Appboy attributes");
            }
        }
    }

    public int getCardCount() {
        if (!prefs.isLoggedIn()) {
            cardCount = 0;
            unreadCardCount = 0;
        }

        return cardCount;
    }

    public int getUnreadCardCount() {
        if (!prefs.isLoggedIn()) {
            cardCount = 0;
            unreadCardCount = 0;
        }

        return unreadCardCount;
    }

    /**
     * Listeners hear onUnreadCleared only when the count was above zero, so repeated calls notify
     * once. cardCount is left unchanged.
     */
    public void clearUnreadCount() {
        if (unreadCardCount > 0) {
            FileLogger.logInfo(TAG, "Unread newsfeed count reset");
            unreadCardCount = 0;
            for (NewsFeedListener l : listeners) {
                if (l != null) {
                    l.onUnreadCleared();
                }
            }
        }
    }


    /**
     * For example, when logged in and the first listener is added, this subscribes and requests a
     * refresh. When the last listener is removed, it unsubscribes. Logging out alone changes
     * nothing until the next add or remove call.
     */
    private void updateFeedSubscription() {
        if (!prefs.isLoggedIn()) {
            cardCount = 0;
            unreadCardCount = 0;
        }

        if (appboy != null) {
            if (feedSubscriber == null && prefs.isLoggedIn() && listeners.size() > 0) {
                FileLogger.logInfo(TAG, "Registering for newsfeed updates from Appboy");
                feedSubscriber = new FeedUpdateSubscriber();
                appboy.subscribeToFeedUpdates(feedSubscriber);
                // Requesting a refresh right after subscribing lets the new subscriber get an
                // event without waiting for the SDK's next update.
                appboy.requestFeedRefresh();
            } else if (feedSubscriber != null && (!prefs.isLoggedIn() || listeners.size() <= 0)) {
                FileLogger.logInfo(TAG, "Unregistering from newsfeed updates from Appboy");
                appboy.removeSingleSubscription(feedSubscriber, FeedUpdatedEvent.class);
                feedSubscriber = null;
            }
        }
    }


    /**
     * Events that arrive while logged out are logged and dropped. Accepted events are posted to
     * the main looper, so cached counts and listener callbacks change on the main thread.
     */
    private void onFeedUpdated(final FeedUpdatedEvent event) {

        if (!prefs.isLoggedIn()) {
            FileLogger.logWarn(TAG, "FeedUpdatedEvent from Appboy received but not logged in! : " + event);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cardCount = event.getCardCount();
                    unreadCardCount = event.getUnreadCardCount();

                    for (NewsFeedListener l : listeners) {
                        if (l != null) {
                            l.onFeedUpdated(event);
                        }
                    }
                }
            });
        }
    }

    /**
     * Receives FeedUpdatedEvent callbacks from the SDK, ignores null events and forwards the rest
     * to onFeedUpdated.
     */
    private class FeedUpdateSubscriber implements IEventSubscriber<FeedUpdatedEvent> {

        @Override
        public void trigger(FeedUpdatedEvent event) {
            handleFeedUpdate(event);
        }

        public void handleFeedUpdate(FeedUpdatedEvent event) {
            if (event != null) {
                FileLogger.logInfo(TAG, "FeedUpdatedEvent from Appboy received: " + event);
                onFeedUpdated(event);
            }
        }
    }


    /**
     * onFeedUpdated arrives on the main thread after the cached counts are refreshed.
     * onUnreadCleared comes from clearUnreadCount on whichever thread called it.
     */
    public static interface NewsFeedListener {
        public void onFeedUpdated(FeedUpdatedEvent event);

        public void onUnreadCleared();
    }
}
