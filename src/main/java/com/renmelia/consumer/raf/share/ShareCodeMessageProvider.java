/*
 * Composes the full message body shared with friends, embedding the referral code and a referral
 * website URL built from that code. Where the friend gets credit, the formatted referee amount is
 * embedded as well. The offer type chooses between referee-amount templates (0, 1) and
 * referrer-only templates (2), and the variant picks the personalised or default wording of each.
 * A missing referral or type 3 produces an unincentivised message pointing at the plain website
 * URL.
 */
package com.renmelia.consumer.raf.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renmelia.consumer.R;
import com.renmelia.consumer.raf.Referral;
import com.renmelia.consumer.raf.ReferralMessages;
import com.renmelia.consumer.utils.PriceFormatter;

public class ShareCodeMessageProvider implements ReferralMessages.MessageComposer {
    @Override @Nullable
    public String compose(@NonNull Context context, @NonNull String assignedVariant,
            @Nullable Referral referral) {
        // Left unassigned here because every branch below assigns it, so the method always returns
        // a string despite the @Nullable annotation.
        String shareCodeMessage;
        // Offer types: 0 = referee and referrer, 1 = referee only, 2 = referrer only, 3 = none.
        if (referral != null && referral.getType() != 3) {
            // Formatted once with the code and reused by every branch, including the unknown-type
            // fallback.
            String website = context.getString(R.string.raf_hailo_website_url, referral.getCode());
            String formattedRefereeAmount;
            switch (referral.getType()) {
                // Types 0 and 1 both give the friend credit, so both templates take the code, the
                // referee amount and the website, in that order.
                case 0:
                case 1:
                    formattedRefereeAmount = PriceFormatter.formatParsedCurrency(
                            referral.getRefereeCurrency(), referral.getRefereeAmount());
                    switch (assignedVariant) {
                        case "personalised":
                            shareCodeMessage =
                                    context.getString(R.string.personalised_share_code_message,
                                            referral.getCode(), formattedRefereeAmount, website);
                            break;
                        default:
                            shareCodeMessage =
                                    context.getString(R.string.default_share_code_message,
                                            referral.getCode(), formattedRefereeAmount, website);
                    }
                    break;
                // Type 2 rewards only the referrer, so its templates take no amount, just the code
                // and the website.
                case 2:
                    switch (assignedVariant) {
                        case "personalised":
                            shareCodeMessage = context.getString(
                                    R.string.personalised_share_code_message_referrer,
                                    referral.getCode(), website);
                            break;
                        default:
                            shareCodeMessage =
                                    context.getString(R.string.default_share_code_message_referrer,
                                            referral.getCode(), website);
                    }
                    break;
                default:
                    // Unknown offer type: share just the referral website link.
                    shareCodeMessage = website;
            }
        } else {
            // No referral, or no offer attached to it.
            shareCodeMessage = context.getString(R.string.unincentivised_share_message,
                    context.getString(R.string.hailo_website_url));
        }

        return shareCodeMessage;
    }
}
