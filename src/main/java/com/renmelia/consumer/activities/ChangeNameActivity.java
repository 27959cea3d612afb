/*
 * Lets the customer edit their first and last name, prefilled from the stored account details.
 * Submitting, either from the screen's submit control or with Enter on the last-name field, checks
 * that a first name is present, starts a CustomerNameTask and shows a progress dialog. The task
 * reports back as a local broadcast on an action string unique to this screen, and the receiver
 * either shows a toast and finishes or shows an error dialog. The action string is kept in
 * instance state so a recreated screen still hears the result of a task it started earlier.
 */
package com.renmelia.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.services.requests.CustomerNameTask;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.ViewUtils;

import java.util.Locale;

/**
 * Allows the customer to change their own name.
 */
public class ChangeNameActivity extends SubmitActivity
{

	private EditText firstNameField;
	private EditText lastNameField;
	private AccountDetails accountDetails;
	private TextView subtextView;

	/**
	 * Compares the device's default language with "ja" once, when the instance is created, and
	 * decides both the field order and nothing else.
	 */
	private boolean isJapaneseLocale = Locale.JAPANESE.toString().equalsIgnoreCase(Locale.getDefault().getLanguage());

	/**
	 * Each screen gets its own action, kept across recreation, so this receiver only sees results
	 * of the tasks this screen started.
	 */
	private String broadcastAction = UniqueIdGenerator.generateId();

	private BroadcastReceiver nameChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A broadcast without the error extra reads as -1 and takes the error branch; only an
			// explicit 0 counts as success.
			int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);

			// Dismissed before branching so the progress dialog closes on both success and
			// failure.
			DialogUtils.dismissDialog(ChangeNameActivity.this, "dialog_working");

			if (errorCode == 0) {

				ViewUtils.showToastRes(ChangeNameActivity.this, R.string.android_name_changed);
				finish();
				MixpanelTracker.track(application, "Name Changed", null);
			}
			else {
				showErrorDialog(errorCode);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_name);

		getSupportActionBar().setTitle(getCityConfig().getString(R.string.your_name));

		firstNameField = (EditText) findViewById(R.id.edittext_first_name);
		lastNameField = (EditText) findViewById(R.id.edittext_last_name);
		subtextView = (TextView) findViewById(R.id.textview_subtext);

		if (isJapaneseLocale) {

			// Set the last name field to above the first name view.
			ViewGroup parent = (ViewGroup) findViewById(R.id.viewgroup_change_names);
			parent.removeView(lastNameField);
			parent.addView(lastNameField, 0);
		}

		accountDetails = preferences.getAccountDetails();
		firstNameField.setText(accountDetails.getAccountFirstName());
		lastNameField.setText(accountDetails.getAccountLastName());

		lastNameField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only key-down is handled, so one press submits once rather than again on key-up;
				// returning true stops Enter from also reaching the field.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {

					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER: // Fall through
						case KeyEvent.KEYCODE_DPAD_CENTER:

							submitName();
							return true;
					}
				}
				return false;
			}
		});

		firstNameField.setHint(getCityConfig().getString(R.string.first_name));
		subtextView.setText(getCityConfig().getString(R.string.adding_a_name_helps));

		// Replaces the freshly generated id with the saved one before registering, so the receiver
		// matches the action a pre-recreation task will broadcast on.
		if (savedInstanceState != null) {
			broadcastAction = savedInstanceState.getString("save_key_broadcast_action", broadcastAction);
		}
		// Registered here and unregistered in onDestroy, so a result arriving while the screen is
		// in the background is still handled.
		broadcastManager.registerReceiver(nameChangeReceiver, new IntentFilter(broadcastAction));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("save_key_broadcast_action", broadcastAction);
	}

	@Override
	protected void onDestroy()
	{
		broadcastManager.unregisterReceiver(nameChangeReceiver);
		super.onDestroy();
	}

	private void submitName()
	{

		if (isNameValid()) {

			String firstName = firstNameField.getEditableText().toString().trim();
			// Both names are trimmed; the last name may end up empty and is sent as is.
			final String lastName = lastNameField.getEditableText().toString().trim();

			new CustomerNameTask(application, broadcastAction, firstName, lastName, preferences).execute();

			DialogUtils.showDialog(ChangeNameActivity.this, ProgressDialogFragment.newInstance(
					getString(R.string.android_processing), true, false, null), "dialog_working");
		}
		else {

			ViewUtils.showToast(ChangeNameActivity.this, getCityConfig().getString(R.string.android_invalid_name));
		}
	}

	private boolean isNameValid()
	{

		// Only the first name is required, and whitespace counts as empty: "   " trims to length 0
		// and fails.
		return firstNameField.getEditableText().toString().trim().length() > 0;
	}

	@Override
	protected void onSubmit()
	{

		// The screen's submit control and the Enter key both end in submitName, so validation and
		// sending live in one place.
		submitName();
	}
}
