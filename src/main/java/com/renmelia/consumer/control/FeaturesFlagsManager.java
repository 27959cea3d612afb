/*
 * Holds the feature flags for the current city and answers feature, service-type, fare and payment
 * questions from them, then turns a booking into the state of the booking button. A single
 * instance, created by getInstance, registers the flag specs into two static maps and loads the
 * flags saved in preferences for the current city. setFlags replaces and persists the flags, and
 * refresh clears the cached service-type lists and reloads the flags when the city code has
 * changed. Boolean flags resolve in a fixed order: a disabled dependency, a debug preference
 * override, an A/B experiment value, the loaded flags, then the spec default. buildBookingState
 * combines these answers with the booking details, the driver cache and the fare details held in
 * StateData, and the first matching condition decides the button.
 */
package com.renmelia.consumer.control;

import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.FeaturesFlagsManager.BookingState.BookingAction;
import com.renmelia.consumer.control.FeaturesFlagsManager.BookingState.ButtonColor;
import com.renmelia.consumer.control.StateData.PaymentType;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.BookingDetails;
import com.renmelia.consumer.entities.FareDetails;
import com.renmelia.consumer.entities.FeatureFlagSpec;
import com.renmelia.consumer.entities.FeatureFlagSpec.Type;
import com.renmelia.consumer.entities.PendingCharges;
import com.renmelia.consumer.entities.ServiceTypeSpec;
import com.renmelia.consumer.entities.flags.Flags;
import com.renmelia.consumer.entities.flags.ServiceTypeFlags.FareType;
import com.renmelia.consumer.entities.responses.MinimumFare;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.services.geocode.AddressGeocoder;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.DebugUtils.DebugCategory;
import com.renmelia.consumer.utils.DebugUtils.DebugVisibility;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.GsonSerializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import static com.renmelia.consumer.entities.flags.ServiceTypeFlags.DEFAULT_VALUE_FARE_TYPE;

/**
 * Keeps one instance per process in the static instance field. The city config is looked up again
 * on each call, so city checks follow the current city at once, while the loaded flags only change
 * through refresh or setFlags.
 */
public class FeaturesFlagsManager {

    /**
     * The ID for every feature flag.
     */
    public enum FlagId implements GsonSerializable {
        // general hailo api accessible flags
        FALLBACK_GEOCODER_ENABLED,
        /**
         * Integer-valued, so it is read through getIntValue rather than isEnabled; its spec
         * default is 0.
         */
        EASTER_EGG_ID,
        USE_CAR_STRINGS,
        ENABLE_PWH,
        ENABLE_PWH_BEACONS,
        ENABLE_PWH_AUTOPAY,
        ENABLE_CROSS_SELL,
        SUPPRESS_CROSS_SELL_INTERSTITIAL,
        ENABLE_PREBOOKING,
        PREBOOK_CARD_ONLY,
        PREVENT_PWH_JOBS_WITH_H4B_CARDS,
        // service type accessible flags
        SERVICE_TYPE_DBA_REQUIRED,
        /**
         * These SERVICE_TYPE_ ids, including the one on the line above, are registered only in
         * serviceTypeFlagSpecs, so they must be queried through isServiceTypeFlagEnabled;
         * flagSpecs holds no entry for them.
         */
        SERVICE_TYPE_FARE_REQUIRED,
        SERVICE_TYPE_CARD_ONLY,
        SERVICE_TYPE_BLOCK_HAILING_WHEN_NO_DRIVERS,
        SERVICE_TYPE_SHOW_METER_APPLIES,
        // client configured flags
        USE_FAKE_ORGANIZATIONS,
        // features
        RAF_ENABLED,
        ENABLE_RAF_POB_REMEMBER_DISMISS,
        ENABLE_SERVICE_TYPE_ON_HOME_SCREEN,
        HAS_AIRPORTS,
        HAS_TRAIN_STATIONS,
        ENABLE_PREBOOK_AIRPORT_RETURN_PROMPT,
        ENABLE_FLIGHT_NO,
        ALLOW_PMUH_WHEN_NO_DRIVERS,
        ENABLE_PREBOOK_EDIT,
        ENABLE_PAYPAL_PAYMENT,
        SHOW_CANCEL_WHILE_WAITING,
        /**
         * SHOW_CANCEL_WHILE_WAITING, PMUH_TEXT and ENABLE_ALLOC_SCREEN_IMPROVEMENTS get no spec in
         * initFlagSpecs, so isEnabled and getIntValue have no spec to resolve them with here.
         */
        PMUH_TEXT,
        ENABLE_ALLOC_SCREEN_IMPROVEMENTS,
        /**
         * Integer flag with an experiment key instead of a JSON key; read it with getIntValue so
         * the experiment value is consulted.
         */
        HIDE_INITIAL_ETA,
        ENABLE_PAYPAL_SIGNUP,
        PROEMINENT_TIP,
        ENABLE_CARDLESS_SIGNUP,
        /**
         * The only STRING-typed spec; its builder gets a list of debug overrides, and the first
         * entry of that list becomes its default.
         */
        MIGRATION;
    }

    private static final String TAG = FeaturesFlagsManager.class.getSimpleName();

    /**
     * Created lazily by getInstance. The constructor also fills both static spec maps, so those
     * maps stay null until the first getInstance call.
     */
    private static FeaturesFlagsManager instance = null;

    /**
     * Spec for every general flag id that initFlagSpecs registers, keyed by id; as a LinkedHashMap
     * it iterates in registration order.
     */
    private static Map<FlagId, FeatureFlagSpec<?>> flagSpecs = null;

    /**
     * Specs for the per-service-type flags; only isServiceTypeFlagEnabled looks entries up in this
     * map.
     */
    private static Map<FlagId, FeatureFlagSpec<?>> serviceTypeFlagSpecs = null;

    /**
     * City whose flags are held in flags. reloadIfCityChanged compares it case-insensitively with
     * the current city, and saveFlags writes under this code.
     */
    private String cityCode = null;

    /**
     * Flags for cityCode, or null when none are stored or set. Readers check hasFlags or null
     * first and fall back to spec defaults or null results.
     */
    private Flags flags;

    /**
     * This and the cached fields below are filled on first use and reset to null only by refresh,
     * so replacing the flags through setFlags leaves them unchanged until refresh runs.
     */
    private List<String> serviceTypeNames = null;

    private List<String> serviceTypes = null;

    /**
     * Comma-joined form of serviceTypes. An empty string is cached as well, so it is not rebuilt
     * until refresh.
     */
    private String serviceTypesString = null;

    /**
     * Provider list built once by getMapProviders; its contents are fixed.
     */
    private List<AddressGeocoder.Provider> mapProviders = null;

    /**
     * Boxed so that null can mean the value has not been computed since the last refresh.
     */
    private Boolean serviceTypesEnabled = null;

    /**
     * Service type ids that the city config maps from getServiceTypes, cached by
     * getServiceTypeIds.
     */
    private List<Integer> serviceTypeIds = null;

    private PricingManager pricingManager;

    private HailoApplication application;

    private StateData stateData;

    private CustomerPreferences preferenceStore;

    /**
     * The collaborators are taken from the application before initSpecs and loadFlags run, because
     * loadFlags needs preferenceStore and the current city config.
     */
    private FeaturesFlagsManager(HailoApplication application) {
        this.application = application;
        this.stateData = application.getStateManager().getStateData();
        this.preferenceStore = application.getSettings();
        this.pricingManager = application.getPricingManager();

        // Specs must exist before any flag query. loadFlags then records cityCode, which gives
        // reloadIfCityChanged the value it compares against.
        initSpecs();
        loadFlags();

    }

    /**
     * The application argument is used only on the first call; later calls return the existing
     * instance whatever they pass.
     */
    public static FeaturesFlagsManager getInstance(HailoApplication application) {
        if (instance == null) {
            instance = new FeaturesFlagsManager(application);
        }
        return instance;
    }

