/*
 * Shows a service-unavailable screen with the current city's icon; its Retry button simply closes
 * the screen.
 */
package com.renmelia.consumer.activities;

import android.os.Bundle;
import android.widget.ImageView;

import com.renmelia.consumer.R;

public class OverCapacityActivity extends SubmitActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.service_unavailable_layout);

		ImageView img = (ImageView) this.findViewById(R.id.imageview_multi);
		img.setImageResource(getCityConfig().getMultiBartyIconResId());

		getSupportActionBar().setTitle(R.string.application_name);
		setSubmitLabel(R.string.retry);
	}

	@Override
	protected void onSubmit() {
		// Finishing returns the user to whichever screen started this one.
		finish();
	}
}
