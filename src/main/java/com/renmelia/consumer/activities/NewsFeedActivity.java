/*
 * Hosts the Appboy news feed fragment and clears its unread count when the screen is first
 * created.
 */
package com.renmelia.consumer.activities;

import android.os.Bundle;

import com.appboy.ui.AppboyFeedFragment;
import com.renmelia.consumer.R;

public class NewsFeedActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_feed_activity);
		// Only on first creation; after recreation the fragment manager restores the fragment, so
		// adding it again would duplicate it.
		if (savedInstanceState == null) {
			AppboyFeedFragment feedFragment = new AppboyFeedFragment();
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.root_home,
							feedFragment).commit();
			appboyManager.clearUnreadCount();
		}
	}
}