    /**
     * Returns null until the first getInstance call has built the maps.
     */
    public static Map<FlagId, FeatureFlagSpec<?>> getFlagSpecs() {
        return flagSpecs;
    }

    public static Map<FlagId, FeatureFlagSpec<?>> getServiceTypeFlagSpecs() {
        return serviceTypeFlagSpecs;
    }

    private void initSpecs() {
        initFlagSpecs();
        initServiceTypeFlagSpecs();
    }

    private void initFlagSpecs() {
        // Capacity 64 is above the number of specs added below, so the map does not grow during
        // setup.
        flagSpecs = new LinkedHashMap<FlagId, FeatureFlagSpec<?>>(64);
        // Each spec ties a flag id to the key given to setPrefKey, the key given to setJsonKey and
        // a default. When debug visibility is set, the spec also names the debug preference that
        // isFlagEnabled can read as an override.
        flagSpecs.put(FlagId.FALLBACK_GEOCODER_ENABLED,
                      new FeatureFlagSpec.Builder<Boolean>(FlagId.FALLBACK_GEOCODER_ENABLED,
                                                           Type.BOOLEAN)
                            .setPrefKey("Flags.fallbackGeocoderEnabled")
                            .setJsonKey("g")
                            .setDefaultValue(true)
                            .build());
        flagSpecs.put(FlagId.USE_CAR_STRINGS,
                      new FeatureFlagSpec.Builder<Boolean>(FlagId.USE_CAR_STRINGS,
                                                           Type.BOOLEAN)
                            .setPrefKey("Flags.useCarStrings")
                            .setJsonKey("useCarStrings")
                            .setDefaultValue(false)
                            .build());
        // Specs that are debug-visible and have a debug pref key are the ones whose result
        // isFlagEnabled may take from the debug preference instead of the flags.
        flagSpecs.put(FlagId.ENABLE_PREBOOKING,
                      new FeatureFlagSpec.Builder<Boolean>(FlagId.ENABLE_PREBOOKING,
                                                           Type.BOOLEAN)
                            .setPrefKey("Flags.enablePrebooking")
                            .setJsonKey("enablePrebooking")
                            .setDefaultValue(false)
                            .setDebugVisibility(DebugVisibility.BETA_BUILD)
                            .setDebugCategory(DebugCategory.PREBOOK)
                            .setDebugPrefKey("debug_pre_booking_enabled_int2")
                            .setDebugLabel("Enable Prebook")
                            .build());
        flagSpecs.put(FlagId.PREBOOK_CARD_ONLY,
                      new FeatureFlagSpec.Builder<Boolean>(FlagId.PREBOOK_CARD_ONLY,
                                                           Type.BOOLEAN)
                            .setPrefKey("Flags.pbCardOnly")
                            .setJsonKey("pbCardOnly")
                            .setDefaultValue(false)
                            .setDebugVisibility(DebugVisibility.QA_BUILD)
                            .setDebugCategory(DebugCategory.PREBOOK)
                            .setDebugPrefKey("debug_prebook_card_only")
                            .setDebugLabel("Card Only Prebook")
                            .build());
        flagSpecs.put(FlagId.ENABLE_PWH,
                      new FeatureFlagSpec.Builder<Boolean>(FlagId.ENABLE_PWH,
                                                           Type.BOOLEAN)
                            .setPrefKey("Flags.enablePwH")
                            .setJsonKey("enablePwH")
                            .setDefaultValue(false)
                            .setDebugVisibility(DebugVisibility.BETA_BUILD)
                            .setDebugCategory(DebugCategory.PWH)
                            .setDebugPrefKey("debug_pay_with_hailo_enabled_int")
                            .setDebugLabel("Enable Pay with Hailo")
                            .build());
        // Depends on ENABLE_PWH, so isFlagEnabled returns false for this flag whenever ENABLE_PWH
        // resolves false, whatever its own value is.
        flagSpecs.put(FlagId.ENABLE_PWH_BEACONS,
                      new FeatureFlagSpec.Builder<Boolean>(FlagId.ENABLE_PWH_BEACONS,
                                                           Type.BOOLEAN)
                            .setPrefKey("Flags.enablePwHBeacons")
                            .setJsonKey("enablePwHBeacons")
                            .setDefaultValue(false)
                            .setDependsOnId(FlagId.ENABLE_PWH)
                            .setDebugVisibility(DebugVisibility.BETA_BUILD)
                            .setDebugCategory(DebugCategory.PWH)
                            .setDebugPrefKey("debug_pay_with_hailo_ibeacon_enabled_int")
                            .setDebugLabel("Enable Pay with Hailo IBeacon")
                            .build());
        // Chained dependency: isFlagEnabled checks ENABLE_PWH_BEACONS, which in turn checks
        // ENABLE_PWH, so all three must resolve true for this one to be true.
        flagSpecs.put(FlagId.ENABLE_PWH_AUTOPAY,
                      new FeatureFlagSpec.Builder<Boolean>(FlagId.ENABLE_PWH_AUTOPAY,
                                                           Type.BOOLEAN)
                            .setPrefKey("Flags.enablePwHAutopay")
                            .setJsonKey("enablePwHAutoPay")
                            .setDefaultValue(false)
                            .setDependsOnId(FlagId.ENABLE_PWH_BEACONS)
                            .setDebugVisibility(DebugVisibility.BETA_BUILD)
                            .setDebugCategory(DebugCategory.PWH)
                            .setDebugPrefKey("debug_pay_with_hailo_auto_pay_enabled_int")
                            .setDebugLabel("Enable Pay with Hailo Auto-Pay")
                            .build());
        flagSpecs.put(FlagId.ENABLE_CROSS_SELL,
                      new FeatureFlagSpec.Builder<Boolean>(FlagId.ENABLE_CROSS_SELL,
                                                           Type.BOOLEAN)
                            .setPrefKey("Flags.enableCrossSell")
                            .setJsonKey("enableXSell2")
                            .setDefaultValue(false)
                            .setDebugVisibility(DebugVisibility.QA_BUILD)
                            .setDebugCategory(DebugCategory.PROJECT_A)
                            .setDebugPrefKey("debug_cross_sell_enabled_int")
                            .setDebugLabel("Enable CrossSell")
                            .build());
        flagSpecs.put(FlagId.SUPPRESS_CROSS_SELL_INTERSTITIAL,
                      new FeatureFlagSpec.Builder<Boolean>(
                              FlagId.SUPPRESS_CROSS_SELL_INTERSTITIAL,
                              Type.BOOLEAN)
                            .setPrefKey("Flags.suppressXSellInterstitial")
                            .setJsonKey("suppressXSellInterstitial2")
                            .setDefaultValue(false)
                            .build());
        // Integer spec built as Builder<Number>. With no flags and no experiment, getIntValue
        // converts the default with Number.intValue and returns 0.
        flagSpecs.put(FlagId.EASTER_EGG_ID,
                      new FeatureFlagSpec.Builder<Number>(FlagId.EASTER_EGG_ID, Type.INTEGER)
                            .setPrefKey("Flags.easterEggId")
                            .setJsonKey("ee")
                            .setDefaultValue(0)
                            .build());
        flagSpecs.put(FlagId.PREVENT_PWH_JOBS_WITH_H4B_CARDS,
                      new FeatureFlagSpec.Builder<Boolean>(
                              FlagId.PREVENT_PWH_JOBS_WITH_H4B_CARDS,
                              Type.BOOLEAN)
                            .setPrefKey("Flags.preventPwHJobsWithH4BCards")
                            .setJsonKey("preventPwHJobsWithH4BCards")
                            .setDefaultValue(false)
                            .setDebugVisibility(DebugVisibility.QA_BUILD)
                            .setDebugCategory(DebugCategory.PWH)
                            .setDebugPrefKey("debug_prevent_pwh_jobs_with_h4b_cards")
                            .setDebugLabel("Prevent Jobs With H4B Cards")
                            .build());

        // Only debug settings are set on this builder: it has no preference key, no JSON key and
        // no default value.
        flagSpecs.put(FlagId.USE_FAKE_ORGANIZATIONS,
                      new FeatureFlagSpec.Builder<Boolean>(FlagId.USE_FAKE_ORGANIZATIONS,
                                                           Type.BOOLEAN)
                            .setDebugPrefKey("debug_use_fake_organizations")
                            .setDebugLabel("Use Fake Organizations")
                            .setDebugVisibility(DebugVisibility.QA_BUILD)
                            .setDebugCategory(DebugCategory.H4B)
                            .build());
        // No setDefaultValue call here. When no flags are loaded, the last fallback in
        // isFlagEnabled casts whatever default the builder holds to Boolean.
        flagSpecs.put(FlagId.RAF_ENABLED,
                      new FeatureFlagSpec.Builder<Boolean>(FlagId.RAF_ENABLED, Type.BOOLEAN)
                            .setPrefKey("Flags.enableReferAFriend")
                            .setJsonKey("enableReferAFriend")
                            .setDebugPrefKey("debug_enable_raf")
                            .setDebugLabel("Enable RaF")
                            .setDebugVisibility(DebugVisibility.BETA_BUILD)
                            .setDebugCategory(DebugCategory.MAIN)
                            .build());
        flagSpecs.put(FlagId.ENABLE_SERVICE_TYPE_ON_HOME_SCREEN,
                      new FeatureFlagSpec.Builder<Boolean>(
                              FlagId.ENABLE_SERVICE_TYPE_ON_HOME_SCREEN,
                              Type.BOOLEAN)
                            .setPrefKey("Flags.enableServiceTypeOnHomeScreen")
                            .setJsonKey("enableServiceTypeSwitcher")
                            .setDebugPrefKey("debug_enable_st_on_home_screen")
                            .setDebugLabel("Service Type Selector")
                            .setDebugVisibility(DebugVisibility.BETA_BUILD)
                            .setDebugCategory(DebugCategory.PROJECT_A)
                            .build());
        flagSpecs.put(FlagId.ENABLE_RAF_POB_REMEMBER_DISMISS,
                      new FeatureFlagSpec.Builder<Boolean>(
                              FlagId.ENABLE_RAF_POB_REMEMBER_DISMISS,
                              Type.BOOLEAN)
                            .setPrefKey("Flags.enableReferAFriendPOBRememberDismiss")
                            .setJsonKey("enableReferAFriendPOBRememberDismiss")
                            .setDebugPrefKey("debug_enable_raf_pob_remember_dismiss")
                            .setDebugLabel("Enable RaF PoB Dismiss")
                            .setDebugVisibility(DebugVisibility.QA_BUILD)
                            .setDebugCategory(DebugCategory.MAIN)
                            .build());
        flagSpecs.put(FlagId.HAS_AIRPORTS,
                      new FeatureFlagSpec.Builder<Boolean>(FlagId.HAS_AIRPORTS, Type.BOOLEAN)
                            .setPrefKey("Flags.hasAirports")
                            .setJsonKey("hasAirports")
                            .setDefaultValue(false)
                            .build());
        flagSpecs.put(FlagId.HAS_TRAIN_STATIONS,
                      new FeatureFlagSpec.Builder<Boolean>(FlagId.HAS_TRAIN_STATIONS,
                                                           Type.BOOLEAN)
                            .setPrefKey("Flags.hasTrainStations")
                            .setJsonKey("hasTrainStations")
                            .setDefaultValue(false)
                            .build());
        flagSpecs.put(FlagId.ENABLE_PREBOOK_AIRPORT_RETURN_PROMPT,
                      new FeatureFlagSpec.Builder<Boolean>(
                              FlagId.ENABLE_PREBOOK_AIRPORT_RETURN_PROMPT,
                              Type.BOOLEAN)
                            .setPrefKey("Flags.enablePrebookAirportReturnPrompt")
                            .setJsonKey("enablePrebookAirportReturnPrompt")
                            .setDefaultValue(false)
                            .setDebugVisibility(DebugVisibility.QA_BUILD)
                            .setDebugCategory(DebugCategory.PREBOOK)
                            .setDebugPrefKey("debug_enable_prebook_airport_return_prompt")
                            .setDebugLabel("Prebook Airport Return Prompt")
                            .build());
        flagSpecs.put(FlagId.ENABLE_FLIGHT_NO,
                      new FeatureFlagSpec.Builder<Boolean>(FlagId.ENABLE_FLIGHT_NO,
                                                           Type.BOOLEAN)
                            .setPrefKey("Flags.enableFlightNo")
                            .setJsonKey("enableFlightNo")
                            .setDefaultValue(false)
                            .setDebugVisibility(DebugVisibility.QA_BUILD)
                            .setDebugCategory(DebugCategory.PREBOOK)
                            .setDebugPrefKey("debug_enable_flight_no")
                            .setDebugLabel("Enable Flight No")
                            .build());

        flagSpecs.put(FlagId.ALLOW_PMUH_WHEN_NO_DRIVERS,
                      new FeatureFlagSpec.Builder<Boolean>(
                              FlagId.ALLOW_PMUH_WHEN_NO_DRIVERS,
                              Type.BOOLEAN)
                            .setPrefKey("Flags.allowPMUHWhenNoDrivers")
                            .setJsonKey("allowPMUHWhenNoDrivers")
                            .setDefaultValue(false)
                            .setDebugVisibility(DebugVisibility.QA_BUILD)
                            .setDebugCategory(DebugCategory.MAIN)
                            .setDebugPrefKey("debug_allowPMUHWhenNoDrivers")
                            .setDebugLabel("Allow PMUH when No Drivers")
                            .build());
                
         // Sets an explicit debug default of false; getSpecValue uses the debug default, converted
         // to int, when the debug preference is unset.
         flagSpecs.put(FlagId.ENABLE_PREBOOK_EDIT,
                      new FeatureFlagSpec.Builder<Boolean>(
                              FlagId.ENABLE_PREBOOK_EDIT,
                              Type.BOOLEAN)
                            .setPrefKey("Flags.enablePrebookEditing")
                            .setJsonKey("enablePrebookEditing")
                            .setDefaultValue(false)
                            .setDebugVisibility(DebugVisibility.QA_BUILD)
                            .setDebugCategory(DebugCategory.PREBOOK)
                            .setDebugPrefKey("debug_enable_prebook_edit")
                            .setDebugLabel("Enable Prebook Edit")
                            .setDebugDefaultValue(false).build());

        // getIntValue prefers the experiment value when the A/B manager knows this key, then the
        // loaded flags, then the default 0. The experiment path casts the default to Integer,
        // which the autoboxed literal 0 satisfies.
        flagSpecs.put(FlagId.HIDE_INITIAL_ETA,
                      new FeatureFlagSpec.Builder<Number>(FlagId.HIDE_INITIAL_ETA, Type.INTEGER)
                            .setPrefKey("Flags.hideInitialEta")
                            .setExperimentKey("pa_4-40_hide_initial_eta")
                            .setDefaultValue(0)
                            .build());

        // No preference or JSON key. Apart from the debug override, the result comes from the
        // loaded flags or the false default, and the debug default of true feeds the fallback in
        // getSpecValue.
        flagSpecs.put(FlagId.ENABLE_PAYPAL_PAYMENT,
                      new FeatureFlagSpec.Builder<Boolean>(FlagId.ENABLE_PAYPAL_PAYMENT,
                                                           Type.BOOLEAN)
                            .setDefaultValue(false)
                            .setDebugVisibility(DebugVisibility.BETA_BUILD)
                            .setDebugCategory(DebugCategory.MAIN)
                            .setDebugPrefKey("debug_enablePayPalPayment2")
                            .setDebugLabel("Enable PayPal Payment")
                            .setDebugDefaultValue(true)
                            .build());

        flagSpecs.put(FlagId.ENABLE_PAYPAL_SIGNUP,
                      new FeatureFlagSpec.Builder<Boolean>(FlagId.ENABLE_PAYPAL_SIGNUP,
                                                           Type.BOOLEAN)
                            .setDefaultValue(false)
                            .setDebugVisibility(DebugVisibility.BETA_BUILD)
                            .setDebugCategory(DebugCategory.MAIN)
                            .setDebugPrefKey("debug_enablePayPalSignUp")
                            .setDebugLabel("Enable PayPal SignUp")
                            .setDebugDefaultValue(true)
                            .build());

        flagSpecs.put(FlagId.PROEMINENT_TIP,
                      new FeatureFlagSpec.Builder<Boolean>(FlagId.PROEMINENT_TIP, Type.BOOLEAN)
                            .setDefaultValue(false)
                            .setJsonKey("showProminentTipSlider")
                            .setPrefKey("Flags.showProminentTipSlider")
                            .setDebugVisibility(DebugVisibility.QA_BUILD)
                            .setDebugCategory(DebugCategory.MAIN)
                            .setDebugPrefKey("debug_proeminentTip")
                            .setDebugLabel("Enable Proeminent Tip")
                            .build());

        // Has a JSON key and a false default but no preference key.
        flagSpecs.put(FlagId.ENABLE_CARDLESS_SIGNUP,
                      new FeatureFlagSpec.Builder<Boolean>(FlagId.ENABLE_CARDLESS_SIGNUP,
                                                           Type.BOOLEAN)
                            .setDefaultValue(false)
                            .setJsonKey("enableCardlessSignup")
                            .setDebugVisibility(DebugVisibility.BETA_BUILD)
                            .setDebugCategory(DebugCategory.MAIN)
                            .setDebugPrefKey("debug_enableCardlessSignup")
                            .setDebugLabel("Enable Cardless Signup")
                            .build());
        
        // The override list is also the source of the default: element 0, "empty", becomes the
        // spec's default value.
        LinkedList<String> migrationOverrides = new LinkedList<String>();
        migrationOverrides.add("empty");
        migrationOverrides.add("soft");
        migrationOverrides.add("hard");
        migrationOverrides.add("attempted");
        migrationOverrides.add("migrated");
        migrationOverrides.add("terminated");
        flagSpecs.put(FlagId.MIGRATION,
                      new FeatureFlagSpec.Builder<String>(FlagId.MIGRATION, Type.STRING)
                      .setDebugVisibility(DebugVisibility.QA_BUILD)
                      .setDebugCategory(DebugCategory.MAIN)
                      .setDebugOverrides(migrationOverrides)
                      .setDefaultValue((String)migrationOverrides.get(0))
                      .setDebugPrefKey("debug_migration")
                      .setDebugLabel("Migration")
                      .build());

    }

