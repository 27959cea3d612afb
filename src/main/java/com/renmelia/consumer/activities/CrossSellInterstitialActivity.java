/*
 * Full-screen cross-sell prompt whose icon and HTML text come from the current city's cross-sell
 * spec. Either button or the back key stores the opt-in value, marks the interstitial as seen and
 * logs two analytics events, and the screen then closes.
 */
package com.renmelia.consumer.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.entities.CrossSellSpec;

import org.json.JSONObject;

public class CrossSellInterstitialActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cross_sell_interstitial_layout);

		final Button yesButton = (Button) findView(R.id.button_sounds_good);
		final Button noButton = (Button) findView(R.id.button_no_thanks);

		final CrossSellSpec crossSellSpec = getCityConfig().getCrossSell();
		final ImageView iconView = (ImageView) findView(R.id.imageview_cross_sell_icons);
		iconView.setImageResource(crossSellSpec.getInterstitialIconResId());

		final TextView infoView = (TextView) findView(R.id.textview_info);
		//noinspection deprecation
		infoView.setText(Html.fromHtml(getString(crossSellSpec.getInterstitialTextResId())));

		// Both buttons are handed to setClickListeners, and clicks are handled by this activity's
		// onClick.
		setClickListeners(new View[] { yesButton, noButton });
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_no_thanks:
				recordOptIn(false);
				finish();
				break;

			case R.id.button_sounds_good:
				recordOptIn(true);
				finish();
				break;
		}
	}

	/**
	 * Back counts as opting out. The choice is recorded after super.onBackPressed() has started
	 * finishing the screen.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		recordOptIn(false);
	}

	/**
	 * Marks the prompt as seen for every answer, including back. The second event carries the
	 * chosen boolean under Value whichever way the user chose.
	 */
	private void recordOptIn(final boolean optedIn) {
		preferences.setCrossSellOptin(optedIn);
		preferences.setCrossSellInterstitialSeen(true);

		MixpanelTracker.track(application, optedIn ? "Cross-Sell Interstitial Opted In" : "Cross-Sell Interstitial Opted Out", null);
		JSONObject optinChangedProperties = MixpanelTracker.buildProperties("Value", optedIn);
		MixpanelTracker.track(application, "Cross-Sell Optin Changed", optinChangedProperties);
	}

}
