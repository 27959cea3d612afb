package com.renmelia.consumer.fragments.debug;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.entities.FeatureFlagSpec;
import com.renmelia.consumer.fragments.BaseFragment;
import com.renmelia.consumer.utils.DebugUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the debug tabs. Each tab names its debug category and gets one spinner per feature flag
 * of that category that is debug-visible in this build. The spinner position is stored as the
 * flag's debug value, the one FeaturesFlagsManager.getSpecValue reads: 0 keeps the normal value;
 * for a boolean flag 1 forces it on and 2 off; for a flag with debug overrides, 1 + the index of
 * the chosen override.
 */
public abstract class BaseDebugFragment extends BaseFragment {

    protected abstract DebugUtils.DebugCategory getDebugCategory();

    /**
     * Adds the spinners to the view group with the given id inside root.
     */
    protected void addFeatureFlagSpinnersById(View root, int containerId, View after) {
        addFeatureFlagSpinners(findView(root, containerId), after);
    }

    /**
     * Adds the spinners of this tab's category to container, a ViewGroup, right after its child
     * after, or at the end when after is null.
     */
    protected void addFeatureFlagSpinners(View container, View after) {
        addFeatureFlagSpinners(container, after, getDebugCategory());
    }

    protected void addFeatureFlagSpinners(View container, View after, DebugUtils.DebugCategory category) {
        final ViewGroup group = (ViewGroup) container;
        int index = after == null ? group.getChildCount() : group.indexOfChild(after) + 1;
        for (final FeatureFlagSpec<?> spec : FeaturesFlagsManager.getFlagSpecs().values()) {
            if (spec.getDebugCategory() != category || !spec.isDebugVisible() || !spec.hasDebugPrefKey()) {
                continue;
            }
            final List<String> items = new ArrayList<String>();
            items.add(spec.getDebugLabel() + ": Default");
            if (spec.hasDebugOverrides()) {
                for (Object value : spec.getDebugOverrides()) {
                    items.add(spec.getDebugLabel() + ": " + value);
                }
            } else {
                items.add(spec.getDebugLabel() + ": ON");
                items.add(spec.getDebugLabel() + ": OFF");
            }
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            final Spinner spinner = new Spinner(getActivity());
            spinner.setAdapter(adapter);
            spinner.setSelection(Math.max(0, Math.min(featureFlags.getSpecValue(spec), items.size() - 1)));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    store.setIntValue(spec.getDebugPrefKey(), position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            group.addView(spinner, index++);
        }
    }
}
