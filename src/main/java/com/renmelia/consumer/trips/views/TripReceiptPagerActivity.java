/*
 * Pages through receipts for the trip ids passed in the intent, opening on the selected one, and
 * applies menu actions to whichever receipt is showing. selectedId follows the visible page and is
 * what the lost item, note and delete actions use. Deleting first asks for confirmation, then
 * loads the trip, records an analytics event, removes it from the store and closes the screen.
 */
package com.renmelia.consumer.trips.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.activities.LostItemActivity;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.persistence.TripStore2;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.utils.DialogUtils;

import java.util.Arrays;

public class TripReceiptPagerActivity extends BaseActivity {

	private static final String TAG = TripReceiptPagerActivity.class.getSimpleName();

	private ViewPager pager;

	/**
	 * Ids in page order; the adapter creates one receipt fragment per id.
	 */
	private String[] tripIds;

	private String selectedId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trips_pager_layout);
		getSupportActionBar().setTitle(R.string.receipt);

		tripIds = getIntent().getStringArrayExtra("extra_key_ids");
		selectedId = getIntent().getStringExtra("extra_key_selected");

		pager = findView(R.id.pager);
		pager.setAdapter(new ReceiptPagerAdapter(getSupportFragmentManager(), tripIds));
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps selectedId in step with swipes so menu actions target the visible receipt.
				selectedId = tripIds[position];
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Opens at the selected id's position, for example ids [x, y, z] with y selected opens
		// page 1.
		pager.setCurrentItem(Arrays.asList(tripIds).indexOf(selectedId));

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_trip_receipt, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true, and any other item is left to the base class.
		boolean consume = true;
		switch (item.getItemId()) {
			case R.id.menu_lostproperty:
				openLostItem();
				break;
			case R.id.menu_note:
				openNote();
				break;
			case R.id.menu_delete:
				confirmDelete();
				break;
			default:
				consume = super.onOptionsItemSelected(item);
				break;
		}
		return consume;
	}

	private void openLostItem(){
		Intent intent = new Intent(this, LostItemActivity.class);
		intent.putExtra("extra_key_reference", selectedId);
		startActivity(intent);
	}

	private void confirmDelete(){

		DialogUtils.showDialog(this,
				GenericDialogFragment.newInstance(R.string.delete_trip, R.string.android_are_you_sure_delete, R.string.delete_trip, R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The trip is loaded first so the analytics event can describe it before
						// it is removed.
						new TripStore2.TripLoaderTask(application, selectedId) {

							@Override
							protected void onPostExecute(Trip trip) {
								// A trip that no longer loads is neither tracked nor removed, but
								// the screen still closes.
								if (trip != null) {
									MixpanelTracker.track(application,
											MixpanelTracker.getDeletedTripEvent(trip),
											MixpanelTracker.buildDeletedTripProperties(trip));
									application.getTripStore().removeTripsById(selectedId);
								}
								finish();
							}

						}.execute();
					}
				}, null, null));
	}

	private void openNote(){
		Intent intent = new Intent(this, TripNoteActivity.class);
		intent.putExtra("extra_key_reference", selectedId);
		startActivity(intent);
	}


	private class ReceiptPagerAdapter extends FragmentPagerAdapter {

		private final String[] tripIds;

		public ReceiptPagerAdapter(FragmentManager fm, final String[] tripIds) {
			super(fm);
			this.tripIds = tripIds;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when it has no fragment yet for the position.
			return TripReceiptFragment.newInstance(tripIds[position]);
		}

		@Override
		public int getCount() {
			return tripIds.length;
		}
	}
}
