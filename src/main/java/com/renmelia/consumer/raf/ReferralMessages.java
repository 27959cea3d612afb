/*
 * Turns a referral into display text by looking up a composer by an integer key in a fixed table
 * and passing it a tier string. Keys 0 and 1 use the "vague" tier, and keys 2 to 5 use
 * "personalised". When the RAF feature flag is off, the composer gets a null referral.
 */
package com.renmelia.consumer.raf;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.raf.share.CreditOfferTextProvider;
import com.renmelia.consumer.raf.share.PersonalisedCtaTextProvider;
import com.renmelia.consumer.raf.share.ReferralCodeTextProvider;
import com.renmelia.consumer.raf.share.ShareCodeMessageProvider;
import com.renmelia.consumer.raf.share.ShareInfoTextProvider;
import com.renmelia.consumer.raf.share.VagueShareTextProvider;

public final class ReferralMessages {

    public interface MessageComposer {

        @Nullable
        String compose(@NonNull final Context context, @NonNull final String tier,
                       @Nullable final Referral referral);
    }

    /**
     * Filled once in the static block; the keys 0 to 5 are the only values getMessage accepts.
     */
    private static final SparseArrayCompat<MessageComposer> strategies = new SparseArrayCompat<MessageComposer>();

    static {
        strategies.put(0, new ReferralCodeTextProvider());
        strategies.put(1, new VagueShareTextProvider());
        strategies.put(2, new ShareCodeMessageProvider());
        strategies.put(3, new PersonalisedCtaTextProvider());
        strategies.put(5, new CreditOfferTextProvider());
        strategies.put(4, new ShareInfoTextProvider());
    }

    /**
     * A null application gives null. The tier is computed before the composer null check, so an
     * unknown key throws IllegalStateException instead of returning null.
     */
    @Nullable
    public static String getMessage(@Nullable final HailoApplication application,
                                    @Nullable final Referral referral, final int what) {
        if (application == null) {
            return null;
        }

        final MessageComposer composer = strategies.get(what);
        final String tier = getMessageTier(application, what);

        // ignore the referral if raf is disabled
        final Referral tmpRef = !application.getFeatureFlags()
                .isEnabled(FeaturesFlagsManager.FlagId.RAF_ENABLED) ? null : referral;
        return composer == null ? null : composer.compose(application, tier, tmpRef);
    }

    @NonNull
    private static String getMessageTier(@NonNull final HailoApplication application,
                                         final int element) {
        // tier stays null for any key outside 0 to 5, which triggers the exception below, so the
        // @NonNull return holds.
        String tier = null;
        switch (element) {
            case 0:
            case 1:
                tier = "vague";
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                tier = "personalised";
                break;
        }

        if (tier == null) {
            throw new IllegalStateException("Being here means that all the @Element are not satisfied! check your code!");
        }

        return tier;
    }

}
