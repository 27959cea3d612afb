/*
 * Asks for a promo code and remembers unfinished input between openings. The field is pre-filled
 * from a pending code kept in customer preferences. The done key and the primary button report a
 * non-empty code to the listener and close the dialog. onDismiss writes the remaining text back to
 * preferences, so the next opening shows it again. The secondary button is not rewired here.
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

public class EnterPromoCodeDialogFragment extends GenericDialogFragment {

    private PromoCodeListener listener;

    private EditText editText;

    public static GenericDialogFragment create(PromoCodeListener listener) {
        return new EnterPromoCodeBuilder()
                .setListener(listener)
                .setTitleRes(R.string.ios_enter_promo_code)
                .setPrimaryButton((new ButtonSpec.ButtonSpecBuilder()).setTextRes(R.string.ok).build())
                .setSecondaryButton((new ButtonSpec.ButtonSpecBuilder()).setTextRes(R.string.cancel).build())
                .build();
    }

    /**
     * Builder whose only addition is the listener, passed straight into the fragment constructor.
     */
    public static class EnterPromoCodeBuilder extends BaseBuilder<EnterPromoCodeBuilder> {
        private PromoCodeListener listener;

        public EnterPromoCodeBuilder() {
            super(EnterPromoCodeBuilder.class);
        }

        public EnterPromoCodeBuilder setListener(PromoCodeListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public GenericDialogFragment build() {
            return new EnterPromoCodeDialogFragment(arguments, buttonSpecs, dismissListener, cancelListener, listener);
        }
    }

    /**
     * Needed by the framework to recreate the fragment; a recreated instance starts without a
     * listener.
     */
    public EnterPromoCodeDialogFragment() {
    }

    @SuppressLint("ValidFragment")
    protected EnterPromoCodeDialogFragment(Bundle arguments, ArrayList<ButtonSpec> buttonSpecs,
                                           DialogInterface.OnDismissListener dismissListener, DialogInterface.OnCancelListener cancelListener,
                                           PromoCodeListener listener) {

        super(arguments, buttonSpecs, dismissListener, cancelListener);

        setListener(listener);
    }

    public void setListener(PromoCodeListener listener) {
        this.listener = listener;
    }

    @Override
    public View createCustomView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_enter_promo_code, container);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        editText = (EditText) ViewUtils.findViewIn(rootView, R.id.edittext_promo_code);

        // Pre-populate only if there's a code value around
        if (store.hasPendingReferenceId()) {
            // store is set in the base class's onAttach, which runs before onCreateView.
            editText.setText(store.getPendingReferenceId().trim());
            editText.setSelection(editText.getText().length());
        }

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String promoCode = v.getText().toString();
                    // Whitespace-only input clears the field and keeps the dialog open; anything
                    // else is reported untrimmed and the dialog closes.
                    if (TextUtils.isEmpty(promoCode.trim())) {
                        v.setText(null);
                    } else {
                        notifyPromoCode(promoCode);
                        dismissAllowingStateLoss();
                    }
                }
                return false;
            }
        });

        final Button primaryButton = getPrimaryButton();
        ButtonSpec positiveButtonSpec = getPrimaryButtonSpec();
        final DialogInterface.OnClickListener positiveButtonListener = positiveButtonSpec == null ? null : positiveButtonSpec.getClickListener();

        if (primaryButton != null) {
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This path has no whitespace check, so a code of only spaces reaches the
                    // listener; notifyPromoCode drops only an empty string.
                    notifyPromoCode(editText.getText().toString());

                    // Runs the button spec's own click listener after reporting and before
                    // dismissing, because the handler above replaced the button's earlier click
                    // handling.
                    if (positiveButtonListener != null) {
                        positiveButtonListener.onClick(getDialog(), primaryButton.getId());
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
        // Opens the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The save relies on editText having been found in onCreateView. A submitted code is also
        // saved, so it is pre-filled the next time the dialog opens.
        super.onDismiss(dialog);
        // Keep whatever was typed for the next time the dialog opens
        store.setPendingReferenceId(editText.getText().toString());
    }

    private void notifyPromoCode(String promoCode) {
        // Empty codes are dropped, and a null listener makes this a no-op.
        if (listener != null && !TextUtils.isEmpty(promoCode)) {
            listener.onPromoCodeEntered(promoCode);
        }
    }

    public interface PromoCodeListener {
        public void onPromoCodeEntered(String code);
    }
}
