package com.renmelia.consumer.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.cities.PhoneNumber;
import com.renmelia.consumer.control.SessionManager;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.services.MigrationService;
import com.renmelia.consumer.services.requests.LoginTask;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.utils.StringUtils;

/**
 * Signs in to an existing account with an email address or mobile number and a password. A
 * redirect carried by the starting intent is followed once the user is signed in.
 */
public class AccountLoginActivity extends SubmitActivity
{

	/**
	 * Full international number to prefill, handed on by the password reset and by registration
	 * when the number is already in use.
	 */
	private static final String EXTRA_PHONE_NUMBER = "com.renmelia.consumer.activities.login.EXTRA_PHONE_NUMBER";

	/**
	 * Set by MigrationService: a successful login hands back to the migration flow.
	 */
	private static final String EXTRA_MIGRATION_LOGIN = "com.renmelia.consumer.activities.login.KEY_EXTRA_MYTAXI_LOGIN";

	private EditText identifierField;
	private EditText passwordField;

	/**
	 * Set by buildIdentifier only when it returns null, and shown straight after.
	 */
	private int errorMessageId;

	private String loginAction = UniqueIdGenerator.generateId();

	private BroadcastReceiver loginReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);

			DialogUtils.dismissDialog(AccountLoginActivity.this, "dialog_logging_in");

			if (errorCode == 0) {
				MixpanelTracker.track(application, "Login Success", null);
				application.getSessionManager().onSessionEvent(SessionManager.SessionEvent.LOGIN);
				if (getIntent().getBooleanExtra(EXTRA_MIGRATION_LOGIN, false)) {
					startService(new Intent(AccountLoginActivity.this, MigrationService.class)
							.setAction("com.renmelia.consumer.action.MYTAXI_TRIGGERED_LOGIN_SUCCESS"));
				}
				AccountLoginActivity.this.setResult(Activity.RESULT_OK);
				resumePendingIntent();
				finish();
			}
			else {
				MixpanelTracker.track(application, "Login Fail", MixpanelTracker.buildReasonProperties(errorCode));
				showErrorDialog(errorCode);
			}
		}
	};

	public static Intent createIntent(Context context)
	{
		return new Intent(context, AccountLoginActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_login);

		getSupportActionBar().setTitle(R.string.login);
		setSubmitLabel(R.string.login);

		identifierField = (EditText) findViewById(R.id.edittext_login_identifier);
		passwordField = (EditText) findViewById(R.id.edittext_password);
		// Password fields otherwise tend to render in a monospace font.
		passwordField.setTypeface(Typeface.SANS_SERIF);
		passwordField.setTransformationMethod(new PasswordTransformationMethod());
		passwordField.setOnKeyListener(new View.OnKeyListener() {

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

		findViewById(R.id.textview_forgot_password).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// The reset screen comes back here with the number once the password is changed.
				startActivity(new Intent(AccountLoginActivity.this, ChangePasswordActivity.class)
						.putExtra("intent_tag_launch_type", 1));
			}
		});

		// Only on first creation: the redirect is kept by the application, and a restored form keeps
		// what the user typed.
		if (savedInstanceState == null) {
			handleRedirect(getIntent());
			prefill(getIntent());
		}
		else {
			loginAction = savedInstanceState.getString("save_key_login_action", loginAction);
		}

		broadcastManager.registerReceiver(loginReceiver, new IntentFilter(loginAction));
	}

	/**
	 * The password reset returns to this screen (single top) with the number just reset.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		prefill(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("save_key_login_action", loginAction);
	}

	@Override
	protected void onDestroy()
	{
		broadcastManager.unregisterReceiver(loginReceiver);
		super.onDestroy();
	}

	private void prefill(Intent intent)
	{
		String phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
		if (phoneNumber != null) {
			identifierField.setText(phoneNumber);
			passwordField.setText("");
			passwordField.requestFocus();
		}
	}

	@Override
	protected void onSubmit()
	{
		String identifier = buildIdentifier();
		if (identifier == null) {
			ViewUtils.showToastRes(this, errorMessageId);
		}
		else if (passwordField.getEditableText().length() == 0) {
			ViewUtils.showToastRes(this, R.string.android_error_no_password);
		}
		else {
			new LoginTask(application, loginAction, identifier, passwordField.getEditableText().toString()).execute();

			DialogUtils.showDialog(this, ProgressDialogFragment.newInstance(
					getString(R.string.android_logging_in), true, false, null), "dialog_logging_in");
		}
	}

	/**
	 * Returns the email address as typed, or the mobile number with its dialling code, or null when
	 * neither is valid. A number without a leading '+' is read as a number of the current city's
	 * country, e.g. "07700 900123" in London gives "+447700900123".
	 */
	private String buildIdentifier()
	{
		String identifier = identifierField.getText().toString().trim();
		if (identifier.length() == 0) {
			errorMessageId = R.string.android_error_no_login_identifier;
			return null;
		}
		if (identifier.indexOf('@') >= 0) {
			if (!StringUtils.matchesEmailPattern(identifier)) {
				errorMessageId = R.string.android_error_invalid_email;
				return null;
			}
			return identifier;
		}

		String number = identifier.replaceAll("[\\s-]", "");
		if (number.startsWith("+")) {
			return number;
		}
		PhoneNumber phoneNumber = getCityConfig().getPhoneNumber();
		String normalizedPhone = phoneNumber.normalize(number);
		if (normalizedPhone == null) {
			errorMessageId = R.string.error_invalid_mobile_number;
			return null;
		}
		return phoneNumber.getDialingCode() + normalizedPhone;
	}
}
