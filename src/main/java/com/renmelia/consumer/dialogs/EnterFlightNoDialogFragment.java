/*
 * Asks for a flight number in a text field inside the generic dialog with title, body and two
 * buttons. create sets up the title, body and done/skip buttons through a builder, which also
 * carries the listener and an optional pre-filled number. onCreateView then replaces both button
 * click handlers. Each handler reports the entered text or a skip to the listener, then runs any
 * click listener from the button spec, then closes the dialog. The soft keyboard is requested when
 * the dialog window is created.
 */
package com.renmelia.consumer.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.utils.ViewUtils;

import java.util.ArrayList;

public class EnterFlightNoDialogFragment extends GenericDialogFragment {

    private FlightNoListener listener;
    
    private EditText editText;

    public static GenericDialogFragment create(String flightNo, 
                                               FlightNoListener listener, 
                                               DialogInterface.OnCancelListener cancelListener) {
        return new EnterFlightNoBuilder()
                .setFlightNo(flightNo)
                .setListener(listener)
                .setTitleRes(R.string.enter_flight_number_popup_title)
                .setBodyRes(R.string.enter_flight_number_popup_body)
                .setPrimaryButton(new ButtonSpec.ButtonSpecBuilder().setTextRes(R.string.done).build())
                .setSecondaryButton(new ButtonSpec.ButtonSpecBuilder().setTextRes(R.string.skip).build())
                .setCancelListener(cancelListener)
                .build();
    }

    /**
     * Builder that adds the flight number to the shared arguments bundle and passes the listener
     * straight into the fragment constructor.
     */
    public static class EnterFlightNoBuilder extends BaseBuilder<EnterFlightNoBuilder> {
        private FlightNoListener listener;

        public EnterFlightNoBuilder() {
            super(EnterFlightNoBuilder.class);
        }

        public EnterFlightNoBuilder setListener(FlightNoListener listener) {
            this.listener = listener;
            return this;
        }

        public EnterFlightNoBuilder setFlightNo(String flightNo) {
            // Stored in the arguments rather than a field so onCreateView can read it back, even
            // after the fragment is recreated.
            arguments.putString("key_flight_no", flightNo);
            return this;
        }

        @Override
        public GenericDialogFragment build() {
            return new EnterFlightNoDialogFragment(arguments, buttonSpecs, dismissListener, cancelListener, listener);
        }
    }

    /**
     * The framework needs this public no-argument constructor to recreate the fragment; a
     * recreated instance has no listener until setListener is called.
     */
    public EnterFlightNoDialogFragment() {}
    
    /**
     * Used only by the builder; the lint check against non-default fragment constructors is
     * suppressed for it.
     */
    @SuppressLint("ValidFragment")
    protected EnterFlightNoDialogFragment(Bundle arguments, ArrayList<ButtonSpec> buttonSpecs,
                                          DialogInterface.OnDismissListener dismissListener, DialogInterface.OnCancelListener cancelListener, 
                                          FlightNoListener listener) {

        super(arguments, buttonSpecs, dismissListener, cancelListener);

        setListener(listener);
    }

    public void setListener(FlightNoListener listener) {
        this.listener = listener;
    }

    @Override
    public View createCustomView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_enter_flight_no, container);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        
        editText = (EditText) ViewUtils.findViewIn(rootView, R.id.edittext_flight_no);

        String flightNo = getArguments().getString("key_flight_no");
        if (!TextUtils.isEmpty(flightNo)) {
            // The pre-filled number is trimmed and the cursor is placed at the end, so typing
            // continues after it.
            editText.setText(flightNo.trim());
            editText.setSelection(editText.getText().length());
        }

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's done action submits the untrimmed text, even when it is empty,
                // and closes the dialog; returning false also lets the default handling run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String flightNo = v.getText().toString();
                    notifyFlightNo(flightNo);
                    dismissAllowingStateLoss();
                }
                return false;
            }
        });

        final Button primaryButton = getPrimaryButton();
        ButtonSpec primaryButtonSpec = getPrimaryButtonSpec();
        // The spec's click listener is captured here because the handler set below replaces any
        // click listener already on this button.
        final DialogInterface.OnClickListener primaryButtonListener = primaryButtonSpec == null ? null : primaryButtonSpec.getClickListener();

        if (primaryButton != null) {
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Order for each tap: report the text, run the spec listener with the dialog
                    // and button id, then dismiss.
                    notifyFlightNo(editText.getText().toString());

                    if (primaryButtonListener != null) {
                        primaryButtonListener.onClick(getDialog(), primaryButton.getId());
                    }
                    dismissAllowingStateLoss();
                }
            });
        }

        final Button secondaryButton = getSecondaryButton();
        ButtonSpec secondaryButtonSpec = getSecondaryButtonSpec();
        final DialogInterface.OnClickListener secondaryButtonListener = secondaryButtonSpec == null ? null : secondaryButtonSpec.getClickListener();

        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Skip calls onSkipped and never passes on the typed text.
                    if (listener != null) {
                        listener.onSkipped();
                    }

                   if (secondaryButtonListener != null) {
                        secondaryButtonListener.onClick(getDialog(), secondaryButton.getId());
                    }
                    dismissAllowingStateLoss();
                }
            });
        }

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Asks for the soft keyboard to be visible as soon as the dialog window appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    /**
     * Does nothing when no listener is set, as after recreation.
     */
    private void notifyFlightNo(String flightNo) {
        if (listener != null) {
            listener.onFlightNoEntered(flightNo);
        }
    }

    public interface FlightNoListener {
        public void onSkipped();
        public void onFlightNoEntered(String flightNo);
    }
}
