/*
 * Maps each deep link action to a route object that builds the Intent to start for it, usually
 * depending on whether the user is logged in according to the application's settings.
 * resolveIntent looks up the route for the link's action and calls its buildIntent; when that
 * returns null it tries the routes of that route's required actions in order and returns the first
 * non-null Intent. Routes are created once in a static map and hold no state beyond their required
 * actions, so one instance serves every call. A null result means nothing is launched.
 */
package com.renmelia.consumer.utils;

import android.content.Intent;
import android.support.annotation.Nullable;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.CardDetailsActivity;
import com.renmelia.consumer.activities.ChangeEmailActivity;
import com.renmelia.consumer.activities.ContactHailoActivity;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.activities.MessageComposerActivity;
import com.renmelia.consumer.activities.NewsFeedActivity;
import com.renmelia.consumer.activities.ProfileActivity;
import com.renmelia.consumer.activities.WalletActivity;
import com.renmelia.consumer.activities.migration.MigrationInfoActivity;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.raf.DetailReferFriendActivity;
import com.renmelia.consumer.raf.Referral;

import java.util.HashMap;
import java.util.Map;

public abstract class DeepLinkRouter {

    /**
     * Fallback actions for this route; a no-argument super() call stores an empty array, so the
     * fallback loop in resolveIntent simply does not run.
     */
    private final DeepLink.Action[] requiredActions;
    private static final Map<DeepLink.Action, DeepLinkRouter> handlers = new HashMap<>();

    static {
        handlers.put(DeepLink.Action.REGISTER, new RegisterRoute());
        handlers.put(DeepLink.Action.ADD_CARD, new AddCardRoute());
        handlers.put(DeepLink.Action.NEWSFEED, new NewsFeedRoute());
        handlers.put(DeepLink.Action.PROFILE, new ProfileRoute());
        handlers.put(DeepLink.Action.REGISTER_REDIRECT_TO_PROFILE, new RegisterRedirectRoute());
        handlers.put(DeepLink.Action.UPDATE_EMAIL, new UpdateEmailRoute());
        handlers.put(DeepLink.Action.OPEN_PLAY_STORE, new OpenPlayStoreRoute());
        handlers.put(DeepLink.Action.RAF, new RafRoute());
        handlers.put(DeepLink.Action.ADD_PROMO_CODE, new AddPromoCodeRoute());
        handlers.put(DeepLink.Action.HELP, new ContactHailoRoute());
        handlers.put(DeepLink.Action.CONTACT_HAILO, new HelpRoute());
        handlers.put(DeepLink.Action.PREBOOK, new PrebookRoute());
        handlers.put(DeepLink.Action.SOFT_MIGRATE, new SoftMigrateRoute());
        handlers.put(DeepLink.Action.HARD_MIGRATE, new HardMigrateRoute());
    }

    private DeepLinkRouter(DeepLink.Action ... requiredActions) {
        this.requiredActions = requiredActions;
    }

    abstract Intent buildIntent(HailoApplication context, DeepLink deepLink);

