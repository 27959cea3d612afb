/*
 * Builds a scrolling debug tab in code: one button that starts DebugABTestsConfigActivity, then
 * flag spinners for several debug categories. It calls the base spinner builder once for its own
 * category and once for each entry of OTHER_CATEGORIES. Each of those calls appends at the end of
 * the layout, so the groups appear in the order of the calls.
 */
package com.renmelia.consumer.fragments.debug;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renmelia.consumer.activities.DebugABTestsConfigActivity;
import com.renmelia.consumer.utils.DebugUtils;
import com.renmelia.consumer.utils.DebugUtils.DebugCategory;

/**
 * Debug tab for what has no tab of its own: a button that opens the running A/B test
 * configuration, and the flag spinners of the experiments, prebook, in-app payment, business
 * account, expenses and geocoding categories.
 */
public class DebugOtherFragment extends BaseDebugFragment {

    /**
     * Categories shown here besides EXPERIMENTS, in display order. A category with no
     * debug-visible flag that has a pref key adds no rows.
     */
    private static final DebugCategory[] OTHER_CATEGORIES = {
            DebugCategory.PREBOOK, DebugCategory.PWH, DebugCategory.H4B,
            DebugCategory.CONCUR, DebugCategory.GEOCODING_ADDRESSES,
    };

    @Override
    protected DebugUtils.DebugCategory getDebugCategory() {
        return DebugUtils.DebugCategory.EXPERIMENTS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        final Button abTestsButton = new Button(getActivity());
        abTestsButton.setText("A/B tests - current config");
        abTestsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), DebugABTestsConfigActivity.class));
            }
        });
        layout.addView(abTestsButton);

        // EXPERIMENTS spinners come first, straight after the button, because after is null and
        // each call appends.
        addFeatureFlagSpinners(layout, null);
        for (DebugCategory category : OTHER_CATEGORIES) {
            // Passing the category explicitly bypasses getDebugCategory, so one tab can hold
            // several categories.
            addFeatureFlagSpinners(layout, null, category);
        }

        final ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(layout);
        return scrollView;
    }
}
