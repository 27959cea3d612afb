/*
 * Text step of a survey: it reuses the parent's text-input screen, but on submit it sends the
 * trimmed text as the value of the selected answer through SurveyTask and waits for the result
 * broadcast. On success the receiver calls returnResult, which returns RESULT_OK to the caller and
 * finishes. On failure it shows the error dialog and the screen stays open. The spec, the answer
 * and the request tag are saved and restored, so a recreated screen listens on the same action the
 * task was given.
 */
package com.renmelia.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.renmelia.consumer.R;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.entities.SurveySpec;
import com.renmelia.consumer.services.requests.SurveyTask;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.ViewUtils;

public class SurveyTextInputActivity extends TextInputActivity {

	private SurveySpec survey;
	private SurveySpec.Answer selectedAnswer;

	/**
	 * A unique action for this screen, kept across recreation, so only this screen's task result
	 * reaches the receiver.
	 */
	private String requestTag = UniqueIdGenerator.generateId();

	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			DialogUtils.dismissDialog(SurveyTextInputActivity.this, "TAG_DIALOG_SENDING_RESULTS");
			// Success is error code 0; a missing extra reads as -1 and is handled as an error.
			final int errorType = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
			if (errorType == 0) {
				// Returns RESULT_OK only after the send succeeded, which is what the cancel survey
				// screen relies on to close as sent.
				returnResult();
			} else {
				showErrorDialog(errorType);
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedArgs) {

		super.onCreate(savedArgs);

		// Restored values take priority, and the intent is read only on a fresh start.
		if (savedArgs != null) {
			survey = savedArgs.getParcelable("SAVE_KEY_SURVEY_SPEC");
			selectedAnswer = savedArgs.getParcelable("SAVE_KEY_SELECTED_ANSWER");
			requestTag = savedArgs.getString("SAVE_KEY_REQUEST_TAG", requestTag);
		} else {
			survey = getIntent().getParcelableExtra("EXTRA_KEY_SURVEY_SPEC");
			selectedAnswer = getIntent().getParcelableExtra("EXTRA_KEY_SELECTED_ANSWER");
		}

		broadcastManager.registerReceiver(resultReceiver, new IntentFilter(requestTag));
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("SAVE_KEY_SURVEY_SPEC", survey);
		outState.putParcelable("SAVE_KEY_SELECTED_ANSWER", selectedAnswer);
		outState.putString("SAVE_KEY_REQUEST_TAG", requestTag);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		broadcastManager.unregisterReceiver(resultReceiver);
	}

	/**
	 * Replaces the parent's immediate return, so the text is handed back only after the server
	 * send succeeds.
	 */
	@Override
	protected void onSubmit() {
		if (hasInput()) {
			SurveyTask.SurveyTaskBuilder.create(
					application, requestTag, survey.getSurveyId(), survey.getOrderId())
					.addParam(selectedAnswer.getId(), getInputText())
					.build().execute();
			DialogUtils.showDialog(this,
					ProgressDialogFragment.newInstance(getString(R.string.please_wait), true, false, null),
					"TAG_DIALOG_SENDING_RESULTS");
		} else {
			// Same empty-input handling as the parent: a toast appears only when the caller passed
			// an error string id.
			final int errorStringId = getIntent().getIntExtra("extra_key_empty_input_error", -1);
			if (errorStringId != -1) {
				ViewUtils.showToastRes(this, errorStringId);
			}
		}
	}
}
