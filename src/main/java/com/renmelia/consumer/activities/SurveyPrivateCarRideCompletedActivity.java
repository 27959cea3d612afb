/*
 * Post-ride feedback screen: it shows the rating from the intent as stars, lets the user toggle
 * four issue tags and type a note. On submit it reports the answers to analytics and starts
 * FeedbackTask2, then closes. Submit is enabled only once the note has text, but sending also
 * needs at least one toggled tag; without one the screen just closes. Tag states and the time
 * first shown survive recreation, and on resume the screen closes once twelve hours have passed
 * since it was first shown. Closing without sending is tracked as a skip with the service type.
 */
package com.renmelia.consumer.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.services.requests.FeedbackTask2;
import com.renmelia.consumer.utils.AppUtils;

/**
 * Post-ride rating/feedback survey to be shown to the user for private car
 * orders at completion of the ride.
 */
public class SurveyPrivateCarRideCompletedActivity extends SubmitActivity {

	private TextView carQualityView, professionalismView, timingsView, fareView;
	private EditText noteInput;
	private LinearLayout starsLayout;

	private long timeShown;
	private String jobId;
	private int rating;
	private boolean trackSkip = true;
	private String serviceType;

	/**
	 * Shared by all four tag views; each view's selected flag is the only record of that answer,
	 * read back in onSubmit and onSaveInstanceState.
	 */
	private View.OnClickListener toggleListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			v.setSelected(!v.isSelected());
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.survey_private_car_ride_completed_layout);

		getSupportActionBar().setTitle(R.string.survey_help_us_improve);

		// A missing rating reads as 0 and is still drawn and sent.
		rating = getIntent().getIntExtra("extra_key_rating", 0);
		jobId = getIntent().getStringExtra("extra_key_job_id");
		serviceType = getIntent().getStringExtra("extra_key_service_type");
		// Both a null and an empty service type fall back to "regular" for analytics.
		if (TextUtils.isEmpty(serviceType)) {
			serviceType = "regular";
		}

		starsLayout = (LinearLayout) findView(R.id.layout_stars);
		AppUtils.showRating(rating, starsLayout, R.drawable.icon_survey_star_grey,
				R.drawable.icon_survey_star_grey, R.drawable.icon_survey_star_gold);

		noteInput = (EditText) findView(R.id.edittext_optional_note);
		noteInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count,
					final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before,
					final int count) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				updateSubmitState();
			}
		});

		carQualityView = (TextView) findView(R.id.text_response_car_quality);
		carQualityView.setOnClickListener(toggleListener);
		professionalismView = (TextView) findView(R.id.text_response_car_professionalism);
		professionalismView.setOnClickListener(toggleListener);
		timingsView = (TextView) findView(R.id.text_response_car_timings);
		timingsView.setOnClickListener(toggleListener);
		fareView = (TextView) findView(R.id.text_response_car_fare);
		fareView.setOnClickListener(toggleListener);

		// Tag states are restored by hand because they live only in each view's selected flag.
		if (savedInstanceState != null) {
			carQualityView.setSelected(savedInstanceState
					.getBoolean("save_key_is_selected_car_quality"));
			professionalismView.setSelected(savedInstanceState
					.getBoolean("save_key_is_selected_professionalism"));
			timingsView
					.setSelected(savedInstanceState.getBoolean("save_key_is_selected_timings"));
			fareView.setSelected(savedInstanceState.getBoolean("save_key_is_selected_fare"));
			// timeShown is kept in seconds; a missing key falls back to now, which restarts the
			// expiry window.
			timeShown = savedInstanceState.getLong("save_key_time_shown",
					System.currentTimeMillis() / 1000L);
		} else {
			timeShown = System.currentTimeMillis() / 1000L;
		}

		// Sets the initial submit state, disabled unless the note already holds text.
		updateSubmitState();
	}

	private void updateSubmitState() {
		// Uses the untrimmed length, so a note of only spaces enables submit even though getNote
		// trims it to an empty string when sent.
		setSubmitEnabled(noteInput.getText().toString().length() > 0);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("save_key_is_selected_car_quality", carQualityView.isSelected());
		outState.putBoolean("save_key_is_selected_professionalism", professionalismView.isSelected());
		outState.putBoolean("save_key_is_selected_timings", timingsView.isSelected());
		outState.putBoolean("save_key_is_selected_fare", fareView.isSelected());
		outState.putLong("save_key_time_shown", timeShown);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 43200 seconds is 12 hours: shown at t=1000 and resumed at t=44200, the difference is
		// 43200, which meets the limit, so the screen closes unsent and onPause tracks a skip.
		if ((System.currentTimeMillis() / 1000L) - timeShown >= 43200) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing() && trackSkip) {
			MixpanelTracker.track(application, "Private Car Post Ride Survey Skipped",
					MixpanelTracker.buildProperties("Service Type",
							serviceType));
		}
	}

	private String getNote() {
		return noteInput.getEditableText().toString().trim();
	}

	private boolean hasAnySelection() {
		return carQualityView.isSelected() || professionalismView.isSelected()
				|| timingsView.isSelected() || fareView.isSelected();
	}

	@Override
	protected void onSubmit() {
		// With no tag selected nothing is sent and trackSkip stays true, so the finish below is
		// tracked as a skip.
		if (hasAnySelection()) {
			final String note = getNote();
			MixpanelTracker
					.track(
							application,
							"Private Car Post Ride Survey Response",
							MixpanelTracker.buildSurveyProperties(serviceType,
									carQualityView.isSelected(),
									professionalismView.isSelected(),
									timingsView.isSelected(), fareView.isSelected(), rating, note));
			// Cleared before finish so that onPause does not also record a skip for a sent survey.
			trackSkip = false;
			new FeedbackTask2(application, "feedback.survey", jobId, carQualityView.isSelected(),
					professionalismView.isSelected(), timingsView.isSelected(),
					fareView.isSelected(), rating, note).execute();
		}
		finish();
	}

}
