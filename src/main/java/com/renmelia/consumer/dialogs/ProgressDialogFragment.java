package com.renmelia.consumer.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * A spinner with a message, shown while a request runs. Callers show it under a tag and dismiss
 * it by that tag when the result arrives.
 */
public class ProgressDialogFragment extends DialogFragment {

    private DialogInterface.OnCancelListener cancelListener;

    /**
     * The listener lives on this instance only, so a recreated dialog has none.
     */
    public static ProgressDialogFragment newInstance(String message, boolean indeterminate,
            boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("key_message", message);
        args.putBoolean("key_indeterminate", indeterminate);
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        fragment.cancelListener = cancelListener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString("key_message"));
        dialog.setIndeterminate(getArguments().getBoolean("key_indeterminate"));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }
}
