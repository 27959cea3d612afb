/*
 * Base fragment that, in onCreate, copies the application's shared managers and state into
 * protected fields for subclasses. Those fields stay null until onCreate has run. Clicks go out
 * through an optional ClickListener, and dialogs go through the host BaseActivity. The host
 * activity's application must be a HailoApplication, or the cast in onCreate throws.
 */
package com.renmelia.consumer.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.AppboyManager;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.OrderStateMachine;
import com.renmelia.consumer.control.PricingManager;
import com.renmelia.consumer.control.SessionManager;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.Cache;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.trips.PreBookManager;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.utils.FileLogger;

public class BaseFragment extends Fragment {

    /**
     * Runtime class's simple name, so a subclass logs under its own name.
     */
    protected String tag;

    protected HailoApplication app;
    protected OrderStateMachine stateMachine;
    protected StateData stateData;
    protected CustomerPreferences store;
    protected Cache cache;
    protected FeaturesFlagsManager featureFlags;
    protected LocalBroadcastManager broadcastManager;
    protected AppboyManager appboyManager;
    protected SessionManager sessionManager;
    protected PricingManager pricingManager;
    protected PreBookManager preBookManager;
    protected ClickListener clickListener;

    public BaseFragment() {
        this.tag = this.getClass().getSimpleName();
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    /**
     * Reports a click without data.
     */
    protected void reportClick(int id) {
        reportClickWithData(id, null);
    }

    /**
     * Without a listener the click is logged as an error and dropped rather than thrown.
     */
    protected void reportClickWithData(int id, Object data) {
        if (clickListener != null) {
            clickListener.onClick(id, data);
        } else {
            FileLogger.logError(tag, "ERROR! Listener not set when reporting click ID = " + id + ", data = " + data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (HailoApplication) getActivity().getApplication();
        this.stateMachine = app.getStateManager();
        // Depends on stateMachine being assigned on the line before.
        this.stateData = this.stateMachine.getStateData();
        this.store = this.app.getSettings();
        this.cache = this.app.getCache();
        this.featureFlags = this.app.getFeatureFlags();
        this.broadcastManager = this.app.getBroadcastManager();
        this.appboyManager = this.app.getAppboyManager();
        this.sessionManager = this.app.getSessionManager();
        this.pricingManager = this.app.getPricingManager();
        this.preBookManager = this.app.getPreBookManager();
    }

    /**
     * Generic lookup, so callers get the view type they expect without casting.
     */
    protected <T extends View> T findView(View root, int id) {
        return ViewUtils.findViewIn(root, id);
    }

    protected CityConfig getCityConfig() {
        return CityRegistry.getCityConfig(app);
    }

    /**
     * Shows the dialog with no dismiss listener.
     */
    protected void showErrorDialog(int id) {
        showDialog(id, null);
    }

    /**
     * The host activity must be a BaseActivity, or the cast throws ClassCastException.
     */
    protected void showDialog(int id, DialogInterface.OnDismissListener dismissListener) {
        ((BaseActivity) getActivity()).showErrorDialog(id, dismissListener);
    }

    public interface ClickListener {
        void onClick(int id, Object data);
    }

}
