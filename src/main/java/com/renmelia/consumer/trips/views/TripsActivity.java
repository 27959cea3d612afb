/*
 * Shows the user's trips in swipeable tabs: an upcoming tab only when prebooking is enabled, then
 * a past tab. The same flag hides the tab strip when only the past tab exists. The adapter builds
 * its tab list once when constructed, so a flag change shows only after the activity is created
 * again.
 */
package com.renmelia.consumer.trips.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.renmelia.animations.ZoomOutPageTransformer;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.control.FeaturesFlagsManager;

import java.util.ArrayList;
import java.util.List;

public class TripsActivity extends BaseActivity {

	private ViewPager pager;

	private PagerSlidingTabStrip tabStrip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trips_layout);
		getSupportActionBar().setTitle(R.string.trips);

		pager = findView(R.id.view_pager);
		tabStrip = findView(R.id.tabs_strip);

		pager.setAdapter(new TripsPagerAdapter(getSupportFragmentManager()));
		pager.setPageTransformer(true, new ZoomOutPageTransformer());

		tabStrip.setViewPager(pager);
		// With prebooking off there is a single tab, so the strip is hidden.
		tabStrip.setVisibility(featureFlagsManager.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PREBOOKING) ? View.VISIBLE : View.GONE);
	}

	private class TripsPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.c {

		/**
		 * Pairs a tab's title resource with the fragment that tab shows.
		 */
		private class TabInfo {
			private final int titleResId;
			private final Fragment fragment;

			private TabInfo(int titleResId, Fragment fragment) {
				this.titleResId = titleResId;
				this.fragment = fragment;
			}

			public Fragment getFragment() {
				return fragment;
			}

			public int getTitleResId() {
				return titleResId;
			}
		}

		/**
		 * Capacity 2 matches the most tabs addTabs can add.
		 */
		private List<TabInfo> tabs = new ArrayList<TabInfo>(2);

		public TripsPagerAdapter(final FragmentManager manager) {
			super(manager);

			addTabs();

		}

		/**
		 * Order sets positions: upcoming, when present, is position 0 and past follows it.
		 */
		private void addTabs() {
			if (featureFlagsManager.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PREBOOKING)) {
				tabs.add(new TabInfo(R.string.upcoming, new UpcomingTripsFragment()));
			}

			tabs.add(new TabInfo(R.string.past, new PastTripsFragment()));
		}

		@Override
		public View a(final ViewGroup container, final int position) {
			// Each tab's view shows its page title in upper case, so a title "Past" appears as
			// "PAST".
			View view = getLayoutInflater().inflate(R.layout.tab_trip_layout, container, false);
			((TextView)view.findViewById(R.id.textview_trip_type)).setText(getPageTitle(position).toString().toUpperCase());
			return view;
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public Fragment getItem(final int position) {
			// Returns the fragment instance created in addTabs for that position.
			return tabs.get(position).getFragment();
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			return getString(tabs.get(position).getTitleResId());
		}
	}

}
