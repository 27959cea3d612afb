/*
 * Edits the note, reference and, when allowed, cost centre of one trip, identified by the
 * reference passed in the launching intent. onCreate fills the fields at once from the current
 * order, then again once the stored trip loads in the background, and showTrip decides which
 * source wins. onSubmit copies the entered values onto the live order when it is the same job,
 * writes them to the trip store and closes the screen. The trip and currencyCode fields are set
 * while showing and are read later by onSubmit and readCostCentre.
 */
package com.renmelia.consumer.trips.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.SubmitActivity;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.persistence.TripStore2;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.utils.CardUtils;
import com.renmelia.consumer.wallet.CostCentre;

import java.util.List;

public class TripNoteActivity extends SubmitActivity {

	private EditText referenceEditText;

	private EditText noteEditText;

	private Spinner costCentreSpinner;

	/**
	 * True only on a fresh start, not after a restore, so a late-arriving stored trip does not
	 * overwrite text the platform restored into the fields.
	 */
	private boolean initialLoad;

	private String reference;

	/**
	 * Holds the trip's city value, or the city config code when only the order is known, and is
	 * passed unchanged to the store on submit.
	 */
	private String currencyCode;

	private Trip trip;

	private boolean canChangeCostCentre;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_note_layout);
		getSupportActionBar().setTitle(R.string.note);
		setSubmitLabel(R.string.save);

		initialLoad = savedInstanceState == null;

		referenceEditText = findView(R.id.edittext_reference);
		noteEditText = findView(R.id.edittext_note);
		costCentreSpinner = findView(R.id.cost_centre_spinner);


		// readCostCentre checks the same flag to decide whether the submitted id comes from the
		// spinner or from the stored trip.
		canChangeCostCentre = getIntent().getBooleanExtra("extra_key_can_change_cost_centre", false);
		if(canChangeCostCentre){
			findView(R.id.cost_centre_section).setVisibility(View.VISIBLE);
			// Fills the spinner and preselects the order's current cost centre when it appears in
			// the list.
			populateCostCentres();
		} else {
			findView(R.id.cost_centre_section).setVisibility(View.GONE);
		}

		reference = getIntent().getStringExtra("extra_key_reference");

		// With no reference there is nothing to load, so trip stays null and showTrip falls back
		// to the current order alone.
		if(reference == null){
			trip = null;
		} else {
			// The loader runs in the background, so its result arrives after the showTrip call
			// below and the fields may be filled twice.
			new TripStore2.TripLoaderTask(application, reference) {

				@Override
				protected void onPostExecute(Trip result) {
					// A null result leaves the values taken from the order in place.
					if (result != null) {
						trip = result;
						showTrip(trip);
					}
				}

			}.execute();
		}

		// Runs at once with trip still null, so the fields show the current order's values until
		// the stored trip arrives.
		showTrip(trip);
	}

	private void populateCostCentres(){
		OrderDetails ride;
		if (stateMachine.isInState(new int[]{64, 128})) {
			ride = stateData.getOrderDetails();
		} else {
			ride = stateData.getOrderDetails();
		}

		// Cost centres come from the organisation of the card the order is paid with, found by id
		// among the account's cards.
		List<CostCentre> costCentreList = CardUtils.findCard(ride.getCardId(), preferences.getAccountDetails().getCards()).getOrganizationCostCentres();

		ArrayAdapter<CostCentre> adapter = new ArrayAdapter<CostCentre>(this, android.R.layout.simple_spinner_item, costCentreList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		costCentreSpinner.setAdapter(adapter);

		// An id not in the list gives -1, which leaves the spinner on its default item.
		int currentCostCentreIndex = findCostCentreIndex(ride.getCostCentreId(), costCentreList);
		if(currentCostCentreIndex >= 0){
			costCentreSpinner.setSelection(currentCostCentreIndex);
		}
	}

	/**
	 * Linear search by id using equals, returning the first match or -1 for no match or an empty
	 * list; for ids [a, b, c] and id "b" it returns 1.
	 */
	private int findCostCentreIndex(String id, List<CostCentre> centres){
		for(int i = 0; i < centres.size(); i++){
			if(centres.get(i).getId().equals(id)){
				return i;
			}
		}
		return -1;
	}

	private void showTrip(Trip item) {
		OrderDetails ride;
		if (stateMachine.isInState(new int[]{64, 128})) {
			ride = stateData.getOrderDetails();
		} else {
			ride = stateData.getOrderDetails();
		}

		if (item != null) {
			// During the ride its order holds the note and reference (onSubmit writes them there);
			// the row a ride-type change stored has neither and, loading late, blanked what was typed.
			if (initialLoad && (ride == null || !reference.equals(ride.getJobId()))) {
				setNoteText(item.getNote());
				setReferenceText(item.getNoteReference());
			}
			// Unlike the text, this value is taken from a stored trip every time one is shown,
			// whatever initialLoad is.
			currencyCode = item.getCity();
		} else if (ride != null) {
			// Without a stored trip, the open order supplies the text; when both are null the
			// fields and currencyCode stay untouched.
			setNoteText(ride.getNote());
			setReferenceText(ride.getReference());

			currencyCode = getCityConfig().getCityCode();
		}
	}

	private void setReferenceText(String text) {
		// Moving the cursor to the end of the new text lets the user keep typing after it.
		referenceEditText.setText(text);
		referenceEditText.setSelection(referenceEditText.getText().length());
	}

	private void setNoteText(String text) {
		noteEditText.setText(text);
		noteEditText.setSelection(noteEditText.getText().length());
	}

	@Override
	protected void onSubmit() {
		// Blank fields come back as null, so whitespace-only input clears the stored value.
		String note = readNote();
		String reference = readReference();
		String costCentre = readCostCentre();

		OrderDetails ride;
		if (stateMachine.isInState(new int[]{64, 128})) {
			ride = stateData.getOrderDetails();
		} else {
			ride = stateData.getOrderDetails();
		}


		// Here this.reference is the screen's trip reference while the local reference is the
		// typed text; the live order is changed only when it is the job being edited.
		if(ride != null && this.reference.equals(ride.getJobId())){
			ride.setReference(reference);
			ride.setNote(note);
			ride.setCostCentreId(costCentre);
		}

		// The screen's reference fills both id positions, followed by the city value, note, typed
		// reference and cost centre.
		application.getTripStore().updateJobNote(this.reference, this.reference, currencyCode, note, reference, costCentre);
		MixpanelTracker.trackTripNoteAdded(application, trip);
		finish();
	}

	@Nullable
	private String readReference() {
		String reference = referenceEditText.getText().toString();
		// Whitespace-only input such as "  " gives null, while other text is returned untrimmed.
		return reference.trim().length() == 0 ? null : reference;
	}

	@Nullable
	private String readNote() {
		String note = noteEditText.getText().toString();
		return note.trim().length() == 0 ? null : note;
	}

	@Nullable
	private String readCostCentre(){
		// The spinner's choice wins when it is shown; otherwise the stored trip's current id is
		// kept, and with neither the result is null.
		String costcentre = null;
		if(canChangeCostCentre){
			CostCentre selected = (CostCentre) costCentreSpinner.getSelectedItem();
			costcentre = selected.getId();
		} else if(trip != null){
			costcentre = trip.getCostCentreId();
		}
		return costcentre;
	}

}
