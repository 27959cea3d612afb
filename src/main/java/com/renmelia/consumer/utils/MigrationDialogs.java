/*
 * Builds and shows the dialog for account migration with a GenericDialogFragment builder. The
 * error flag changes the title, body, top image and button texts, and decides whether a third,
 * report button is added. The dialog cannot be cancelled, so the user leaves it only through one
 * of the buttons.
 */
package com.renmelia.consumer.utils;

import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;

import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.dialogs.GenericDialogFragment;

public class MigrationDialogs {

    public static void showMigrationDialog(BaseActivity activity, boolean error,
                                           DialogInterface.OnClickListener retry,
                                           DialogInterface.OnClickListener later,
                                           DialogInterface.OnClickListener report) {

        GenericDialogFragment.Builder builder = new GenericDialogFragment.Builder();
        // error true shows the connection-failure wording and retry image; false shows the
        // migration-not-completed wording.
        builder.setTitleRes(error ? R.string.whoops_exclamation : R.string.hmm_dots);
        builder.setBodyRes(error ? R.string.we_re_sorry_went_wrong_connection : R.string.for_some_reasons_couldnt_comoplete_migration);
        builder.setCancelable(false);
        builder.setTopImage(error ? R.drawable.failure_retry : R.drawable.failure_perm);
        builder.setTopBackgroundColor(R.color.hailo_grey_e);
        builder.setButtonsVertical(true);

        GenericDialogFragment.ButtonSpec.ButtonSpecBuilder buttonA = new GenericDialogFragment.ButtonSpec.ButtonSpecBuilder();
        // The first button goes to the retry listener in both modes; only its text changes.
        buttonA.setTextRes(error ? R.string.try_again : R.string.new_mytaxi_account);
        buttonA.setTextColor(ContextCompat.getColor(activity, R.color.hailo_leaf_a_dark));
        buttonA.setClickListener(retry);

        GenericDialogFragment.ButtonSpec.ButtonSpecBuilder buttonB = new GenericDialogFragment.ButtonSpec.ButtonSpecBuilder();
        buttonB.setTextRes(R.string.try_again_later);
        buttonB.setTextColor(ContextCompat.getColor(activity, R.color.hailo_blue_a));
        buttonB.setClickListener(later);

        // Always built, but added below only in error mode, so report is unused when error is
        // false.
        GenericDialogFragment.ButtonSpec.ButtonSpecBuilder buttonC = new GenericDialogFragment.ButtonSpec.ButtonSpecBuilder();
        buttonC.setTextRes(error ? R.string.send_us_a_report : R.string.i_ll_try_again_later);
        buttonC.setTextColor(ContextCompat.getColor(activity, R.color.black));
        buttonC.setClickListener(report);

        builder.addButton(buttonA.build());
        builder.addButton(buttonB.build());

        if (error) {
            builder.addButton(buttonC.build());
        }

        GenericDialogFragment dialog = builder.build();
        // Shown with the tag "migrate_dialog" on the activity's support fragment manager.
        dialog.show(activity.getSupportFragmentManager(), "migrate_dialog");
    }

}
