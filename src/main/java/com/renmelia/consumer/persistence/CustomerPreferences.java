/*
 * Keeps the customer app's settings, flags and cached entities in a shared-preferences store,
 * reading through the base class's preferences and writing through its single shared editor. Most
 * setters stage one value and call apply(), so the write reaches disk in the background. Entities
 * such as account details, pricing, charges, places and order details are stored as JSON under
 * keys built from their class name and go through one deserialize helper. Several values are also
 * mirrored in memory fields (account details, city indexes, last location, places per city) that
 * are filled on first read and stay in step only when written through this class's setters. Many
 * keys begin with the account id from getAccountIdOrDefault, which keeps those flags separate for
 * each account.
 */
package com.renmelia.consumer.persistence;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Cache;
import com.renmelia.consumer.entities.Charges;
import com.renmelia.consumer.entities.FeatureFlagSpec;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.Places;
import com.renmelia.consumer.entities.PricingInfo;
import com.renmelia.persistance.BasePreferences;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.GsonSerializable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User preferences
 */
public class CustomerPreferences extends BasePreferences {

    /**
     * Log tag for the city-change message written by setCurrentCityIndex.
     */
    private static final String TAG = CustomerPreferences.class.getSimpleName();

    // Preferences String Keys
    private static final String KEY_FIRST_OPEN = "IsFirstOpen";
    /**
     * These strings are the stored key names; changing one leaves the value already saved under
     * the old name unread.
     */
    private static final String KEY_FIRST_SHOW = "IsFirstShow";
    private static final String KEY_APP_VERSION_CODE = "app_version_code";
    private static final String KEY_RELEASE_TYPE = "release_type_key";
    private static final String KEY_FIRST_AUTHENTICATION = "IsFirstAuthentication";
    private static final String KEY_ACCOUNT_CREATED_LOCALLY = "AccountCreated";
    private static final String KEY_COMPLETED_JOURNEY = "HasCompletedJourney";
    private static final String KEY_CURRENT_CITY_CODE = "current_city_code";
    private static final String KEY_AUTORETRY_SEQ = "AutoRetrySeq";
    private static final String KEY_AUTORETRY_ORIGINAL_ORDER_ID = "AutoRetryOriginalOrderId";
    private static final String KEY_HAS_SEEN_BLOCKING_UI = "HasSeenBlockingUI";
    private static final String KEY_HAS_SEEN_TOUR = "HasViewedTour";
    private static final String KEY_HAS_SENT_GOOGLE_ADWORDS_REMARKETING_REQUEST = "HasSentGoogleAdWordsRemarketRequest";
    private static final String KEY_RATING_REMINDER = "RatingReminder";
    private static final String KEY_FOREGROUNDS_COUNTER = "ForegroundsCounter";
    private static final String KEY_TOTAL_RIDES = "TotalRides";
    private static final String KEY_CUMULATIVE_FARE = "CumulativeFare";

    private static final String KEY_STATE_SAVED = "state_saved";
    private static final String KEY_VEHICLE_TYPE = "vehicle_type";

    private static final String KEY_LAST_LOCATION_LATITUDE = "last_location_latitude";
    private static final String KEY_LAST_LOCATION_LONGITUDE = "last_location_longitude";
    private static final String KEY_LAST_LOCATION_ACCURACY = "last_location_accuracy";
    private static final String KEY_LAST_LOCATION_TIME = "last_location_time";
    private static final String KEY_LAST_LOCATION_PROVIDER = "last_location_provider";

    // Enabled cities string contains a comma separated list of the cities custom ID's
    private static final String ENABLED_CITIES_PREFERENCE = "EnabledCities";

    /**
     * The city code is appended to this prefix, so each city gets its own welcome flag.
     */
    private static final String KEY_HAS_VIEWED_WELCOME_FOR_CITY_ = "has_viewed_welcome_for_city_";
    private static final String KEY_LAST_VISITED_CITY = "last_visited_city";

    // Preferences
    private Map<String, Places> placesCache = new HashMap<>();
    /**
     * Reader over the same preferences; the JSON getters return its values when their own key has
     * never been written.
     */
    private PreferencesReader defaults;

    // Debug Preferences
    private static final String KEY_DEBUG_AUTHORISE_ADDED_CARDS = "authorise_added_cards";
    private static final String KEY_DEBUG_ALWAYS_SHOW_DESTINATION_FLAG = "debug_always_show_destination_flag";
    private static final String KEY_DEBUG_OVERRIDE_CITY_CODE = "debug_override_city_code";

    private static final String KEY_DEBUG_OVERRIDE_PHYSICAL_LOCATION_LAT = "debug_override_physical_location_lat";
    private static final String KEY_DEBUG_OVERRIDE_PHYSICAL_LOCATION_LON = "debug_override_physical_location_lon";

    private static final String KEY_ALLOW_ROTATION = "allow_rotation";
    private static final String KEY_FORCE_OSM = "force_osm_key";
    private static final String KEY_DEBUG_FAIL_OSM = "debug_fail_osm";

    private static final String KEY_DEBUG_CONCUR_INTEGRATION_ENABLED = "debug_concur_integration_enabled";
    private static final String KEY_DEBUG_GOOGLE_SIGN_IN_ENABLED = "debug_google_sign_in_enabled";
    private static final String KEY_DEBUG_FACEBOOK_LOGIN_ENABLED = "debug_facebook_login_enabled";

    private static final String KEY_DEBUG_BARTY_OUTFITS_ID = "debug_barty_outfits_id";
    private static final String KEY_DEBUG_MARK_MAP_LOCATIONS = "debug_mark_map_locations";
    private static final String KEY_DEBUG_SLOW_ANIMATION = "debug_slow_animation";
    private static final String KEY_DEBUG_ENABLE_SWAP_ADDRESSES_ = "debug_enable_swap_addresses";
    private static final String KEY_DEBUG_LOG_GEOCODING = "debug_log_geocoding";
    private static final String KEY_DEBUG_SHOW_HOBS_ON_MAP = "debug_show_hobs_on_map";
    private static final String KEY_DEBUG_SHOW_PICKUP_LOCATION_RADIUS = "debug_show_pickup_location_radius";
    private static final String KEY_DEBUG_FAKE_BLOCKING_UI_PENDING_CHARGES = "debug_fake_blocking_ui_pending_charges";
    private static final String KEY_DEBUG_FAKE_FARE_ESTIMATES = "debug_fake_fare_estimates";
    private static final String KEY_DEBUG_FAKE_CARD_ONLY = "debug_fake_is_card_only";
    private static final String KEY_DEBUG_USE_GOOGLE_DIRECTIONS_FOR_LON_AB_ROADS = "debug_use_google_directions_for_lon_ab_roads";
    private static final String KEY_DEBUG_FAIL_GEOCODING = "debug_fail_geocoding";
    private static final String KEY_DEBUG_FAKE_CAR_COLOR_MAKE_PHOTO = "debug_fake_car_color_make_photo";
    private static final String KEY_DEBUG_FAKE_JOB_SERVICE_TYPE = "debug_fake_job_service_type";
    private static final String KEY_DEBUG_AB_TESTS_IS_ENABLED_FLAG = "debug_ab_tests_is_enabled_flag";
    private static final String KEY_DEBUG_FAKE_DMF = "debug_fake_dmf";
    private static final String KEY_DEBUG_FAKE_HFEE = "debug_fake_hailo_fees";
    private static final String KEY_DEBUG_FAKE_AIRPORT_FARES = "debug_fake_airport_fares";
    private static final String KEY_DEBUG_QUICK_PRE_BOOKING_PREFERENCES = "debug_quick_pre_booking_preferences";
    private static final String KEY_DEBUG_IN_APP_PAY_USE_PIN_LOCATION = "debug_pay_with_hailo_use_pin_location";
    private static final String KEY_DEBUG_COLOR_CODE_ADDRESSES = "debug_color_code_addresses";
    private static final String KEY_DEBUG_ENABLE_H2_MIGRATION_TESTING = "debug_enable_h2_migration_testing";
    private static final String KEY_DEBUG_UPDATE_SECURITY_PROVIDERS = "debug_update_security_providers";
    private static final String KEY_DEBUG_FAKE_PREBOOK_AS_PANIC = "debug_fake_prebook_as_panic";
    private static final String KEY_DEBUG_FAKE_APP_VERSION = "debug_fake_app_version";
    private static final String KEY_DEBUG_SEND_MIXPANEL_EVENTS = "debug_send_mixpanel_events";

    private static final String KEY_DEBUG_STAGING_API_ENDPOINT_OVERRIDE = "debug_staging_api_endpoint_override";
    private static final String KEY_DEBUG_STAGING_HMS_ENDPOINT_OVERRIDE = "debug_staging_hms_endpoint_override";

    private static final String KEY_DEBUG_SECURE_API_ENDPOINT_OVERRIDE = "debug_secure_api_endpoint_override";

    // Cross sell
    private static final String KEY_HAS_SEEN_CROSS_SELL_ALLOC_FAILED_OFFER_POPUP = "_cross_sell_has_seen_alloc_failed_offer_optin";
    /**
     * The account id is prepended to this key, so it ends up as, for example,
     * "-1_cross_sell_has_seen_interstitial" while logged out.
     */
    private static final String KEY_HAS_SEEN_CROSS_SELL_INTERSTITIAL = "_cross_sell_has_seen_interstitial";
    private static final String KEY_HAS_SEEN_MIGRATION = "has_seen_migration";
    private static final String KEY_IS_CROSS_SELL_OPTIN = "_cross_sell_optin";
    private static final String KEY_ABTESTS_CURRENT_TIMESTAMP = "_ab_tests_current_timestamp";

