/*
 * Hosts the upcoming trip fragment for the reference in the launching intent and offers a note
 * menu item that opens the note editor for that same reference.
 */
package com.renmelia.consumer.trips.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;

public class UpcomingTripActivity extends BaseActivity {

	private String referenceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container_layout);
		getSupportActionBar().setTitle(R.string.prebook);

		referenceId = getIntent().getStringExtra("extra_key_reference");

		// After re-creation the fragment manager restores the existing fragment, so adding here
		// again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, UpcomingTripFragment.newInstance(referenceId, false)).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_upcoming_trip, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = true;
		switch (item.getItemId()) {
			case R.id.menu_note:
				openNote();
				break;
			default:
				consume = super.onOptionsItemSelected(item);
				break;
		}
		return consume;
	}

	private void openNote(){
		Intent intent = new Intent(this, TripNoteActivity.class);
		// Uses the same extra key that the note screen reads its reference from.
		intent.putExtra("extra_key_reference", referenceId);
		startActivity(intent);
	}
}
