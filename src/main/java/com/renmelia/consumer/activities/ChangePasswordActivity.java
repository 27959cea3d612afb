/*
 * Serves two flows chosen by the launch-type extra: changing the password by giving the current
 * one (0), or resetting it (1) in two steps, first requesting a reset code for a mobile number and
 * then entering that code with a new password. onSubmit runs validateInput, which records an error
 * string id on failure, then starts a request task tagged with one of two per-screen broadcast
 * actions and shows a progress dialog. The matching receiver dismisses the dialog and then
 * advances the step, finishes, or shows an error dialog. The step, phone number, country code,
 * actions and cancel flag are kept in instance state, and refreshLayout in onResume shows the
 * fields for the current step.
 */
package com.renmelia.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.cities.PhoneNumber;
import com.renmelia.consumer.dialogs.CountryCodeDialogFragment;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.services.requests.PasswordChangeTask;
import com.renmelia.consumer.services.requests.PasswordResetRequest;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.ValidationUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.ui.ClearableEditText;

/**
 * Activity used for changing and resetting your account password.
 */
public class ChangePasswordActivity extends SubmitActivity
{
	/* Initial parameters */
	// 0 -> change password
	// 1 -> reset password
	private int launchType;

	/**
	 * Set by validateInput only when it returns false, and read by onSubmit straight afterwards
	 * for the toast.
	 */
	private int errorMessageId;

	// Only used when resetting:
	// 0 -> enter mobile number
	// 1 -> enter reset code and new password
	private int resetStep;

	/**
	 * Country code picked in the country dialog or taken from the city config; it is the key for
	 * CityRegistry lookups of the dialling code and local number formatting.
	 */
	private String countryCode;

	private TextView countryCodeView;

	/**
	 * Built by validateInput in reset step 0 as dialling code plus formatted local number, then
	 * sent with the code request, again with the reset code, and finally handed to the login
	 * screen.
	 */
	private String phoneNumber;

	/**
	 * Kept in instance state; onPause logs a cancellation only while this is still true.
	 */
	private boolean isCancelled = true; // cleared once the password has been changed

	/* Layout components */
	private EditText currentPasswordField;
	private EditText newPasswordField;
	private EditText confirmPasswordField;
	private EditText mobileField;
	private LinearLayout mobileLayout;
	private View minLengthHint;

	/**
	 * Two separate actions so each receiver only sees the result of its own kind of request.
	 */
	private String requestCodeAction = UniqueIdGenerator.generateId();
	private String passwordChangeAction = UniqueIdGenerator.generateId();

	private BroadcastReceiver requestCodeReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