    // Service Type Key
    private static final String KEY_MULTI_VEHICLE_SELECTOR_SERVICE_TYPE = "_project_a_multi_vehicle_selector_service_type_";

    // Next Ab Tests Keys
    private static final String KEY_ABTESTS_NEXT_TIMESTAMP = "_ab_tests_next_timestamp";
    /**
     * The A/B keys are stored as account id, "_", current city code, then this suffix, so each
     * account and city pair keeps its own A/B state.
     */
    private static final String KEY_ABTESTS_NEXT_STATE = "_ab_tests_next_state";
    private static final String KEY_ABTESTS_NEXT_JSON = "_ab_tests_next_json";

    // Raf Key
    private static final String KEY_RAF_POB_BADGE_DISMISSED = "_raf_pob_badge_dismissed";

    /**
     * Prefixed with the account id when used, like the other keys that begin with an underscore.
     */
    private static final String KEY_SUNNYD_CONFIRM_HAS_SEEN = "_sunnyd_confirm_has_seen";
    private static final String KEY_SUNNYD_PAYMENT_TYPE = "_sunnyd_payment_type";
    /**
     * Suffixed with a city code, and not prefixed with an account id, so this flag is shared by
     * every account on the device.
     */
    private static final String KEY_PRE_BOOK_HAS_SEEN_URGENT_PRE_BOOK_BLOCKING_UI = "prebook_has_seen_urgent_prebook_blocking_ui_";
    private static final String KEY_HAS_SEEN_WELCOME_TO_AIRPORT_MESSAGE = "_has_seen_welcome_to_airport_message_";
    private static final String KEY_SUNNYD_CONFIRM_SCREEN_VISIBLE = "sunnyd_confirm_screen_visible";

    /**
     * Prefixed with the account id and suffixed with the city code, so each account and city pair
     * keeps its own last-seen value.
     */
    private static final String KEY_LAST_SEEN_AIRPORTS_DISCOUNT_VALUE = "_last_seen_airports_discount_value_";
    private static final String KEY_LAST_SEEN_DISCOUNT_BANNER_VALUE = "_last_seen_discount_banner_value_";

    /**
     * The referrer id and its time are written together in one apply by setExternalApiReferrerId.
     */
    private static final String KEY_PREFERENCES_EXTERNAL_API_REFERRER_ID = "external_api_referrer_id";
    private static final String KEY_PREFERENCES_EXTERNAL_API_REFERRER_TIME = "external_api_referrer_time";

    private static final String KEY_IN_APP_PAY_AUTO_CHECKIN = "pay_with_hailo_auto_checkin";
    private static final String KEY_IN_APP_PAY_PUSH_NOTIFICATIONS = "pay_with_hailo_push_notifications";

    private static final String KEY_SELECTED_PLACE_ID = "preference_selected_place_id";

    /**
     * resetDebugSettings removes this key together with the debug keys.
     */
    private static final String KEY_SERVICE_GROUP_MEMBERSHIP = "debug_service_group_membership";
    private static final String KEY_DEBUG_USERS_SOURCE_FILE = "debug_users_source_file";

    /**
     * Turns entities to and from the JSON strings kept under the keys from getJsonKey and
     * buildJsonKey.
     */
    private final JsonMapper jsonSerializer;
    /**
     * In-memory copy of the account, null until getAccountDetails loads it or setAccountDetails
     * sets it; clearAccountDetails sets it back to null.
     */
    private AccountDetails cachedAccountDetails;
    /**
     * Negative means not resolved yet; getCurrentCityIndex looks it up again on each call while it
     * stays negative, including after an explicit -1.
     */
    private int currentCityIndex = -1;
    /**
     * Read by every A/B test key builder, so it must match the current city before those methods
     * run; the constructor and both city-index methods set it.
     */
    private String currentCityCode = "";
    /**
     * -2 means the override has not been read from preferences yet; getDebugCityIndex reloads it
     * while the value is below -1, and resetDebugSettings puts it back to -2.
     */
    private int debugCityIndex = -2;

    /**
     * Held in memory; setReleaseType updates both this field and the stored key, and
     * getReleaseType reads only this field.
     */
    private int releaseType = 2;
    /**
     * These maps are memory only, keyed by task id, and are never written to preferences, so they
     * are lost when this object is recreated.
     */
    private Map<Integer, String> primaryStrings = new HashMap<Integer, String>(8);
    private Map<Integer, String> secondaryStrings = new HashMap<Integer, String>(8);
    private Map<Integer, String> tertiaryStrings = new HashMap<Integer, String>(8);
    private Map<Integer, Long> longSlots = new HashMap<Integer, Long>(8);

    // Map Preferences
    private boolean rotationAllowed = false;
    /**
     * Filled once in the constructor and returned unchanged by getAppId.
     */
    private String appId = null;

    /**
     * Cache for getLastLocation; null until a location is set or rebuilt from the stored fields.
     */
    private Location lastLocation = null;

    /**
     * Memory only, never persisted; clearAccountDetails and clearPendingReferenceId reset it to
     * null.
     */
    private String pendingReferenceId = null;


    /**
     * super must run first because the lines below read the preferences field it provides, both
     * for the city code and for the defaults reader.
     */
    public CustomerPreferences(HailoApplication application) {
        super(application);

        rotationAllowed = false;
        // Loads the stored city code at startup so the A/B keys can use it before any city index
        // has been resolved.
        currentCityCode = preferences.getString(KEY_CURRENT_CITY_CODE, "");
        appId = com.c.a.a.a_2.a(application);
        this.jsonSerializer = new JsonMapper();
        defaults = new PreferencesReader(preferences);
    }

    /**
     * This is the shared editor used by every setter here; anything a caller puts through it is
     * written only when someone calls apply or commit on it.
     */
    public SharedPreferences.Editor getEditor() {
        return this.editor;
    }

    public SharedPreferences getPreferences() {
        return this.preferences;
    }

    @Override
    public String getStoreName() {
        return "customer";
    }

    public String getAppId() {
        return appId;
    }

    public void setFirstOpen(boolean isFirstOpen) {
        this.editor.putBoolean(KEY_FIRST_OPEN, isFirstOpen).apply();
    }

    /**
     * Defaults to true, so a fresh install reports a first open until setFirstOpen(false) is
     * stored.
     */
    public boolean isFirstOpen() {
        return this.preferences.getBoolean(KEY_FIRST_OPEN, true);
    }

    public void setFirstShow(boolean isFirstShow) {
        this.editor.putBoolean(KEY_FIRST_SHOW, isFirstShow).apply();
    }

    /**
     * Returns 0 when no version code has been stored yet.
     */
    public int getAppVersionCode() {
        return preferences.getInt(KEY_APP_VERSION_CODE, 0);
    }

    public void setAppVersionCode(int versionCode) {
        this.editor.putInt(KEY_APP_VERSION_CODE, versionCode).apply();
    }

    public void setFirstAuthentication(boolean isfirstAuthentication) {
        this.editor.putBoolean(KEY_FIRST_AUTHENTICATION, isfirstAuthentication).apply();
    }

    /**
     * Defaults to true until setFirstAuthentication(false) is stored.
     */
    public boolean isFirstAuthentication() {
        return this.preferences.getBoolean(KEY_FIRST_AUTHENTICATION, true);
    }

    public long getRatingReminder() {
        // Returns 0 when no reminder value has been stored.
        return preferences.getLong(KEY_RATING_REMINDER, 0l);
    }

    public void setRatingReminder(long value) {
        this.editor.putLong(KEY_RATING_REMINDER, value).apply();
    }

    public boolean isAccountCreated() {
        return preferences.getBoolean(KEY_ACCOUNT_CREATED_LOCALLY, false);
    }

    /**
     * Only stages the flag on the shared editor; setAccountDetails calls this and then applies,
     * which writes it together with the account JSON.
     */
    public void setAccountCreated() {
        this.editor.putBoolean(KEY_ACCOUNT_CREATED_LOCALLY, true);
    }

    public boolean hasCompletedJourney() {
        return preferences.getBoolean(KEY_COMPLETED_JOURNEY, false);
    }

    public void setHasCompletedJourney() {
        this.editor.putBoolean(KEY_COMPLETED_JOURNEY, true).apply();
    }

    /**
     * Bumps the ride count by one and adds the fare to the running total, then writes both in one
     * apply. For example, 2 rides totalling 30.5 plus a fare of 12.25 become 3 rides totalling
     * 42.75. The total is stored as a float, so large sums keep only about seven significant
     * digits.
     */
    public void recordRide(double fare) {

        float cumulativeFare = preferences.getFloat(KEY_CUMULATIVE_FARE, 0.0f);

        int totalRides = preferences.getInt(KEY_TOTAL_RIDES, 0);
        editor.putInt(KEY_TOTAL_RIDES, totalRides + 1);

        cumulativeFare += (float) fare;
        editor.putFloat(KEY_CUMULATIVE_FARE, cumulativeFare);

        editor.apply();

    }

    public void setHasViewedTour() {
        this.editor.putBoolean(KEY_HAS_SEEN_TOUR, true).apply();
    }

    public long getForegroundsCounter() {
        return preferences.getLong(KEY_FOREGROUNDS_COUNTER, 0L);
    }

    public void setForegroundsCounter(long foregroundsCounter) {
        this.editor.putLong(KEY_FOREGROUNDS_COUNTER, foregroundsCounter).apply();
    }

