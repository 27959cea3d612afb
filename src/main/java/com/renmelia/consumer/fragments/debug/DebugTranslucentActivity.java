/*
 * Activity that shows a translucent debug layout and, once its content is set, asks the Appboy
 * in-app message manager to display an in-app message over it.
 */
package com.renmelia.consumer.fragments.debug;

import android.os.Bundle;

import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;

public class DebugTranslucentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.debug_translucent_activity);

        AppboyInAppMessageManager.getInstance().requestDisplayInAppMessage();
    }

}
