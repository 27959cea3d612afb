package com.renmelia.consumer.utils;

import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;

import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.dialogs.GenericDialogFragment;

public class MigrationDialogs {

    /**
     * In error mode the dialog shows retry, later and report buttons. Otherwise it shows only the
     * first two, so the report listener is not used.
     */
    public static void showMigrationDialog(BaseActivity activity, boolean error,
                                           DialogInterface.OnClickListener retry,
                                           DialogInterface.OnClickListener later,
                                           DialogInterface.OnClickListener report) {

        GenericDialogFragment.Builder builder = new GenericDialogFragment.Builder();
        builder.setTitle(error ? R.string.whoops_exclamation : R.string.hmm_dots);
        builder.setMessage(error ? R.string.we_re_sorry_went_wrong_connection : R.string.for_some_reasons_couldnt_comoplete_migration);
        // Not cancelable, so the dialog closes only through one of its buttons.
        builder.setCancelable(false);
        builder.setImage(error ? R.drawable.failure_retry : R.drawable.failure_perm);
        builder.setImageBackgroundColor(R.color.hailo_grey_e);
        builder.setStackedButtons(true);

        GenericDialogFragment.ButtonSpec.ButtonSpecBuilder buttonA = new GenericDialogFragment.ButtonSpec.ButtonSpecBuilder();
        buttonA.setText(error ? R.string.try_again : R.string.new_mytaxi_account);
        buttonA.setTextColor(ContextCompat.getColor(activity, R.color.hailo_leaf_a_dark));
        buttonA.setListener(retry);

        GenericDialogFragment.ButtonSpec.ButtonSpecBuilder buttonB = new GenericDialogFragment.ButtonSpec.ButtonSpecBuilder();
        buttonB.setText(R.string.try_again_later);
        buttonB.setTextColor(ContextCompat.getColor(activity, R.color.hailo_blue_a));
        buttonB.setListener(later);

        GenericDialogFragment.ButtonSpec.ButtonSpecBuilder buttonC = new GenericDialogFragment.ButtonSpec.ButtonSpecBuilder();
        buttonC.setText(error ? R.string.send_us_a_report : R.string.i_ll_try_again_later);
        buttonC.setTextColor(ContextCompat.getColor(activity, R.color.black));
        buttonC.setListener(report);

        // Buttons stack in the order they are added.
        builder.addButton(buttonA.build());
        builder.addButton(buttonB.build());

        // buttonC is always built but only added in error mode.
        if (error) {
            builder.addButton(buttonC.build());
        }

        GenericDialogFragment dialog = builder.build();
        dialog.show(activity.getSupportFragmentManager(), "migrate_dialog");
    }

}