    private void initServiceTypeFlagSpecs() {
        // Same capacity and ordering as flagSpecs. None of these specs declares a dependency, so
        // the dependency check in isServiceTypeFlagEnabled never stops them.
        serviceTypeFlagSpecs = new LinkedHashMap<FlagId, FeatureFlagSpec<?>>(64);
        serviceTypeFlagSpecs.put(FlagId.SERVICE_TYPE_DBA_REQUIRED,
                                 new FeatureFlagSpec.Builder<Boolean>(
                                         FlagId.SERVICE_TYPE_DBA_REQUIRED,
                                         Type.BOOLEAN)
                                       .setPrefKey("ServiceTypeFlags.DBARequired")
                                       .setJsonKey("DBARequired")
                                       .setDefaultValue(false)
                                       .build());
        serviceTypeFlagSpecs.put(FlagId.SERVICE_TYPE_FARE_REQUIRED,
                                 new FeatureFlagSpec.Builder<Boolean>(
                                         FlagId.SERVICE_TYPE_FARE_REQUIRED,
                                         Type.BOOLEAN)
                                       .setPrefKey("ServiceTypeFlags.fareRequired")
                                       .setJsonKey("fareRequired")
                                       .setDefaultValue(false)
                                       .build());
        serviceTypeFlagSpecs.put(FlagId.SERVICE_TYPE_CARD_ONLY,
                                 new FeatureFlagSpec.Builder<Boolean>(
                                         FlagId.SERVICE_TYPE_CARD_ONLY,
                                         Type.BOOLEAN)
                                       .setPrefKey("ServiceTypeFlags.cardOnly")
                                       .setJsonKey("cardOnly")
                                       .setDefaultValue(false)
                                       .build());
        serviceTypeFlagSpecs.put(FlagId.SERVICE_TYPE_BLOCK_HAILING_WHEN_NO_DRIVERS,
                                 new FeatureFlagSpec.Builder<Boolean>(
                                         FlagId.SERVICE_TYPE_BLOCK_HAILING_WHEN_NO_DRIVERS,
                                         Type.BOOLEAN)
                                       .setPrefKey("ServiceTypeFlags.blockHailingWhenNoDrivers")
                                       .setJsonKey("blockHailingWhenNoDrivers")
                                       .setDefaultValue(false)
                                       .build());
        serviceTypeFlagSpecs.put(FlagId.SERVICE_TYPE_SHOW_METER_APPLIES,
                                 new FeatureFlagSpec.Builder<Boolean>(
                                         FlagId.SERVICE_TYPE_SHOW_METER_APPLIES,
                                         Type.BOOLEAN)
                                       .setPrefKey("ServiceTypeFlags.showMeterApplies")
                                       .setJsonKey("showMeterApplies")
                                       .setDefaultValue(false)
                                       .build());

    }

