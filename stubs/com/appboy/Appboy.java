package com.appboy;

import android.app.Activity;
import android.content.Context;

import com.appboy.events.FeedUpdatedEvent;
import com.appboy.events.IEventSubscriber;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the Appboy marketing SDK's entry point. It keeps the current user's profile and
 * the session in memory and sends nothing anywhere: there are no in-app messages, and the news
 * feed is always empty.
 */
public class Appboy {

    private static Appboy instance;

    private final List<IEventSubscriber<FeedUpdatedEvent>> feedSubscribers = new CopyOnWriteArrayList<>();
    private AppboyUser currentUser = new AppboyUser(null);
    private IAppboyNavigator navigator;
    private Activity sessionActivity;

    public static synchronized Appboy getInstance(Context context) {
        if (instance == null) {
            instance = new Appboy();
        }
        return instance;
    }

    /** The navigator that opening a feed card or an in-app message would go through. */
    public void setAppboyNavigator(IAppboyNavigator navigator) {
        this.navigator = navigator;
    }

    public AppboyUser getCurrentUser() {
        return currentUser;
    }

    /** Switches to the profile of the given user, a fresh one unless it is the current user. */
    public synchronized void changeUser(String userId) {
        if (userId != null && !userId.equals(currentUser.getUserId())) {
            currentUser = new AppboyUser(userId);
        }
    }

    /** Returns true when this starts a new session, false when one is already open. */
    public synchronized boolean openSession(Activity activity) {
        boolean opened = sessionActivity == null;
        sessionActivity = activity;
        return opened;
    }

    /** Ends the session if the given activity is the one that holds it. */
    public synchronized void closeSession(Activity activity) {
        if (sessionActivity == activity) {
            sessionActivity = null;
        }
    }

    /** There are no in-app messages to fetch. */
    public void requestInAppMessageRefresh() {
    }

    public void subscribeToFeedUpdates(IEventSubscriber<FeedUpdatedEvent> subscriber) {
        feedSubscribers.add(subscriber);
    }

    public <T> void removeSingleSubscription(IEventSubscriber<T> subscriber, Class<T> eventClass) {
        if (eventClass == FeedUpdatedEvent.class) {
            feedSubscribers.remove(subscriber);
        }
    }

    /** Tells every feed subscriber the feed's state: empty. */
    public void requestFeedRefresh() {
        FeedUpdatedEvent event = new FeedUpdatedEvent(0, 0);
        for (IEventSubscriber<FeedUpdatedEvent> subscriber : feedSubscribers) {
            subscriber.trigger(event);
        }
    }
}
