/*
 * Base for screens with a single submit action in the action bar: subclasses implement onSubmit
 * and adjust the action's enabled state, label, icon visibility and caps through the setters. Each
 * setter only stores its value and invalidates the options menu. onCreateOptionsMenu then
 * reapplies all four stored values whenever the menu is rebuilt, so changes must go through the
 * setters to survive a rebuild.
 */
package com.renmelia.consumer.activities;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.utils.ViewUtils;

public abstract class SubmitActivity extends BaseActivity {

    private boolean submitEnabled = true;
    /**
     * -1 means no label was set, and the layout's own text is kept.
     */
    private int submitLabelRes = -1;
    private int submitIconVisibility = View.VISIBLE;
    private boolean submitAllCaps = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_submit, menu);
        final View actionView = menu.findItem(R.id.submit).getActionView();
        // The listener does not check submitEnabled itself, which is why subclasses check their
        // own conditions again inside onSubmit.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onSubmit();
            }
        });
        // The enabled flag is set on the inner actionbar_submit_view, not on the action view that
        // holds the click listener.
        ViewUtils.findViewIn(actionView, R.id.actionbar_submit_view).setEnabled(submitEnabled);
        final TextView submitLabelView = (TextView) ViewUtils.findViewIn(actionView, R.id.submit_button_label);
        submitLabelView.setAllCaps(submitAllCaps);
        if (submitLabelRes >= 0) {
            submitLabelView.setText(submitLabelRes);
        }
        ViewUtils.findViewIn(actionView, R.id.submit_button_icon).setVisibility(submitIconVisibility);
        return true;
    }

    protected abstract void onSubmit();

    /**
     * Every setter follows the same pattern: store the value, then invalidate so
     * onCreateOptionsMenu runs again with it.
     */
    protected void setSubmitEnabled(final boolean enabled) {
        submitEnabled = enabled;
        supportInvalidateOptionsMenu();
    }

    protected void setSubmitLabel(@StringRes final int submitLabelRes) {
        this.submitLabelRes = submitLabelRes;
        supportInvalidateOptionsMenu();
    }

    protected void setSubmitIconVisibility(final int submitIconVisibility) {
        this.submitIconVisibility = submitIconVisibility;
        supportInvalidateOptionsMenu();
    }

    protected void setSubmitAllCaps(final boolean submitAllCaps) {
        this.submitAllCaps = submitAllCaps;
        supportInvalidateOptionsMenu();
    }
}
