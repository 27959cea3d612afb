package com.appboy.ui.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stands in for the Appboy marketing SDK's ActivityAction: starts an activity when executed.
 */
public class ActivityAction {

    private final Intent intent;

    public ActivityAction(Intent intent) {
        this.intent = intent;
    }

    public void execute(Context context) {
        Intent start = new Intent(intent);
        if (!(context instanceof Activity)) {
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(start);
    }
}
