/*
 * Composes a feedback or bug-report message and sends it through FeedbackTask. The nested Builder
 * packs a title, hints and a filter string into the launching intent. onCreate reads these to set
 * the title, hints and prefilled text and to decide whether the email field shows, while text
 * watchers and updateSubmitState keep Send enabled only when every visible field is filled.
 * onSubmit checks the email if shown, builds the body in the background and sends it with a
 * per-instance broadcast action. errorReceiver then dismisses the progress dialog and finishes on
 * code 0, or shows an error.
 */
package com.renmelia.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.services.requests.FeedbackTask;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.ValidationUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.utils.text.SimpleTextWatcher;
import com.renmelia.async.task.BackgroundTask;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.StringUtils;

public class MessageComposerActivity extends SubmitActivity {

	private final String broadcastAction = UniqueIdGenerator
			.generateId();
	private BroadcastReceiver errorReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int errorCode = intent.getIntExtra(
					"com.renmelia.consumer.broadcast.broadcast_error_key", -1);

			DialogUtils.dismissDialog(MessageComposerActivity.this,
					"progress_dialog");

			// On success a toast and tracking event precede finish, which closes the composer.
			if (errorCode == 0) {

				ViewUtils.showToastRes(MessageComposerActivity.this,
						R.string.we_will_be_in_touch);
				MixpanelTracker.track(application, "Send Feedback", null);

				finish();
			} else {
				showErrorDialog(errorCode);
			}
		}
	};

	private EditText emailField;

	private EditText feedbackField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message_composer);

		emailField = (EditText) findView(R.id.edittext_email);
		feedbackField = (EditText) findView(R.id.edittext_feedback);

		Intent intent = getIntent();

		if (intent.hasExtra("com.renmelia.consumer.activities.message.TITLE")) {
			getSupportActionBar().setTitle(
					intent.getStringExtra("com.renmelia.consumer.activities.message.TITLE"));
		} else {
			getSupportActionBar().setTitle(R.string.report_a_bug);
		}

		emailField.addTextChangedListener(new SimpleTextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start,
					int lengthBefore, int lengthAfter) {
				// An empty field disables Send at once; otherwise the full check runs because the
				// other field may still be empty.
				if (TextUtils.isEmpty(text)) {
					setSubmitEnabled(false);
				} else {
					updateSubmitState();
				}
			}
		});

		// Either extra forces the email field visible; the missing one reads as null.
		if (intent.hasExtra("com.renmelia.consumer.activities.message.HINT_EMAIL")
				|| intent.hasExtra("com.renmelia.consumer.activities.message.EMAIL")) {
			emailField.setVisibility(View.VISIBLE);

			emailField.setHint(intent
					.getStringExtra("com.renmelia.consumer.activities.message.HINT_EMAIL"));
			emailField.setText(intent
					.getStringExtra("com.renmelia.consumer.activities.message.EMAIL"));
		} else {
			// Without those extras the email field is shown only to logged-out users.
			emailField.setVisibility(preferences.isLoggedIn() ? View.GONE
					: View.VISIBLE);
		}

		if (intent.hasExtra("com.renmelia.consumer.activities.message.HINT_MESSAGE")
				|| intent.hasExtra("com.renmelia.consumer.activities.message.MESSAGE")) {
			feedbackField.setHint(intent
					.getStringExtra("com.renmelia.consumer.activities.message.HINT_MESSAGE"));
			feedbackField.setText(intent
					.getStringExtra("com.renmelia.consumer.activities.message.MESSAGE"));
		}

		// Added after the prefill, so setText above does not fire it; updateSubmitState below sets
		// the initial state instead.
		feedbackField.addTextChangedListener(new SimpleTextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start,
					int lengthBefore, int lengthAfter) {
				if (TextUtils.isEmpty(text)) {
					setSubmitEnabled(false);
				} else {
					updateSubmitState();
				}
			}
		});

		updateSubmitState();

		broadcastManager.registerReceiver(errorReceiver, new IntentFilter(broadcastAction));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		broadcastManager.unregisterReceiver(errorReceiver);
	}

	@Override
	protected void onSubmit() {
		final String email = emailField.getText().toString().trim();
		final String feedbackText = feedbackField.getText().toString();
		// Validate the entered email.
		if (emailField.isShown() && !StringUtils.matchesEmailPattern(email)) {
			ViewUtils.showToastRes(this,
					R.string.error_invalid_email_check);
			return;
		}

		new BackgroundTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// The filter string comes from the launching intent and is null when the Builder
				// did not set it.
				Intent intent = getIntent();

				StringBuilder sb = new StringBuilder(AppUtils.buildDebugInfo(
						application, intent
								.getStringExtra("com.renmelia.consumer.activities.message.FILTER_STRING")));

				// The email goes into the body only for logged-out users; it is still passed to
				// setEmail below either way.
				if (!preferences.isLoggedIn()) {
					sb.append("Email: ").append(email).append("\n");
				}

				sb.append(feedbackText);

				sb.append("\nAB Tests:\n").append(application.getAbTestManager().getExperimentsSummary());

				// The device log is appended last, after the message and AB test summary.
				sb.append("\nDevice log:\n").append(
						FileLogger.getLogs(256000));

				return sb.toString();
			}

			@Override
			protected void onPostExecute(String feedback) {
				super.onPostExecute(feedback);

				FeedbackTask.FeedbackTaskBuilder builder = FeedbackTask.FeedbackTaskBuilder.create(
						application, broadcastAction).setEmail(email)
						.setFeedback(feedback);

				FeedbackTask requestFeedback = builder.build();
				requestFeedback.execute();

				DialogFragment workingDialog = ProgressDialogFragment
						.newInstance(getString(R.string.android_processing),
								true, false,

								null);
				DialogUtils.showDialog(MessageComposerActivity.this,
						workingDialog, "progress_dialog");
			}
		}.execute();
	}

	private void updateSubmitState() {
		// With the email field visible both fields must be filled; otherwise only the message
		// counts.
		setSubmitEnabled(emailField.isShown() ? ValidationUtils
				.allFilled(emailField, feedbackField) : ValidationUtils
				.allFilled(feedbackField));
	}

	/**
	 * Collects extras for the launch intent; string resources are resolved immediately, so the
	 * intent carries text, not ids.
	 */
	public static class Builder {

		private final Context appContext;
		private final Bundle extras = new Bundle();

		private Builder(Context ctx) {
			// Keeps the application context, so the builder holds no reference to the calling
			// activity.
			appContext = ctx.getApplicationContext();
		}

		public static Builder create(Context ctx) {
			return new Builder(ctx);
		}

		public Builder setEmailHint(int resId) {
			extras.putString("com.renmelia.consumer.activities.message.HINT_EMAIL",
					appContext.getString(resId));
			return this;
		}

		public Builder setMessageHint(int resId) {
			extras.putString("com.renmelia.consumer.activities.message.HINT_MESSAGE",
					appContext.getString(resId));
			return this;
		}

		public Builder setTitle(int resId) {
			extras.putString("com.renmelia.consumer.activities.message.TITLE",
					appContext.getString(resId));
			return this;
		}

		public Builder setFilterString(String filterString) {
			extras.putString("com.renmelia.consumer.activities.message.FILTER_STRING",
					filterString);
			return this;
		}

		public Intent build() {
			Intent intent = new Intent(appContext,
					MessageComposerActivity.class);
			intent.putExtras(extras);
			return intent;
		}
	}

}
