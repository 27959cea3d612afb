/*
 * Builds a phone, email and password sign-up form, checks it on submit, and registers the phone
 * number in the background before handing the details to the host activity. onCreate fixes the
 * country code, and onCreateView builds the view, wires its listeners, prefills fields and
 * registers a broadcast receiver keyed to this instance's action string. attemptRegistration runs
 * the field checks, which leave behind an error message id and the full phone number. It then
 * starts RegisterPhoneRequest with that action and shows a progress dialog. The receiver closes
 * the dialog and either calls RegistrationListener.onRegister or shows an error; onDestroyView
 * unregisters it.
 */
package com.renmelia.consumer.activities.registration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.activities.AccountLoginActivity;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.activities.WebviewActivity;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.cities.PhoneNumber;
import com.renmelia.consumer.dialogs.CountryCodeDialogFragment;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.fragments.BaseFragment;
import com.renmelia.consumer.services.requests.RegisterPhoneRequest;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.AnimationEndListener;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.EmailDomainFixer;
import com.renmelia.consumer.utils.PhoneHelper;
import com.renmelia.consumer.utils.ValidationUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.utils.login.RegistrationFormPrefillData;
import com.renmelia.utils.StringUtils;

/**
 * The host activity must implement RegistrationListener, because onAttach casts it and the
 * receiver and social sign-up buttons call it without a null check.
 */
public class RegistrationFormFragment extends BaseFragment {

    private EditText firstNameField;
    private EditText emailField;
    private EditText mobileField;
    private EditText passwordField;
    private SwitchCompat optOutSwitch;
    private TextView extensionView;

    private RegistrationListener listener;

    /**
     * Taken from the city config or saved state in onCreate, then possibly replaced by the device
     * prefill or the country picker; it selects the PhoneNumber rules used to validate and prefix
     * the mobile number.
     */
    private String countryCode;

    /**
     * Written only when isMobileValid succeeds, so it holds the number from the latest valid
     * submit; the receiver passes it to onRegister and to the login screen when the number is
     * already taken.
     */
    private String fullPhoneNumber;
    /**
     * Message of the first failing check in validateForm, read only when attemptRegistration shows
     * its toast.
     */
    private int errorResId;

