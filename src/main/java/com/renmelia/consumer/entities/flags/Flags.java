/*
 * Holds the app-wide feature flags together with the enabled city list, a minimum fare, the active
 * service types, a card-only-region setting and an optional ServiceTypeFlags per service type.
 * Instances are built from a server JSON object by fromJson, restored from SharedPreferences by
 * fromPreferences, or carried in a Parcel. Each of these paths lets BaseFlags handle the generic
 * flag values first and then handles the extra fields here. Per-type lookups fall back to spec
 * defaults when a type has no flags of its own.
 */
package com.renmelia.consumer.entities.flags;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.FeaturesFlagsManager.FlagId;
import com.renmelia.consumer.entities.FeatureFlagSpec;
import com.renmelia.consumer.entities.ServiceTypeSpec;
import com.renmelia.consumer.entities.responses.MinimumFare;
import com.renmelia.utils.GsonSerializable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Flags extends BaseFlags implements GsonSerializable, Parcelable {

    private static final String JSON_KEY_IS_CARD_ONLY_REGION = "isCardOnlyRegion";
    private static final String JSON_KEY_ENABLED_CITIES = "cl";
    private static final String JSON_KEY_MINIMUM_FARE = "dmf";
    /**
     * The legacy key is read only when the activeServiceTypes2 key is absent.
     */
    private static final String JSON_KEY_ACTIVE_SERVICE_TYPES_LEGACY = "activeServiceTypes";
    private static final String JSON_KEY_ACTIVE_SERVICE_TYPES = "activeServiceTypes2";

    /**
     * Every preference key is token + "_" + this prefix + one of the names below, so token "abc"
     * gives "abc_Flags.enabledCitiesCount".
     */
    private static final String PREF_KEY_PREFIX = "Flags.";

    public static final String PREF_KEY_IS_CARD_ONLY_REGION = "isCardOnlyRegion";
    public static final String PREF_KEY_ENABLED_CITIES_COUNT = "enabledCitiesCount";
    /**
     * The array index is appended to this name, giving one key per city: enabledCitiesValue_0,
     * enabledCitiesValue_1 and so on, up to the stored count.
     */
    public static final String PREF_KEY_ENABLED_CITIES_VALUE = "enabledCitiesValue_";
    public static final String PREF_KEY_ACTIVE_SERVICE_TYPES_COUNT = "activeServiceTypesCount";
    public static final String PREF_KEY_ACTIVE_SERVICE_TYPE_VALUE_ = "activeServiceTypesValue_";
    /**
     * Stored per service type as serviceType + "_" + token + "_Flags.hasServiceTypeFlags"; it
     * tells the loader whether that type's ServiceTypeFlags were saved.
     */
    public static final String PREF_KEY_HAS_SERVICE_TYPE_FLAGS = "hasServiceTypeFlags";

    private String[] enabledCities;
    private MinimumFare minimumFare;
    private String[] activeServiceTypes;

    /**
     * Null until the first per-type entry is added or a parcel is read; readers go through
     * getServiceTypeFlags, which treats null as no entry.
     */
    private Map<String, ServiceTypeFlags> serviceTypeFlags;
    /**
     * Three states: null means the source gave no value, and it is kept distinct from false
     * through JSON, parcel and preferences.
     */
    private Boolean isCardOnlyRegion = null;

    public Flags() {
        super(FeaturesFlagsManager.getFlagSpecs());
    }

    /**
     * readFromParcel is the overridden version here, so the parcel must have been written by
     * Flags.writeToParcel.
     */
    public Flags(final Parcel parcel) {
        this();
        readFromParcel(parcel);
    }

    public MinimumFare getMinimumFare() {
        return minimumFare;
    }

    public String[] getEnabledCities() {
        return enabledCities;
    }

    public Boolean getCardOnlyRegion() {
        return isCardOnlyRegion;
    }

    public String[] getActiveServiceTypes() {
        return activeServiceTypes;
    }

    public void parseServiceTypeFlags(final String serviceType, final JSONObject serviceTypeFlags)
            throws JSONException {
        putServiceTypeFlags(serviceType, ServiceTypeFlags.fromJson(serviceTypeFlags));
    }

    /**
     * Replaces any entry for the type; passing null flags with a non-null type just removes the
     * old entry. The map is created on first use even when nothing is then stored, for example
     * when type is null.
     */
    private void putServiceTypeFlags(final String type, final ServiceTypeFlags serviceTypeFlags) {
        if (this.serviceTypeFlags == null) {
            this.serviceTypeFlags = new HashMap<>();
        } else if (type != null) {
            this.serviceTypeFlags.remove(type);
        }

        if (type != null && serviceTypeFlags != null) {
            this.serviceTypeFlags.put(type, serviceTypeFlags);
        }
    }

    private ServiceTypeFlags getServiceTypeFlags(final String type) {
        return serviceTypeFlags != null && type != null ? serviceTypeFlags.get(type) : null;
    }

    /**
     * Uses the type's own stored value when that type has ServiceTypeFlags, otherwise the default
     * from the service-type spec. The fallback needs a spec for the flag there, or flagSpec is
     * null and the call throws.
     */
    public boolean isEnabledForServiceType(final FlagId flag, final String serviceType) {
        final ServiceTypeFlags serviceTypeFlags = getServiceTypeFlags(serviceType);
        if (serviceTypeFlags != null) {
            return serviceTypeFlags.isEnabled(flag);
        } else {
            // Use the default value
            final FeatureFlagSpec<Boolean> flagSpec = (FeatureFlagSpec<Boolean>)
                    FeaturesFlagsManager.getServiceTypeFlagSpecs().get(flag);
            return flagSpec.getDefaultValue();
        }
    }

    public ServiceTypeFlags.FareType getFareType(final String serviceType) {
        final ServiceTypeFlags serviceTypeFlags = getServiceTypeFlags(serviceType);
        // A type without its own flags, including a null type, reports the shared default,
        // ESTIMATE.
        return serviceTypeFlags != null ? serviceTypeFlags.getFareType()
                : ServiceTypeFlags.DEFAULT_VALUE_FARE_TYPE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(enabledCities);
        dest.writeParcelable(minimumFare, 0);
        dest.writeStringArray(activeServiceTypes);
        dest.writeValue(isCardOnlyRegion);
        // The map is written as a count followed by key and value pairs; a null map is written as
        // zero entries.
        dest.writeInt(serviceTypeFlags != null ? serviceTypeFlags.size() : 0);
        if (serviceTypeFlags != null) {
            for (final Map.Entry<String, ServiceTypeFlags> flag : serviceTypeFlags.entrySet()) {
                dest.writeString(flag.getKey());
                dest.writeParcelable(flag.getValue(), flags);
            }
        }
    }

    @Override
    public void readFromParcel(final Parcel source) {
        super.readFromParcel(source);
        enabledCities = source.createStringArray();
        minimumFare = source.readParcelable(MinimumFare.class.getClassLoader());
        activeServiceTypes = source.createStringArray();
        // readValue restores the Boolean or null written by writeValue, keeping the three-state
        // value intact.
        isCardOnlyRegion = (Boolean) source.readValue(null);
        int size = source.readInt();
        // The map is always rebuilt, so after a parcel round trip it is empty rather than null
        // when there were no entries.
        serviceTypeFlags = new HashMap<>(size);
        while (size-- > 0) {
            final String key = source.readString();
            final ServiceTypeFlags flags = source.readParcelable(ServiceTypeFlags.class
                    .getClassLoader());
            serviceTypeFlags.put(key, flags);
        }
    }

    public static Flags fromJson(final JSONObject json) throws JSONException {
        final Flags res = new Flags();
        // This calls the overridden readFromJson, which fills the base flag values first and then
        // the extra fields.
        res.readFromJson(json);
        return res;
    }

    @Override
    protected void readFromJson(final JSONObject json) throws JSONException {
        super.readFromJson(json);

        // A missing or non-array city list gives an empty array rather than null.
        final JSONArray enabledCitiesJs = json.optJSONArray(JSON_KEY_ENABLED_CITIES);
        if (enabledCitiesJs != null) {
            enabledCities = new String[enabledCitiesJs.length()];
            for (int i = 0; i < enabledCitiesJs.length(); i++) {
                enabledCities[i] = enabledCitiesJs.getString(i);
            }
        } else {
            enabledCities = new String[0];
        }

        // If the key is absent, minimumFare keeps its current value, which is null for a fresh
        // instance from fromJson.
        final JSONObject minimumFareJs = json.optJSONObject(JSON_KEY_MINIMUM_FARE);
        if (minimumFareJs != null) {
            minimumFare = new MinimumFare();
            minimumFare.populateFromJson(minimumFareJs);
        }

        // isNull is true both for a missing key and for an explicit JSON null, and both give null
        // here.
        if (!json.isNull(JSON_KEY_IS_CARD_ONLY_REGION)) {
            isCardOnlyRegion = json.getBoolean(JSON_KEY_IS_CARD_ONLY_REGION);
        } else {
            isCardOnlyRegion = null;
        }

        final JSONArray activeServiceTypesJs;
        // The newer key wins whenever it is present, even if its value is not an array; in that
        // case the result is an empty array and the legacy key is not read.
        if (json.has(JSON_KEY_ACTIVE_SERVICE_TYPES)) {
            activeServiceTypesJs = json.optJSONArray(JSON_KEY_ACTIVE_SERVICE_TYPES);
        } else {
            activeServiceTypesJs = json.optJSONArray(JSON_KEY_ACTIVE_SERVICE_TYPES_LEGACY);
        }
        if (activeServiceTypesJs != null) {
            activeServiceTypes = new String[activeServiceTypesJs.length()];
            for (int i = 0; i < activeServiceTypesJs.length(); i++) {
                activeServiceTypes[i] = activeServiceTypesJs.getString(i);
            }
        } else {
            activeServiceTypes = new String[0];
        }
    }

    @Override
    public void saveToEditor(final String token, final Editor editor, final boolean apply) {
        // Passing false defers the apply, so the base values and the keys below are applied
        // together at the end.
        super.saveToEditor(token, editor, false);

        if (isCardOnlyRegion != null) {
            editor.putBoolean(token + "_" + PREF_KEY_PREFIX + PREF_KEY_IS_CARD_ONLY_REGION,
                    isCardOnlyRegion);
        } else {
            editor.remove(token + "_" + PREF_KEY_PREFIX + PREF_KEY_IS_CARD_ONLY_REGION);
        }

        // Only the count key is removed when the list is empty. Per-index keys from an earlier
        // save may remain, but the loader reads no more entries than the count, so they are
        // ignored.
        if (enabledCities != null && enabledCities.length > 0) {
            editor.putInt(token + "_" + PREF_KEY_PREFIX + PREF_KEY_ENABLED_CITIES_COUNT,
                    enabledCities.length);
            for (int i = 0; i < enabledCities.length; i++) {
                editor.putString(token + "_" + PREF_KEY_PREFIX + PREF_KEY_ENABLED_CITIES_VALUE + i,
                        enabledCities[i]);
            }
        } else {
            editor.remove(token + "_" + PREF_KEY_PREFIX + PREF_KEY_ENABLED_CITIES_COUNT);
        }

        if (activeServiceTypes != null && activeServiceTypes.length > 0) {
            editor.putInt(token + "_" + PREF_KEY_PREFIX + PREF_KEY_ACTIVE_SERVICE_TYPES_COUNT,
                    activeServiceTypes.length);
            for (int i = 0; i < activeServiceTypes.length; i++) {
                editor.putString(token + "_" + PREF_KEY_PREFIX + PREF_KEY_ACTIVE_SERVICE_TYPE_VALUE_ + i,
                        activeServiceTypes[i]);
            }
        } else {
            editor.remove(token + "_" + PREF_KEY_PREFIX + PREF_KEY_ACTIVE_SERVICE_TYPES_COUNT);
        }

        // Only service types listed in ServiceTypeSpec.validTypes are saved, and entries under
        // other keys in serviceTypeFlags are not written. The per-type flags are keyed by the
        // service type alone, while the marker key also includes the token.
        for (final String serviceType : ServiceTypeSpec.validTypes) {
            final ServiceTypeFlags serviceTypeFlags = getServiceTypeFlags(serviceType);
            if (serviceTypeFlags != null) {
                serviceTypeFlags.saveToEditor(serviceType, editor, false);
                editor.putBoolean(serviceType + "_" + token + "_" + PREF_KEY_PREFIX
                        + PREF_KEY_HAS_SERVICE_TYPE_FLAGS, true);
            } else {
                ServiceTypeFlags.removeFromEditor(serviceType, editor, false);
                editor.putBoolean(serviceType + "_" + token + "_" + PREF_KEY_PREFIX
                        + PREF_KEY_HAS_SERVICE_TYPE_FLAGS, false);
            }
        }

        if (apply) {
            editor.apply();
        }
    }

    public static void removeFromEditor(final String token, final Editor editor,
            final boolean apply) {
        // saveAllToEditor removes each base flag's stored value; apply is deferred so every
        // removal here is applied together.
        BaseFlags.saveAllToEditor(FeaturesFlagsManager.getFlagSpecs(), token, editor, false);
        // Removing the counts is enough for the lists: with no count the loader reads zero
        // entries.
        editor.remove(token + "_" + PREF_KEY_PREFIX + PREF_KEY_ENABLED_CITIES_COUNT);
        editor.remove(token + "_" + PREF_KEY_PREFIX + PREF_KEY_ACTIVE_SERVICE_TYPES_COUNT);
        editor.remove(token + "_" + PREF_KEY_PREFIX + PREF_KEY_IS_CARD_ONLY_REGION);
        for (final String serviceType : ServiceTypeSpec.validTypes) {
            editor.remove(serviceType + "_" + token + "_" + PREF_KEY_PREFIX
                    + PREF_KEY_HAS_SERVICE_TYPE_FLAGS);
            ServiceTypeFlags.removeFromEditor(serviceType, editor, false);
        }
        if (apply) {
            editor.apply();
        }
    }

    /**
     * The result has the base flag values and the fields restored below, but minimumFare stays
     * null because saveToEditor never writes it.
     */
    public static Flags fromPreferences(final String token, final SharedPreferences prefs) {
        final Flags flags = new Flags();
        flags.loadFromPreferences(token, prefs);
        return flags;
    }

    @Override
    protected void loadFromPreferences(final String token, final SharedPreferences prefs) {
        super.loadFromPreferences(token, prefs);

        // contains is checked first because getBoolean cannot report a missing value; an absent
        // key means null, not false.
        if (prefs.contains(token + "_" + PREF_KEY_PREFIX + PREF_KEY_IS_CARD_ONLY_REGION)) {
            isCardOnlyRegion = prefs.getBoolean(
                    token + "_" + PREF_KEY_PREFIX + PREF_KEY_IS_CARD_ONLY_REGION, false);
        } else {
            isCardOnlyRegion = null;
        }

        // A missing count reads as 0 and yields an empty array; a missing value under a counted
        // index reads as an empty string.
        final int enabledCityCount = prefs.getInt(
                token + "_" + PREF_KEY_PREFIX + PREF_KEY_ENABLED_CITIES_COUNT, 0);
        enabledCities = new String[enabledCityCount];
        for (int i = 0; i < enabledCityCount; i++) {
            enabledCities[i] = prefs.getString(
                    token + "_" + PREF_KEY_PREFIX + PREF_KEY_ENABLED_CITIES_VALUE + i, "");
        }

        final int serviceTypesCount = prefs.getInt(
                token + "_" + PREF_KEY_PREFIX + PREF_KEY_ACTIVE_SERVICE_TYPES_COUNT, 0);
        activeServiceTypes = new String[serviceTypesCount];
        for (int i = 0; i < serviceTypesCount; i++) {
            activeServiceTypes[i] = prefs.getString(
                    token + "_" + PREF_KEY_PREFIX + PREF_KEY_ACTIVE_SERVICE_TYPE_VALUE_ + i, "");
        }

        // A type is loaded only if its marker was saved as true; otherwise it gets no entry and
        // lookups use spec defaults. If no type has the marker, serviceTypeFlags stays null.
        for (final String serviceType : ServiceTypeSpec.validTypes) {
            if (prefs.getBoolean(serviceType + "_" + token + "_" + PREF_KEY_PREFIX
                    + PREF_KEY_HAS_SERVICE_TYPE_FLAGS, false)) {
                putServiceTypeFlags(serviceType,
                        ServiceTypeFlags.fromPreferences(serviceType, prefs));
            }
        }
    }

    @Override
    public String toString() {
        return new StringBuilder(1024)
                .append(super.toString())
                .append(" enabledCities: " + enabledCities)
                .append(" minimumFare: " + minimumFare)
                .append(" activeServiceTypes: " + activeServiceTypes)
                .append(" isCardOnlyRegion: " + isCardOnlyRegion)
                .append(" serviceTypeFlags: " + serviceTypeFlags)
                .toString();
    }

    /**
     * Lets Android rebuild a Flags from a Parcel through the Parcel constructor.
     */
    public static final Creator<Flags> CREATOR = new Creator<Flags>() {
        @Override
        public Flags createFromParcel(final Parcel source) {
            return new Flags(source);
        }

        @Override
        public Flags[] newArray(final int size) {
            return new Flags[size];
        }
    };
}
