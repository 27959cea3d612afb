/*
 * Picks the label for the share call-to-action button from the referral's offer type and variant.
 * Under the "personalised" variant, types 0 and 2 read as getting credit and type 1 as giving
 * credit. Every other case, including no referral or an unknown type, ends as the generic
 * share-now label, so the result is never null.
 */
package com.renmelia.consumer.raf.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renmelia.consumer.R;
import com.renmelia.consumer.raf.Referral;
import com.renmelia.consumer.raf.ReferralMessages;

public class PersonalisedCtaTextProvider implements ReferralMessages.MessageComposer {
    @Override @Nullable
    public String compose(@NonNull Context context, @NonNull String assignedVariant,
            @Nullable Referral referral) {
        String shareCtaText = null;
        if (referral != null) {
            // Offer types: 0 = referee and referrer, 1 = referee only, 2 = referrer only.
            switch (referral.getType()) {
                // Types 0 and 2 share a branch because in both of them the referrer receives
                // credit.
                case 0:
                case 2:
                    switch (assignedVariant) {
                        case "personalised":
                            shareCtaText = context.getString(R.string.get_credit);
                            break;
                        default:
                            shareCtaText = context.getString(R.string.share_now);
                    }
                    break;
                case 1:
                    switch (assignedVariant) {
                        case "personalised":
                            shareCtaText = context.getString(R.string.give_credit);
                            break;
                        default:
                            shareCtaText = context.getString(R.string.share_now);
                    }
                    break;
            }
        }

        // Fallback for a null referral or a type outside 0 to 2, which keeps the @Nullable return
        // non-null in practice.
        if (shareCtaText == null) {
            shareCtaText = context.getString(R.string.share_now);
        }

        return shareCtaText;
    }
}
