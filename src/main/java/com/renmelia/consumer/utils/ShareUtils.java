/*
 * Starts share flows from an activity. One is a plain-text chooser built with ShareCompat. The
 * other is a referral share, which either opens the refer-a-friend screen or falls back to sharing
 * a referral message as text.
 */
package com.renmelia.consumer.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.raf.DetailReferFriendActivity;
import com.renmelia.consumer.raf.Referral;
import com.renmelia.consumer.raf.ReferralMessages;

public class ShareUtils {
	
	public static void shareText(Activity activity, String subject, String text) {
		final ShareCompat.IntentBuilder share = ShareCompat.IntentBuilder.from(activity);
		// A null or empty subject or text is left off the intent.
		if (!TextUtils.isEmpty(subject)) {
			share.setSubject(subject);
		}
		if (!TextUtils.isEmpty(text)) {
			share.setText(text);
		}
		share.setChooserTitle(R.string.android_share_with);
		share.setType("text/plain");
		activity.startActivity(share.createChooserIntent());
	}

	public static void shareReferral(Activity activity) {
		// The cast requires the application context to be a HailoApplication; anything else throws
		// ClassCastException.
		final HailoApplication application = (HailoApplication)activity.getApplicationContext();
		final Referral referral = application.getSettings().getAccountDetails().getReferral();
		// The detail screen opens only when the flag is on and a referral exists and is
		// incentivised; otherwise a text share runs, with a referral that may be null.
		if (application.getFeatureFlags().isEnabled(FeaturesFlagsManager.FlagId.RAF_ENABLED) &&
				referral != null && referral.isIncentivised()) {
			activity.startActivity(new Intent(activity, DetailReferFriendActivity.class));
		} else {
			shareText(activity, null, ReferralMessages.getMessage(application, referral, 2));
		}
	}
}
