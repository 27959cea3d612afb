package com.renmelia.consumer.activities.registration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PostalAddress;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.control.SessionManager;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.utils.login.FacebookOAuthProvider;
import com.renmelia.consumer.utils.login.GoogleOAuthProvider;
import com.renmelia.consumer.utils.login.HailoRegistration;
import com.renmelia.consumer.utils.login.OAuthProvider;
import com.renmelia.consumer.utils.login.PayPalRegistration;
import com.renmelia.consumer.utils.login.RegistrationFormPrefillData;
import com.renmelia.consumer.utils.login.RegistrationStrategy;

/**
 * Hosts the registration form and creates the account through a registration strategy: email and
 * password, PayPal when started with a PayPal nonce, or Google/Facebook (debug builds only). A
 * redirect carried by the starting intent is followed once the account exists.
 */
public class AccountCreationActivity extends BaseActivity implements RegistrationFormFragment.RegistrationListener
{

	private static final String EXTRA_REFERRED_FROM = "extra_refered_from_key";
	private static final String EXTRA_NONCE = "extra_key_nonce";

	/**
	 * CreateCustomerTask reports here; the registration strategies start it with this action.
	 */
	private static final String ACTION_CREATE_CUSTOMER = "com.renmelia.consumer.broadcast.create_customer";

	/**
	 * Kept across recreation, so a PayPal nonce or an OAuth token collected earlier is still sent.
	 */
	private RegistrationStrategy strategy;

	private BroadcastReceiver createCustomerReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);

			DialogUtils.dismissDialog(AccountCreationActivity.this, "dialog_creating_account");

			if (errorCode == 0) {
				application.getSessionManager().onSessionEvent(SessionManager.SessionEvent.LOGIN);
				AccountCreationActivity.this.setResult(Activity.RESULT_OK);
				resumePendingIntent();
				finish();
			}
			else {
				showErrorDialog(errorCode);
			}
		}
	};

	/**
	 * @param referredFrom where the user came from, tracked when the form is viewed
	 */
	public static Intent createIntent(Context context, String referredFrom)
	{
		return new Intent(context, AccountCreationActivity.class).putExtra(EXTRA_REFERRED_FROM, referredFrom);
	}

	/**
	 * Registers with the PayPal account the nonce stands for; its email and phone prefill the form.
	 */
	public static Intent createIntent(Context context, String referredFrom, PayPalAccountNonce nonce)
	{
		return createIntent(context, referredFrom).putExtra(EXTRA_NONCE, nonce);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container_layout);

		if (savedInstanceState == null) {
			handleRedirect(getIntent());

			PayPalAccountNonce nonce = getIntent().getParcelableExtra(EXTRA_NONCE);
			if (nonce != null) {
				PayPalRegistration registration = new PayPalRegistration();
				registration.setPayPalToken(nonce.e());
				registration.setPayPalEmail(nonce.a());
				strategy = registration;
				PostalAddress address = nonce.b();
				showForm(new RegistrationFormPrefillData(null, nonce.a(), address != null ? address.f() : null));
			}
			else {
				strategy = new HailoRegistration();
				showForm(null);
			}
		}
		else {
			strategy = savedInstanceState.getParcelable("save_key_registration_strategy");
		}

		broadcastManager.registerReceiver(createCustomerReceiver, new IntentFilter(ACTION_CREATE_CUSTOMER));
	}

	@Override
	protected void onDestroy()
	{
		broadcastManager.unregisterReceiver(createCustomerReceiver);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("save_key_registration_strategy", strategy);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The OAuth providers get their account picker and login results this way.
		strategy.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Puts a new form in the container, filled from prefillData when given.
	 */
	private void showForm(RegistrationFormPrefillData prefillData)
	{
		Bundle args = new Bundle();
		args.putString("PARAM_REGISTRATION_STRATEGY", strategy.getProviderName());
		if (prefillData != null) {
			args.putParcelable("PARAM_PREFILL_DATA", prefillData);
		}
		RegistrationFormFragment fragment = new RegistrationFormFragment();
		fragment.setArguments(args);
		// An OAuth login may answer after the state is saved.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
	}

	@Override
	public void onRegister(String firstName, String mobile, String password, String email, boolean emailOptin)
	{
		if (strategy instanceof HailoRegistration) {
			HailoRegistration registration = (HailoRegistration) strategy;
			registration.setEmail(email);
			registration.setPassword(password);
			registration.setPhone(mobile);
			registration.setOptedIn(emailOptin);
		}

		DialogUtils.showDialog(this, ProgressDialogFragment.newInstance(
				getString(R.string.android_creating_account), true, false, null), "dialog_creating_account");

		// No last name or referral code is asked for on this form.
		strategy.register(application, firstName, "", null);
	}

	@Override
	public void onGoogleSignUp()
	{
		signUpWith(new GoogleOAuthProvider(this));
	}

	@Override
	public void onFacebookSignUp()
	{
		signUpWith(new FacebookOAuthProvider(this));
	}

	/**
	 * Logs in with the provider, then shows the form again with the provider's email so the user
	 * completes the other fields before the account is created with the provider's token.
	 */
	private void signUpWith(final OAuthProvider provider)
	{
		strategy = provider;
		provider.login(new OAuthProvider.AuthCallback() {

			@Override
			public void onSuccess(String email, String accessToken)
			{
				showForm(new RegistrationFormPrefillData(null, email, null));
			}

			@Override
			public void onFailure()
			{
				strategy = new HailoRegistration();
				ViewUtils.showToastRes(AccountCreationActivity.this, R.string.android_error_social_sign_up);
			}
		});
	}
}
