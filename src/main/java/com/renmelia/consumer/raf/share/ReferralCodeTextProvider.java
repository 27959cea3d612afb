/*
 * Supplies the text shown in place of the referral code: the code itself for offer types 0, 1 and
 * 2, otherwise a generic share-with-friends prompt; assignedVariant does not affect the result.
 */
package com.renmelia.consumer.raf.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renmelia.consumer.R;
import com.renmelia.consumer.raf.Referral;
import com.renmelia.consumer.raf.ReferralMessages;

public class ReferralCodeTextProvider implements ReferralMessages.MessageComposer {
    @Override public String compose(@NonNull Context context, @NonNull String assignedVariant,
            @Nullable Referral referral) {
        if (referral != null) {
            // Any incentivised offer type shows the referral code.
            switch (referral.getType()) {
                case 0:
                case 1:
                case 2:
                    return referral.getCode();
                default:
                    break;
            }
        }

        // Reached for a null referral or any other type value, such as 3.
        return context.getString(R.string.share_with_friends);
    }
}
