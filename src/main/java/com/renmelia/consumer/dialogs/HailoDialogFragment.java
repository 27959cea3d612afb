/*
 * Base for the app's dialogs. It caches application services on attach, inflates the subclass
 * layout, removes the window title, asks for a redraw after resume, and keeps show from failing
 * when its commit throws. Subclasses supply getLayoutResId and read app, store, state,
 * featureFlags and broadcastManager, which are set only once onAttach has run.
 */
package com.renmelia.consumer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.persistence.CustomerPreferences;

public abstract class HailoDialogFragment extends DialogFragment {

    private static final String TAG = HailoDialogFragment.class.getSimpleName();

    protected abstract int getLayoutResId();
    protected HailoApplication app;
    protected CustomerPreferences store;
    protected StateData state;
    protected FeaturesFlagsManager featureFlags;
    protected LocalBroadcastManager broadcastManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (HailoApplication) activity.getApplication();
        store = app.getSettings();
        state = app.getStateManager().getStateData();
        featureFlags = app.getFeatureFlags();
        broadcastManager = app.getBroadcastManager();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Zero means no layout, so the default DialogFragment view is used; otherwise the layout
        // is inflated with container as its parent.
        return getLayoutResId() == 0 ? super.onCreateView(inflater, container, savedInstanceState) : inflater.inflate(getLayoutResId(), container);
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
       final Dialog answer =  super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, so this happens right after the
        // dialog is created.
        answer.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return answer;
    }

    // Forces a redraw of a view that is not reported visible after resuming
    @Override
    public void onResume() {
        super.onResume();
        // Acts only when the fragment has a view but reports that it is not visible.
        if (!isVisible() && null != getView()) {
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the posted task runs, because the fragment may be
                    // detached or paused before then.
                    if (isAdded() && isResumed() && null != getView()) {
                        getView().postInvalidate();
                    }
                }
            });
        }
    }
    
    @Override
    public void show(final FragmentManager manager, final String tag) {
        // If the normal show throws, for example after state has been saved, the fragment is added
        // instead in a transaction that allows state loss.
        try {
            super.show(manager, tag);
        } catch (final Exception fallback) {
            final FragmentTransaction layoutTransaction = manager.beginTransaction();
            layoutTransaction.add(this, tag);
            layoutTransaction.commitAllowingStateLoss();
        }
    }

}
