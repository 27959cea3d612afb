/*
 * Debug screen for pricing. Each control reads its current value from the shared store when the
 * view is built and writes every user change straight back, so the store holds the state rather
 * than the fragment. Three checkboxes map to boolean fake-data flags. A spinner maps to an integer
 * mode for fake fare estimates, and the position chosen in its list is the value saved. Feature
 * flag spinners from the base class are added last, under the layout root.
 */
package com.renmelia.consumer.fragments.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.renmelia.consumer.R;
import com.renmelia.consumer.utils.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public class DebugPricingFragment extends BaseDebugFragment {

	private CheckBox fakeDmfCheckBox;
	private CheckBox fakeHailoFeesCheckBox;
    private Spinner fareEstimatesSpinner;

    @Override
	protected DebugUtils.DebugCategory getDebugCategory() {
		return DebugUtils.DebugCategory.PRICING;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.debug_pricing_fragment_layout, container, false);

		fakeDmfCheckBox = (CheckBox) findView(v, R.id.checkbox_fake_dmf);
		// The checked state is applied before the listener is attached, so restoring the stored
		// value does not trigger a write back to the store.
		fakeDmfCheckBox.setChecked(store.isDebugFakeDmf());
		fakeDmfCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				store.setDebugFakeDmf(isChecked);
			}
		});

		fakeHailoFeesCheckBox = (CheckBox) findView(v, R.id.checkbox_fake_hailo_fees);
		fakeHailoFeesCheckBox.setChecked(store.isDebugFakeServiceFees());
		fakeHailoFeesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				store.setDebugFakeServiceFees(isChecked);
			}
		});

		CheckBox fakeAirportFaresCheckBox = (CheckBox) findView(v, R.id.checkbox_fake_airport_fares);
		fakeAirportFaresCheckBox.setChecked(store.isDebugFakeAirportFares());
		fakeAirportFaresCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				store.setDebugFakeAirportFares(isChecked);
			}
		});

        fareEstimatesSpinner = (Spinner) findView(v, R.id.spinner_fake_fare_estimates);
        // This must run after the spinner is looked up, since setup works on the field.
        setupFareEstimatesSpinner();

		addFeatureFlagSpinnersById(v, R.id.debug_root, null);

		return v;
	}

    private void setupFareEstimatesSpinner() {
        // The list order is the stored value: position 0 means off and position 4 means random.
        // Inserting or reordering entries changes what previously saved integers mean.
        final List<String> items = new ArrayList<String>(5);
        items.add("Fake Fare Estimates: Off");
        items.add("Fake Fare Estimates: All Fail");
        items.add("Fake Fare Estimates: Some Fail");
        items.add("Fake Fare Estimates: All Success");
        items.add("Fake Fare Estimates: Random");
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fareEstimatesSpinner.setAdapter(adapter);
        // The saved integer is used directly as the list position; for example, a stored 2 shows
        // "Some Fail".
        fareEstimatesSpinner.setSelection(store.getDebugFakeFareEstimates());
        fareEstimatesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves the raw position, which is the same number setSelection reads back the
                // next time this screen is built.
                store.setDebugFakeFareEstimates(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