			int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
			// Dismiss the progress dialog.
			DialogUtils.dismissDialog(ChangePasswordActivity.this, "dialog_requesting_rest_code");
			if (errorCode == 0) {// Success
				MixpanelTracker.track(application, "Reset Password Send Number Success", null);
				// Moves to step 1; the current-password field is cleared because refreshLayout
				// turns it into the reset-code field.
				resetStep = 1;
				currentPasswordField.setText("");
				refreshLayout();
			}
			else {
				MixpanelTracker.track(application, "Reset Password Send Number Fail",
						MixpanelTracker.buildReasonProperties(errorCode));
				showErrorDialog(errorCode);

			}
		}
	};

	private BroadcastReceiver passwordChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);

			// Dismiss the progress dialog.
			DialogUtils.dismissDialog(ChangePasswordActivity.this, "dialog_updating_password");

			if (errorCode == 0) {// Success

				ViewUtils.showToastRes(ChangePasswordActivity.this, R.string.android_password_changed);
				// After a reset, opens the login screen with the phone number; CLEAR_TOP with
				// SINGLE_TOP reuses a login screen already in the task and removes the screens
				// above it instead of stacking a new one.
				if (launchType == 1) {
					MixpanelTracker.track(application, "Reset Password Send Code Success", null);
					Intent nextIntent = new Intent(ChangePasswordActivity.this, AccountLoginActivity.class);
					nextIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					nextIntent.putExtra("com.renmelia.consumer.activities.login.EXTRA_PHONE_NUMBER", phoneNumber);
					startActivity(nextIntent);
				}
				else if (launchType == 0) {
					MixpanelTracker.track(application, "Password Changed", null);
				}
				// Cleared before finish so onPause does not log this completed reset as a
				// cancellation.
				isCancelled = false;
				finish();
			}
			else {

				if (launchType == 1) {
					MixpanelTracker.track(application, "Reset Password Send Code Fail",
							MixpanelTracker.buildReasonProperties(errorCode));
				}
				showErrorDialog(errorCode);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);

		getSupportActionBar().setTitle(R.string.change_password);

		// A missing extra defaults to 0, the change-password flow.
		launchType = getIntent().getIntExtra("intent_tag_launch_type", 0);
		if (launchType == 1) {
			resetStep = 0;
		}

		if (savedInstanceState != null) {

			isCancelled = savedInstanceState.getBoolean("save_key_is_cancelled", true);
			// Read after the launch-type default so a saved step wins over the fresh step 0.
			resetStep = savedInstanceState.getInt("save_key_reset_step", resetStep);
			phoneNumber = savedInstanceState.getString("save_key_phone_number");
			// Both saved actions replace the newly generated ones before the receivers are
			// registered, so results of tasks started before recreation still arrive.
			requestCodeAction = savedInstanceState.getString("save_key_request_code_action", requestCodeAction);
			passwordChangeAction = savedInstanceState.getString("save_key_password_change_action", passwordChangeAction);
		}

		/* Reference layout components */
		mobileLayout = (LinearLayout) findViewById(R.id.layout_mobile);
		countryCodeView = (TextView) findViewById(R.id.textedit_mobile_extension);
		mobileField = (EditText) findViewById(R.id.edittext_mobile);
		currentPasswordField = (EditText) findViewById(R.id.edittext_current_password);
		newPasswordField = (EditText) findViewById(R.id.edittext_new_password);
		// Cast to ClearableEditText, but kept in an EditText field and used only through EditText
		// methods here.
		confirmPasswordField = (ClearableEditText) findViewById(R.id.edittext_confirm_password);
		minLengthHint = findViewById(R.id.must_be_a_minimum);

		// set fonts
		newPasswordField.setTypeface(Typeface.SANS_SERIF);
		confirmPasswordField.setTypeface(Typeface.SANS_SERIF);
		currentPasswordField.setTypeface(Typeface.SANS_SERIF);

		confirmPasswordField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER: // Fall through
						case KeyEvent.KEYCODE_DPAD_CENTER:
							onSubmit();
							return true;
					}
				}
				return false;
			}
		});

		countryCodeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Picking a country updates the stored code and the shown dialling prefix, then
				// moves focus to the mobile field for typing.
				CountryCodeDialogFragment.CountrySelectionListener dialogListener = new CountryCodeDialogFragment.CountrySelectionListener() {
					// a country has been selected
					@Override
					public void onCountrySelected(String code)
					{
						countryCode = code;
						countryCodeView.setText(CityRegistry.forCountryCode(code).getDiallingCode());
						mobileField.requestFocus();
					}

					@Override
					public void onDismissed()
					{
						/* no-op */
					}
				};
				CountryCodeDialogFragment countryCodeDialog = CountryCodeDialogFragment.newInstance(countryCode, dialogListener);
				DialogUtils.showDialog(ChangePasswordActivity.this, countryCodeDialog);
			}
		});

		// Set initial country code.
		if (savedInstanceState == null) {
			// On a first launch the country comes from the city config; after recreation the saved
			// code is looked up again instead.
			PhoneNumber diallingCountry = getCityConfig().getPhoneNumber();
			countryCode = diallingCountry.getCountryCode();
			countryCodeView.setText(diallingCountry.getDiallingCode());
		}
		else {
			countryCode = savedInstanceState.getString("save_key_selected_country_code");
			countryCodeView.setText(CityRegistry.forCountryCode(countryCode).getDiallingCode());
		}

		// The reset flow shows "Next" for the number step and a submit label for the code step;
		// the change flow keeps the default label.
		if (launchType == 1) {
			if (resetStep == 0) {
				setSubmitLabel(R.string.next);
			}
			else {
				setSubmitLabel(R.string.android_submit);
			}
		}

		// Both receivers are registered for the whole life of the screen and removed in onDestroy.
		broadcastManager.registerReceiver(requestCodeReceiver, new IntentFilter(requestCodeAction));
		broadcastManager.registerReceiver(passwordChangeReceiver, new IntentFilter(passwordChangeAction));
	}

	@Override
	protected void onDestroy()
	{

		broadcastManager.unregisterReceiver(requestCodeReceiver);
		broadcastManager.unregisterReceiver(passwordChangeReceiver);

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("save_key_selected_country_code", countryCode);
		outState.putBoolean("save_key_is_cancelled", isCancelled);
		outState.putInt("save_key_reset_step", resetStep);
		outState.putString("save_key_phone_number", phoneNumber);
		outState.putString("save_key_request_code_action", requestCodeAction);
		outState.putString("save_key_password_change_action", passwordChangeAction);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reapplies the step's layout after recreation and whenever the screen returns to the
		// foreground.
		refreshLayout();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// isFinishing separates really leaving the screen from a pause such as going to the
		// background.
		if (isFinishing()) {
			// Track leaving the reset flow before the password was changed
			if (launchType == 1 && isCancelled) {
				// The event name tells whether the user left before sending a number (step 0) or
				// after receiving a code (step 1).
				String action = (resetStep == 0) ? "Cancel Reset Password"
						: "Reset Password Cancel Send Code";
				MixpanelTracker.track(application, action, null);
			}
		}
	}

	private void refreshLayout()
	{
		// In the change flow only the mobile row is hidden; the password fields keep the layout's
		// own visibility.
		if (launchType == 1) {
			if (resetStep == 0) {
				// Step 1 - get valid mobile number
				getSupportActionBar().setTitle(R.string.reset_password);
				mobileLayout.setVisibility(View.VISIBLE);
				currentPasswordField.setVisibility(View.GONE);
				newPasswordField.setVisibility(View.GONE);
				confirmPasswordField.setVisibility(View.GONE);
				minLengthHint.setVisibility(View.GONE);
			}
			else {
				// Step 2 - get the reset code and the new password
				setSubmitLabel(R.string.android_submit);
				// Step 2 reuses the current-password field for the reset code: it is switched to
				// phone input so a numeric keyboard appears.
				currentPasswordField.setHint(R.string.reset_code);
				currentPasswordField.setInputType(InputType.TYPE_CLASS_PHONE);
				mobileLayout.setVisibility(View.GONE);
				currentPasswordField.setVisibility(View.VISIBLE);
				newPasswordField.setVisibility(View.VISIBLE);
				confirmPasswordField.setVisibility(View.VISIBLE);
				minLengthHint.setVisibility(View.VISIBLE);
			}
		}
		else {
			mobileLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSubmit()
	{
		if (launchType == 1) {
			if (resetStep == 0) {
				if (validateInput()) {

					DialogUtils.showDialog(ChangePasswordActivity.this, ProgressDialogFragment.newInstance(
							getString(R.string.android_requesting_reset_code), true, false, null),
							"dialog_requesting_rest_code");

					// phoneNumber was just rebuilt by validateInput, so the request uses the
					// number currently typed.
					new PasswordResetRequest(application, requestCodeAction, phoneNumber).execute();
					MixpanelTracker.track(application, "Reset Password Send Number", null);
				}
				else {
					ViewUtils.showToastRes(ChangePasswordActivity.this, errorMessageId);
				}
			}
			else {
				if (validateInput()) {
					// The reset code is read from the reused current-password field, without
					// trimming.
					String resetCode = currentPasswordField.getEditableText().toString();
					String newPassword = newPasswordField.getEditableText().toString();

					// The reset flow uses the constructor taking the new password, phone number
					// and reset code; the change flow below passes the current and new passwords
					// instead.
					new PasswordChangeTask(application, passwordChangeAction, newPassword, phoneNumber, resetCode)
							.execute();

					DialogUtils.showDialog(ChangePasswordActivity.this, ProgressDialogFragment.newInstance(
							getString(R.string.android_updating_password), true, false, null),
							"dialog_updating_password");

					MixpanelTracker.track(application, "Reset Password Send Code", null);

				}
				else {
					ViewUtils.showToastRes(ChangePasswordActivity.this, errorMessageId);
				}
			}
		}
		else if (launchType == 0) {
			// Launch types other than 0 and 1 make submit do nothing.
			if (validateInput()) {
				String currentPassword = currentPasswordField.getEditableText().toString();
				String newPassword = newPasswordField.getEditableText().toString();

				new PasswordChangeTask(application, passwordChangeAction, currentPassword, newPassword).execute();

				DialogUtils.showDialog(ChangePasswordActivity.this, ProgressDialogFragment.newInstance(
						getString(R.string.android_updating_password), true, false, null),
						"dialog_updating_password");
			}
			else {
				ViewUtils.showToastRes(ChangePasswordActivity.this, errorMessageId);
			}
		}

	}

	private boolean validateInput()
	{
		// Set to true if the input is valid
		boolean isValid = true;

		// Checks the mobile number in reset step 0 and the password fields in every other case.
		if (launchType == 1 && resetStep == 0) {
			// Validate phone number
			PhoneNumber phoneNumberHandler = CityRegistry.forCountryCode(countryCode);

			// All whitespace is stripped first, e.g. "090 1234 5678" becomes "09012345678" before
			// formatting.
			String localPhoneNumber = mobileField.getText().toString().replaceAll("\\s", "");
			String formattedPhoneNumber = phoneNumberHandler.formatLocalNumber(localPhoneNumber);
			// A null result means the number was rejected; phoneNumber is then left at its
			// previous value.
			if (formattedPhoneNumber != null) {
				phoneNumber = phoneNumberHandler.getDiallingCode() + formattedPhoneNumber;
			}
			else {
				errorMessageId = R.string.error_invalid_mobile_number;
				isValid = false;
			}
		}
		else {
			// Validate passwords
			if (currentPasswordField.getEditableText().length() == 0) {
				if (launchType == 1) {
					errorMessageId = R.string.android_no_reset_code;
				}
				else {
					errorMessageId = R.string.android_no_current_password;
				}
				isValid = false;
			}
			else if (newPasswordField.getEditableText().length() == 0) {
				errorMessageId = R.string.android_no_new_password;
				isValid = false;
			}
			else if (confirmPasswordField.getEditableText().length() == 0) {
				errorMessageId = R.string.android_no_re_new_password;
				isValid = false;
			}
			else if (!ValidationUtils.hasValidLength(newPasswordField.getEditableText().toString())) {
				errorMessageId = R.string.android_error_invalid_password;
				isValid = false;
			}
			else if (!newPasswordField.getEditableText().toString()
					.equals(confirmPasswordField.getEditableText().toString())) {
				errorMessageId = R.string.android_new_password_mismatch;
				isValid = false;
			}
		}

		return isValid;
	}
}
