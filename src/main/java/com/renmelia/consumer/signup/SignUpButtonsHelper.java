/*
 * Wires a screen's create-account, sign-in and PayPal sign-up buttons to their flows, and reports
 * each click to an optional SignUpActions listener. The hosting activity and fragment are held
 * only weakly. A fragment that is still alive is preferred for the context and for starting
 * activities, with the activity as fallback. The PayPal button is shown only when its feature flag
 * is on. Its flow returns a nonce that the host must pass into onActivityResult.
 */
package com.renmelia.consumer.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.braintreepayments.api.models.PayPalAccountNonce;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.AccountLoginActivity;
import com.renmelia.consumer.activities.BraintreeHandlerActivity;
import com.renmelia.consumer.activities.registration.AccountCreationActivity;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.utils.ViewUtils;

import java.lang.ref.WeakReference;

public class SignUpButtonsHelper implements View.OnClickListener {

	public interface SignUpActions {
		public void onCreateAccount();

		public void onSignIn();

		void onPayPalSignUp();

		void onPayPalNonce(PayPalAccountNonce nonce);
	}

	/**
	 * Must stay within the low 16 bits that support-library fragments allow for request codes; 999
	 * fits.
	 */
	private static final int REQUEST_PAYPAL_NONCE = 999;

	private WeakReference<Activity> activityRef;
	private WeakReference<Fragment> fragmentRef;

	private TextView createAccountButton;
	private TextView signInButton;
	private TextView paypalButton;

	private SignUpActions listener;

	/**
	 * Runs the activity lookup first. It then searches containerView and overwrites the three
	 * button fields with what it finds there, so the PayPal visibility rule applies to the
	 * container's button.
	 */
	public SignUpButtonsHelper(View containerView, Activity activity, Fragment fragment,
			SignUpActions listener, FeaturesFlagsManager featuresFlagsManager) {
		this(activity, fragment, listener, featuresFlagsManager);

		createAccountButton = (TextView) ViewUtils.findViewIn(containerView, R.id.button_create_account);
		if (createAccountButton != null) {
			createAccountButton.setOnClickListener(this);
		}
		paypalButton = (TextView) ViewUtils.findViewIn(containerView, R.id.button_signup_paypal);
		if (paypalButton != null) {
			paypalButton.setOnClickListener(this);
		}
		signInButton = (TextView) ViewUtils.findViewIn(containerView, R.id.button_sign_in);
		if (signInButton != null) {
			signInButton.setOnClickListener(this);
		}

		updatePaypalVisibility(featuresFlagsManager);
	}

	public SignUpButtonsHelper(Activity activity, Fragment fragment, SignUpActions listener,
			FeaturesFlagsManager featuresFlagsManager) {
		// At least one host is required, since context and activity launching both depend on it.
		if (activity == null && fragment == null) {
			throw new IllegalArgumentException("Please specify either and activity or fragment!");
		}

		if (activity != null) {
			this.activityRef = new WeakReference<Activity>(activity);
		}
		if (fragment != null) {
			this.fragmentRef = new WeakReference<Fragment>(fragment);
		}

		this.listener = listener;

		if (activity != null) {
			// One try block covers all three lookups, so a failed cast also leaves every button
			// after it unwired.
			try {
				createAccountButton = (TextView) activity.findViewById(R.id.button_create_account);
				if (createAccountButton != null) {
					createAccountButton.setOnClickListener(this);
				}
				paypalButton = (TextView) activity.findViewById(R.id.button_signup_paypal);
				if (paypalButton != null) {
					paypalButton.setOnClickListener(this);
				}
				signInButton = (TextView) activity.findViewById(R.id.button_sign_in);
				if (signInButton != null) {
					signInButton.setOnClickListener(this);
				}

			} catch (ClassCastException e) {
				// Buttons that are not TextViews are skipped
			}
		}

		updatePaypalVisibility(featuresFlagsManager);
	}

	private void updatePaypalVisibility(FeaturesFlagsManager featuresFlagsManager) {
		if (paypalButton != null) {
			// featuresFlagsManager must not be null whenever a PayPal button was found.
			boolean isEnabled = featuresFlagsManager.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PAYPAL_SIGNUP);
			paypalButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored once both hosts have been collected, so no activity starts without a
		// context.
		if ((activityRef != null && activityRef.get() != null)
				|| (fragmentRef != null && fragmentRef.get() != null)) {
			switch (v.getId()) {
			case R.id.button_sign_in:
				// The screen is launched before the listener is told, so the listener runs after
				// the intent has been handed off.
				startActivity(AccountLoginActivity.createIntent(getContext()));
				if (listener != null) {
					listener.onSignIn();
				}
				break;
			case R.id.button_create_account:
				startActivity(AccountCreationActivity.createIntent(getContext(), "Profile Button"));
				if (listener != null) {
					listener.onCreateAccount();
				}
				break;
			case R.id.button_signup_paypal:
				startPayPalSignUp();
				if (listener != null) {
					listener.onPayPalSignUp();
				}
				break;
			}
		}
	}

	private void startPayPalSignUp() {
		Intent intent = new BraintreeHandlerActivity.ModeIntentBuilder(getContext(), 3).build();
		// Tracking is sent only when a host actually launched the flow.
		boolean started = startActivityForResult(intent, REQUEST_PAYPAL_NONCE);
		if (started) {
			MixpanelTracker.track(HailoApplication.from(getContext()), "PayPal Sign Up Button Click", null);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_PAYPAL_NONCE:
			// Only a successful result with data reaches the listener; if the extra is missing,
			// the listener gets a null nonce.
			if (resultCode == Activity.RESULT_OK && data != null) {
				if (listener != null) {
					PayPalAccountNonce nonce = data.getParcelableExtra("extra_key_nonce");
					listener.onPayPalNonce(nonce);
				}
			}
			break;
		}
	}

	private Context getContext() {
		Context context = null;
		// A living fragment wins even when an activity was also given. A detached fragment gives a
		// null context, and so does a collected activity.
		if (fragmentRef != null && fragmentRef.get() != null) {
			context = fragmentRef.get().getContext();
		} else if (activityRef != null) {
			context = activityRef.get();
		}
		return context;
	}

	private void startActivity(Intent intent) {
		if (fragmentRef != null && fragmentRef.get() != null) {
			fragmentRef.get().startActivity(intent);
		} else if (activityRef != null && activityRef.get() != null) {
			activityRef.get().startActivity(intent);
		}
	}

	/**
	 * Returns false when neither host is alive, so callers can skip follow-up work.
	 */
	private boolean startActivityForResult(Intent intent, int requestCode) {
		boolean started = false;
		if (fragmentRef != null && fragmentRef.get() != null) {
			fragmentRef.get().startActivityForResult(intent, requestCode);
			started = true;
		} else if (activityRef != null && activityRef.get() != null) {
			activityRef.get().startActivityForResult(intent, requestCode);
			started = true;
		}
		return started;
	}

}
