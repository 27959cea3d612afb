/*
 * Builds the headline text for a referral's credit offer, choosing the wording from the referral's
 * offer type and the assigned variant. For the "personalised" variant every known type yields the
 * same fixed string. Any other variant formats the relevant amounts through PriceFormatter and
 * inserts them into a template specific to that type. The method returns null when there is no
 * referral or its type is not 0, 1 or 2, so callers must handle a missing headline.
 */
package com.renmelia.consumer.raf.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renmelia.consumer.R;
import com.renmelia.consumer.raf.Referral;
import com.renmelia.consumer.raf.ReferralMessages;
import com.renmelia.consumer.utils.PriceFormatter;

public class CreditOfferTextProvider implements ReferralMessages.MessageComposer {
    @Override @Nullable
    public String compose(@NonNull Context context, @NonNull String assignedVariant,
            @Nullable Referral referral) {
        // Stays null unless a known offer type matches below, and that null is returned as is,
        // with no fallback string.
        String referralOfferAmount = null;
        if (referral != null) {
            // Offer types: 0 = referee and referrer, 1 = referee only, 2 = referrer only.
            switch (referral.getType()) {
                // Both sides get credit, so the default template takes the referee's formatted
                // amount first and the referrer's second.
                case 0:
                    // The variant check is an exact, case-sensitive string compare, so anything
                    // other than "personalised", including an empty string, takes the default
                    // branch.
                    switch (assignedVariant) {
                        case "personalised":
                            referralOfferAmount = context.getString(R.string.friends_with_benefits);
                            break;
                        default:
                            referralOfferAmount =
                                    context.getString(R.string.give_x_get_y,
                                            PriceFormatter.formatParsedCurrency(
                                                    referral.getRefereeCurrency(),
                                                    referral.getRefereeAmount()),
                                            PriceFormatter.formatParsedCurrency(
                                                    referral.getReferrerCurrency(),
                                                    referral.getReferrerAmount()));
                    }
                    break;
                // Only the referee amount is formatted here; the referrer fields are never read
                // for this type.
                case 1:
                    switch (assignedVariant) {
                        case "personalised":
                            referralOfferAmount = context.getString(R.string.friends_with_benefits);
                            break;
                        default:
                            referralOfferAmount =
                                    context.getString(R.string.give_x, PriceFormatter.formatParsedCurrency(
                                            referral.getRefereeCurrency(),
                                            referral.getRefereeAmount()));
                    }
                    break;
                // Mirrors type 1 but reads only the referrer currency and amount.
                case 2:
                    switch (assignedVariant) {
                        case "personalised":
                            referralOfferAmount = context.getString(R.string.friends_with_benefits);
                            break;
                        default:
                            referralOfferAmount =
                                    context.getString(R.string.get_y, PriceFormatter.formatParsedCurrency(
                                            referral.getReferrerCurrency(),
                                            referral.getReferrerAmount()));
                    }
                    break;
            }
        }
        return referralOfferAmount;
    }
}
