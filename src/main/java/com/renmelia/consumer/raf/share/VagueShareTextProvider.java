/*
 * Chooses the promotional headline for sharing, switching on the "vague" variant rather than
 * "personalised". With "vague", the text mentions free trips without any amounts. Otherwise, types
 * 0 and 2 show the referrer's earnable amount and type 1 shows a plain share prompt. The method
 * returns null for a null referral or an unknown type.
 */
package com.renmelia.consumer.raf.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renmelia.consumer.R;
import com.renmelia.consumer.raf.Referral;
import com.renmelia.consumer.raf.ReferralMessages;
import com.renmelia.consumer.utils.PriceFormatter;

public class VagueShareTextProvider implements ReferralMessages.MessageComposer {
    @Override public String compose(@NonNull Context context, @NonNull String assignedVariant,
            @Nullable Referral referral) {
        String referralOfferMessage = null;
        if (referral != null) {
            // Offer types: 0 = referee and referrer, 1 = referee only, 2 = referrer only.
            switch (referral.getType()) {
                case 0:
                // Both types credit the referrer, so the default text names the referrer amount.
                case 2:
                    switch (assignedVariant) {
                        case "vague":
                            referralOfferMessage = context.getString(R.string.free_trips);
                            break;
                        default:
                            referralOfferMessage = context.getString(R.string.share_and_earn_x,
                                    PriceFormatter.formatParsedCurrency(referral.getReferrerCurrency(),
                                            referral.getReferrerAmount()));
                    }
                    break;
                case 1:
                    switch (assignedVariant) {
                        case "vague":
                            referralOfferMessage =
                                    context.getString(R.string.free_trips_for_friends);
                            break;
                        default:
                            // Type 1 rewards only the friend, so the default wording carries no
                            // amount.
                            referralOfferMessage = context.getString(R.string.share_hailo);
                    }
                    break;
            }
        }
        // Unlike the CTA and info providers, there is no fallback string here, so callers get null
        // for unmatched input.
        return referralOfferMessage;
    }
}