    /**
     * Clears the cached values and reloads the flags if the city has changed.
     */
    public void refresh() {

        FileLogger.logVerbose(TAG, "updating the Features and Flags info");

        // clear out all the cached values
        serviceTypeNames = null;
        // Every derived cache is dropped before the city check, so the next getter recomputes from
        // the flags and city that are current after this call.
        serviceTypes = null;
        serviceTypesString = null;
        mapProviders = null;
        serviceTypesEnabled = null;
        serviceTypeIds = null;

        // reload the flags if the city has changed
        reloadIfCityChanged();

        // Runs on every refresh, whether or not the city changed.
        application.getAppboyManager().updateRafAttribute(application);

    }

    private void reloadIfCityChanged() {
        // equalsIgnoreCase returns false for a null argument, so a null cityCode always leads to
        // loadFlags; codes "abc" and "ABC" count as the same city and do not reload.
        if (!this.getCityConfig().getCityCode().equalsIgnoreCase(cityCode)) {
            FileLogger.logInfo(TAG, "current city code = " + this.getCityConfig().getCityCode()
                                            + " but loaded flags are for = " + cityCode);
            loadFlags();
        }
    }

    private void loadFlags() {
        // cityCode is updated before reading, so loading and any later saveFlags use the same city
        // key.
        cityCode = this.getCityConfig().getCityCode();
        flags = Flags.fromPreferences(cityCode, preferenceStore.getPreferences());
        FileLogger.logVerbose(TAG, "loaded flags for " + cityCode);
    }

    private void saveFlags() {
        // A null flags object removes the city's stored flags instead of writing them, so
        // setFlags(null) also clears the persisted flags for cityCode.
        if (flags != null) {
            flags.saveToEditor(cityCode, preferenceStore.getEditor(), true);
            FileLogger.logVerbose(TAG, "saved flags for " + cityCode);
        } else {
            Flags.removeFromEditor(cityCode, preferenceStore.getEditor(), true);
            FileLogger.logVerbose(TAG, "cleared flags for " + cityCode);
        }
    }

