/*
 * Shows two switches bound to stored preferences, one for pay-with-hailo push notifications and
 * one for automatic check-in. Each switch is set from its preference before its listener is
 * attached, so the initial value neither rewrites the preference nor sends an analytics event.
 * Every later toggle saves the new value and tracks a Mixpanel event that carries it.
 */
package com.renmelia.consumer.paywithhailo.activity;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.analytics.MixpanelTracker;

public class PayWithHailoSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pwh_options_layout);

        final SwitchCompat switchPush = (SwitchCompat) findView(R.id.switch_pay_with_hailo_push);
        final SwitchCompat switchAutoPay = (SwitchCompat) findView(R.id.switch_pay_with_hailo_auto_pay);

        getSupportActionBar().setTitle(R.string.pwh_options);

        // Setting the state before adding the listener means this call triggers no listener.
        switchPush.setChecked(preferences.isInAppPayPushNotifications());
        switchPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setInAppPayPushNotifications(isChecked);
                if (isChecked) {
                    // Push registration is refreshed only when notifications are turned on;
                    // turning them off just stores false.
                    application.refreshPushRegistration();
                }
                MixpanelTracker.track(application, "PwH Notifications Changed", MixpanelTracker.buildProperties(
                        "Value", isChecked));
            }
        });

        switchAutoPay.setChecked(preferences.isInAppPayAutoCheckin());
        switchAutoPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setInAppPayAutoCheckin(isChecked);

                // The "Context" property marks this change as coming from the settings screen.
                MixpanelTracker.track(application, "PwH Autopay Changed", MixpanelTracker.buildProperties(
                        "Value", isChecked,
                        "Context", "Settings"));
            }
        });
    }
}
