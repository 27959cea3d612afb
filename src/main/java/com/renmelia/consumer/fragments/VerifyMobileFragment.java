/*
 * Shows the SMS PIN entry screen for the phone number given to newInstance and hands every PIN of
 * three or more characters to the hosting activity. The host must implement VerifyMobileListener,
 * since onAttach casts it; edit and cancel actions go to the same listener. Resend starts a
 * SendCodeRequest and shows the keyboard 100 ms later through a handler message, which
 * onDestroyView removes. The host can reach the cancel dialog through CancelPrompter.
 */
package com.renmelia.consumer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.services.requests.SendCodeRequest;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.PhoneHelper;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.utils.WeakHandler;

public class VerifyMobileFragment extends BaseFragment implements CancelPrompter {

    private String phoneNumber;
    private VerifyMobileListener listener;
    private EditText pinField;

    /**
     * The handler reaches the fragment only through getTarget(), which it checks for null before
     * using the fragment.
     */
    private Handler messageHandler = new ShowKeyboardHandler(this);

    private static final class ShowKeyboardHandler extends WeakHandler<VerifyMobileFragment> {
        public ShowKeyboardHandler(VerifyMobileFragment target) {
            super(target);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the only one handled; showKeyboardDelayed sends it and onDestroyView
            // removes it.
            if (msg.what == 1) {
                VerifyMobileFragment fragment = getTarget();
                if (fragment != null) {
                    InputMethodManager settingsInputMethodManager = (InputMethodManager) fragment
                            .getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    settingsInputMethodManager.showSoftInput(fragment.pinField, 0);
                }
            }
        }
    }

    public interface VerifyMobileListener {
        void submitPin(String phoneNumber, String pin);

        void onEditNumber();

        void onCancelVerification();
    }

    /**
     * The number is kept in the arguments, which the framework restores when the fragment is
     * recreated, and onCreate reads it back.
     */
    public static VerifyMobileFragment newInstance(String phoneNumber) {
        Bundle args = new Bundle();
        args.putString("phoneNumber", phoneNumber);
        VerifyMobileFragment fragment = new VerifyMobileFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneNumber = getArguments().getString("phoneNumber");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.verify_mobile, container, false);
        ((BaseActivity) getActivity()).getSupportActionBar()
                .setTitle(R.string.verify);

        TextView greetingText = (TextView) view.findViewById(R.id.text_sms_sent_to);
        // The number is wrapped in bold tags and run through Html.fromHtml, so it shows bold after
        // the localized prefix.
        greetingText
                .setText(Html.fromHtml(getResources().getString(R.string.sms_sent_to) + ": " + "<b>"
                        + phoneNumber + "</b>"));

        pinField = (EditText)view.findViewById(R.id.edittext_pin);
        pinField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so every length from 3 up submits, e.g. typing "1234"
                // submits "123" and then "1234"; clearing to "" never submits.
                if (s.length() >= 3) {
                    listener.submitPin(phoneNumber, pinField.getText().toString());
                }
            }
        });

        view.findViewById(R.id.button_edit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                editClicked();
            }
        });

        view.findViewById(R.id.button_resend).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                resendClicked();
            }
        });

        return view;
    }

    /**
     * Moves focus to the field, empties it and attaches the shake animation.
     */
    public void clearPin() {
        pinField.requestFocus();
        pinField.setText("");
        pinField.setAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.shake));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement VerifyMobileListener.
        listener = (VerifyMobileListener) activity;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any pending keyboard message so it cannot run after the view is gone.
        messageHandler.removeMessages(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts with an empty field; since the length is 0, this does not submit.
        pinField.setText("");
    }

    private void showCancelDialog() {
        DialogUtils.showDialog(getActivity(),
                new GenericDialogFragment.Builder()
                        .setTitleRes(R.string.android_cancel_sms_verification_header)
                        .setBodyRes(R.string.android_cancel_sms_verification_body)
                        .addVerticalButton(
                                new GenericDialogFragment.ButtonSpec.ButtonSpecBuilder()
                                        .setTextRes(R.string.android_cancel_sms_verification_start_sms)
                                        .setClickListener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // When no SMS app can be opened, the activity shows
                                                // error dialog -7.
                                                if (!PhoneHelper.openSmsApp(getActivity())) {
                                                    ((BaseActivity) getActivity())
                                                            .showErrorDialog(-7);
                                                }
                                            }
                                        })
                                        .build())
                        .addVerticalButton(
                                new GenericDialogFragment.ButtonSpec.ButtonSpecBuilder()
                                        .setTextRes(R.string.android_cancel_sms_verification_cancel)
                                        .setClickListener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Leaving verification is left to the host activity.
                                                listener.onCancelVerification();
                                            }
                                        })
                                        .build())
                        .build());
    }

    private void editClicked() {
        MixpanelTracker.track(app, "Reg Page Edit Number", null);
        listener.onEditNumber();
    }

    private void resendClicked() {
        ViewUtils.showToastRes(getActivity(), R.string.sms_resent);
        // The keyboard is shown 100 ms later through the handler, not at once.
        showKeyboardDelayed();
        // Sends the code again to the same number the screen was created with.
        new SendCodeRequest(app, "resend.sms", phoneNumber, true).execute();
        MixpanelTracker.track(app, "Resend Verification SMS", null);
    }

    private void showKeyboardDelayed() {
        messageHandler.sendEmptyMessageDelayed(1, 100);
    }

    @Override
    public void showCancelPrompt() {
        showCancelDialog();
    }
}