    /**
     * Returns null for a null or unsupported link, a null context, an action with no route, or
     * when the route and all its fallbacks decline. Example: ADD_CARD while logged out makes
     * AddCardRoute return null, so the REGISTER fallback builds the authentication Intent.
     */
    public static Intent resolveIntent(HailoApplication context, DeepLink deepLink) {
        DeepLinkRouter handler;

        Intent intent = null;

        if (deepLink != null && deepLink.isSupported() && context != null) {
            handler = handlers.get(deepLink.getAction());
            if (handler != null) {
                intent = handler.buildIntent(context, deepLink);

                // Fall back to the routes of the required actions, first match wins.
                if (intent == null && handler.getRequiredActions() != null) {
                    for (DeepLink.Action action : handler.getRequiredActions()) {
                        handler = handlers.get(action);
                        if (handler != null) {
                            intent = handler.buildIntent(context, deepLink);

                            if (intent != null) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return intent;
    }

    private DeepLink.Action[] getRequiredActions() {
        return requiredActions;
    }

    /**
     * Only a logged-out user gets an Intent, to the activity class chosen by
     * AppUtils.getAuthActivityClass; a logged-in user gets null and, with no fallbacks, nothing is
     * launched.
     */
    private static class RegisterRoute extends DeepLinkRouter {

        public RegisterRoute() {
            super();
        }

        @Nullable @Override
        Intent buildIntent(HailoApplication context, DeepLink deepLink) {
            CustomerPreferences settings = context.getSettings();
            Intent intent = null;

            if (settings != null && !settings.isLoggedIn()) {
                intent = new Intent(context, AppUtils.getAuthActivityClass(settings));
            }

            return intent;
        }
    }

    /**
     * Opens card entry only for a logged-in user whose account has no cards; otherwise it falls
     * back to REGISTER, which also returns null for a logged-in user, so a user who already has a
     * card gets no Intent.
     */
    private static class AddCardRoute extends DeepLinkRouter {

        public AddCardRoute() {
            super(DeepLink.Action.REGISTER);
        }

        @Nullable @Override
        Intent buildIntent(HailoApplication context, DeepLink deepLink) {
            CustomerPreferences settings = context.getSettings();
            AccountDetails account;
            Intent intent = null;

            if (settings != null && settings.isLoggedIn()) {
                account = settings.getAccountDetails();
                if (account != null && !account.hasCards()) {
                    intent = new Intent(context, CardDetailsActivity.class);
                }
            }

            return intent;
        }
    }

    /**
     * Logged-in users reach the news feed; logged-out users fall back to REGISTER and get the
     * authentication screen instead.
     */
    private static class NewsFeedRoute extends DeepLinkRouter {

        public NewsFeedRoute() {
            super(DeepLink.Action.REGISTER);
        }

        @Nullable @Override
        Intent buildIntent(HailoApplication hailoApplication, DeepLink deepLink) {
            CustomerPreferences settings = hailoApplication.getSettings();
            Intent intent = null;

            if (settings != null && settings.isLoggedIn()) {
                intent = new Intent(hailoApplication, NewsFeedActivity.class);
            }

            return intent;
        }
    }

    /**
     * Logged-out users fall back to REGISTER_REDIRECT_TO_PROFILE, which hands a profile Intent to
     * the authentication activity.
     */
    private static class ProfileRoute extends DeepLinkRouter {

        public ProfileRoute() {
            super(DeepLink.Action.REGISTER_REDIRECT_TO_PROFILE);
        }

        @Nullable @Override
        Intent buildIntent(HailoApplication hailoApplication, DeepLink deepLink) {
            CustomerPreferences settings = hailoApplication.getSettings();
            Intent intent = null;

            if (settings != null && settings.isLoggedIn()) {
                intent = new Intent(hailoApplication, ProfileActivity.class);
            }

            return intent;
        }
    }

    /**
     * The profile Intent travels as an extra of the authentication Intent; a logged-in user gets
     * null here.
     */
    private static class RegisterRedirectRoute extends DeepLinkRouter {

        public RegisterRedirectRoute() {
            super();
        }

        @Nullable @Override
        Intent buildIntent(HailoApplication hailoApplication, DeepLink deepLink) {
            CustomerPreferences settings = hailoApplication.getSettings();
            Intent profile;
            Intent intent = null;

            if (settings != null && !settings.isLoggedIn()) {
                profile = new Intent(hailoApplication, ProfileActivity.class);
                intent = new Intent(hailoApplication, AppUtils.getAuthActivityClass(settings)).
                        putExtra("com.renmelia.consumer.key_redirect_intent", profile);
            }

            return intent;
        }
    }

    /**
     * Same login gate and REGISTER fallback as NewsFeedRoute, leading to the email change screen.
     */
    private static class UpdateEmailRoute extends DeepLinkRouter {

        public UpdateEmailRoute() {
            super(DeepLink.Action.REGISTER);
        }

        @Nullable @Override
        Intent buildIntent(HailoApplication hailoApplication, DeepLink deepLink) {
            CustomerPreferences settings = hailoApplication.getSettings();
            Intent intent = null;

            if (settings != null && settings.isLoggedIn()) {
                intent = new Intent(hailoApplication, ChangeEmailActivity.class);
            }

            return intent;
        }
    }

    /**
     * Views the link's own Uri with ACTION_VIEW so the system picks the app that handles it; no
     * login check is made.
     */
    private static class OpenPlayStoreRoute extends DeepLinkRouter {

        private OpenPlayStoreRoute() {
            super();
        }

        @Nullable @Override
        Intent buildIntent(HailoApplication hailoApplication, DeepLink deepLink) {
            return new Intent(Intent.ACTION_VIEW, deepLink.getUri());
        }
    }

    /**
     * Needs both the RAF_ENABLED feature flag and an incentivised referral on the account; with no
     * fallbacks, anything else launches nothing.
     */
    private static class RafRoute extends DeepLinkRouter {

        private RafRoute() {
            super();
        }

        @Nullable @Override
        Intent buildIntent(HailoApplication hailoApplication, DeepLink deepLink) {
            CustomerPreferences settings = hailoApplication.getSettings();
            AccountDetails ad = settings.getAccountDetails();
            Referral referral;
            Intent intent = null;

            referral = ad.getReferral();

            if (hailoApplication.getFeatureFlags().isEnabled(FeaturesFlagsManager.FlagId.RAF_ENABLED) &&
                referral != null && referral.isIncentivised()) {
                intent = new Intent(hailoApplication, DetailReferFriendActivity.class);
            }

            return intent;
        }
    }

    /**
     * Logged-in users go to WalletActivity; logged-out users get null, with no fallback to
     * registration.
     */
    private static class AddPromoCodeRoute extends DeepLinkRouter {

        private AddPromoCodeRoute() {
            super();
        }

        @Nullable @Override
        Intent buildIntent(HailoApplication application, DeepLink deepLink) {
            CustomerPreferences settings = application.getSettings();
            Intent intent = null;

            if (settings.isLoggedIn()) {
                intent = new Intent(application, WalletActivity.class);
            }

            return intent;
        }
    }

    /**
     * Always returns an Intent: logged-out users get a help composer with an email hint, logged-in
     * users a feedback composer without one.
     */
    private static class HelpRoute extends DeepLinkRouter {

        private HelpRoute() {
            super();
        }

        @Nullable @Override
        Intent buildIntent(HailoApplication application, DeepLink deepLink) {
            CustomerPreferences settings = application.getSettings();
            Intent intent;

            if (!settings.isLoggedIn()) {
                intent = MessageComposerActivity.Builder.create(application).
                        setTitle(R.string.help).
                        setEmailHint(R.string.email_address).
                        setMessageHint(R.string.how_can_we_help_you).
                        build();
            } else {
                intent = MessageComposerActivity.Builder.create(application).
                        setTitle(R.string.send_feedback).
                        setMessageHint(R.string.android_enter_your_feedback_here).
                        build();
            }

            return intent;
        }
    }

    /**
     * Returns null for logged-out users and otherwise the contact screen; there are no fallbacks.
     */
    private static class ContactHailoRoute extends DeepLinkRouter {

        private ContactHailoRoute() {
            super();
        }

        @Nullable @Override
        Intent buildIntent(HailoApplication application, DeepLink deepLink) {
            CustomerPreferences settings = application.getSettings();
            Intent intent = null;

            if (!settings.isLoggedIn()) {
                return null;
            }

            intent = new Intent(application, ContactHailoActivity.class);

            return intent;
        }
    }

    /**
     * Opens the home screen with the boolean extra extra_show_prebook set to true, only for a
     * logged-in user.
     */
    private static class PrebookRoute extends DeepLinkRouter {

        private PrebookRoute() {
            super();
        }

        @Nullable @Override
        Intent buildIntent(HailoApplication application, DeepLink deepLink) {
            CustomerPreferences settings = application.getSettings();
            Intent intent = null;

            if (settings.isLoggedIn()) {
                intent = new Intent(application, HomeActivity.class).
                        putExtra("extra_show_prebook", true);
            }

            return intent;
        }
    }

    /**
     * Shared flow for both migration routes: for a logged-in user it marks the account through
     * setMigrationSource before building the Intent, so the mark is set even if the Intent is
     * never started. Subclasses change only that mark.
     */
    private static class SoftMigrateRoute extends DeepLinkRouter {

        private SoftMigrateRoute() {
            super();
        }

        @Nullable @Override
        Intent buildIntent(HailoApplication application, DeepLink deepLink) {
            Intent intent = null;
            CustomerPreferences settings = application.getSettings();

            if (settings.isLoggedIn()) {
                settings = application.getSettings();

                if (settings != null && settings.isLoggedIn()) {
                    AccountDetails accountDetails = settings.getAccountDetails();

                    setMigrationSource(accountDetails);

                    // The source extra is the fixed value "Deeplink" for both soft and hard links.
                    intent = new Intent(application, MigrationInfoActivity.class).
                            putExtra("extra_migration_flow_source", "Deeplink");
                }
            }

            return intent;
        }

        protected void setMigrationSource(AccountDetails accountDetails) {
            accountDetails.setMigration("soft");
        }
    }

    /**
     * Same flow as SoftMigrateRoute with "hard" recorded on the account instead of "soft".
     */
    private static class HardMigrateRoute extends SoftMigrateRoute {

        private HardMigrateRoute() {
            super();
        }

        @Override
        protected void setMigrationSource(AccountDetails accountDetails) {
            accountDetails.setMigration("hard");
        }
    }
}