    /**
     * Persists at once under the currently loaded cityCode, not under any city the new flags might
     * belong to. The derived service-type caches are not cleared here.
     */
    public boolean setFlags(Flags newFlags) {
        Flags oldFlags = flags;

        flags = newFlags;
        saveFlags();

        return isNewFlags(oldFlags, newFlags);
    }

    /**
     * @return True if the previous flags are null and we received some new ones.
     */
    private boolean isNewFlags(Flags oldFlags, Flags newFlags) {
        // Examples: old null and new non-null gives true; old non-null and new non-null gives
        // false even when the values differ; a null new set always gives false.
        if (newFlags != null) {
            if (oldFlags == null) {
                FileLogger.logInfo(TAG, "brand new flags = " + newFlags);
                return true;
            }
        }
        return false;
    }

    public boolean isEnabled(FlagId flagId) {

        return isFlagEnabled(flagId, getFlags());
    }

    public boolean isFlagEnabled(FlagId flagId, Flags flagsObject) {
        // Requires flagId to be registered in flagSpecs; service-type ids are resolved through
        // isServiceTypeFlagEnabled instead.
        FeatureFlagSpec<?> flagSpec = flagSpecs.get(flagId);
        // Dependencies are checked against the manager's own flags through isEnabled, not against
        // flagsObject, and they recurse through chains such as ENABLE_PWH_AUTOPAY to
        // ENABLE_PWH_BEACONS to ENABLE_PWH.
        if (flagSpec.hasDependsOnId()) {
            if (!isEnabled(flagSpec.getDependsOnId())) {
                return false;
            }
        }

        // note: this method will fail if the flag type is not boolean
        if (flagSpec.isDebugVisible() && flagSpec.hasDebugPrefKey()) {
            // A stored debug value of 1 forces true, and any value of 2 or more forces false. A
            // value of 0 or below falls through to the normal lookup; for example, a stored 2
            // gives false even when the loaded flags have the flag on.
            if (getFlagIntValue(flagId) >= 1) {
                return getFlagIntValue(flagId) == 1;
            }
        }

        boolean result;
        AbTestManager abTestManager = application.getAbTestManager();
        // After the debug check, the order is: an experiment key known to the A/B manager, then
        // flagsObject, then the spec default cast to Boolean.
        if (flagSpec.hasExperimentKey() && abTestManager.hasExperimentKey(flagSpec
                .getExperimentKey())) {
            result = abTestManager.isFlagEnabled(flagSpec.getExperimentKey());
        } else if (flagsObject != null) {
            result = flagsObject.isEnabled(flagId);
        } else {
            result = (Boolean) flagSpec.getDefaultValue();
        }

        return result;
    }

    /**
     * Follows the same order as isFlagEnabled but without the dependency and debug steps, and it
     * always reads the manager's own flags. The experiment branch casts the default to Integer, so
     * a spec with an experiment key needs an Integer default.
     */
    public int getIntValue(FlagId flagId) {
        FeatureFlagSpec<?> flagSpec = flagSpecs.get(flagId);
        AbTestManager abTestManager = application.getAbTestManager();
        if (flagSpec.hasExperimentKey() && abTestManager.hasExperimentKey(flagSpec
                .getExperimentKey())) {

            return abTestManager.getIntExperimentValue(flagSpec.getExperimentKey(),
                                                       (Integer) flagSpec.getDefaultValue());
        } else {
            if (hasFlags()) {
                return getFlags().getIntValue(flagId);
            } else {
                return ((Number) flagSpec.getDefaultValue()).intValue();
            }
        }
    }

    /**
     * Reads the raw debug preference for the flag. When nothing is stored, the spec's debug
     * default converted to int is returned.
     */
    public int getFlagIntValue(FlagId flagId) {
        return getSpecValue(flagSpecs.get(flagId));
    }

    public int getSpecValue(FeatureFlagSpec<?> spec) {
        return preferenceStore.getIntValue(spec.getDebugPrefKey(), spec.getDebugDefaultAsInt());
    }

    /**
     * Null when no flags are loaded, so callers must handle a missing minimum fare.
     */
    public MinimumFare getMinimumFare() {
        return !hasFlags() ? null : getFlags().getMinimumFare();
    }

    /**
     * True only when a service type list exists and the city config reports a flagged service type
     * among them. The Boolean cache keeps the answer until refresh.
     */
    public boolean isForServiceTypes() {
        // cached until the next refresh
        if (serviceTypesEnabled == null) {
            List<String> serviceTypes = getServiceTypes();
            serviceTypesEnabled = serviceTypes != null
                    && this.getCityConfig().hasAnyServiceTypeWithFlag(serviceTypes);
        }
        return serviceTypesEnabled.booleanValue();
    }

    public boolean isCityEnabled(String city) {
        // Wraps the argument in a one-element list and asks the current city config the same
        // question that isForServiceTypes asks for the full list.
        return this.getCityConfig().hasAnyServiceTypeWithFlag(Collections.singletonList(city));
    }

    public boolean hasServiceTypeIds() {
        List<Integer> serviceTypeIds = getServiceTypeIds();
        // Examples: an empty list or [0] gives false, [3] gives true, and [0, 2] gives true,
        // because more than one id counts even when the first is 0.
        return serviceTypeIds != null && (serviceTypeIds.size() > 1 || (serviceTypeIds.size() == 1
                && serviceTypeIds.get(0).intValue() != 0));
    }

    public List<Integer> getServiceTypeIds() {
        // Computed once from getServiceTypes, using an empty list when that returns null, and
        // cached until refresh.
        if (serviceTypeIds == null) {
            List<String> serviceTypes = getServiceTypes();
            serviceTypeIds = this.getCityConfig().getServiceTypeIdsFor(serviceTypes == null
                    ? Collections.<String>emptyList() : serviceTypes);
        }
        return serviceTypeIds;
    }

    public int getCurrentServiceTypeId() {
        // The choice is delegated to the city config, which receives the preference store and the
        // cached id list.
        return this.getCityConfig().selectServiceType(preferenceStore, getServiceTypeIds());
    }

    public boolean isServiceTypeIdForCity(int stId, String cityCode) {
        // Builds the ids for a one-element list on every call instead of using the serviceTypeIds
        // cache.
        return this.getCityConfig().getServiceTypeIdsFor(Collections.singletonList(cityCode)).contains(stId);
    }

    /**
     * The wheelchair setting comes from the stored account details. Trace: service types off gives
     * the current id even for wheelchair users; service types on with wheelchair gives 0; on
     * without wheelchair gives the current id.
     */
    public int getEffectiveServiceTypeId() {
        // if the city uses service types and the customer wants wheelchair then just request
        // any car
        // irrespective of type
        return !isForServiceTypes() ? getCurrentServiceTypeId()
                : preferenceStore.getAccountDetails().isWheelchairAccessible() ? 0
                        : getCurrentServiceTypeId();
    }

    public boolean isPrebookRequired() {
        // A wheelchair user in a service-type city gets id 0 from getEffectiveServiceTypeId, but
        // isUnassigned(true, 0) is then false because wheelchair is required, so no prebook is
        // required in that case.
        return isUnassigned(preferenceStore.getAccountDetails().isWheelchairAccessible(),
                            getEffectiveServiceTypeId());
    }

    public boolean isUnassigned(boolean wheelchairRequired, final int minServiceTypeId) {
        // True when no positive id is chosen and service types cannot meet a wheelchair need.
        // Example: id 0 with service types on and no wheelchair gives true; id 0, service types on
        // and wheelchair gives false; any positive id gives false.
        return (minServiceTypeId <= 0) && (!isForServiceTypes() || !wheelchairRequired);
    }

    public boolean isCardPaymentDefault() {
        // A card-only region value in the loaded flags wins. When there are no flags, or they
        // carry no value, the city config's card-only setting decides.
        Boolean defaultToCard = !hasFlags() ? null : getFlags().getCardOnlyRegion();
        return defaultToCard == null ? this.getCityConfig().isCardOnly() : defaultToCard
                .booleanValue();
    }