    /**
     * This is a read then a write, so two threads calling it at the same time can lose one
     * increment.
     */
    public void incrementForegroundsCounter() {
        setForegroundsCounter(getForegroundsCounter() + 1L);
    }

    /**
     * Returns the current count and then removes the key, so the next read gives 0. For example,
     * after three increments this returns 3 and a following getForegroundsCounter returns 0.
     */
    public long takeForegroundsCounter() {
        long foregroundsCounter = getForegroundsCounter();
        editor.remove(KEY_FOREGROUNDS_COUNTER).apply();
        return foregroundsCounter;
    }

    public boolean hasSentGoogleAdWordsRemarketRequest() {
        return preferences.getBoolean(KEY_HAS_SENT_GOOGLE_ADWORDS_REMARKETING_REQUEST, false);
    }

    public void setSentGoogleAdWordsRemarketRequest(boolean value) {
        this.editor.putBoolean(KEY_HAS_SENT_GOOGLE_ADWORDS_REMARKETING_REQUEST, value).apply();
    }

    public boolean hasSeenBlockingUI() {
        return preferences.getBoolean(KEY_HAS_SEEN_BLOCKING_UI, false);
    }

    public void setSeenBlockingUI(boolean hasSeenBlockingUI) {
        this.editor.putBoolean(KEY_HAS_SEEN_BLOCKING_UI, hasSeenBlockingUI).apply();
    }

    /**
     * Sets the blocking UI flag to true; clearBlockingUISeen sets it to false.
     */
    public void markBlockingUISeen() {
        setSeenBlockingUI(true);
    }

    public void clearBlockingUISeen() {
        setSeenBlockingUI(false);
    }

    public boolean needsHomeWorkReload() {

        // Uses a literal key shared with setNeedsHomeWorkReload; both must spell it the same way.
        return preferences.getBoolean("NeedsToReloadHomeWorkFromServer", false);
    }

    public void setNeedsHomeWorkReload(boolean value) {

        editor.putBoolean("NeedsToReloadHomeWorkFromServer", value).apply();
    }

    /**
     * Looks in three places in turn: the memory copy, then the stored JSON (or the defaults reader
     * when the key is absent), then a placeholder from createDefaultAccountDetails. Because of the
     * last step the result is never null, and the chosen object is cached so later calls return
     * the same instance.
     */
    public AccountDetails getAccountDetails() {

        AccountDetails result = null;

        if (cachedAccountDetails != null) {
            result = cachedAccountDetails;
        } else {
            cachedAccountDetails = loadStoredAccountDetails();
            if (cachedAccountDetails == null) {
                cachedAccountDetails = createDefaultAccountDetails();
            }

            result = cachedAccountDetails;
        }

        return result;
    }

    /**
     * Placeholder account with an id of "-1", the same id getAccountIdOrDefault uses when logged
     * out.
     */
    public AccountDetails createDefaultAccountDetails() {

        return new AccountDetails("", "", "", "", "-1", 0L, "");
    }

    /**
     * Returns the stored JSON when the key exists (null if it cannot be parsed), otherwise the
     * defaults reader's value; getAccountDetails covers a null result.
     */
    @Nullable
    private AccountDetails loadStoredAccountDetails() {

        AccountDetails result = null;

        String key = getJsonKey(AccountDetails.class);
        AccountDetails defaultDetails = defaults.getAccountDetails();
        result = preferences.contains(key) ? deserialize(preferences.getString(key, null),
                AccountDetails.class, key) : defaultDetails;


        return result;
    }

    /**
     * Gives the real id only while logged in; otherwise "-1". Every per-account key is built from
     * this, so flags set while logged out are shared under the "-1" prefix.
     */
    public String getAccountIdOrDefault() {

        AccountDetails accountDetails = getAccountDetails();
        return (isLoggedIn() && accountDetails != null) ? accountDetails.getId() : "-1";
    }

    /**
     * Passing null also empties the memory copy, so the next getAccountDetails loads from the
     * store again.
     */
    public void clearAccountDetails() {

        setAccountDetails(null);
        setPendingReferenceId(null);
    }

    /**
     * Indicates if the app has a saved state
     */
    public boolean isStateSaved() {
        return preferences.getBoolean(KEY_STATE_SAVED, false);
    }

    /**
     * Returns the id of the last selected vehicle tab
     */
    public int getVehicleType() {
        return preferences.getInt(KEY_VEHICLE_TYPE, 0);
    }

    /**
     * Sets the id of the last selected vehicle tab
     */
    public void setVehicleType(int type) {
        this.editor.putInt(KEY_VEHICLE_TYPE, type).apply();
    }

    /**
     * While the index is negative, re-reads the stored code and resolves it through
     * CityRegistry.indexOf, refreshing currentCityCode at the same time; once a non-negative index
     * is found it is returned without reading preferences.
     */
    public int getCurrentCityIndex() {
        if (this.currentCityIndex < 0) {
            currentCityCode = preferences.getString(KEY_CURRENT_CITY_CODE, "");
            this.currentCityIndex = CityRegistry.indexOf(this.currentCityCode);
        }
        return this.currentCityIndex;
    }

    /**
     * newCurrentCityIndex is an index into CityRegistry.getCities(), or -1 when the location is in
     * no city: that stores an empty code, which getCurrentCityIndex reads back as -1. The memory
     * fields and the stored code are updated together.
     */
    public void setCurrentCityIndex(int newCurrentCityIndex) {
        // The log shows "?" for -1 and the city code otherwise; any other negative or out-of-range
        // index makes the array lookup throw before anything is stored.
        FileLogger.logInfo(TAG, "setCurrentCityIndex(), newCurrentCityIndex = "
                + (newCurrentCityIndex == -1 ? "?" : CityRegistry.getCities()[newCurrentCityIndex].getCityCode()));

        CityConfig[] cities = CityRegistry.getCities();
        currentCityIndex = newCurrentCityIndex;
        // For example, index 0 stores cities[0]'s code, while -1 stores "".
        currentCityCode = newCurrentCityIndex == -1 ? "" : cities[newCurrentCityIndex].getCityCode();

        this.editor.putString(KEY_CURRENT_CITY_CODE, currentCityCode).apply();
    }

    public int getTotalRides() {

        return preferences.getInt(KEY_TOTAL_RIDES, 0);
    }

    public float getCumulativeFare() {

        return preferences.getFloat(KEY_CUMULATIVE_FARE, 0.0f);
    }

    public void setWelcomeViewedForCity(String cityCode) {
        // Sets the per-city welcome flag; hasViewedWelcomeForCity reads it, defaulting to false.
        this.editor.putBoolean(KEY_HAS_VIEWED_WELCOME_FOR_CITY_ + cityCode, true).apply();
    }

    public boolean hasViewedWelcomeForCity(String city_code) {
        return preferences.getBoolean(KEY_HAS_VIEWED_WELCOME_FOR_CITY_ + city_code, false);
    }

    public void setLastVisitedCity(String cityCode) {
        this.editor.putString(KEY_LAST_VISITED_CITY, cityCode).apply();
    }

    public void clearLastVisitedCity() {
        this.editor.remove(KEY_LAST_VISITED_CITY).apply();
    }

    /**
     * Compares without regard to case, so a stored "LON" matches "lon"; returns false when
     * nothing, or an empty string, is stored.
     */
    public boolean isLastVisitedCity(String cityCode) {

        String x = preferences.getString(KEY_LAST_VISITED_CITY, null);
        return !TextUtils.isEmpty(x) && x.equalsIgnoreCase(cityCode);
    }

    /**
     * Returns 0 when no retry sequence has been stored.
     */
    public int getAutoRetrySeq() {
        return preferences.getInt(KEY_AUTORETRY_SEQ, 0);
    }

    public void setAutoRetrySeq(int s) {
        this.editor.putInt(KEY_AUTORETRY_SEQ, s).apply();
    }

    public String getAutoRetryOriginalOrderId() {
        // Returns null when no original order id is stored; clearAutoRetryOriginalOrderId removes
        // the key so this returns null again.
        return preferences.getString(KEY_AUTORETRY_ORIGINAL_ORDER_ID, null);
    }

    public void setAutoRetryOriginalOrderId(String s) {
        this.editor.putString(KEY_AUTORETRY_ORIGINAL_ORDER_ID, s).apply();
    }

    public void clearAutoRetryOriginalOrderId() {
        this.editor.remove(KEY_AUTORETRY_ORIGINAL_ORDER_ID).apply();
    }

