/*
 * Lets the user describe a lost item and sends it as a lost-property feedback request, optionally
 * offering a direct call to the driver of a recent trip. When the intent carries a reference, a
 * background trip load fills `trip` and may reveal the call option. Send is enabled only while the
 * note has text. On submit, a background task builds the body, then a FeedbackTask tagged with
 * this instance's broadcast action is sent and a progress dialog shown. errorReceiver, registered
 * in onCreate and unregistered in onDestroy, dismisses that dialog and either opens
 * LostItemDoneActivity on code 0 or shows an error.
 */
package com.renmelia.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.persistence.TripStore2;
import com.renmelia.consumer.services.requests.FeedbackTask;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.PhoneHelper;

public class LostItemActivity extends SubmitActivity {

	private View callDriverButton;
	private RelativeLayout callDriverLayout;
	private EditText noteField;
	private TextView driverNameView;

	private String reference;
	private Trip trip;

	/**
	 * Unique per activity instance, so errorReceiver only hears the result of the FeedbackTask
	 * this screen started.
	 */
	private final String broadcastAction = UniqueIdGenerator
			.generateId();
	private BroadcastReceiver errorReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// -1 is the fallback when the extra is absent, so a broadcast without a code takes the
			// error path.
			int errorCode = intent.getIntExtra(
					"com.renmelia.consumer.broadcast.broadcast_error_key", -1);

			DialogUtils.dismissDialog(LostItemActivity.this,
					"dialog_working");

			// Code 0 is success: the report is tracked, the done screen opened, and this form
			// finished so Back does not return to it.
			if (errorCode == 0) {
				MixpanelTracker.trackLostItemReported(application, trip);

				startActivity(new Intent(LostItemActivity.this,
						LostItemDoneActivity.class));
				finish();
			} else {
				showErrorDialog(errorCode);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lost_item_layout);

		getSupportActionBar().setTitle(R.string.lost_item);
		setSubmitLabel(R.string.send);
		setSubmitEnabled(false);

		callDriverLayout = (RelativeLayout) findView(R.id.layout_call_driver);
		driverNameView = (TextView) findView(R.id.textview_driver_name);

		callDriverButton = findView(R.id.button_call_driver);
		callDriverButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callDriver();
			}
		});

		noteField = (EditText) findView(R.id.edittext_note);
		noteField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Nothing
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Enabled by any non-empty text; the note is not trimmed, so spaces alone also
				// enable Send.
				setSubmitEnabled(s.length() > 0);
			}
		});

		reference = getIntent().getStringExtra("extra_key_reference");
		// Without a reference no trip is loaded, so the call option stays hidden and the body is
		// built with a null reference.
		if (reference == null) {
			trip = null;
		} else {
			TripStore2.TripLoaderTask tripTask = new TripStore2.TripLoaderTask(application, reference) {

				@Override
				protected void onPostExecute(Trip newTrip) {
					// A null load result leaves trip null and the call option as hidden by the
					// check below.
					if (newTrip != null) {
						trip = newTrip;

						showDriverDetails(newTrip);
					}
				}
			};
			tripTask.execute();
		}

		// Hides the call option while no trip is set. onPostExecute repeats this check once a trip
		// arrives.
		showDriverDetails(trip);

		broadcastManager.registerReceiver(errorReceiver, new IntentFilter(
				broadcastAction));
	}

	@Override
	protected void onDestroy() {
		broadcastManager.unregisterReceiver(errorReceiver);
		super.onDestroy();
	}

	// Offers a direct call to the driver for trips that ended within the last hour.
	private void showDriverDetails(Trip newTrip) {
		// The trip time must lie in the past and within 3,600,000 ms; e.g. a trip 30 minutes ago
		// passes, one 90 minutes ago or in the future fails. A driver name and phone are also
		// required.
		if ((newTrip != null) && (newTrip.getTimestamp() < System
				.currentTimeMillis())
				&& (newTrip.getTimestamp() > (System.currentTimeMillis() - 3600000L))
				&& (newTrip.getLocalizedDriverName(application) != null)
				&& (newTrip.getDriverPhone() != null)) {
			callDriverLayout.setVisibility(View.VISIBLE);
			driverNameView.setText(newTrip
					.getLocalizedDriverName(application));
			noteField.setHint(R.string.or_send_us_a_description);
		} else {
			callDriverLayout.setVisibility(View.GONE);
			noteField.setHint(R.string.send_us_a_description);
		}
	}

	private void callDriver() {
		// Passes the driver phone together with the trip reference and service type to
		// PhoneHelper.
		PhoneHelper.placeCall(this, trip.getDriverPhone(),
				trip.getReference(), trip.getServiceType());
	}

	@Override
	protected void onSubmit() {
		// Read on the UI thread before the task starts, since doInBackground must not touch views.
		final String note = noteField.getEditableText().toString();

		AsyncTask<Void, Void, String> lostTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// The body is built off the UI thread; sending and the dialog happen in
				// onPostExecute back on the UI thread.
				return buildBody(params);
			}

			@Override
			protected void onPostExecute(String body) {
				sendFeedback(body);
			}

			protected String buildBody(Void... params) {
				String info = AppUtils.buildLostPropertyInfo(application,
						reference);

				// Body layout: trip info, a newline, the note, then an "AB Tests" header and the
				// experiments summary.
				StringBuffer feedback = new StringBuffer(info);
				feedback.append("\n");
				feedback.append(note);

				// Add AB Tests
				feedback.append("\nAB Tests: \n");
				feedback.append(application.getAbTestManager().getExperimentsSummary());

				return feedback.toString();
			}

			protected void sendFeedback(String feedback) {
				// Marked as lost property with the reference as job id, which is null when the
				// screen was opened without one.
				FeedbackTask.FeedbackTaskBuilder builder = FeedbackTask.FeedbackTaskBuilder.create(
						application, broadcastAction).setFeedback(feedback)
						.setLostProperty(true).setJobId(reference);

				FeedbackTask requestFeedback = builder.build();
				requestFeedback.execute();

				// Tagged "dialog_working", the same tag errorReceiver uses to dismiss it when the
				// result arrives.
				DialogFragment workingDialog = ProgressDialogFragment
						.newInstance(getString(R.string.android_processing),
								true, false,

								null);
				DialogUtils.showDialog(LostItemActivity.this, workingDialog,
						"dialog_working");
			}
		};
		lostTask.execute();
	}
}
