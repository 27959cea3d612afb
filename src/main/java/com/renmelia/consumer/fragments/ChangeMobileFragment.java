/*
 * Screen for entering a new mobile number. The country code comes from the city config or saved
 * state, and tapping the prefix opens a country picker. submitMobile parses the input and, if it
 * equals the stored number, reports success at once; otherwise it starts CustomerPhoneTask and
 * shows a progress dialog. resultReceiver, registered in onCreateView and unregistered in
 * onDestroyView, receives the outcome. It passes the new number to the VerificationListener or
 * shows an error dialog. That listener is called without a null check, so it must be set before
 * anything is submitted.
 */
package com.renmelia.consumer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.cities.PhoneNumber;
import com.renmelia.consumer.dialogs.CountryCodeDialogFragment;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.services.requests.CustomerPhoneTask;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.PhoneHelper;
import com.renmelia.consumer.utils.ViewUtils;

public class ChangeMobileFragment extends BaseFragment implements RefreshListener {

    private EditText mobileEditText;
    private TextView extensionView;

    private AccountDetails account;
    private String countryCode;
    private String mobile;

    private VerificationListener verificationListener;

    /**
     * Fresh id per instance; the receiver listens only for this action, the same string handed to
     * CustomerPhoneTask.
     */
    private final String broadcastAction;

    public ChangeMobileFragment(){
        broadcastAction = UniqueIdGenerator.generateId();
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores results that arrive after the fragment has been detached, when getActivity
            // could be null.
            if (!isAdded()) {
                return;
            }
            // A missing extra reads as -1 and so takes the error path; only 0 counts as success.
            final int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
            // Dismisses the progress dialog shown by submitMobile under the same tag.
            DialogUtils.dismissDialog(getActivity(), "dialog_working");
            if (errorCode == 0) {
                // Uses the mobile field set by the last submitMobile call.
                verificationListener.onMobileChanged(mobile);
            } else {
                ((BaseActivity) getActivity()).showErrorDialog(errorCode);
            }
        }
    };

    public void setVerificationListener(VerificationListener listener) {
        verificationListener = listener;
    }

    /**
     * Refresh resends the current input.
     */
    @Override
    public void onRefresh() {
        submitMobile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_mobile, container, false);
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.change_mobile);
        account = store.getAccountDetails();

        mobileEditText = (EditText) view.findViewById(R.id.edittext_mobile);
        mobileEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on ACTION_DOWN, so one key press submits once; other keys return false
                // so normal typing continues.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            submitMobile();
                            return true;
                    }
                }
                return false;
            }
        });

        extensionView = (TextView) view.findViewById(R.id.textedit_mobile_extension);
        extensionView.setOnClickListener(view1 -> DialogUtils.showDialog(getActivity(), CountryCodeDialogFragment.newInstance(countryCode, new CountryCodeDialogFragment.CountrySelectionListener() {

            @Override
            public void onCountrySelected(String countryCode) {
                ChangeMobileFragment.this.countryCode = countryCode;
                extensionView.setText(CityRegistry.getPhoneNumber(countryCode).getPrefix());
                mobileEditText.requestFocus();
            }

            @Override
            public void onDismissed() {
                // NOOP
            }
        })));
        // countryCode was set in onCreate, which runs before onCreateView, so the prefix is
        // available here.
        extensionView.setText(CityRegistry.getPhoneNumber(countryCode).getPrefix());

        // Prefill only on a fresh start, so restored input and country code are not overwritten.
        if (savedInstanceState == null) {
            prefillFromAccount();
        }

        // Registered per view, matched by the unregister in onDestroyView.
        broadcastManager.registerReceiver(resultReceiver, new IntentFilter(broadcastAction));

        return view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null){
            countryCode = getCityConfig().getCountryCode();
        } else {
            // Key must match the one written in onSaveInstanceState.
            countryCode = savedInstanceState.getString("save_key_selected_country_code");
        }
    }


    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("save_key_selected_country_code", countryCode);
    }

    @Override
    public void onDestroyView() {
        broadcastManager.unregisterReceiver(resultReceiver);
        super.onDestroyView();
    }

    /**
     * Depends on account, loaded in onCreateView, so it runs only once the view exists.
     */
    private void submitMobile() {
        final PhoneNumber extension = CityRegistry.getPhoneNumber(countryCode);
        // Whitespace is removed before parsing, and a null result is treated as an invalid number.
        // Example: prefix "+1" and input "555 0100" is parsed from "5550100"; if parseNumber
        // returns that, mobile becomes "+15550100".
        String number = extension.parseNumber(mobileEditText.getText().toString().replaceAll("\\s", ""));
        if (number != null) {
            mobile = extension.getPrefix() + number;
            // An unchanged number skips the network call and reports success directly.
            if (mobile.equals(account.getMobileNumber())) {
                verificationListener.onSuccess();
            } else {
                new CustomerPhoneTask(app, broadcastAction, mobile, store).execute();
                DialogUtils.showDialog(getActivity(),
                        ProgressDialogFragment.newInstance(getString(R.string.android_processing), true, false, null),
                        "dialog_working");
            }
        } else {
            ViewUtils.showToastRes(getActivity(), R.string.error_invalid_mobile_number);
        }
    }

    private void prefillFromAccount() {
        String accountMobile = account.getMobileNumber();
        // Only when a matching contact is found are the country code, prefix and number replaced.
        PhoneHelper.PhoneContact contact = PhoneHelper.findContactByNumber(getActivity(), accountMobile);
        if (contact != null) {
            countryCode = contact.contact.getCountryCode();
            extensionView.setText(contact.contact.getPrefix());
            mobileEditText.setText(contact.normalizedNumber);
        }
    }

    public interface VerificationListener {
        void onSuccess();

        void onMobileChanged(String mobileNumber);
    }
}
