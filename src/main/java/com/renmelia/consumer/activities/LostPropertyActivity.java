/*
 * Entry screen for lost property that routes the user either to the trip list or straight to the
 * lost-item form.
 */
package com.renmelia.consumer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renmelia.consumer.R;
import com.renmelia.consumer.trips.views.TripListActivity;

public class LostPropertyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lost_property_layout);

		getSupportActionBar().setTitle(R.string.lost_property);
	}

	public void allTripsButtonClicked(View view) {
		startActivity(new Intent(this, TripListActivity.class));
	}

	public void contactSupportButtonClicked(View view) {
		// Opens LostItemActivity with no reference extra, so it starts without a trip and with the
		// call-driver option hidden.
		startActivity(new Intent(this, LostItemActivity.class));
	}

}
