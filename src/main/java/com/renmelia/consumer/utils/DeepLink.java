/*
 * Turns a Uri into one of a fixed set of actions by looking up its scheme and then its authority
 * in a static two-level table. The action is resolved once, when fromIntent or fromUri builds the
 * instance. persist saves the action and source Uri to private shared preferences, restore
 * overwrites this instance's state from them, and clearPersisted wipes them. DeepLinkBuilder reads
 * a URL string from a Bundle and returns it as a Uri only when it resolves to a supported action.
 */
package com.renmelia.consumer.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.renmelia.utils.FileLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DeepLink {

    private static final String logTag = DeepLink.class.getSimpleName();
    /**
     * Maps scheme to a map of authority to action; filled once in the static block and only read
     * afterwards, with exact, case-sensitive key matches.
     */
    private static final Map<String, Map<String, Action>> schemeHosts = new HashMap<>();
    /**
     * Set by restore whether or not anything usable was found, so isRestored reports that a
     * restore was attempted, not that it succeeded.
     */
    private boolean restoredFromPrefs;

    static {
        HashMap<String, DeepLink.Action> actionPathSegments = new HashMap<>();
        actionPathSegments.put("addcard", Action.ADD_CARD);
        actionPathSegments.put("register", Action.REGISTER);
        actionPathSegments.put("newsfeed", Action.NEWSFEED);
        actionPathSegments.put("profile", Action.PROFILE);
        actionPathSegments.put("updateemail", Action.UPDATE_EMAIL);
        actionPathSegments.put("raf", Action.RAF);
        actionPathSegments.put("addpromocode", Action.ADD_PROMO_CODE);
        actionPathSegments.put("help", Action.HELP);
        actionPathSegments.put("contacthailo", Action.CONTACT_HAILO);
        actionPathSegments.put("prebook", Action.PREBOOK);
        actionPathSegments.put("soft_migrate", Action.SOFT_MIGRATE);
        actionPathSegments.put("hard_migrate", Action.HARD_MIGRATE);

        schemeHosts.put("hailo", actionPathSegments);

        actionPathSegments = new HashMap<>();
        actionPathSegments.put("details", Action.OPEN_PLAY_STORE);

        schemeHosts.put("market", actionPathSegments);
    }

    /**
     * UNSUPPORTED marks any Uri that did not resolve; REGISTER_REDIRECT_TO_PROFILE has no table
     * entry, so resolveAction never produces it.
     */
    public enum Action {
        UNSUPPORTED,
        ADD_CARD,
        REGISTER,
        NEWSFEED,
        PROFILE,
        REGISTER_REDIRECT_TO_PROFILE,
        UPDATE_EMAIL,
        OPEN_PLAY_STORE,
        RAF,
        ADD_PROMO_CODE,
        HELP,
        CONTACT_HAILO,
        PREBOOK,
        SOFT_MIGRATE,
        HARD_MIGRATE
    }

    private Action action;
    private Uri uri;

    private DeepLink(Uri uri, Bundle extras) {
        this.uri = uri;
        action = resolveAction(uri);
    }

    private Action resolveAction(Uri uri) {
        Action action;

        if (uri == null || uri.getScheme() == null || !schemeHosts.containsKey(uri.getScheme())) {
            action = Action.UNSUPPORTED;
            if (uri != null) {
                FileLogger.logError(logTag, "The given Uri is not supported [uri=" + uri + "]");
            }
        } else {
            action = schemeHosts.get(uri.getScheme()).get(uri.getAuthority());

            if (action == null) {
                action = Action.UNSUPPORTED;
            }
        }

        return action;
    }

    /**
     * The Intent must be non-null; an Intent without a data Uri gives an UNSUPPORTED link.
     */
    public static DeepLink fromIntent(Intent i) {
        return new DeepLink(i.getData(), i.getExtras());
    }

    public static DeepLink fromUri(Uri uri) {
        return new DeepLink(uri, null);
    }

    public boolean isRestored() {
        return restoredFromPrefs;
    }

    public boolean isSupported() {
        return action != Action.UNSUPPORTED;
    }

    public Action getAction() {
        return action;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "AC: " + action + ", SR: " + uri;
    }

    /**
     * Writes nothing for an unsupported link and returns false. apply() queues the write
     * asynchronously, so true means the edit was queued, not that it reached disk.
     */
    public boolean persist(Context context) {
        SharedPreferences sp;
        SharedPreferences.Editor editor;
        boolean persisted = false;

        if (isSupported()) {
            try {
                sp = context.getSharedPreferences("hailo_arguments", Context.MODE_PRIVATE);
                editor = sp.edit();
                editor.putString("com.renmelia.consumer.arguments.ACTION", action.name());

                // Store when the deep link was saved, so that restore() can drop stale ones
                editor.putLong("com.renmelia.consumer.arguments.TIME", System.currentTimeMillis());
                // A null uri is stored as a null string, which restore treats as empty and skips.
                editor.putString("com.renmelia.consumer.arguments.SOURCE", uri == null ? null : uri.toString());
                editor.apply();
                persisted = true;
            } catch (Exception e) {
                FileLogger.logError(logTag, "Error while persisting: " + this);
            }
        }

        return persisted;
    }

    /**
     * Returns true only when a non-empty action name was saved within the last day.
     */
    public boolean restore(Context context) {
        long oldestAllowedTime;
        long time;
        String source;
        String action;
        SharedPreferences sp;
        boolean restored = false;

        restoredFromPrefs = true;

        sp = context.getSharedPreferences("hailo_arguments", Context.MODE_PRIVATE);

        // Verify that the saved DeepLink isn't too old and if it is, then don't use it.
        time = sp.getLong("com.renmelia.consumer.arguments.TIME", Long.MIN_VALUE);
        // Example: a link saved 25 hours ago has a time below now minus 86,400,000 ms, so it is
        // discarded and the stored entries are cleared.
        oldestAllowedTime = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
        if (time < oldestAllowedTime) {
            this.action = Action.UNSUPPORTED;
            this.uri = null;

            // Long.MIN_VALUE means nothing was saved, so there is nothing to clear.
            if (time != Long.MIN_VALUE) {
                clearPersisted(context);
            }
        } else {
            // Recent enough: restore the saved action and source.
            try {
                action = sp.getString("com.renmelia.consumer.arguments.ACTION", null);
                sp.getString("com.renmelia.consumer.arguments.ARGS", null);

                // An empty action counts as not restored, but the stored entries are left in
                // place.
                if (TextUtils.isEmpty(action)) {
                    this.action = Action.UNSUPPORTED;
                    uri = null;
                } else {
                    // valueOf throws for a name not in Action, which lands in the catch below and
                    // clears storage.
                    this.action = Action.valueOf(action);

                    source = sp.getString("com.renmelia.consumer.arguments.SOURCE", null);
                    // With no stored source, the uri given at construction is kept.
                    if (!TextUtils.isEmpty(source)) {
                        uri = Uri.parse(source);
                    }

                    restored = true;
                }
            } catch (Exception e) {
                this.action = Action.UNSUPPORTED;
                this.uri = null;
                clearPersisted(context);
            }
        }

        return restored;
    }

    /**
     * Clears every entry in that preferences file, not only the three keys written by persist.
     */
    public void clearPersisted(Context context) {
        SharedPreferences.Editor editor;

        editor = context.getSharedPreferences("hailo_arguments", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Keeps the caller's Bundle itself rather than a copy, so withUrl writes into that same
     * Bundle; a null Bundle is replaced by a new empty one.
     */
    public static final class DeepLinkBuilder {

        private static final String KEY = "hailo_url";
        private final Bundle extras;

        private DeepLinkBuilder(Bundle extras) {
            this.extras = extras == null ? new Bundle() : extras;
        }

        public static DeepLinkBuilder of(Bundle extras) {
            return new DeepLinkBuilder(extras);
        }

        public DeepLinkBuilder withUrl(String url) {
            extras.putString(KEY, url);
            return this;
        }

        /**
         * Returns null when the Bundle is empty, holds no URL under the key or its upper-case
         * form, or holds one that does not resolve to a supported action; the lower-case key wins
         * when both are non-empty.
         */
        public Uri build() {
            String src;
            Uri uri = null;

            if (!extras.isEmpty()) {
                src = extras.getString(KEY);
                if (TextUtils.isEmpty(src)) {
                    src = extras.getString(KEY.toUpperCase(Locale.ENGLISH));
                }

                if (!TextUtils.isEmpty(src)) {
                    try {
                        uri = Uri.parse(src);
                    } catch (Exception e) {
                        FileLogger.logDebug(logTag, "Cannot parse: " + src);
                    }
                }
            }

            // fromUri(null) is UNSUPPORTED, so a missing or unparsable URL also ends here as null.
            if (!DeepLink.fromUri(uri).isSupported()) {
                uri = null;
            }

            return uri;
        }
    }
}
