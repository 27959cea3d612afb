/*
 * Base for the app's activities: onCreate pulls shared managers from the application object into
 * protected fields for subclasses, and the lifecycle callbacks drive analytics, in-app messaging
 * sessions and a shared location listener. Location updates start in onCreate and onResume, but
 * onPause only schedules a stop 5 seconds later through a weak handler, so a resume within that
 * window cancels the stop and keeps the listener. Static pause and resume timestamps are shared by
 * every activity and feed a foreground counter in preferences. Redirect intents are kept on the
 * application between handleRedirect and resumePendingIntent.
 */
package com.renmelia.consumer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.CallSuper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import com.adjust.sdk.Adjust;
import com.facebook.AppEventsLogger;
import com.renmelia.HailoBaseActivity;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.AppboyManager;
import com.renmelia.consumer.control.CityChangeHandler;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.OrderStateMachine;
import com.renmelia.consumer.control.PricingManager;
import com.renmelia.consumer.control.SessionManager;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.entities.Cache;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.trips.PreBookManager;
import com.renmelia.consumer.util.ErrorCodesUtils;
import com.renmelia.consumer.utils.ComponentUtils;
import com.renmelia.consumer.utils.DeepLink;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.utils.WeakHandler;
import com.renmelia.location.LocationCallback;
import com.renmelia.utils.FileLogger;

/**
 * A base class containing shared code and convenience methods for specific Activities.
 */
public abstract class BaseActivity extends HailoBaseActivity implements View.OnClickListener, LocationCallback {

    private static final String logTag = BaseActivity.class.getSimpleName();

    /**
     * Static, so these hold the latest pause and resume of any activity; -1 means no such event
     * has happened yet.
     */
    private static long lastPauseTime = -1;
    private static long lastResumeTime = -1;

    private static final int MSG_STOP_LOCATION_UPDATES = 1;
    
    protected HailoApplication application;
    protected OrderStateMachine stateMachine;
    protected StateData stateData;
    protected CustomerPreferences preferences;
    protected Cache cache;
    protected LocalBroadcastManager broadcastManager;
    protected FeaturesFlagsManager featureFlagsManager;
    protected PricingManager pricingManager;
    protected AppboyManager appboyManager;
    protected SessionManager sessionManager;
    protected PreBookManager preBookManager;
    protected CityChangeHandler cityChangeHandler;
    protected boolean resumed;
    protected boolean restoreNeeded;

    /**
     * Holds the activity weakly (see ActivityHandler), so a pending delayed stop message does not
     * keep a destroyed activity alive.
     */
    private final Handler idleHandler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (HailoApplication) getApplication();
        stateMachine = application.getStateManager();
        stateData = stateMachine.getStateData();
        preferences = application.getSettings();
        cache = application.getCache();
        broadcastManager = application.getBroadcastManager();
        featureFlagsManager = application.getFeatureFlags();
        pricingManager = application.getPricingManager();
        appboyManager = application.getAppboyManager();
        sessionManager = application.getSessionManager();
        preBookManager = application.getPreBookManager();
        cityChangeHandler = application.getCityChangeHandler();

        // Portrait is forced unless the preference allows rotation.
        if (!preferences.isRotationAllowed()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // Also runs in onResume; adding the listener again on the same provider relies on the
        // provider's own handling of duplicate listeners.
        startLocationUpdates();
    }

    /**
     * Hook invoked at the start of {@link #onPause()}.
     */
    protected void onBeforePause() {
    }