    public List<AddressGeocoder.Provider> getMapProviders() {
        if (this.mapProviders != null) {
            return this.mapProviders;
        }

        // The capacity matches the size of the provider enum, but only two providers are added, in
        // this order.
        this.mapProviders = new ArrayList<AddressGeocoder.Provider>(AddressGeocoder.Provider
                .values().length);
        this.mapProviders.add(AddressGeocoder.Provider.HAILO);
        this.mapProviders.add(AddressGeocoder.Provider.OSM);

        return this.mapProviders;
    }

    public String getServiceTypeDisplayName() {
        List<String> serviceTypes = getServiceTypes();
        // getServiceTypes always puts at least one entry into any list it builds, so get(0) finds
        // an element whenever the list is non-null.
        String serviceType = serviceTypes == null ? null : serviceTypes.get(0);
        return preferenceStore.getMultiVehicleServiceType(this.getCityConfig(), serviceType);
    }

    /**
     * RAF_ENABLED must resolve true; a dismissed badge then blocks the result only while
     * ENABLE_RAF_POB_REMEMBER_DISMISS is also on.
     */
    public boolean isRafEnabled() {
        if (!isEnabled(FlagId.RAF_ENABLED)) {
            return false;
        }
        //this check is bypassed if the feature is disabled
        if (isEnabled(FlagId.ENABLE_RAF_POB_REMEMBER_DISMISS)
                && preferenceStore.isRafPobBadgeDismissed()) {
            return false;
        }
        return true;
    }

    /**
     * @return The raw service type strings from the flags.
     */
    private String[] getServiceTypeNames() {
        // Null when no flags are loaded; otherwise the active service type names exactly as the
        // flags hold them.
        return !hasFlags() ? null : getFlags().getActiveServiceTypes();
    }

    private List<String> filterServiceTypes() {
        // This check reads the cached field; the local array declared below has the same name and
        // shadows it from then on.
        if (serviceTypeNames != null) {
            return serviceTypeNames;
        }

        String[] serviceTypeNames = getServiceTypeNames();
        // A null or empty raw list returns null without caching anything, so the next call looks
        // at the flags again.
        if (serviceTypeNames == null || serviceTypeNames.length <= 0) {
            return null;
        }

        // filter the service types which the app recognizes, any unknown
        // ones are skipped
        this.serviceTypeNames = new ArrayList<String>(serviceTypeNames.length);
        // Names missing from ServiceTypeSpec.validTypes are dropped and the raw order is kept; for
        // example, [a, zz, b] with zz unknown gives [a, b].
        for (String serviceType : serviceTypeNames) {
            if (ServiceTypeSpec.validTypes.contains(serviceType)) {
                this.serviceTypeNames.add(serviceType);
            }
        }
        return this.serviceTypeNames;
    }

    /**
     * @return The filtered service types that are valid and available in the city.
     */
    public List<String> getServiceTypes() {
        // Served from the cache once built; only refresh resets the cache.
        if (this.serviceTypes != null) {
            return this.serviceTypes;
        }

        Map<String, ServiceTypeSpec> availableServiceTypes =
                this.getCityConfig().getServiceTypes();
        // Without a service type map for the city, nothing is cached and null is returned, which
        // callers treat as having no service types.
        if (availableServiceTypes == null) {
            return null;
        }

        // this.serviceTypes becomes the same list object as the serviceTypeNames cache, so the
        // removals and additions below also change that cache.
        this.serviceTypes = filterServiceTypes();
        if (this.serviceTypes == null || this.serviceTypes.size() <= 0) {
            // Falls back to a single "regular" entry when the flags offer no recognised type.
            this.serviceTypes = new ArrayList<String>(1);
            this.serviceTypes.add("regular");
        } else {
            // filter out the service types which aren't available in the current city
            for (int i = this.serviceTypes.size() - 1; i >= 0; i--) {
                // Walks backwards so that remove(i) does not shift entries still to be visited. A
                // type stays only if it is recognised, priced by the pricing manager and present
                // in the city's map; for example, [a, b, c] where c has no pricing gives [a, b].
                String s = this.serviceTypes.get(i);
                if (!ServiceTypeSpec.validTypes.contains(s) || !pricingManager.hasService(s)
                        || !availableServiceTypes.containsKey(s)) {
                    this.serviceTypes.remove(i);
                }
            }
            // If every type was removed, the list falls back to "regular", so a list built here is
            // never empty.
            if (this.serviceTypes.size() <= 0) {
                this.serviceTypes.add("regular");
            }
        }

        return this.serviceTypes;
    }

    /**
     * Example: [a, b] becomes "a,b". When getServiceTypes returns null, an empty string is cached
     * and returned until refresh.
     */
    public String getServiceTypesString() {
        if (this.serviceTypesString != null) {
            return this.serviceTypesString;
        }

        List<String> serviceTypes = getServiceTypes();
        if (serviceTypes == null || serviceTypes.isEmpty()) {
            this.serviceTypesString = "";
            return this.serviceTypesString;
        }

        StringBuilder serviceTypeString = new StringBuilder();
        // first suppresses the separator before the first element, so the result has no leading
        // comma.
        boolean first = true;
        for (String serviceType : serviceTypes) {
            if (!first) {
                serviceTypeString.append(",");
            }
            first = false;

            serviceTypeString.append(serviceType);
        }

        this.serviceTypesString = serviceTypeString.toString();
        return this.serviceTypesString;
    }

    public boolean isCrossSellEnabled() {
        // The city config must offer cross-sell before the flag is consulted at all.
        return !this.getCityConfig().hasCrossSell() ? false
                : isEnabled(FlagId.ENABLE_CROSS_SELL);
    }

    public boolean isPmuhAllowed() {
        // Needs the flag on and at least one active service type that does not block hailing when
        // no drivers are present.
        return isEnabled(FlagId.ALLOW_PMUH_WHEN_NO_DRIVERS) && !allServiceTypesBlockHailing();
    }

    public boolean isServiceTypeFlagEnabled(FlagId flag, String serviceType) {
        // flag must be registered in serviceTypeFlagSpecs; any dependency is checked recursively
        // in the same map for the same service type.
        FeatureFlagSpec<?> spec = serviceTypeFlagSpecs.get(flag);
        if (spec.hasDependsOnId()) {
            if (!isServiceTypeFlagEnabled(spec.getDependsOnId(), serviceType)) {
                return false;
            }
        }
        // Loaded flags answer per service type. Without flags, the spec default applies to every
        // type.
        return hasFlags() ? getFlags().isEnabledForServiceType(flag, serviceType) :
                       (Boolean) spec.getDefaultValue();
    }

    public FareType getFareType(String serviceType) {
        // The fare type from the StateData fare details for this type wins, then the flags, then
        // DEFAULT_VALUE_FARE_TYPE. UNKNOWN from either source is replaced by the default at the
        // end.
        FareType fareType = hasFlags() ? getFlags().getFareType(serviceType) :
                                            DEFAULT_VALUE_FARE_TYPE;

        // a fare type in the fare details overrides the one from the flags
        FareDetails fareDetails = stateData.getFareDetails();
        if (fareDetails != null && fareDetails.hasFareType(serviceType)) {
            fareType = fareDetails.getFareType(serviceType);
        }
        return fareType == FareType.UNKNOWN ? DEFAULT_VALUE_FARE_TYPE : fareType;
    }

    public boolean isFixedFare(String serviceType) {
        return getFareType(serviceType) == FareType.FIXED;
    }

    public boolean hasFare(String serviceType) {
        FareDetails fareDetails = stateData.getFareDetails();
        return fareDetails != null && fareDetails.hasFare(serviceType);
    }

