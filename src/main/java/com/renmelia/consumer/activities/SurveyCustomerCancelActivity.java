/*
 * Cancellation survey screen: it lists the recognized answers of a SurveySpec and lets the user
 * pick one. A boolean answer is sent here through SurveyTask; a text answer hands off to
 * SurveyTextInputActivity, which sends the text itself. The send result comes back as a local
 * broadcast on broadcastAction, and the receiver dismisses the progress dialog, then either
 * finishes through onSurveySent or shows an error. The spec, the selected answer and the action
 * string are saved and restored, so a recreated screen listens for the same task. Leaving without
 * a successful send is tracked as a skip in onPause.
 */
package com.renmelia.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.entities.SurveySpec;
import com.renmelia.consumer.services.requests.SurveyTask;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.SurveyAnswerUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.utils.FileLogger;

import java.util.List;

public class SurveyCustomerCancelActivity extends SubmitActivity {

	private static final String TAG = SurveyCustomerCancelActivity.class.getSimpleName();

	private ListView listView;
	private AnswerAdapter adapter;

	private SurveySpec survey;
	/**
	 * Drives both the tick shown in the list and whether submit is enabled; only a BOOLEAN answer
	 * enables submit.
	 */
	private SurveySpec.Answer selectedAnswer;

	/**
	 * A unique action for this screen, kept across recreation, so this receiver only hears the
	 * result of the task this screen started.
	 */
	private String broadcastAction = UniqueIdGenerator.generateId();
	/**
	 * Cleared only in onSurveySent, so finishing for any other reason is counted as a skip.
	 */
	private boolean trackSkip = true;

	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			DialogUtils.dismissDialog(SurveyCustomerCancelActivity.this, "TAG_DIALOG_SENDING_RESULTS");
			// 0 means success; a missing extra reads as -1 and goes to the error dialog like any
			// other code.
			final int errorType = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
			if (errorType == 0) {
				onSurveySent();
			} else {
				showErrorDialog(errorType);
			}
		}
	};

	/**
	 * Reads selectedAnswer from the enclosing activity to decide the tick, so notifyDataSetChanged
	 * must follow every change of selection for the rows to redraw.
	 */
	private class AnswerAdapter extends ArrayAdapter<SurveySpec.Answer> {

		public AnswerAdapter(final Context context, final List<SurveySpec.Answer> answers) {
			super(context, 0, answers);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {

			final SurveySpec.Answer answer = getItem(position);

			final ViewHolder viewHolder;

			// Recycled rows reuse the holder stored as the view tag, so the findViewIn lookups run
			// only when a row is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.survey_answer_list_item, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.label = (TextView) ViewUtils.findViewIn(convertView, R.id.textview_answer_label);
				viewHolder.tick = (ImageView) ViewUtils.findViewIn(convertView, R.id.imageview_tick);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// A STRING answer never gets a tick, even when selected, and a selected answer without
			// an id ticks no row.
			viewHolder.tick.setVisibility(answer.getType() == SurveySpec.Answer.AnswerType.BOOLEAN &&
					selectedAnswer != null && selectedAnswer.hasId() &&
					selectedAnswer.getId().equals(answer.getId()) ? View.VISIBLE : View.GONE);
			viewHolder.label.setText(SurveyAnswerUtils.getAnswerStringId(answer));

			return convertView;
		}

		private class ViewHolder {
			TextView label;
			ImageView tick;
		}

	}

	@Override
	protected void onCreate(final Bundle savedArgs) {

		super.onCreate(savedArgs);
		setContentView(R.layout.survey_customer_cancel_layout);

		// On recreation the saved action replaces the freshly generated one; the new id is only
		// used when the key is missing.
		if (savedArgs != null) {
			survey = savedArgs.getParcelable("SAVE_KEY_SURVEY_SPEC");
			selectedAnswer = savedArgs.getParcelable("SAVE_KEY_SELECTED_ANSWER");
			broadcastAction = savedArgs.getString("SAVE_KEY_BROADCAST_ACTION", broadcastAction);
		} else {
			survey = getIntent().getParcelableExtra("EXTRA_KEY_SURVEY_SPEC");
		}

		final List<SurveySpec.Answer> recognizedAnswers = SurveyAnswerUtils.getValidAnswers(survey);
		// The screen closes at once, before any views or the receiver are set up, when the spec is
		// missing, not fully selected, or has no recognized answers.
		if (survey == null || !SurveyAnswerUtils.isFullySelected(survey) ||
				recognizedAnswers == null || recognizedAnswers.isEmpty()) {
			finish();
			return;
		}
		FileLogger.logDebug(TAG, "Customer cancel survey displayed with surveySpec = " + survey
				+ " and recognizedAnswers = " + recognizedAnswers);

		getSupportActionBar().setTitle(R.string.survey_help_us_improve);
		// Disabled unless a restored selection is a BOOLEAN answer.
		updateSubmitState();
		setSubmitAllCaps(true);
		setSubmitLabel(R.string.send);
		setSubmitIconVisibility(View.GONE);

		listView = (ListView) findView(R.id.listview_answers);
		adapter = new AnswerAdapter(this, recognizedAnswers);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
				// A STRING answer is also stored as the selection, which leaves submit disabled,
				// and then opens the text screen with request code 1, passing the spec, the
				// answer, and the title, hint and empty-input error string ids.
				selectedAnswer = (SurveySpec.Answer) adapter.getItem(position);
				adapter.notifyDataSetChanged();
				updateSubmitState();
				if (selectedAnswer.getType() == SurveySpec.Answer.AnswerType.STRING) {
					startActivityForResult(
							new Intent(SurveyCustomerCancelActivity.this, SurveyTextInputActivity.class)
									.putExtra("EXTRA_KEY_SURVEY_SPEC", survey)
									.putExtra("EXTRA_KEY_SELECTED_ANSWER", selectedAnswer)
									.putExtra("extra_key_title", R.string.survey_other_reason)
									.putExtra("extra_key_input_hint", R.string.survey_other_reason_)
									.putExtra("extra_key_empty_input_error", R.string.survey_other_reason_empty_error),
							1
					);
				}
			}
		});

		// Registered under the per-screen action, the same string given to SurveyTask in onSubmit,
		// so only that task's result reaches this receiver.
		broadcastManager.registerReceiver(resultReceiver, new IntentFilter(broadcastAction));
	}

	private boolean isBooleanAnswerSelected() {
		return selectedAnswer != null && selectedAnswer.getType() == SurveySpec.Answer.AnswerType.BOOLEAN;
	}

	private void updateSubmitState() {
		setSubmitEnabled(isBooleanAnswerSelected());
	}

	@Override
	protected void onSubmit() {
		if (isBooleanAnswerSelected()) {
			// The task receives broadcastAction so its result comes back to resultReceiver; the
			// progress dialog's tag matches the one onReceive dismisses.
			SurveyTask.SurveyTaskBuilder.create(
					application, broadcastAction, survey.getSurveyId(), survey.getOrderId())
					.addBooleanParam(selectedAnswer.getId(), true)
					.build().execute();
			DialogUtils.showDialog(this,
					ProgressDialogFragment.newInstance(getString(R.string.please_wait), true, false, null),
					"TAG_DIALOG_SENDING_RESULTS");
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("SAVE_KEY_SURVEY_SPEC", survey);
		outState.putParcelable("SAVE_KEY_SELECTED_ANSWER", selectedAnswer);
		outState.putString("SAVE_KEY_BROADCAST_ACTION", broadcastAction);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing separates a real exit from recreation, so a rotation is not counted;
		// trackSkip is false only after a successful send.
		if (isFinishing() && trackSkip) {
			MixpanelTracker.track(application, "Private Car Post Cancel Survey Skipped", null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		broadcastManager.unregisterReceiver(resultReceiver);
	}

	private void onSurveySent() {
		trackSkip = false;
		ViewUtils.showToastRes(this, R.string.survey_results_sent);
		finish();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the text-input screen, and RESULT_OK there means it already sent the
		// text answer, so this screen closes as sent; a cancel there leaves this screen open with
		// the STRING answer selected.
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					onSurveySent();
				}
				break;
		}
	}
}
