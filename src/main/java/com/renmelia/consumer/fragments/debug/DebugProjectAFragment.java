/*
 * Debug screen that lets a tester force the job service type and toggle a fake car colour/make
 * photo, persisting both through the shared store. Both controls are built but hidden, so only the
 * feature flag spinners added under the views layout are shown. The service type spinner keeps two
 * parallel lists, display labels and stored values, which share indexes so that a chosen position
 * maps directly to the string saved.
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
import com.renmelia.consumer.entities.ServiceTypeSpec;
import com.renmelia.consumer.utils.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public class DebugProjectAFragment extends BaseDebugFragment {

	private Spinner jobServiceTypeSpinner;
	private CheckBox carColorMakePhotoCheckBox;

	@Override
	protected DebugUtils.DebugCategory getDebugCategory() {
		return DebugUtils.DebugCategory.PROJECT_A;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.debug_project_a_fragment_layout, container, false);

		jobServiceTypeSpinner = (Spinner) findView(v, R.id.spinner_fake_job_service_type);
		carColorMakePhotoCheckBox = (CheckBox) v.findViewById(R.id.checkbox_fake_car_color_make_photo);
		carColorMakePhotoCheckBox.setChecked(store.isDebugFakeCarColorMakePhoto());
		carColorMakePhotoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				store.setDebugFakeCarColorMakePhoto(isChecked);
			}
		});

		setupServiceTypeSpinner();

		// Both controls are set up but kept hidden
		jobServiceTypeSpinner.setVisibility(View.GONE);
		carColorMakePhotoCheckBox.setVisibility(View.GONE);

		addFeatureFlagSpinners(v.findViewById(R.id.views_layout), null);

		return v;
	}

	private void setupServiceTypeSpinner() {
		// The capacity is the number of valid types plus the two fixed leading entries.
		final List<String> items = new ArrayList<String>(ServiceTypeSpec.validTypes.size() + 2);
		final List<String> serviceTypes = new ArrayList<String>(ServiceTypeSpec.validTypes.size() + 2);

		// Index 0 pairs with an empty string meaning no override, and index 1 pairs with a value
		// outside the valid set. Every valid type follows, in its iteration order.
		items.add("Fake job_service_type: NO override");
		serviceTypes.add("");
		items.add("Fake job_service_type: \"bonkers\"");
		serviceTypes.add("bonkers");

		for (final String type : ServiceTypeSpec.validTypes) {
			items.add("Fake job_service_type: \"" + type + "\"");
			serviceTypes.add(type);
		}
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		jobServiceTypeSpinner.setAdapter(adapter);

		// indexOf returns -1 when the stored value is not in the list, and max clamps that to 0,
		// the no-override entry. For example, a stored "bonkers" gives 1 and an unknown value
		// gives 0. If a value appears twice, the first index wins.
		int selectedIndex = serviceTypes.indexOf(store.getDebugFakeJobServiceType());
		selectedIndex = Math.max(0, selectedIndex);
		jobServiceTypeSpinner.setSelection(selectedIndex);
		jobServiceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
				// The position indexes the value list, not the labels, so the store receives ""
				// for no override rather than the label text.
				store.setDebugFakeJobServiceType(serviceTypes.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}
}