    /**
     * Generated once per fragment instance; the same string is the receiver's IntentFilter action
     * and is given to RegisterPhoneRequest, which ties the request's result broadcast to this
     * fragment.
     */
    private final String registrationAction = UniqueIdGenerator.generateId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_form, container, false);

        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(
                R.string.android_create_a_free_account);

        // Underline the "Privacy Policy" link
        TextView textView = (TextView) findView(view, R.id.privacy_policy_link);
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Underline the "Terms and Services" link
        textView = (TextView) findView(view, R.id.terms_and_services_link);
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        firstNameField = (EditText) findView(view, R.id.edittext_firstname);

        emailField = (EditText) findView(view, R.id.edittext_email);

        optOutSwitch = (SwitchCompat) findView(view, R.id.switch_email_optout);

        // "Did you mean" components
        final View didYouMeanPanel = findView(view, R.id.did_you_mean_panel);
        final TextView domainView = (TextView) findView(view, R.id.did_you_mean_email);
        View closeCorrectionsButton = findView(view, R.id.close_email_correction);
        didYouMeanPanel.setVisibility(View.GONE);

        // Animations to show/hide the view
        final Animation showAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        // Both animations scale only the vertical axis, about the top edge, over 100 ms: the show
        // animation grows the panel from 0 to full height and the hide animation shrinks it to 0.
        // Visibility is switched in the end listeners.
        showAnimation.setDuration(100);
        showAnimation.setAnimationListener(new AnimationEndListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                didYouMeanPanel.setVisibility(View.VISIBLE);
            }
        });

        final Animation hideAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        hideAnimation.setDuration(100);
        hideAnimation.setAnimationListener(new AnimationEndListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                didYouMeanPanel.setVisibility(View.GONE);
            }
        });

        // Tapping the suggestion replaces the email with the corrected address and then hides the
        // panel.
        didYouMeanPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                emailField.setText(EmailDomainFixer.correctEmailDomain(emailField.getText()
                        .toString()));
                didYouMeanPanel.startAnimation(hideAnimation);
            }
        });

        closeCorrectionsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                didYouMeanPanel.startAnimation(hideAnimation);
            }
        });

        // When the focus changes to some other input, check if we need to show
        // or hide the did you mean panel
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Acts only when the email field loses focus. A null correction means there is
                // nothing to suggest, so a visible panel is hidden. Otherwise the suggestion text
                // is refreshed, and the show animation starts only if the panel is GONE, so it
                // does not replay while already shown.
                if (!hasFocus) {
                    String correction = EmailDomainFixer.correctEmailDomain(emailField.getText()
                            .toString());

                    if (correction == null
                            && didYouMeanPanel.getVisibility() == View.VISIBLE) {
                        didYouMeanPanel.startAnimation(hideAnimation);
                    } else if (correction != null) {
                        domainView.setText(correction);
                        if (didYouMeanPanel.getVisibility() == View.GONE) {
                            didYouMeanPanel.startAnimation(showAnimation);
                        }
                    }
                }
            }
        });

        findView(view, R.id.button_create_account).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptRegistration();
            }
        });

        findView(view, R.id.terms_and_services_link).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        termsOfUseClicked();
                    }
                });

        findView(view, R.id.button_already_registered).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alreadyRegisteredButtonClicked();
                    }
                });

        findView(view, R.id.privacy_policy_link).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                privacyPolicyClicked();
            }
        });

        // The Google and Facebook buttons are hidden further down unless their debug flags are on,
        // so these handlers are normally unreachable.
        findView(view, R.id.button_google_sign_up).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MixpanelTracker.track(app, "Googleplus Sign Up Button Click", null);
                listener.onGoogleSignUp();
            }
        });

        findView(view, R.id.button_facebook_sign_up).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MixpanelTracker.track(app, "Facebook Sign Up Button Click", null);
                listener.onFacebookSignUp();
            }
        });

        mobileField = (EditText) findView(view, R.id.edittext_mobile);

        extensionView = (TextView) findView(view, R.id.textedit_mobile_extension);
        extensionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog opens with the current country preselected. A selection updates
                // countryCode and the dialing code label together and returns focus to the mobile
                // field; dismissing keeps both unchanged.
                DialogUtils.showDialog(getActivity(), CountryCodeDialogFragment.newInstance(
                        countryCode, new CountryCodeDialogFragment.CountrySelectionListener() {

                            @Override
                            public void onCountrySelected(String cc) {
                                countryCode = cc;
                                extensionView.setText(CityRegistry.fromCountryCode(cc).getDialingCode());
                                mobileField.requestFocus();
                            }

                            @Override
                            public void onDismissed() {
                                // Nothing to do, the current selection is kept
                            }
                        }));
            }
        });

        passwordField = (EditText) findView(view, R.id.edittext_password);
        passwordField.setTypeface(Typeface.SANS_SERIF);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        // Reacting only to ACTION_DOWN makes one Enter or D-pad-centre press submit once rather
        // than twice, once for each of the down and up events. Returning true consumes those keys
        // so the field does not also handle them.
        passwordField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            attemptRegistration();
                            return true;
                    }
                }
                return false;
            }
        });

        firstNameField.setHint(getCityConfig()
                .mapResourceId(R.string.first_name_hint_account_creation));
        // countryCode is already set here because onCreate runs before onCreateView.
        extensionView.setText(CityRegistry.fromCountryCode(countryCode).getDialingCode());
        // Prefill runs only on a fresh start, so a recreated view does not overwrite what the user
        // had typed. Explicit prefill data in the arguments takes priority over the number read
        // from the device.
        if (savedInstanceState == null) {
            if (getArguments() != null
                    && getArguments().containsKey("PARAM_PREFILL_DATA")) {
                fillForm((RegistrationFormPrefillData) getArguments().getParcelable(
                        "PARAM_PREFILL_DATA"));
            } else {
                // Load the mobile phone number from the device
                loadPrefillFromDevice();
            }
        }
        findView(view, R.id.layout_registration_form).requestFocus();

        // Track that the registration form has been viewed
        if (getActivity().getIntent() != null
                && getActivity().getIntent().hasExtra("extra_refered_from_key")) {
            // The view is tracked only when the launching intent carries a referral extra; its
            // value becomes the referral property.
            MixpanelTracker.track(
                    app,
                    "View Reg Page",
                    MixpanelTracker.buildReferralProperties(getActivity().getIntent().getStringExtra(
                            "extra_refered_from_key")));
        }

        // Registered on each view creation and unregistered in onDestroyView, so results only
        // arrive while the view and its fields exist.
        broadcastManager.registerReceiver(registrationReceiver, new IntentFilter(registrationAction));

        // Each social button needs both the global debug switch and its own stored flag. The "or"
        // label is hidden only when both buttons are hidden, since it separates them from the
        // form.
        boolean showGoogleSignIn = DebugFlags.isEnabled() && store.isDebugGoogleSignInEnabled();
        boolean showFacebookSignIn = DebugFlags.isEnabled() && store.isDebugFacebookLoginEnabled();
        if (!showGoogleSignIn && !showFacebookSignIn) {
            findView(view, R.id.or_label).setVisibility(View.GONE);
        }
        if (!showGoogleSignIn) {
            findView(view, R.id.button_google_sign_up).setVisibility(View.GONE);
        }
        if (!showFacebookSignIn) {
            findView(view, R.id.button_facebook_sign_up).setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Implemented by the host activity. onRegister receives the trimmed first name, the full phone
     * number with dialing code, the raw password, the trimmed email and emailOptin, which is the
     * inverse of the opt-out switch.
     */
    public interface RegistrationListener {
         void onGoogleSignUp();

         void onRegister(String firstName, String mobile, String password, String email, boolean emailOptin);

         void onFacebookSignUp();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement RegistrationListener.
        listener = (RegistrationListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without saved state the default comes from the city's phone number config. On recreation
        // the user's earlier choice is restored from the key written in onSaveInstanceState.
        if (savedInstanceState == null) {
            countryCode = getCityConfig().getPhoneNumber().getCountryCode();
        } else {
            countryCode = savedInstanceState.getString("save_key_selected_country_code");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("save_key_selected_country_code", countryCode);
    }

    /**
     * Receives the outcome of RegisterPhoneRequest for this fragment's action.
     */
    private final BroadcastReceiver registrationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The progress dialog shown in attemptRegistration is closed first, whatever the
            // outcome.
            DialogUtils.dismissDialog(getActivity(), "dialog_creating_account");
            // A missing error extra yields -1, which falls into the failure branch; only 0 counts
            // as success.
            int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key",
                    -1);
            if (errorCode == 0) {
                MixpanelTracker.track(
                        app,
                        "Registration Form Success",
                        MixpanelTracker.buildMethodProperties(getArguments().getString(
                                "PARAM_REGISTRATION_STRATEGY")));
                // Password, name, email and switch are read when the broadcast arrives, so edits
                // made while the request was running are what get passed on. Only the phone number
                // is fixed at submit time, through fullPhoneNumber.
                final String password = passwordField.getText().toString();
                listener.onRegister(getFirstName(), fullPhoneNumber, password, getEmail(),
                        !optOutSwitch.isChecked());
            } else {
                MixpanelTracker.track(
                        app,
                        "Registration Form Fail",
                        MixpanelTracker.buildMethodReasonProperties(
                                getArguments().getString("PARAM_REGISTRATION_STRATEGY"),
                                errorCode));
                // The phone number is already registered
                if (errorCode == 1004) {
                    // Error 1004 offers to log in instead. The login screen gets the full number
                    // as an extra, and this activity finishes so back does not return to the form;
                    // any other code goes to the activity's generic error dialog.
                    final FragmentActivity activity = getActivity();
                    MixpanelTracker.track(app, "Registration Number In Use Pop-up Shown", null);
                    DialogUtils.showDialog(activity, GenericDialogFragment.newInstance(
                            R.string.android_error_phone_in_use,
                            R.string.would_you_like_to_login, R.string.login, R.string.dismiss,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MixpanelTracker.track(app,
                                            "Registration Number In Use Pop-up Login Clicked", null);
                                    final Intent intent = new Intent(activity,
                                            AccountLoginActivity.class);
                                    intent.putExtra(
                                            "com.renmelia.consumer.activities.login.EXTRA_PHONE_NUMBER",
                                            fullPhoneNumber);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            }, null, null));
                } else {
                    ((BaseActivity) getActivity()).showErrorDialog(errorCode);
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView. A result that arrives after this is not
        // received, so the progress dialog is not dismissed by this fragment.
        broadcastManager.unregisterReceiver(registrationReceiver);
        super.onDestroyView();
    }

    /**
     * Reads the device's own phone contact. When one is found, the country code, dialing code
     * label and number are set together so they stay consistent; when it is null the city defaults
     * are kept.
     */
    private void loadPrefillFromDevice() {
        final PhoneHelper.PhoneContact phoneContact = PhoneHelper.getPhoneContact(getActivity());
        if (phoneContact != null) {
            countryCode = phoneContact.contact.getCountryCode();
            extensionView.setText(phoneContact.contact.getDialingCode());
            mobileField.setText(phoneContact.normalizedNumber);
        }
    }

    /**
     * Sets only name, email and mobile; password, opt-out switch and country code keep their
     * defaults.
     */
    private void fillForm(RegistrationFormPrefillData prefillData) {
        firstNameField.setText(prefillData.getFirstName());
        emailField.setText(prefillData.getEmail());
        mobileField.setText(prefillData.getMobileNumber());
    }

    /**
     * Also called from the password key listener, so Enter submits the same way as the button.
     */
    public void attemptRegistration() {
        // Both the phone request and appboyManager.updateUserProfile start from the same tap. Only the
        // phone request's outcome comes back through registrationReceiver, which closes the
        // progress dialog.
        if (validateForm()) {
            // Register the phone number; the result arrives through registrationReceiver
            new RegisterPhoneRequest(app, registrationAction, fullPhoneNumber).execute(new Void[0]);

            // Show spinner dialog
            DialogUtils.showDialog(getActivity(), ProgressDialogFragment.newInstance(
                    getString(R.string.android_creating_account), true, false, null),
                    "dialog_creating_account");

            // Start the registration process
            appboyManager.updateUserProfile(getFirstName(), getEmail(), fullPhoneNumber, !optOutSwitch.isChecked());
        } else {
            // Shows the message for the first check that failed.
            ViewUtils.showToastRes(getActivity(), errorResId);
        }
    }

    /**
     * Sends the app's pending intent along as the redirect for after login, then finishes so the
     * registration screen leaves the back stack.
     */
    public void alreadyRegisteredButtonClicked() {
        // Go to the login activity instead
        final Intent intent = new Intent(getActivity(), AccountLoginActivity.class)
                .putExtra("com.renmelia.consumer.key_redirect_intent", app.getPendingIntent());
        startActivity(intent);
        getActivity().finish();
        MixpanelTracker.track(app, "Reg Page View Login", null);
    }

    public void termsOfUseClicked() {
        final Intent intent = new Intent(getActivity(), WebviewActivity.class);
        // The title goes in as a string resource id, an int extra, while the URL comes from the
        // current city's config.
        intent.putExtra("extra_key_url", getCityConfig().getTermsOfServiceLink())
                .putExtra("extra_key_activity_title", R.string.hailo_terms_conditions_title);
        startActivity(intent);
        MixpanelTracker.track(app, "Reg Page Terms and Conditions", null);
    }

    public void privacyPolicyClicked() {
        final Intent intent = new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra("extra_key_url", getCityConfig().getPrivacyPolicyLink()).putExtra(
                "extra_key_activity_title", R.string.privacy_policy);
        startActivity(intent);
        MixpanelTracker.track(app, "Reg Page Privacy Policy", null);
    }

    /**
     * The && chain stops at the first failure, so errorResId names only the earliest problem, in
     * the order name, email, mobile, password. isMobileValid runs only after name and email pass,
     * and it is where fullPhoneNumber is set.
     */
    private boolean validateForm() {
        return isFirstNameValid() && isEmailValid() && isMobileValid()
                && isPasswordValid();
    }

    private boolean isPasswordValid() {
        // Only the length is checked; the rule itself lives in ValidationUtils.hasValidLength.
        if (!ValidationUtils.hasValidLength(passwordField.getEditableText().toString())) {
            errorResId = R.string.android_error_invalid_password;
            return false;
        }

        return true;
    }

    private boolean isMobileValid() {
        // Uses the number rules for the selected country, so changing the country picker changes
        // what counts as valid.
        final PhoneNumber phoneNumber = CityRegistry.fromCountryCode(countryCode);

        // Whitespace and dashes are removed before normalizing, for example "555-12 34" becomes
        // "5551234".
        CharSequence mobileNumber = mobileField.getText();

        // Strip whitespace and dashes before normalizing the number
        final String normalizedPhone = phoneNumber.normalize(mobileNumber.toString().replaceAll(
                "[\\s-]", ""));

        // A null from normalize means the number is rejected for this country. Otherwise the
        // dialing code is prepended: if it is "+44" and normalize returns "7700900123",
        // fullPhoneNumber becomes "+447700900123".
        if (normalizedPhone == null) {
            errorResId = R.string.error_invalid_mobile_number;
            return false;
        }

        // Set the phone number here
        fullPhoneNumber = phoneNumber.getDialingCode() + normalizedPhone;
        return true;
    }

    private boolean isFirstNameValid() {
        // getFirstName trims, so a name of only spaces counts as empty. The message id is mapped
        // through the city config like the field's hint.
        if (getFirstName().length() == 0) {
            errorResId = getCityConfig().mapResourceId(R.string.error_no_first_name);
            return false;
        }

        return true;
    }

    private boolean isEmailValid() {
        String email = getEmail();
        // Three checks in order: empty, then StringUtils' pattern, then
        // ValidationUtils.isValidEmail. Each has its own message, so the user sees the first
        // reason that applies.
        if (email.length() == 0) {
            errorResId = R.string.android_error_no_email_address;
            return false;
        } else if (!StringUtils.matchesEmailPattern(email)) {
            errorResId = R.string.android_error_invalid_email;
            return false;
        } else if (!ValidationUtils.isValidEmail(email)) {
            errorResId = R.string.error_invalid_email_check;
            return false;
        }

        return true;
    }

    /**
     * Trimmed here so both validation and the values sent to the listener ignore surrounding
     * spaces.
     */
    private String getFirstName() {
        return firstNameField.getEditableText().toString().trim();
    }

    private String getEmail() {
        return emailField.getText().toString().trim();
    }
}