    @Override
    protected void onPause() {
        onBeforePause();
        super.onPause();
        lastPauseTime = System.currentTimeMillis();
        resumed = false;
        Adjust.onPause();
        // Delayed rather than immediate, so switching between activities (pause, then the next
        // onResume) cancels the stop and the listener stays registered.
        scheduleStopLocationUpdates(5000L);
        appboyManager.unregisterInAppMessages(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending stop is cancelled first and then the listener is removed at once, since the
        // delayed message would only run after the activity is gone.
        cancelStopLocationUpdates();
        stopLocationUpdates();
    }

    /**
     * Hook invoked at the start of {@link #onResume()}.
     */
    protected void onBeforeResume() {
    }

    @Override
    protected void onResume() {
        // Set before onBeforeResume so the hook already sees the activity as resumed.
        resumed = true;
        onBeforeResume();
        super.onResume();
        lastResumeTime = System.currentTimeMillis();
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
        Adjust.onResume();
        startLocationUpdates();
        // Called after lastResumeTime is set, so the result is resume minus previous pause: paused
        // at 10,000 ms and resumed at 13,500 ms gives 3,500, which is at least 2,000 and
        // increments the counter. On the first resume lastPauseTime is -1, so the result is the
        // current time plus one and always counts.
        if (getForegroundDuration() >= 2000L) {
            preferences.incrementForegroundsCounter();
        }
        preferences.setFirstShow(false);
        appboyManager.registerInAppMessages(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records once per concrete subclass that this screen has been started.
        if (!preferences.isClassFlagSet(getClass())) {
            preferences.setClassFlag(getClass(), true);
        }
        // When openSession returns true, restoreNeeded is set for subclasses to act on.
        if (this.appboyManager.openSession(this)) {
            restoreNeeded = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        appboyManager.closeSession(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The up button shown by onCreate simply finishes this activity instead of navigating to a
        // parent.
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static long getForegroundDuration() {
        // While paused (resume older than pause) this returns the time elapsed since the pause;
        // otherwise the gap between the last pause and the last resume.
        return lastResumeTime >= lastPauseTime ? lastResumeTime - lastPauseTime : System
                .currentTimeMillis()
                - lastPauseTime;
    }

    protected void setClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // Default for views wired through setClickListeners; subclasses override to handle their
        // own ids, and anything unhandled is only logged.
        FileLogger.logWarn(logTag, "not handled onClick event, view id = " + view.getId()
                + ", view = " + view + ", class = " + getClass().getSimpleName());
    }

    /**
     * Shows a logged out dialog.
     */
    protected void showLoggedOutDialog() {
        DialogUtils.showDialog(this, GenericDialogFragment.newInstance(
                R.string.android_you_have_been_logged_out_header,
                R.string.android_you_have_been_logged_out_body, null));
    }

    public void showErrorDialog(int errorCode) {
        showErrorDialog(errorCode, (DialogInterface.OnDismissListener) null);
    }

    public void showErrorDialog(int errorCode, DialogInterface.OnDismissListener listener) {
        showDialog(errorCode, R.string.android_error_client, listener);
    }

    public void showDialogWithTitle(int errorCode, int errorConnectivityText) {
        showDialog(errorCode, errorConnectivityText, null);
    }

    public void showDialog(int errorCode, int errorConnectivityText,
            DialogInterface.OnDismissListener listener) {
        // The title comes from the error code alone; the message uses the error code, the given
        // fallback text and the USE_CAR_STRINGS flag.
        DialogUtils.showDialog(
                this,
                GenericDialogFragment.newInstance(ErrorCodesUtils.getErrorTitle(errorCode),
                        ErrorCodesUtils.getErrorMessage(errorCode, errorConnectivityText,
                                featureFlagsManager.isEnabled(FeaturesFlagsManager.FlagId.USE_CAR_STRINGS)), listener));
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int viewId) {
        // The cast is unchecked, so asking for the wrong view type fails with a ClassCastException
        // at the caller's assignment.
        return (T) ViewUtils.findActivityView(this, viewId);
    }

    protected CityConfig getCityConfig() {
        return CityRegistry.forApplication(application);
    }
    
    /**
     * Handle a potential redirect intent carried as an extra.
     * 
     * @return <code>true</code> if the intent carried a redirect intent
     */
    protected boolean handleRedirect(final Intent intent) {
        // Stays null when the extra is missing or is not an Intent; the catch swallows the failed
        // cast.
        Intent nextIntent = null;
        try {
            final Parcelable intentParcel = intent
                    .getParcelableExtra("com.renmelia.consumer.key_redirect_intent");
            nextIntent = (Intent) intentParcel;
        } catch (Exception e) {
        }

        FileLogger.logDebug(getClass().getSimpleName(),
                "Redirect to " + ComponentUtils.getComponentClassName(nextIntent));

        // Removed so the same redirect is not picked up again when this intent is handled later.
        intent.removeExtra("com.renmelia.consumer.key_redirect_intent");

        final Intent pendingIntent = nextIntent != null ? nextIntent : null;
        // A null here clears any redirect kept from earlier, so only the latest intent's redirect
        // survives.
        application.setPendingIntent(pendingIntent);

        return nextIntent != null;
    }

    protected boolean resumePendingIntent() {
        // Check for a retained redirect.
        final Intent pendingIntent = application.getPendingIntent();
        application.setPendingIntent(null);

        if (pendingIntent != null) {
            // The link that kept the redirect is done with, or home would open it a second time.
            DeepLink.fromUri(null).clearPersisted(this);
            // Only ProfileActivity targets are started, and only when signed in.
            // The method still returns true for a retained intent that is dropped.
            if (ComponentUtils.isComponentOf(pendingIntent, ProfileActivity.class)
                    && preferences.isLoggedIn()) {
                startActivity(pendingIntent);
            }
        }

        return pendingIntent != null;
    }
    
    @Override
    @CallSuper
    public void onLocation(Location location) {
        // Marked CallSuper: overrides must call this so the last location is saved and the city
        // check runs.
        application.saveLocation(location);
        cityChangeHandler.checkCityChanged(location);
    }
    
    protected void startLocationUpdates() {
        // Cancels any stop scheduled by an earlier onPause so it cannot remove the listener that
        // is being added.
        cancelStopLocationUpdates();
        // Asks for updates every 5000 ms with this activity as the callback.
        application.getLocationProvider().addListener(5000L, this);
    }
    
    protected void stopLocationUpdates() {
        application.getLocationProvider().removeListener(this);
    }
    
    protected void scheduleStopLocationUpdates(final long msTimeout) {
        // A second call before the first fires adds another message; cancelStopLocationUpdates
        // removes all of them by the what code.
        idleHandler.sendEmptyMessageDelayed(MSG_STOP_LOCATION_UPDATES, msTimeout);
    }
    
    protected void cancelStopLocationUpdates() {
        idleHandler.removeMessages(MSG_STOP_LOCATION_UPDATES);
    }

    private final static class ActivityHandler extends WeakHandler<BaseActivity> {

        public ActivityHandler(final BaseActivity mgr) {
            super(mgr);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_STOP_LOCATION_UPDATES:
                // The target is held weakly, so it is null if the activity was already collected,
                // and then nothing is stopped.
                final BaseActivity mgr = getTarget();
                if (mgr != null) {
                    mgr.stopLocationUpdates();
                }
                break;
            }
        }
    }
}
