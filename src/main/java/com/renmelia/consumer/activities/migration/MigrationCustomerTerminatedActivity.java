/*
 * Shows a single dialog fragment over the screen and consumes the back key, so the user cannot
 * leave with back.
 */
package com.renmelia.consumer.activities.migration;

import android.os.Bundle;
import android.view.KeyEvent;

import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.dialogs.MigratedBlockedDialogFragment;

public class MigrationCustomerTerminatedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog is added only on a first start. After recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            MigratedBlockedDialogFragment dialogFragment = new MigratedBlockedDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "migrate_terminated");
        }
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // swallow the back key
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