    public double getFareEstimate(String serviceType) {
        FareDetails fareDetails = stateData.getFareDetails();
        // Returns 0 when no fare details exist; otherwise returns the fare amount that the fare
        // details hold for the type.
        return fareDetails == null ? 0 : fareDetails.getFareAmount(serviceType);
    }

    public boolean hasFareEstimate(String serviceType) {
        FareDetails fareDetails = stateData.getFareDetails();
        // Checks for a total, which buildBookingState needs before it lets a fare-required type
        // book.
        return fareDetails != null && fareDetails.hasTotal(serviceType);
    }

    public double getFareMinimum(String serviceType) {
        FareDetails fareDetails = stateData.getFareDetails();
        // Returns the total from the fare details, or 0 when there are none.
        return fareDetails == null ? 0 : fareDetails.getTotal(serviceType);
    }

    public double getFixedFareOrZero(String serviceType) {
        // Example: a FIXED type with a total of 12.5 gives 12.5; any other fare type gives 0,
        // whatever its total.
        return isFixedFare(serviceType) ? getFareMinimum(serviceType) : 0;
    }

    public void addPricingHashes(ApiRequest apiRequest) {
        // Adds one parameter per active service type, named like pricingHash[a], holding the
        // pricing manager's description for that type. Nothing is added when the list is null or
        // empty.
        List<String> serviceTypes = getServiceTypes();
        if (serviceTypes == null || serviceTypes.isEmpty()) {
            return;
        }

        for (String serviceType : serviceTypes) {
            apiRequest.addParam(String.format("pricingHash[%s]", serviceType),
                                pricingManager.getDescription(serviceType));
        }
    }

    public boolean allServiceTypesBlockHailing() {
        List<String> serviceTypes = getServiceTypes();
        // A null list counts as all types blocking, so isPmuhAllowed returns false in that case.
        if (serviceTypes == null) {
            return true;
        }
        for (String serviceType : serviceTypes) {
            // Stops at the first type that does not block; for example, [a, b] where only a blocks
            // returns false.
            if (!isServiceTypeFlagEnabled(FlagId.SERVICE_TYPE_BLOCK_HAILING_WHEN_NO_DRIVERS,
                                          serviceType)) {
                return false;
            }
        }
        return true;

    }

    public boolean isMeterAppliesFor(String serviceType) {
        // "regular", in any letter case, always gives true without consulting the flags.
        return "regular".equalsIgnoreCase(serviceType) || isServiceTypeFlagEnabled(
                FlagId.SERVICE_TYPE_SHOW_METER_APPLIES, serviceType);
    }

    public boolean hasFlags() {
        return flags != null;
    }

    public Flags getFlags() {
        return flags;
    }

    private CityConfig getCityConfig() {
        // Looked up on every call, so city-config answers follow the current city even before
        // refresh reloads the flags.
        return CityRegistry.getCityConfig(application);
    }

    public boolean isCardRequiredForSettle() {
        // Settling is required whenever the stored account has blocked charges, whatever the flags
        // say.
        return preferenceStore.getAccountDetails().hasBlockedCharges();
    }

    public boolean isPaymentBlocked() {
        AccountDetails accountDetails = preferenceStore.getAccountDetails();
        // Whether card is the region default decides the outcome: with card as default, a BLOCK
        // charge blocks even while cash grace days remain.
        return isChargesBlocking(accountDetails, isCardPaymentDefault());
    }

    public boolean isPaymentBlockedAlways() {
        AccountDetails accountDetails = preferenceStore.getAccountDetails();
        // Same check with the card requirement forced on, so any BLOCK charge blocks.
        return isChargesBlocking(accountDetails, true);
    }

    public boolean isPrebookBlocked() {
        // Also blocks when PREBOOK_CARD_ONLY is on and a BLOCK charge exists, even if the region
        // default alone would let cash grace days allow the booking.
        return isPaymentBlocked() || isChargesBlocking(preferenceStore.getAccountDetails(),
                                isEnabled(FlagId.PREBOOK_CARD_ONLY));
    }

    private boolean isChargesBlocking(@NonNull AccountDetails accountDetails,
                                      boolean considerCardRequired) {
        // Pending charges are read only when the account reports them, so an account without them
        // never blocks.
        PendingCharges pendingCharges = accountDetails.hasPendingCharges() ?
                accountDetails.getPendingCharges() :
                null;
        // Example: blocking type "BLOCK" with cash grace days blocks only when
        // considerCardRequired is true; "BLOCK" without grace days blocks either way; any other
        // blocking type never blocks.
        return pendingCharges != null && "BLOCK".equals(pendingCharges.getBlockingType()) && (
                considerCardRequired || !pendingCharges.hasCashGraceDays());
    }

    /**
     * Result value of buildBookingState. Its private fields are written only by buildBookingState
     * in the enclosing class and read through the getters.
     */
    public static class BookingState {
        public enum BookingAction {
            NONE,
            HAIL,
            PREBOOK,
            UPDATE_PREBOOK,
            PICK_CARD,
            SET_DESTINATION,
            DISMISS,
            RETRY_ND,
            SHOW_SEATING_OPTIONS,
            SETTLE_PAYMENTS
        }

        // colour of the booking button
        public enum ButtonColor {
            YELLOW,
            BLUE
        }

        /**
         * hidden is set true only in the last branch of buildBookingState, where the whole control
         * is hidden rather than just made invisible.
         */
        private boolean enabled, visible, hidden, cardRequired, destinationRequired;

        private CharSequence text;

        /**
         * The default action and colour stay in place for every branch that does not set them,
         * such as the fare-fetching and missing-fare branches.
         */
        private BookingAction action = BookingAction.NONE;
        private ButtonColor color = ButtonColor.YELLOW;

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isHidden() {
            return hidden;
        }

        public boolean isDestinationRequired() {
            return destinationRequired;
        }

        public CharSequence getText() {
            return text;
        }

        public BookingAction getAction() {
            return action;
        }

        public ButtonColor getColor() {
            return color;
        }

        public boolean isActionable() {
            // Only these four actions count as actionable; RETRY_ND, DISMISS, UPDATE_PREBOOK,
            // SHOW_SEATING_OPTIONS, SETTLE_PAYMENTS and NONE do not.
            return action == BookingAction.HAIL || action == BookingAction.PREBOOK
                    || action == BookingAction.PICK_CARD || action == BookingAction.SET_DESTINATION;
        }
    }