    /**
     * Accessors for any key the caller names; they share the store with every key in this class,
     * so a caller's key must not match one of these constants.
     */
    public int getIntValue(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void setIntValue(String key, int value) {
        this.editor.putInt(key, value).apply();
    }

    public String getStringValue(String key) {
        // Returns "" instead of null when the key is absent.
        return preferences.getString(key, "");
    }

    public void setStringValue(String key, String value) {
        this.editor.putString(key, value).apply();
    }

    /**
     * Stages the removal of each feature flag's debug key and each fixed debug key on the shared
     * editor, resets the memory-held debug values, then writes everything with one apply at the
     * end. Because the editor is shared, the apply inside clearDebugPhysicalLocation also writes
     * any removals staged before it.
     */
    public void resetDebugSettings() {
        // Reset to default experiments debug settings
        for (final FeatureFlagSpec featureFlagSpec : FeaturesFlagsManager.getFlagSpecs().values()) {
            // Only flags that declare a debug preference key have one to remove.
            if (featureFlagSpec.hasDebugPrefKey()) {
                this.editor.remove(featureFlagSpec.getDebugPrefKey());
            }
        }

        this.editor.remove(KEY_DEBUG_IN_APP_PAY_USE_PIN_LOCATION);

        this.editor.remove(KEY_DEBUG_AB_TESTS_IS_ENABLED_FLAG);
        this.editor.remove(KEY_DEBUG_FAKE_CAR_COLOR_MAKE_PHOTO);
        this.editor.remove(KEY_DEBUG_FAKE_JOB_SERVICE_TYPE);
        this.editor.remove(KEY_DEBUG_FAKE_DMF);
        this.editor.remove(KEY_DEBUG_FAKE_HFEE);
        this.editor.remove(KEY_DEBUG_FAKE_AIRPORT_FARES);
        this.editor.remove(KEY_DEBUG_AUTHORISE_ADDED_CARDS);
        this.editor.remove(KEY_DEBUG_OVERRIDE_CITY_CODE);
        this.editor.remove(KEY_ALLOW_ROTATION);
        this.editor.remove(KEY_FORCE_OSM);
        this.editor.remove(KEY_DEBUG_FAIL_OSM);
        this.editor.remove(KEY_DEBUG_USE_GOOGLE_DIRECTIONS_FOR_LON_AB_ROADS);
        this.editor.remove(KEY_DEBUG_BARTY_OUTFITS_ID);
        this.editor.remove(KEY_DEBUG_MARK_MAP_LOCATIONS);
        this.editor.remove(KEY_DEBUG_SLOW_ANIMATION);
        this.editor.remove(KEY_DEBUG_ENABLE_SWAP_ADDRESSES_);
        this.editor.remove(KEY_DEBUG_STAGING_API_ENDPOINT_OVERRIDE);
        this.editor.remove(KEY_DEBUG_STAGING_HMS_ENDPOINT_OVERRIDE);
        // Only the secure endpoint slots 0 to 3 are removed; an override stored for any other host
        // number remains.
        this.editor.remove(KEY_DEBUG_SECURE_API_ENDPOINT_OVERRIDE + "_0");
        this.editor.remove(KEY_DEBUG_SECURE_API_ENDPOINT_OVERRIDE + "_1");
        this.editor.remove(KEY_DEBUG_SECURE_API_ENDPOINT_OVERRIDE + "_2");
        this.editor.remove(KEY_DEBUG_SECURE_API_ENDPOINT_OVERRIDE + "_" + 3);
        this.editor.remove(KEY_DEBUG_FAKE_CARD_ONLY);
        this.editor.remove(KEY_DEBUG_FAKE_FARE_ESTIMATES);
        this.editor.remove(KEY_DEBUG_ALWAYS_SHOW_DESTINATION_FLAG);
        this.editor.remove(KEY_DEBUG_ENABLE_H2_MIGRATION_TESTING);
        this.editor.remove(KEY_DEBUG_FAIL_GEOCODING);
        this.editor.remove(KEY_DEBUG_CONCUR_INTEGRATION_ENABLED);
        this.editor.remove(KEY_DEBUG_GOOGLE_SIGN_IN_ENABLED);
        this.editor.remove(KEY_DEBUG_FACEBOOK_LOGIN_ENABLED);
        this.editor.remove(KEY_DEBUG_QUICK_PRE_BOOKING_PREFERENCES);
        this.editor.remove(KEY_DEBUG_LOG_GEOCODING);
        this.editor.remove(KEY_DEBUG_SHOW_HOBS_ON_MAP);
        this.editor.remove(KEY_DEBUG_SHOW_PICKUP_LOCATION_RADIUS);
        this.editor.remove(KEY_DEBUG_UPDATE_SECURITY_PROVIDERS);
        this.editor.remove(KEY_DEBUG_FAKE_PREBOOK_AS_PANIC);
        this.editor.remove(KEY_SERVICE_GROUP_MEMBERSHIP);
        this.editor.remove(KEY_DEBUG_COLOR_CODE_ADDRESSES);
        this.editor.remove(KEY_DEBUG_FAKE_BLOCKING_UI_PENDING_CHARGES);

        // Remove the debug custom app version
        clearFakeAppVersion();

        // Back to the "not loaded" sentinel, so the next getDebugCityIndex reads the key, which is
        // now removed.
        debugCityIndex = -2;
        clearDebugPhysicalLocation();

        // The memory flag is reset alongside the removal of KEY_ALLOW_ROTATION above.
        rotationAllowed = false;

        this.editor.apply();
    }

    public void setAuthoriseAddedCards(boolean enabled) {
        this.editor.putBoolean(KEY_DEBUG_AUTHORISE_ADDED_CARDS, enabled).apply();
    }

    public boolean isAuthoriseAddedCards() {
        // Defaults to true, so added cards are authorised unless this has been turned off.
        return preferences.getBoolean(KEY_DEBUG_AUTHORISE_ADDED_CARDS, true);
    }

    public void setDebugAlwaysShowDestinationFlag(boolean enabled) {
        this.editor.putBoolean(KEY_DEBUG_ALWAYS_SHOW_DESTINATION_FLAG, enabled).apply();
    }

    public boolean isDebugAlwaysShowDestinationFlag() {
        return preferences.getBoolean(KEY_DEBUG_ALWAYS_SHOW_DESTINATION_FLAG, false);
    }

    public int getReleaseType() {
        return releaseType;
    }

    public void setReleaseType(int type) {
        releaseType = type;
        this.editor.putInt(KEY_RELEASE_TYPE, type).apply();
    }

    /**
     * True unless the resolved debug index is exactly -1.
     */
    public boolean hasDebugCityOverride() {

        return getDebugCityIndex() != -1;
    }

    /**
     * Reads the stored override code only while the field holds the -2 sentinel, then keeps the
     * index from CityRegistry.indexOf in memory.
     */
    public int getDebugCityIndex() {

        if (debugCityIndex < -1) {
            debugCityIndex = CityRegistry.indexOf(
                    preferences.getString(KEY_DEBUG_OVERRIDE_CITY_CODE, ""));
        }

        return debugCityIndex;
    }

    /**
     * Any negative index stores an empty code, and a non-negative index must be valid or the array
     * lookup throws. Changing the city also drops any debug physical location, because the clear
     * runs after the code is stored.
     */
    public void setDebugCityIndex(int index) {

        debugCityIndex = index;
        this.editor.putString(KEY_DEBUG_OVERRIDE_CITY_CODE,
                debugCityIndex < 0 ? "" : CityRegistry.getCities()[debugCityIndex].getCityCode()).apply();
        clearDebugPhysicalLocation();
    }

    public boolean hasDebugPhysicalLocation() {

        // Both coordinates must be stored; a lone latitude or longitude counts as no override.
        return preferences.contains(KEY_DEBUG_OVERRIDE_PHYSICAL_LOCATION_LAT) && preferences.contains(KEY_DEBUG_OVERRIDE_PHYSICAL_LOCATION_LON);
    }

    /**
     * Coordinates are stored as floats and widened back to doubles; returns null when no override
     * exists.
     */
    public LatLng getDebugPhysicalLocation() {
        return hasDebugPhysicalLocation() ? new LatLng(preferences.getFloat(KEY_DEBUG_OVERRIDE_PHYSICAL_LOCATION_LAT, 0), preferences
                .getFloat(KEY_DEBUG_OVERRIDE_PHYSICAL_LOCATION_LON, 0)) : null;
    }

    /**
     * Two removals written by a single apply.
     */
    public void clearDebugPhysicalLocation() {
        editor.remove(KEY_DEBUG_OVERRIDE_PHYSICAL_LOCATION_LAT);
        this.editor.remove(KEY_DEBUG_OVERRIDE_PHYSICAL_LOCATION_LON).apply();
    }

    /**
     * Reads only the memory field; setRotationAllowed updates both the field and the stored key,
     * and resetDebugSettings sets the field to false.
     */
    public boolean isRotationAllowed() {

        return rotationAllowed;
    }

    public void setRotationAllowed(final boolean rotationAllowed) {

        this.rotationAllowed = rotationAllowed;
        this.editor.putBoolean(KEY_ALLOW_ROTATION, rotationAllowed).apply();
    }

    public boolean isForceOsmKey() {

        return preferences.getBoolean(KEY_FORCE_OSM, false);
    }

    public void setForceOsmKey(final boolean ForceOsmKey) {

        this.editor.putBoolean(KEY_FORCE_OSM, ForceOsmKey).apply();
    }

    public boolean isDebugFailOsm() {

        return preferences.getBoolean(KEY_DEBUG_FAIL_OSM, false);
    }

    public void setDebugFailOsm(final boolean value) {

        this.editor.putBoolean(KEY_DEBUG_FAIL_OSM, value).apply();
    }

    /**
     * Only positive ids count as an override; the unset default of 0 and any negative id do not.
     */
    public boolean hasDebugBartyOutfits() {

        return getDebugBartyOutfitsId() > 0;
    }

    public int getDebugBartyOutfitsId() {

        return preferences.getInt(KEY_DEBUG_BARTY_OUTFITS_ID, 0);
    }

    public void setDebugBartyOutfitsId(final int id) {

        this.editor.putInt(KEY_DEBUG_BARTY_OUTFITS_ID, id).apply();
    }

    public boolean isDebugMarkMapLocations() {

        return preferences.getBoolean(KEY_DEBUG_MARK_MAP_LOCATIONS, false);
    }

    public void setDebugMarkMapLocations(final boolean value) {

        this.editor.putBoolean(KEY_DEBUG_MARK_MAP_LOCATIONS, value).apply();
    }

    /**
     * An int setting rather than a boolean; it reads 0 when unset.
     */
    public int getDebugFakeIsCardOnly() {

        return preferences.getInt(KEY_DEBUG_FAKE_CARD_ONLY, 0);
    }

    public void setDebugFakeIsCardOnly(final int value) {

        this.editor.putInt(KEY_DEBUG_FAKE_CARD_ONLY, value).apply();
    }

    public boolean isDebugSlowAnimation() {

        return preferences.getBoolean(KEY_DEBUG_SLOW_ANIMATION, false);
    }

    public void setDebugSlowAnimation(final boolean value) {

        this.editor.putBoolean(KEY_DEBUG_SLOW_ANIMATION, value).apply();
    }

    public boolean isDebugEnableSwapAddresses() {

        return preferences.getBoolean(KEY_DEBUG_ENABLE_SWAP_ADDRESSES_, false);
    }

    public void setDebugEnableSwapAddresses(final boolean value) {

        this.editor.putBoolean(KEY_DEBUG_ENABLE_SWAP_ADDRESSES_, value).apply();
    }

    public boolean isDebugLogGeocoding() {

        return preferences.getBoolean(KEY_DEBUG_LOG_GEOCODING, false);
    }

    public void setDebugLogGeocoding(final boolean value) {

        this.editor.putBoolean(KEY_DEBUG_LOG_GEOCODING, value).apply();
    }

    public boolean isDebugShowHobsOnMap() {
        return preferences.getBoolean(KEY_DEBUG_SHOW_HOBS_ON_MAP, false);
    }

    public void setDebugShowHobsOnMap(final boolean value) {
        this.editor.putBoolean(KEY_DEBUG_SHOW_HOBS_ON_MAP, value).apply();
    }

    public boolean isDebugShowPickupLocationRadius() {
        return preferences.getBoolean(KEY_DEBUG_SHOW_PICKUP_LOCATION_RADIUS, false);
    }

    public void setDebugShowPickupLocationRadius(final boolean value) {
        this.editor.putBoolean(KEY_DEBUG_SHOW_PICKUP_LOCATION_RADIUS, value).apply();
    }

    public boolean isDebugFakeBlockingUiPendingCharges() {

        return preferences.getBoolean(KEY_DEBUG_FAKE_BLOCKING_UI_PENDING_CHARGES, false);
    }

    public void setDebugFakeBlockingUiPendingCharges(final boolean value) {

        this.editor.putBoolean(KEY_DEBUG_FAKE_BLOCKING_UI_PENDING_CHARGES, value).apply();
    }

    /**
     * Int setting that reads 0 when unset; resetDebugSettings removes it.
     */
    public int getDebugFakeFareEstimates() {

        return preferences.getInt(KEY_DEBUG_FAKE_FARE_ESTIMATES, 0);
    }

    public void setDebugFakeFareEstimates(final int value) {

        this.editor.putInt(KEY_DEBUG_FAKE_FARE_ESTIMATES, value).apply();
    }

    /**
     * Int setting that reads 0 when unset.
     */
    public int getDebugFailGeocoding() {

        return preferences.getInt(KEY_DEBUG_FAIL_GEOCODING, 0);
    }

    public void setDebugFailGeocoding(final int value) {

        this.editor.putInt(KEY_DEBUG_FAIL_GEOCODING, value).apply();
    }

    public boolean isDebugUseGoogleDirectionsForLonAbRoads() {

        return preferences.getBoolean(KEY_DEBUG_USE_GOOGLE_DIRECTIONS_FOR_LON_AB_ROADS, false);
    }

    public void setDebugUseGoogleDirectionsForLonAbRoads(final boolean value) {

        this.editor.putBoolean(KEY_DEBUG_USE_GOOGLE_DIRECTIONS_FOR_LON_AB_ROADS, value).apply();
    }

    public boolean hasSeenSunnydConfirm() {
        // Per-account flag; the key is the account id followed by the suffix.
        return preferences.getBoolean(getAccountIdOrDefault() + KEY_SUNNYD_CONFIRM_HAS_SEEN, false);
    }

    public void setSeenSunnydConfirm(final boolean value) {
        editor.putBoolean(getAccountIdOrDefault() + KEY_SUNNYD_CONFIRM_HAS_SEEN, value).apply();
    }

    /**
     * Maps the stored id back through PaymentType.fromId; when nothing is stored it falls back to
     * the id of PaymentType.NULL.
     */
    public StateData.PaymentType getSunnydPaymentType() {
        return StateData.PaymentType.fromId(preferences.getInt(
                getAccountIdOrDefault() + KEY_SUNNYD_PAYMENT_TYPE, StateData.PaymentType.NULL.getId()));
    }

    /**
     * Clears by storing the NULL type's id, not by removing the key.
     */
    public void clearSunnydPaymentType() {
        setSunnydPaymentType(StateData.PaymentType.NULL);
    }

    public void setSunnydPaymentType(final StateData.PaymentType paymentType) {
        editor.putInt(getAccountIdOrDefault() + KEY_SUNNYD_PAYMENT_TYPE, paymentType.getId())
                .apply();
    }

    public boolean isCrossSellOptin() {
        return preferences.getBoolean(getAccountIdOrDefault() + KEY_IS_CROSS_SELL_OPTIN, false);
    }

    public void setCrossSellOptin(final boolean optin) {
        this.editor.putBoolean(getAccountIdOrDefault() + KEY_IS_CROSS_SELL_OPTIN, optin).apply();
    }

    public boolean hasSeenCrossSellAllocFailedOffer() {
        return preferences.getBoolean(
                getAccountIdOrDefault() + KEY_HAS_SEEN_CROSS_SELL_ALLOC_FAILED_OFFER_POPUP, false);
    }

    /**
     * Private so outside code uses markCrossSellAllocFailedOfferSeen and
     * clearCrossSellAllocFailedOfferSeen instead.
     */
    private void setCrossSellAllocFailedOfferSeen(final boolean value) {
        editor.putBoolean(
                getAccountIdOrDefault() + KEY_HAS_SEEN_CROSS_SELL_ALLOC_FAILED_OFFER_POPUP, value).apply();
    }

    public void markCrossSellAllocFailedOfferSeen() {
        setCrossSellAllocFailedOfferSeen(true);
    }

    public void clearCrossSellAllocFailedOfferSeen() {
        setCrossSellAllocFailedOfferSeen(false);
    }

    /**
     * Per-account flag; clearMigrationSeen stores false rather than removing the key.
     */
    public void setMigrationSeen(final boolean value) {
        editor.putBoolean(getAccountIdOrDefault() + KEY_HAS_SEEN_MIGRATION, value).apply();
    }

    public boolean hasSeenMigration() {
        return preferences.getBoolean(getAccountIdOrDefault() + KEY_HAS_SEEN_MIGRATION, false);
    }

    public void clearMigrationSeen() {
        setMigrationSeen(false);
    }

    public boolean hasSeenCrossSellInterstitial() {
        return preferences.getBoolean(getAccountIdOrDefault() + KEY_HAS_SEEN_CROSS_SELL_INTERSTITIAL, false);
    }

    public void setCrossSellInterstitialSeen(final boolean value) {
        editor.putBoolean(getAccountIdOrDefault() + KEY_HAS_SEEN_CROSS_SELL_INTERSTITIAL, value).apply();
    }

    /**
     * Keyed by city code alone, so every account on the device shares this flag.
     */
    public boolean hasSeenUrgentPrebookBlockingUi(final String city_code) {
        return preferences.getBoolean(KEY_PRE_BOOK_HAS_SEEN_URGENT_PRE_BOOK_BLOCKING_UI + city_code, false);
    }

    public void setSeenUrgentPrebookBlockingUi(final String city_code, final boolean value) {
        editor.putBoolean(KEY_PRE_BOOK_HAS_SEEN_URGENT_PRE_BOOK_BLOCKING_UI + city_code, value).apply();
    }

    public boolean hasSeenWelcomeToAirportMessage(final String airportCode) {
        // The key joins account id, the suffix and the airport code, for example
        // "-1_has_seen_welcome_to_airport_message_" followed by the code while logged out.
        return preferences.getBoolean(getAccountIdOrDefault() + KEY_HAS_SEEN_WELCOME_TO_AIRPORT_MESSAGE
                + airportCode, false);
    }

    public void setSeenWelcomeToAirportMessage(String airport_Code, boolean value) {
        editor.putBoolean(getAccountIdOrDefault() + KEY_HAS_SEEN_WELCOME_TO_AIRPORT_MESSAGE
                + airport_Code, value).apply();
    }

    /**
     * Loads the city's places (from memory or stored JSON), takes those in the airport category
     * and sets each airport's welcome flag back to false. Nothing happens when the city has no
     * places or no airport list. Each flag is applied on its own, one write per airport.
     */
    public void resetAirportMessages(@NonNull final CityConfig cityConfig) {
        Places places = getPlaces(cityConfig);
        List<Places.Place> airports = places == null ? null : places.getPlacesByCategory(Places.Place.PlaceCategory.AIRPORT, false);
        if (airports != null) {
            for (Places.Place place : airports) {
                if (place != null) {
                    setSeenWelcomeToAirportMessage(place.getCode(), false);
                }
            }
        }
    }

    public double getLastSeenAirportsDiscountValue(@NonNull final CityConfig city) {
        // Stored as a float and returned as a double, so a value set as 0.1 reads back as about
        // 0.10000000149. The default is 0 when unset.
        return preferences.getFloat(getAccountIdOrDefault() + KEY_LAST_SEEN_AIRPORTS_DISCOUNT_VALUE + city.getCityCode(), 0);
    }

    public void setLastSeenAirportsDiscountValue(@NonNull final CityConfig city, double value) {
        editor.putFloat(getAccountIdOrDefault() + KEY_LAST_SEEN_AIRPORTS_DISCOUNT_VALUE + city.getCityCode(), (float) value).apply();
    }

    public double getLastSeenDiscountBannerValue(@NonNull final CityConfig city) {

        // Same float storage and account and city keying as the airports discount value.
        return preferences.getFloat(getAccountIdOrDefault() + KEY_LAST_SEEN_DISCOUNT_BANNER_VALUE + city.getCityCode(), 0);
    }

    public void setLastSeenDiscountBannerValue(@NonNull final CityConfig city, double value) {

        editor.putFloat(getAccountIdOrDefault() + KEY_LAST_SEEN_DISCOUNT_BANNER_VALUE + city.getCityCode(), (float) value).apply();
    }

    public String getSelectedPlaceId() {

        // Returns "" when no place has been selected.
        return preferences.getString(KEY_SELECTED_PLACE_ID, "");
    }

    public void setSelectedPlaceId(final String value) {

        editor.putString(KEY_SELECTED_PLACE_ID, value).apply();
    }

    /**
     * Null means no override is set.
     */
    public String getStagingApiEndpointOverride() {
        return preferences.getString(KEY_DEBUG_STAGING_API_ENDPOINT_OVERRIDE, null);
    }

    public void setStagingApiEndpointOverride(String value) {
        editor.putString(KEY_DEBUG_STAGING_API_ENDPOINT_OVERRIDE, value).apply();
    }

    public void clearStagingApiEndpointOverride() {
        this.editor.remove(KEY_DEBUG_STAGING_API_ENDPOINT_OVERRIDE).apply();
    }

    public String getStagingHmsEndpointOverride() {
        return preferences.getString(KEY_DEBUG_STAGING_HMS_ENDPOINT_OVERRIDE, null);
    }

    public void setStagingHmsEndpointOverride(String value) {
        editor.putString(KEY_DEBUG_STAGING_HMS_ENDPOINT_OVERRIDE, value).apply();
    }

    public void clearStagingHmsEndpointOverride() {
        this.editor.remove(KEY_DEBUG_STAGING_HMS_ENDPOINT_OVERRIDE).apply();
    }

    /**
     * Each host number has its own key; for example host 2 uses
     * "debug_secure_api_endpoint_override_2". resetDebugSettings clears only hosts 0 to 3.
     */
    public String getSecureApiEndpointOverride(int host) {
        return preferences.getString(KEY_DEBUG_SECURE_API_ENDPOINT_OVERRIDE + "_" + host, null);
    }

    public void setSecureApiEndpointOverride(int host, String value) {
        editor.putString(KEY_DEBUG_SECURE_API_ENDPOINT_OVERRIDE + "_" + host, value).apply();
    }

    public void clearSecureApiEndpointOverride(int host) {
        this.editor.remove(KEY_DEBUG_SECURE_API_ENDPOINT_OVERRIDE + "_" + host).apply();
    }

    public String getMultiVehicleServiceType(@NonNull final CityConfig city, String default_val) {
        // Keyed by account id and city code, and falls back to the caller's default when unset.
        return preferences.getString(getAccountIdOrDefault()
                + KEY_MULTI_VEHICLE_SELECTOR_SERVICE_TYPE + city.getCityCode(), default_val);
    }

    public void setMultiVehicleServiceType(@NonNull final CityConfig city, String value) {
        editor.putString(getAccountIdOrDefault() + KEY_MULTI_VEHICLE_SELECTOR_SERVICE_TYPE
                + city.getCityCode(), value).apply();
    }

    public boolean isRafPobBadgeDismissed() {
        return preferences.getBoolean(getAccountIdOrDefault() + KEY_RAF_POB_BADGE_DISMISSED, false);
    }

    public void setRafPobBadgeDismissed(final boolean done) {
        editor.putBoolean(getAccountIdOrDefault() + KEY_RAF_POB_BADGE_DISMISSED, done).apply();
    }

    /**
     * Generic per-account flag: the key is the account id followed by the flag name, and it
     * defaults to false.
     */
    public boolean isFlagSetForAccount(final String flagName) {
        return preferences.getBoolean(getAccountIdOrDefault() + flagName, false);
    }

    /**
     * Uses the class's simple name, so two classes with the same simple name in different packages
     * share one flag.
     */
    public boolean isClassFlagSet(final Class<?> flag) {
        return isFlagSetForAccount(flag.getSimpleName());
    }

    public void setFlagForAccount(final String flagName, final boolean isSet) {
        editor.putBoolean(getAccountIdOrDefault() + flagName, isSet).apply();
    }

    public void setClassFlag(final Class<?> flag, final boolean isSet) {
        setFlagForAccount(flag.getSimpleName(), isSet);
    }

    public void setDebugFakeCarColorMakePhoto(boolean value) {
        editor.putBoolean(KEY_DEBUG_FAKE_CAR_COLOR_MAKE_PHOTO, value).apply();
    }

    public boolean isDebugFakeCarColorMakePhoto() {
        return preferences.getBoolean(KEY_DEBUG_FAKE_CAR_COLOR_MAKE_PHOTO, false);
    }

    public void setDebugFakeJobServiceType(@NonNull String fakeServiceClass) {

        this.editor.putString(KEY_DEBUG_FAKE_JOB_SERVICE_TYPE, fakeServiceClass).apply();
    }

    @NonNull
    public String getDebugFakeJobServiceType() {

        // Returns "" when no fake service type is stored, which matches the NonNull promise.
        return preferences.getString(KEY_DEBUG_FAKE_JOB_SERVICE_TYPE, "");
    }

    public long getCurrentAbTestsTimestamp() {

        // The key is built from the account id and the current city code field. For example,
        // account "42" in city "LON" uses "42_LON_ab_tests_current_timestamp". It returns -1 when
        // unset, and changing city or account switches to a different key.
        return preferences.getLong(getAccountIdOrDefault() + "_" + currentCityCode + KEY_ABTESTS_CURRENT_TIMESTAMP, -1);
    }

    public void setCurrentAbTestsTimestamp(final long timestamp) {

        editor.putLong(getAccountIdOrDefault() + "_" + currentCityCode + KEY_ABTESTS_CURRENT_TIMESTAMP, timestamp).apply();
    }

    public long getNextAbTestsTimestamp() {

        // Same account and city keying as the current timestamp, and also -1 when unset.
        return preferences.getLong(getAccountIdOrDefault() + "_" + currentCityCode + KEY_ABTESTS_NEXT_TIMESTAMP, -1);
    }

    public void setNextAbTestsTimestamp(final long timestamp) {

        editor.putLong(getAccountIdOrDefault() + "_" + currentCityCode + KEY_ABTESTS_NEXT_TIMESTAMP, timestamp).apply();
    }

    public int getNextAbTestsState(final int defaultValue) {

        // The caller chooses the default returned when no state is stored for this account and
        // city.
        return preferences.getInt(getAccountIdOrDefault() + "_" + currentCityCode + KEY_ABTESTS_NEXT_STATE, defaultValue);
    }

    public void setNextAbTestsState(final int value) {

        editor.putInt(getAccountIdOrDefault() + "_" + currentCityCode + KEY_ABTESTS_NEXT_STATE, value).apply();
    }

    public String getNextAbTestsJson() {

        // Null when no pending A/B JSON is stored for this account and city.
        return preferences.getString(getAccountIdOrDefault() + "_" + currentCityCode + KEY_ABTESTS_NEXT_JSON, null);
    }

    public void setNextAbTestsJson(final String value) {

        editor.putString(getAccountIdOrDefault() + "_" + currentCityCode + KEY_ABTESTS_NEXT_JSON, value).apply();
    }

    public boolean isDebugAbTestsEnabled() {

        // Defaults to true, so A/B tests run unless this is turned off.
        return preferences.getBoolean(KEY_DEBUG_AB_TESTS_IS_ENABLED_FLAG, true);
    }

    public void setDebugAbTestsEnabled(final boolean value) {
        this.editor.putBoolean(KEY_DEBUG_AB_TESTS_IS_ENABLED_FLAG, value).apply();
    }

    public String getDebugAbValidationRejectedMessage() {

        // Uses a literal suffix with the same account and city prefix as the A/B keys;
        // setDebugAbValidationRejectedMessage must build the same key.
        return preferences.getString(getAccountIdOrDefault() + "_" + currentCityCode + "debug_ab_validation_rejected_message", null);
    }

    public void setDebugAbValidationRejectedMessage(final String message) {

        editor.putString(getAccountIdOrDefault() + "_" + currentCityCode + "debug_ab_validation_rejected_message", message).apply();
    }

    /**
     * Not keyed by account, so one visibility flag is shared across accounts.
     */
    public void setSunnydConfirmScreenVisible(final boolean value) {
        editor.putBoolean(KEY_SUNNYD_CONFIRM_SCREEN_VISIBLE, value).apply();
    }

    public boolean isSunnydConfirmScreenVisible() {
        return preferences.getBoolean(KEY_SUNNYD_CONFIRM_SCREEN_VISIBLE, false);
    }

    public void setExternalApiReferrerId(final String refId) {

        // Stamps the referrer id with the current wall-clock time in milliseconds, and both are
        // written in one apply.
        editor.putString(KEY_PREFERENCES_EXTERNAL_API_REFERRER_ID, refId)
                .putLong(KEY_PREFERENCES_EXTERNAL_API_REFERRER_TIME, System.currentTimeMillis())
                .apply();
    }

    public Pair<String, Long> getExternalApiReferrer() {

        // Gives null and 0 when no referrer has been recorded.
        return new Pair<>(preferences.getString(KEY_PREFERENCES_EXTERNAL_API_REFERRER_ID, null),
                preferences.getLong(KEY_PREFERENCES_EXTERNAL_API_REFERRER_TIME, 0L));
    }

    public void setInAppPayAutoCheckin(final boolean value) {

        editor.putBoolean(KEY_IN_APP_PAY_AUTO_CHECKIN, value).apply();
    }

    public boolean isInAppPayAutoCheckin() {

        return preferences.getBoolean(KEY_IN_APP_PAY_AUTO_CHECKIN, false);
    }

    public void setInAppPayPushNotifications(final boolean value) {

        editor.putBoolean(KEY_IN_APP_PAY_PUSH_NOTIFICATIONS, value).apply();
    }

    public boolean isInAppPayPushNotifications() {

        // Defaults to true, so push notifications are on until turned off.
        return preferences.getBoolean(KEY_IN_APP_PAY_PUSH_NOTIFICATIONS, true);
    }

    public boolean isDebugInAppPayUsePinLocation() {

        return preferences.getBoolean(KEY_DEBUG_IN_APP_PAY_USE_PIN_LOCATION, false);
    }

    public void setDebugInAppPayUsePinLocation(final boolean value) {

        editor.putBoolean(KEY_DEBUG_IN_APP_PAY_USE_PIN_LOCATION, value).apply();
    }

    public boolean isDebugFakeDmf() {

        return preferences.getBoolean(KEY_DEBUG_FAKE_DMF, false);
    }

    public void setDebugFakeDmf(final boolean value) {

        editor.putBoolean(KEY_DEBUG_FAKE_DMF, value).apply();
    }

    public boolean isDebugFakeServiceFees() {

        return preferences.getBoolean(KEY_DEBUG_FAKE_HFEE, false);
    }

    public void setDebugFakeServiceFees(final boolean value) {

        editor.putBoolean(KEY_DEBUG_FAKE_HFEE, value).apply();
    }

    public boolean isDebugFakeAirportFares() {

        return preferences.getBoolean(KEY_DEBUG_FAKE_AIRPORT_FARES, false);
    }

    public void setDebugFakeAirportFares(final boolean value) {

        editor.putBoolean(KEY_DEBUG_FAKE_AIRPORT_FARES, value).apply();
    }

    public boolean isDebugConcurIntegrationEnabled() {

        return preferences.getBoolean(KEY_DEBUG_CONCUR_INTEGRATION_ENABLED, false);
    }

    public void setDebugConcurIntegrationEnabled(final boolean value) {

        editor.putBoolean(KEY_DEBUG_CONCUR_INTEGRATION_ENABLED, value).apply();
    }

    public boolean isDebugGoogleSignInEnabled() {

        return preferences.getBoolean(KEY_DEBUG_GOOGLE_SIGN_IN_ENABLED, false);
    }

    public void setDebugGoogleSignInEnabled(final boolean value) {

        editor.putBoolean(KEY_DEBUG_GOOGLE_SIGN_IN_ENABLED, value).apply();
    }

    public boolean isDebugFacebookLoginEnabled() {

        return preferences.getBoolean(KEY_DEBUG_FACEBOOK_LOGIN_ENABLED, false);
    }

    public void setDebugFacebookLoginEnabled(final boolean value) {

        editor.putBoolean(KEY_DEBUG_FACEBOOK_LOGIN_ENABLED, value).apply();
    }

    public boolean isDebugUpdateSecurityProviders() {

        return preferences.getBoolean(KEY_DEBUG_UPDATE_SECURITY_PROVIDERS, false);
    }

    public void setDebugUpdateSecurityProviders(final boolean value) {

        // Uses commit rather than apply, so the write finishes before this returns; the boolean
        // result is not used.
        editor.putBoolean(KEY_DEBUG_UPDATE_SECURITY_PROVIDERS, value).commit();
    }

    public boolean isDebugFakePrebookAsPanic() {

        return preferences.getBoolean(KEY_DEBUG_FAKE_PREBOOK_AS_PANIC, false);
    }

    public void setDebugFakePrebookAsPanic(final boolean value) {

        editor.putBoolean(KEY_DEBUG_FAKE_PREBOOK_AS_PANIC, value).apply();
    }

    public boolean isDebugColorCodeAddresses() {

        return preferences.getBoolean(KEY_DEBUG_COLOR_CODE_ADDRESSES, false);
    }

    public void setDebugColorCodeAddresses(final boolean value) {

        editor.putBoolean(KEY_DEBUG_COLOR_CODE_ADDRESSES, value).apply();
    }



    /*
     * JSON
     */

    private String getJsonKey(final Class<?> serializableClass) {

        // Uses an empty key part, so singleton entities are keyed by class name plus "_json"
        // alone.
        return buildJsonKey("", serializableClass);
    }

    private String buildJsonKey(@Nullable String keyPart, final Class<?> serializableClass) {

        // A null key part is treated as empty, giving the same key as getJsonKey.
        if (keyPart == null) {
            keyPart = "";
        }
        // The key is the key part, then the fully qualified class name, then "_json". For example,
        // key part "x" with OrderDetails gives
        // "xcom.renmelia.consumer.entities.OrderDetails_json". Renaming or moving a serialized
        // class changes its key, so values saved under the old name are no longer found.
        return keyPart + serializableClass.getName() + "_json";
    }

    /**
     * The task slot maps are memory only and keyed by task id; a put for the same id replaces the
     * earlier value.
     */
    public void setPrimaryString(int taskId, String value) {

        this.primaryStrings.put(taskId, value);
    }

    public String getPrimaryString(int taskId) {

        return this.primaryStrings.get(taskId);
    }

    public boolean hasPrimaryString(int taskId) {

        // True only when the id is present and its value is neither null nor empty.
        return this.primaryStrings.containsKey(taskId) && !TextUtils.isEmpty(getPrimaryString(taskId));
    }

    public void setSecondaryString(int taskId, String value) {

        this.secondaryStrings.put(taskId, value);
    }

    public String getSecondaryString(int taskId) {

        return this.secondaryStrings.get(taskId);
    }

    public boolean hasSecondaryString(int taskId) {

        return this.secondaryStrings.containsKey(taskId) && !TextUtils.isEmpty(getSecondaryString(taskId));
    }

    public void setLongSlot(int taskId, long value) {

        this.longSlots.put(taskId, value);
    }

    public long getLongSlot(int taskId) {

        // Returns -1 when the id has no entry, so a stored -1 looks the same as a missing one.
        return !this.longSlots.containsKey(taskId) ? -1 : longSlots.get(taskId).longValue();
    }

    public void setTertiaryString(int taskId, String value) {

        this.tertiaryStrings.put(taskId, value);
    }

    public String getTertiaryString(int taskId) {

        return this.tertiaryStrings.get(taskId);
    }

    public boolean hasTertiaryString(int taskId) {

        // Same presence and non-empty rule as the primary and secondary strings.
        return this.tertiaryStrings.containsKey(taskId) && !TextUtils.isEmpty(getTertiaryString(taskId));
    }

    /**
     * Joins the names with a comma after each one, trailing comma included. For example,
     * {"LON","NYC"} is stored as "LON,NYC,", and a null or empty array is stored as "". A name
     * that itself contains a comma is split into several entries when read back.
     */
    public void setEnabledCities(String[] enabledCities) {
        StringBuilder joinedCityNames = new StringBuilder();
        if (enabledCities != null) {
            for (String cityName : enabledCities) {
                joinedCityNames.append(cityName);
                joinedCityNames.append(",");
            }
        }
        this.editor.putString(ENABLED_CITIES_PREFERENCE, joinedCityNames.toString());
        this.editor.apply();
    }

    /**
     * Returns the stored enabled cities, split on commas.
     */
    public String[] getEnabledCities() {
        String storedString = preferences.getString(ENABLED_CITIES_PREFERENCE, "");
        // String.split drops trailing empty strings, so "LON,NYC," reads back as {"LON","NYC"}; an
        // empty stored value gives a zero-length array.
        return TextUtils.isEmpty(storedString) ? new String[0] : storedString.split(",");
    }

    public void setPricingInfo(final PricingInfo pricingInfo) {
        // Serialized straight to JSON under the class-name key and not kept in memory.
        this.editor.putString(getJsonKey(PricingInfo.class), jsonSerializer.toJson(pricingInfo)).apply();
    }

    /**
     * Deserializes on every call, with no memory cache. It returns the defaults reader's value
     * when the key was never written, and null when the stored JSON cannot be parsed.
     */
    public PricingInfo getPricingInfo() {

        PricingInfo result = null;

        String key = getJsonKey(PricingInfo.class);
        PricingInfo defaultInfo = defaults.getPricingInfo();
        result = preferences.contains(key) ? deserialize(preferences.getString(key, null),
                PricingInfo.class, key) : defaultInfo;


        return result;
    }

    /**
     * Updates the memory copy first, then stages the JSON and, the first time non-null details
     * arrive, the account-created flag. The single apply at the end writes both together.
     */
    public void setAccountDetails(final AccountDetails details) {

        cachedAccountDetails = details;
        this.editor.putString(getJsonKey(AccountDetails.class), jsonSerializer.toJson(details));

        if ((details != null) && !isAccountCreated()) {

            setAccountCreated();
        }
        this.editor.apply();
    }

    /**
     * Drops the pending charges from the stored account once they are settled.
     */
    public void clearPendingCharges() {
        // details is never null here because getAccountDetails falls back to a default; saving
        // through setAccountDetails updates both the memory copy and the stored JSON.
        AccountDetails details = getAccountDetails();
        details.setPendingCharges(null);
        setAccountDetails(details);
    }

    public void setCharges(final Charges charges) {
        this.editor.putString(getJsonKey(Charges.class), jsonSerializer.toJson(charges)).apply();
    }

    /**
     * Like getPricingInfo: no memory cache, defaults when the key is absent, null when the JSON
     * cannot be parsed.
     */
    public Charges getCharges() {
        Charges result = null;
        String key = getJsonKey(Charges.class);
        Charges defaultCharges = defaults.getCharges();
        result = preferences.contains(key) ? deserialize(preferences.getString(key, null),
                Charges.class, key) : defaultCharges;

        return result;
    }

    /**
     * Rebuilds the location from the stored fields only once, when nothing is cached and a
     * provider has been stored; otherwise it returns the cached object or null. Coordinates come
     * back rounded to float precision.
     */
    public Location getLastLocation() {
        if ((this.lastLocation == null) && (preferences.contains(KEY_LAST_LOCATION_PROVIDER))) {
            this.lastLocation = new Location(preferences.getString(KEY_LAST_LOCATION_PROVIDER, ""));
            this.lastLocation.setLatitude(preferences.getFloat(KEY_LAST_LOCATION_LATITUDE, 0.0f));
            this.lastLocation.setLongitude(preferences.getFloat(KEY_LAST_LOCATION_LONGITUDE, 0.0f));
            this.lastLocation.setAccuracy(preferences.getFloat(KEY_LAST_LOCATION_ACCURACY, 0.0f));
            this.lastLocation.setTime(preferences.getLong(KEY_LAST_LOCATION_TIME, 0l));
        }
        return this.lastLocation;
    }

    /**
     * A null location is ignored and leaves both the cache and the stored fields unchanged;
     * otherwise the caller's own object becomes the cache and its fields are written in one apply.
     */
    public void setLastLocation(final Location location) {
        if (location != null) {
            this.lastLocation = location;
            this.editor.putFloat(KEY_LAST_LOCATION_LATITUDE, (float) location.getLatitude());
            this.editor.putFloat(KEY_LAST_LOCATION_LONGITUDE, (float) location.getLongitude());
            this.editor.putFloat(KEY_LAST_LOCATION_ACCURACY, location.getAccuracy());
            this.editor.putLong(KEY_LAST_LOCATION_TIME, location.getTime());
            this.editor.putString(KEY_LAST_LOCATION_PROVIDER, location.getProvider());
            this.editor.apply();
        }
    }

    private String getPlacesKey(@NonNull final CityConfig city) {

        // Adds the city code after the class-name key, for example the Places key plus "_LON", so
        // each city's places are stored apart.
        return getJsonKey(Places.class) + "_" + city.getCityCode();
    }

    /**
     * Updates the per-city memory cache as well as the stored JSON, so getPlaces returns this
     * object without parsing.
     */
    public void setPlaces(final Places places, @NonNull final CityConfig city) {

        placesCache.put(city.getCityCode(), places);
        this.editor.putString(getPlacesKey(city), jsonSerializer.toJson(places)).apply();
    }

    /**
     * Checks the memory cache first; on a miss it parses the stored JSON and caches the result,
     * which may be null if parsing fails. A cached null is treated as a miss on the next call.
     */
    @Nullable
    public Places getPlaces(@NonNull final CityConfig city) {

        String key = getPlacesKey(city);
        Places result = placesCache.get(city.getCityCode());
        if (result == null && preferences.contains(key)) {
            result = deserialize(preferences.getString(key, null),
                    Places.class, key);
            placesCache.put(city.getCityCode(), result);
        }
        return result;
    }

    /**
     * A null value removes the stored key, so getPersistedData then returns null.
     */
    public void setPersistedData(final Cache.PersistedData data) {
        String key = getJsonKey(Cache.PersistedData.class);
        if (data != null) {
            this.editor.putString(key, jsonSerializer.toJson(data)).apply();
        } else {
            this.editor.remove(key).apply();
        }
    }

    /**
     * Null when the key is absent or its JSON cannot be parsed; there is no defaults fallback
     * here.
     */
    @Nullable
    public Cache.PersistedData getPersistedData() {
        Cache.PersistedData data = null;
        String key = getJsonKey(Cache.PersistedData.class);
        data = preferences.contains(key) ? deserialize(preferences.getString(key, null),
                Cache.PersistedData.class, key) : null;
        return data;
    }

    /**
     * The key part lets several orders be kept at once, each under its own key; a null order
     * removes that key.
     */
    public void setOrderDetails(@NonNull String keyPart, OrderDetails orderDetails) {
        String key = buildJsonKey(keyPart, OrderDetails.class);
        if (orderDetails != null) {
            this.editor.putString(key, jsonSerializer.toJson(orderDetails)).apply();
        } else {
            this.editor.remove(key).apply();
        }
    }

    @Nullable
    public OrderDetails getOrderDetails(@NonNull String keyPart) {
        OrderDetails orderDetails = null;
        String key = buildJsonKey(keyPart, OrderDetails.class);
        orderDetails = preferences.contains(key) ? deserialize(preferences.getString(key, null), OrderDetails.class,
                key) : null;
        return orderDetails;
    }

    /**
     * Any Throwable from parsing is caught and logged with the key and the raw JSON. The
     * unreadable key's removal is staged on the shared editor, and null is returned. That removal
     * is written by the next apply or commit made on the editor.
     */
    @Nullable
    private <T extends GsonSerializable> T deserialize(final String json, final Class<T> clazz,
                                                       String key) {
        T o = null;
        try {
            o = jsonSerializer.fromJson(json, clazz);
        } catch (Throwable throwable) {
            com.b.a.a_2
                    .a(android.util.Log.ERROR, "Illegal JSON: " + key, json);
            com.b.a.a_2.a(throwable);
            // Recover from error by dropping the unreadable value
            editor.remove(key);
        }
        return o;
    }

    /**
     * DEBUG ONLY - service group membership override
     */
    public String getServiceGroupMembership() {

        // Null means no override is set.
        return preferences.getString(KEY_SERVICE_GROUP_MEMBERSHIP, null);
    }

    public void setServiceGroupMembership(final String value) {

        editor.putString(KEY_SERVICE_GROUP_MEMBERSHIP, value).apply();
    }

    /**
     * DEBUG ONLY - users source file override
     */
    public String getUsersSourceFile() {

        // Null means no override is set.
        return preferences.getString(KEY_DEBUG_USERS_SOURCE_FILE, null);
    }

    public void setUsersSourceFile(final String value) {

        editor.putString(KEY_DEBUG_USERS_SOURCE_FILE, value).apply();
    }

    /**
     * True for 0 or 1 recorded rides; the second recordRide call makes the customer no longer new.
     */
    public boolean isNewCustomer() {

        return getTotalRides() < 2;
    }

    public boolean hasPendingReferenceId() {
        // False for both null and an empty id.
        return !TextUtils.isEmpty(pendingReferenceId);
    }

    public String getPendingReferenceId() {
        return pendingReferenceId;
    }

    public void setPendingReferenceId(String pendingReferenceId) {
        this.pendingReferenceId = pendingReferenceId;
    }

    public void clearPendingReferenceId() {
        this.pendingReferenceId = null;
    }

    /**
     * Tells the trip lists to reload from the trip store, as the prebook cleaner does.
     */
    public void markTripsChanged() {
        // The local broadcast manager delivers the intent only to receivers registered within this
        // app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.renmelia.consumer.broadcast.db_prebook_trips_change"));
    }

    /**
     * The device's airplane mode, under which no address or driver lookups can be made.
     */
    @SuppressWarnings("deprecation")
    public boolean isFlightMode() {
        // Reads the system airplane-mode setting with 0 as its default, so any non-zero value
        // counts as on; the suppression covers the deprecated Settings.System constant.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    public String getFakeAppVersion() {
        // Null when no fake version is set.
        return preferences.getString(KEY_DEBUG_FAKE_APP_VERSION, null);
    }

    public void setFakeAppVersion(final String value) {
        editor.putString(KEY_DEBUG_FAKE_APP_VERSION, value).apply();
    }

    public void clearFakeAppVersion() {
        // Only stages the removal on the shared editor; it is written by the next apply, such as
        // the one at the end of resetDebugSettings.
        editor.remove(KEY_DEBUG_FAKE_APP_VERSION);
    }

    public boolean hasFakeAppVersion() {
        // True only for a non-empty stored fake version.
        return !TextUtils.isEmpty(getFakeAppVersion());
    }

    public void setSendMixpanelEvents(boolean flag) {
        editor.putBoolean(KEY_DEBUG_SEND_MIXPANEL_EVENTS, flag).apply();
    }

    public boolean isSendMixpanelEvents() {
        // Defaults to true until the flag is stored as false.
        return preferences.getBoolean(KEY_DEBUG_SEND_MIXPANEL_EVENTS, true);
    }

}
