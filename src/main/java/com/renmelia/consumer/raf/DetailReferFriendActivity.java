/*
 * Shows the referral share screen: it fills the title, message, share label and promo code from
 * ReferralMessages, copies the code to the clipboard when tapped, and shares a composed message
 * from the share button. It closes itself at once when the account has no incentivised referral.
 * On resume it posts a one-time delayed expand of the header group, and it cancels that post when
 * destroyed.
 */
package com.renmelia.consumer.raf;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.analytics.AnalyticsTracker;
import com.renmelia.consumer.utils.ClipboardUtils;
import com.renmelia.consumer.utils.ShareUtils;
import com.renmelia.consumer.widgets.HipsterViewGroup;

public class DetailReferFriendActivity extends BaseActivity {

    private HipsterViewGroup hipsterGroup;

    private TextView promoCodeView;

    private TextView titleView;

    private TextView messageView;

    private Button shareButton;

    private Runnable scrollRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_refer_friend);

        hipsterGroup = findView(R.id.hipster_group);
        promoCodeView = findView(R.id.textview_promo_code);
        titleView = findView(R.id.title);
        messageView = findView(R.id.message);
        shareButton = findView(R.id.share_button);

        getSupportActionBar().hide();

        // A toast appears only when the clipboard copy reports success.
        promoCodeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackEvent(application, "RaF Referral Code Copied", null);
                if (ClipboardUtils.copyToClipboard(DetailReferFriendActivity.this, promoCodeView.getText().toString())) {
                    Toast.makeText(DetailReferFriendActivity.this, R.string.android_copied_to_clipboard,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The referral is read once here and used both by the share listener and by the check
        // below.
        final Referral referral = preferences.getAccountDetails().getReferral();

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackEvent(application, "RaF Share Button Pressed", null);
                final String message = ReferralMessages.getMessage(application, referral, 2);

                ShareUtils.shareText(DetailReferFriendActivity.this, null, message);
            }
        });

        // A missing or unincentivised referral closes the screen before any text is filled.
        if (referral == null || !referral.isIncentivised()) {
            finish();
        } else {
            shareButton.setText(ReferralMessages.getMessage(application, referral, 3));
            titleView.setText(ReferralMessages.getMessage(application, referral, 4));
            messageView.setText(ReferralMessages.getMessage(application, referral, 5));
            promoCodeView.setText(referral.getCode());

            // The view event is tracked only on a fresh create, so recreating the activity after a
            // configuration change does not count it again.
            if (savedInstanceState == null) {
                AnalyticsTracker.trackEvent(application, "RaF View Share Page", null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The runnable is created and posted only on the first resume, so later resumes of the
        // same instance do not expand again; the expand runs 200 ms after posting.
        if (scrollRunnable == null) {
            scrollRunnable = new Runnable() {

                @Override
                public void run() {
                    hipsterGroup.expand();
                }
            };
            hipsterGroup.postDelayed(scrollRunnable, 200);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable stops expand from running after the activity is destroyed.
        hipsterGroup.removeCallbacks(scrollRunnable);
    }
}
