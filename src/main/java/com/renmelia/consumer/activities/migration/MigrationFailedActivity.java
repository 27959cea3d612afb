/*
 * Shows the permanent variant of the migration failure dialog. Each of its buttons opens the other
 * app and closes this screen, and back is blocked.
 */
package com.renmelia.consumer.activities.migration;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.utils.MigrationDialogs;
import com.renmelia.consumer.utils.MyTaxiHelper;

public class MigrationFailedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One listener serves all three buttons, so every choice has the same outcome.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyTaxiHelper.openMyTaxi(application);
                finish();
            }
        };

        // false selects the permanent wording, as it does in MigrationActivity's
        // showFailureDialog.
        MigrationDialogs.showMigrationDialog(this, false, listener, listener, listener);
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