    /**
     * Works out the state of the booking button for the given booking.
     */
    public BookingState buildBookingState(BookingDetails bookingDetails,
                                           boolean fetchingFare,
                                           boolean ignoreInternalErrors,
                                           boolean hidePickup,
                                           boolean hideCallBooker,
                                           boolean hasChanged) {
        // The conditions below form a chain: the first matching branch sets the text, the
        // enablement and the action, and later branches are not reached.
        BookingState bookingState = new BookingState();

        CityConfig city = this.getCityConfig();

        String serviceType = bookingDetails.getServiceType();
        PaymentType payment = bookingDetails.getPaymentType();

        boolean destinationSet = bookingDetails.hasDestinationAddress();
        // True when the driver cache holds no drivers of this service type.
        boolean distrubution = application.getCache().countDriversOfType(serviceType) == 0;
        boolean wheelchair = bookingDetails.isAccessible();
        int passengers = bookingDetails.getPassengersNumber();
        // The passenger count goes in as the second argument of isUnassigned; for example, 0
        // passengers without wheelchair gives true, and 4 passengers gives false.
        boolean noSelection = isUnassigned(wheelchair, passengers);
        boolean wheelchairAvailable = isCityEnabled(serviceType);
        boolean seatingAvailable = isServiceTypeIdForCity(passengers, serviceType);
        boolean prebookingEnabled = isEnabled(FlagId.ENABLE_PREBOOKING);
        boolean validLocationForPrebook = AppUtils.hasCreditsOrQuote(application);
        // A pickup time counts only while prebooking is enabled; with the flag off, every booking
        // is treated as an immediate hail.
        boolean isPrebook = prebookingEnabled && bookingDetails.getPickupTime().isSet();
        // Compares the cache's error code with -1; a match selects the retry branch below unless
        // internal errors are ignored.
        boolean isServiceTypeUnavailable = application.getCache().getErrorCode() == -1;

        // Requires serviceType to be a key of the city's service type map; most of the messages
        // below embed this label.
        String fullServiceType = application.getString(
                city.getServiceTypes().get(serviceType).getSelectorLabelResId());

        bookingState.hidden = false; // always reset to default
        // && binds tighter than ||, so the prebook term is isPrebook && PREBOOK_CARD_ONLY.
        // Example: region and type not card-only, a prebook with PREBOOK_CARD_ONLY on and cash
        // payment gives true; the same booking paid by card gives false.
        bookingState.cardRequired = (isCardPaymentDefault()
                || isServiceTypeFlagEnabled(FlagId.SERVICE_TYPE_CARD_ONLY, serviceType)
                || isPrebook && isEnabled(FlagId.PREBOOK_CARD_ONLY))
                && payment == PaymentType.CASH;
        // A destination is demanded for any prebook, or for a type with SERVICE_TYPE_DBA_REQUIRED
        // on, and only while none is set.
        bookingState.destinationRequired = !destinationSet
                && (isPrebook || isServiceTypeFlagEnabled(FlagId.SERVICE_TYPE_DBA_REQUIRED,
                                                          serviceType));

        // The retry state comes first unless the caller ignores internal errors; the button is
        // visible but disabled, with action RETRY_ND.
        if (isServiceTypeUnavailable && !ignoreInternalErrors) {
            bookingState.enabled = false;
            bookingState.visible = true;
            // Two spaces are appended and the image span covers only the last character, so the
            // refresh icon replaces the final space and the other space keeps a gap after the
            // text.
            SpannableString retryString = new SpannableString(
                    application.getString(R.string.network_error_retry) + "  ");
            retryString.setSpan(
                    new ImageSpan(application, R.drawable.ic_refresh_blue,
                                  ImageSpan.ALIGN_BASELINE),
                    retryString.length() - 1, retryString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            bookingState.text = retryString;

            bookingState.action = BookingAction.RETRY_ND;

        } else if (isPrebook && !validLocationForPrebook && !ignoreInternalErrors) {
            // A prebook from a location without credits or a quote gives an invisible, disabled
            // button that still carries an explanation text.
            bookingState.enabled = false;
            bookingState.visible = false;
            bookingState.text = application.getString(R.string.pickup_location_unavailable);

        } else if (hideCallBooker && !hasChanged) {
            // hideCallBooker with no change gives a Done button; the changed case is handled later
            // in the main chain, after the card and destination checks.
            bookingState.enabled = false;
            bookingState.visible = true;
            bookingState.text = application.getString(R.string.done);

            bookingState.action = BookingAction.DISMISS;

        } else if ((wheelchair && !wheelchairAvailable) || (passengers > 0
                && !seatingAvailable)) {
            //unavailable seating options
            if (wheelchair) {
                // The wheelchair text is chosen whenever wheelchair is requested, even if only the
                // seating check failed.
                bookingState.text = application.getString(R.string.wheelchair_unavailable_with_s,
                                                          fullServiceType);
            } else if (passengers > 0) {
                bookingState.text = application.getString(R.string.s_seater_unavailable_with_s,
                                                          String.valueOf(passengers),
                                                          fullServiceType);
            }
            // Visible but disabled, pointing the user to the seating options.
            bookingState.enabled = false;
            bookingState.visible = true;
            bookingState.action = BookingAction.SHOW_SEATING_OPTIONS;

        } else if (!ignoreInternalErrors && !hidePickup) {

            // Reached only when internal errors are not ignored and the pickup is shown; otherwise
            // the final else hides the button. Immediate bookings with no drivers of the type are
            // blocked when the type cannot be selected or the type blocks hailing without drivers;
            // prebooks skip this check.
            if (!isPrebook && distrubution && (!AppUtils.isServiceTypeSelectable(application)
                    || isServiceTypeFlagEnabled(FlagId.SERVICE_TYPE_BLOCK_HAILING_WHEN_NO_DRIVERS,
                                                serviceType))) {

                if (wheelchair) {
                    bookingState.text = application.getString(R.string.no_accessible_s_available,
                                                              fullServiceType);
                } else if (passengers > 0) {
                    bookingState.text = application.getString(R.string.no_s_seater_s_available,
                                                              String.valueOf(passengers),
                                                              fullServiceType);
                } else {
                    bookingState.text = application.getString(R.string.no_s_currently_available,
                                                              fullServiceType);
                }

                bookingState.enabled = false;
                // Visible with SHOW_SEATING_OPTIONS only when noSelection is false; with no
                // selection the button is invisible and its action is NONE.
                bookingState.visible = !noSelection;
                bookingState.action = noSelection ? BookingAction.NONE
                        : BookingAction.SHOW_SEATING_OPTIONS;

            } else if (destinationSet && isServiceTypeFlagEnabled(FlagId.SERVICE_TYPE_FARE_REQUIRED,
                                                                  serviceType) && fetchingFare) {

                // While a required fare is being fetched, the button is invisible and disabled and
                // shows a progress text.
                bookingState.enabled = false;
                bookingState.visible = false;
                bookingState.text = application.getString(
                        R.string.getting_fare_estimates);

            } else if (destinationSet && isServiceTypeFlagEnabled(FlagId.SERVICE_TYPE_FARE_REQUIRED,
                                                                  serviceType) && !fetchingFare
                    && !hasFareEstimate(serviceType)) {

                // The fetch has finished without a total for a fare-required type, so the button
                // shows an error text, stays invisible and keeps action NONE.
                bookingState.enabled = false;
                bookingState.visible = false;
                bookingState.text = application.getString(
                        R.string.sorry_something_went_wrong);

            } else if (bookingState.cardRequired) {

                // The card check comes before the destination check, so a cash prebook without a
                // destination in a card-only setup asks for a card first.
                bookingState.enabled = false;
                bookingState.visible = true;

                // Blocked charges send the user to settle payments instead of picking a card.
                if (isCardRequiredForSettle()) {
                    bookingState.text = application.getString(R.string.card_only_settle_payments);
                    bookingState.action = BookingAction.SETTLE_PAYMENTS;
                } else {
                    bookingState.text = application.getString(R.string.card_required);
                    bookingState.action = BookingAction.PICK_CARD;
                }

            } else if (bookingState.destinationRequired) {

                bookingState.enabled = false;
                bookingState.visible = true;
                bookingState.text = application.getString(R.string.destination_required);

                bookingState.action = BookingAction.SET_DESTINATION;

            } else if (hideCallBooker && hasChanged) {

                // Editing with changes gives an enabled blue Save button; this is reached only
                // after every blocking check has passed.
                bookingState.enabled = true;
                bookingState.visible = true;
                bookingState.text = application.getString(R.string.save);

                bookingState.action = BookingAction.UPDATE_PREBOOK;
                bookingState.color = ButtonColor.BLUE;

            } else {

                // Default path: an enabled yellow button whose action is PREBOOK or HAIL according
                // to isPrebook.
                bookingState.enabled = true;
                bookingState.visible = true;

                bookingState.text = application.getString(
                        isPrebook ? R.string.prebook_s : R.string.request_s,
                        fullServiceType);

                bookingState.action = isPrebook ? BookingAction.PREBOOK : BookingAction.HAIL;
                bookingState.color = ButtonColor.YELLOW;
            }
        } else {

            // Covers ignored internal errors and a hidden pickup: empty text and hidden set true,
            // not just an invisible button.
            bookingState.enabled = false;
            bookingState.visible = false;
            bookingState.text = "";
            bookingState.hidden = true;

        }

        return bookingState;
    }

}
