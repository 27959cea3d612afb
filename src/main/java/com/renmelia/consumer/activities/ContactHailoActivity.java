/*
 * Help screen that sends each menu row to its destination screen and shows the app version plus
 * links to the terms and privacy pages. onCreate looks up the views, attaches menuClickListener to
 * the five rows and the tour button, and hands legalClickListener to ClickableTextHelper for the
 * two legal links. Both listeners switch on the clicked view's id. Only ids bound in onCreate
 * reach a case, and an unmatched id falls through the switch doing nothing.
 */
package com.renmelia.consumer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.ClickableTextHelper;
import com.renmelia.consumer.utils.WebviewLauncher;

public class ContactHailoActivity extends BaseActivity {

	private View tipsView;
	private View contactFeedbackView;
	private View helpQuestionsView;
	private View lostPropertyView;
	private View cancellationPolicyView;

	private Button tourButton;

	private TextView versionText;
	private TextView termsText;
	private TextView privacyText;

	/**
	 * Shared by all five menu rows and the tour button. The tips row opens the help tour with a
	 * bottom slide animation and logs no event, while every other case logs an analytics event.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.textview_hailo_tips:
				startActivity(HelpTourActivity.Builder.create(ContactHailoActivity.this)
						.setEnterAnim(R.anim.slide_in_from_bottom)
						.setExitAnim(R.anim.slide_out_to_bottom)
						.build());
				break;

			case R.id.textview_contact_hailo:
				// The feedback event records the login state and a fixed source of Help before the
				// message composer opens.
				MixpanelTracker.track(application, "About View Send Feedback", MixpanelTracker.buildProperties(
						"LoggedIn", preferences.isLoggedIn(),
						"Source", "Help"
				));
				startActivity(
						MessageComposerActivity.Builder.create(ContactHailoActivity.this)
						.setTitle(R.string.send_feedback)
						.setMessageHint(R.string.android_enter_your_feedback_here)
						.build()
				);
				break;
			case R.id.textview_help_questions:
				MixpanelTracker.track(application, "About View Help", MixpanelTracker.buildLoggedInProperties(preferences.isLoggedIn()));
				// The help page URL comes from the current city config, so it can differ per city.
				// The title extra is a string resource id, not text.
				startActivity(new Intent(
						ContactHailoActivity.this, WebviewActivity.class
				)
				.putExtra("extra_key_url", getCityConfig().getHelpUrl())
				.putExtra("extra_key_show_navigation_buttons", true)
				.putExtra("extra_key_activity_title", R.string.faq_long));
				break;

			case R.id.textview_lost_property:
				MixpanelTracker.track(application, "About View Lost Property", MixpanelTracker.buildLoggedInProperties(preferences.isLoggedIn()));
				startActivity(new Intent(
						ContactHailoActivity.this, LostPropertyActivity.class)
				);
				break;

			case R.id.textview_cancellation_policy:
				MixpanelTracker.track(application, "About View Cancellation Policy", MixpanelTracker.buildLoggedInProperties(preferences.isLoggedIn()));
				WebviewLauncher.openCancellationPolicy(ContactHailoActivity.this, getCityConfig());
				break;

			// The tour is started, the viewed flag set and the event logged before finish(), so
			// this help screen does not stay under the tour in the back stack.
			case R.id.button_tour:
				startActivity(TourActivity2.IntentBuilder.create(ContactHailoActivity.this).build());
				preferences.setHasViewedTour();
				MixpanelTracker.track(application, "View Quick Tour", MixpanelTracker.buildLoggedInProperties(preferences.isLoggedIn()));
				finish();
				break;
			}
		}

	};

	/**
	 * Given to ClickableTextHelper for both legal links. It only records which of the two links
	 * was tapped.
	 */
	private View.OnClickListener legalClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.textview_terms_and_conditions:
				MixpanelTracker.track(application, "About Terms and Conditions", null);
				break;

			case R.id.textview_privacy_policy:
				MixpanelTracker.track(application, "About Privacy Policy", null);
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_hailo_layout);

		getSupportActionBar().setTitle(R.string.help);

		tipsView = findView(R.id.textview_hailo_tips);
		contactFeedbackView = findView(R.id.textview_contact_hailo);
		helpQuestionsView = findView(R.id.textview_help_questions);
		lostPropertyView = findView(R.id.textview_lost_property);
		cancellationPolicyView = findView(R.id.textview_cancellation_policy);

		tourButton = (Button) findView(R.id.button_tour);
		versionText = (TextView) findView(R.id.textview_hailo_version);
		termsText = (TextView) findView(R.id.textview_terms_and_conditions);
		privacyText = (TextView) findView(R.id.textview_privacy_policy);

		tipsView.setOnClickListener(menuClickListener);
		contactFeedbackView.setOnClickListener(menuClickListener);
		helpQuestionsView.setOnClickListener(menuClickListener);
		lostPropertyView.setOnClickListener(menuClickListener);
		cancellationPolicyView.setOnClickListener(menuClickListener);

		tourButton.setOnClickListener(menuClickListener);

		// The version line is the resource prefix joined directly to the string AppUtils builds
		// from the effective app version. Any spacing between them must therefore live in the
		// resource.
		final String hailoVersionText = getResources().getString(R.string.android_hailo_version);

		final String localiseTaxiString = AppUtils.localiseDriverName(this, AppUtils.getEffectiveAppVersion(this));
		versionText.setText(hailoVersionText + localiseTaxiString);

		// The link targets come from the city config, so they change with the current city. Each
		// link passes its title resource and the shared legal listener.
		ClickableTextHelper.setClickableLink(
				this, termsText, this.getString(R.string.android_hailo_terms_conditions_link),
				getCityConfig().getTermsOfServiceLink(),
				R.string.hailo_terms_conditions_title,
				legalClickListener
		);

		ClickableTextHelper.setClickableLink(this, privacyText, this.getString(R.string.android_hailo_privacy_policy_link),
				getCityConfig().getPrivacyPolicyLink(),
				R.string.privacy_policy,
				legalClickListener
		);
	}

}
