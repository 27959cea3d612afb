/*
 * Confirmation screen opened after a lost-item report succeeds, showing only its layout and title.
 */
package com.renmelia.consumer.activities;

import android.os.Bundle;

import com.renmelia.consumer.R;

public class LostItemDoneActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lost_item_done_layout);

		getSupportActionBar().setTitle(R.string.lost_item);
	}
}
