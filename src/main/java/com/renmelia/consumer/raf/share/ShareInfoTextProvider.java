/*
 * Produces the explanatory line saying who gets what from sharing, formatting only the amounts
 * each offer type needs. Type 0 fills both referee and referrer amounts, type 1 only the referee
 * amount and type 2 only the referrer amount. Each is set in a personalised or default template
 * chosen by the variant. Any case left without text, such as a null referral or an unknown type,
 * falls back to the share-now string, so the result is never null.
 */
package com.renmelia.consumer.raf.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renmelia.consumer.R;
import com.renmelia.consumer.raf.Referral;
import com.renmelia.consumer.raf.ReferralMessages;
import com.renmelia.consumer.utils.PriceFormatter;

public class ShareInfoTextProvider implements ReferralMessages.MessageComposer {
    @Override @Nullable
    public String compose(@NonNull Context context, @NonNull String assignedVariant,
            @Nullable Referral referral) {
        String shareInfo = null;

        if (referral != null) {
            // Declared without values because each case assigns only what its templates use, so
            // neither is read on a path where it is unset.
            String formattedRefereeAmount;
            String formattedReferrerAmount;
            // Offer types: 0 = referee and referrer, 1 = referee only, 2 = referrer only.
            switch (referral.getType()) {
                // Template arguments go referee first, then referrer, in both the personalised and
                // the default type-0 strings.
                case 0:
                    formattedRefereeAmount = PriceFormatter.formatParsedCurrency(
                            referral.getRefereeCurrency(), referral.getRefereeAmount());
                    formattedReferrerAmount = PriceFormatter.formatParsedCurrency(
                            referral.getReferrerCurrency(), referral.getReferrerAmount());
                    switch (assignedVariant) {
                        case "personalised":
                            shareInfo = context.getString(R.string.personalised_share_info,
                                    formattedRefereeAmount, formattedReferrerAmount);
                            break;
                        default:
                            shareInfo = context.getString(R.string.default_share_info,
                                    formattedRefereeAmount, formattedReferrerAmount);
                    }
                    break;
                case 1:
                    formattedRefereeAmount = PriceFormatter.formatParsedCurrency(
                            referral.getRefereeCurrency(), referral.getRefereeAmount());
                    switch (assignedVariant) {
                        case "personalised":
                            shareInfo = context.getString(R.string.personalised_share_info_referee,
                                    formattedRefereeAmount);
                            break;
                        default:
                            shareInfo = context.getString(R.string.default_share_info_referee,
                                    formattedRefereeAmount);
                    }
                    break;
                case 2:
                    formattedReferrerAmount = PriceFormatter.formatParsedCurrency(
                            referral.getReferrerCurrency(), referral.getReferrerAmount());
                    switch (assignedVariant) {
                        case "personalised":
                            // The personalised referrer string takes no argument, so the amount
                            // formatted above is used only by the default branch.
                            shareInfo =
                                    context.getString(R.string.personalised_share_info_referrer);
                            break;
                        default:
                            shareInfo =
                                    context.getString(R.string.default_share_info_referrer,
                                            formattedReferrerAmount);
                    }
                    break;
            }
        }
        // Catches a null referral and any type other than 0, 1 or 2.
        if (shareInfo == null) {
            shareInfo = context.getString(R.string.share_now);
        }

        return shareInfo;
    }
}
