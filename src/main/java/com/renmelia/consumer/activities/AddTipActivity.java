/*
 * Lets the user choose a tip percentage and save it as the account's automatic tip. Every
 * selection goes through setTip, whether it is a preset, the custom screen's result or the
 * starting value, and setTip keeps the tip field, the tips layout and the smiley face in step.
 * Submitting hands the current tip to AutoTipTask with this screen's broadcast action and shows a
 * progress dialog. The receiver dismisses that dialog when the result arrives: code 0 shows a
 * toast and finishes, and any other code shows an error dialog.
 */
package com.renmelia.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ImageView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.services.requests.AutoTipTask;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.widgets.TipsLayout;

/**
 * Sets the automatic tip added to card payments. The city's preset percentages are offered,
 * "other" asks SetCustomTipActivity for a custom value, and saving stores it with AutoTipTask.
 * The optional "extra_default_tip" preselects a value; without it the account's tip is shown.
 */
public class AddTipActivity extends SubmitActivity {

	private static final int REQUEST_CUSTOM_TIP = 1;

	private TipsLayout tipsLayout;
	private ImageView smileyImage;
	private int tip;

	/**
	 * Unique per screen and kept across recreation, so the receiver only gets the result of this
	 * screen's AutoTipTask.
	 */
	private String broadcastAction = UniqueIdGenerator.generateId();

	private BroadcastReceiver autoTipReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a code reads as -1 and is treated as a failure.
			int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);

			DialogUtils.dismissDialog(AddTipActivity.this, "dialog_working");

			if (errorCode == 0) {
				ViewUtils.showToastRes(AddTipActivity.this, R.string.auto_tip_saved);
				// Only success closes the screen; after an error the user can submit again.
				finish();
			} else {
				showErrorDialog(errorCode);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_tip_layout);
		getSupportActionBar().setTitle(R.string.label_auto_tip);
		setSubmitLabel(R.string.save);

		smileyImage = findView(R.id.smiley_face_image);
		tipsLayout = findView(R.id.tips_layout);
		tipsLayout.setOnPercentChangeListener(new TipsLayout.OnPercentChangeListener() {

			@Override
			public void onPercentSelected(int percent) {
				setTip(percent);
			}

			@Override
			public void onOtherSelected() {
				startActivityForResult(new Intent(AddTipActivity.this, SetCustomTipActivity.class),
						REQUEST_CUSTOM_TIP);
			}
		});

		// For example, an intent carrying extra_default_tip 15 preselects 15 whatever tip the
		// account holds.
		setTip(getIntent().getIntExtra("extra_default_tip", preferences.getAccountDetails().getTipAmount()));

		if (savedInstanceState != null) {
			// The action is restored before registering, so a task started before recreation still
			// reaches the new receiver.
			broadcastAction = savedInstanceState.getString("save_key_broadcast_action", broadcastAction);
		}
		broadcastManager.registerReceiver(autoTipReceiver, new IntentFilter(broadcastAction));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("save_key_broadcast_action", broadcastAction);
	}

	@Override
	protected void onDestroy() {
		broadcastManager.unregisterReceiver(autoTipReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SetCustomTipActivity only returns RESULT_OK with a tip between 0 and 100.
		if (requestCode == REQUEST_CUSTOM_TIP && resultCode == RESULT_OK && data != null) {
			// A missing extra falls back to the current tip, which leaves the selection as it was.
			setTip(data.getIntExtra("custom_tip_key", tip));
		}
	}

	private void setTip(int percent) {
		tip = percent;
		tipsLayout.setTipPercentage(percent);
		// The city config picks the face drawable for the given percent.
		smileyImage.setImageResource(getCityConfig().getFaceDrawable(percent, true));
	}

	@Override
	protected void onSubmit() {
		// The tip sent is the last value passed to setTip.
		new AutoTipTask(application, broadcastAction, tip, preferences).execute();

		// The tag must match the one the receiver dismisses.
		DialogUtils.showDialog(this, ProgressDialogFragment.newInstance(
				getString(R.string.android_processing), true, false, null), "dialog_working");
	}
}
