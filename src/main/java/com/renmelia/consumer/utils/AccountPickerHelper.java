/*
 * Lets an activity ask the user to choose a Google account and reports the outcome through a
 * callback. pickAccount stores the callback and launches the system account chooser. The host
 * activity must pass its own onActivityResult calls to this helper's onActivityResult, which
 * filters by request code and then calls onAccountPicked with the chosen name or
 * onAccountPickFailed.
 */
package com.renmelia.consumer.utils;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.AccountPicker;

public class AccountPickerHelper {

    private static final int REQUEST_CODE_PICK_ACCOUNT = 2764;

    private Activity activity;
    /**
     * Set by pickAccount and read when the result comes back; a later pickAccount call replaces
     * it.
     */
    private AccountPickerCallback callback;

    public AccountPickerHelper(Activity activity) {
        this.activity = activity;
    }

    public void pickAccount(AccountPickerCallback callback) {
        this.callback = callback;
        // Only accounts of type com.google are offered; the remaining chooser arguments are left
        // null or false.
        Intent intent = AccountPicker.newChooseAccountIntent(
                null, null, new String[]{"com.google"}, false, null, null, null, null);
        activity.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host forwards every activity result here, so results for its other requests have to
        // be ignored.
        if (requestCode != REQUEST_CODE_PICK_ACCOUNT) {
            // don't handle it if it's not our request
            return;
        }

        if (callback == null) {
            // no callback was registered on this instance
            return;
        }

        handleAccountResult(resultCode, data);
    }

    private void handleAccountResult(int resultCode, Intent data) {
        // Success needs both RESULT_OK and the account name extra; any other outcome, including a
        // cancelled chooser, is reported as a failure.
        if (resultCode == Activity.RESULT_OK && data.hasExtra(AccountManager.KEY_ACCOUNT_NAME)) {
            // an account was picked
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

            callback.onAccountPicked(accountName);
        } else {
            // no account was picked
            callback.onAccountPickFailed();
        }
    }

    public interface AccountPickerCallback {
        void onAccountPicked(String accountName);
        void onAccountPickFailed();
    }

}
