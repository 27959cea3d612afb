/*
 * Holds the feature-flag values for one service type plus that type's fare type, using the
 * service-type flag specs instead of the app-wide ones. Flags creates these from per-type JSON
 * objects, saves and reloads them through preferences keyed by the service type, and carries them
 * inside its own parcel. Each override calls the BaseFlags version first and then reads or writes
 * the fare type, so the base data always comes first.
 */
package com.renmelia.consumer.entities.flags;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.utils.GsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceTypeFlags extends BaseFlags implements GsonSerializable, Parcelable {

    private static final String JSON_KEY_FARE_TYPE = "fareType";

    private static final String PREF_KEY_PREFIX = "ServiceTypeFlags.";
    private static final String PREF_KEY_FARE_TYPE = "fareType";

    public static final FareType DEFAULT_VALUE_FARE_TYPE = FareType.ESTIMATE;

    private FareType fareType = DEFAULT_VALUE_FARE_TYPE;

    public ServiceTypeFlags() {
        super(FeaturesFlagsManager.getServiceTypeFlagSpecs());
    }

    /**
     * super.readFromParcel is called directly, then the fare type int is read, in the same order
     * writeToParcel writes them.
     */
    public ServiceTypeFlags(final Parcel parcel) {
        this();
        super.readFromParcel(parcel);
        fareType = FareType.fromId(parcel.readInt());
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(fareType.getId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public FareType getFareType() {
        return fareType;
    }

    public static ServiceTypeFlags fromJson(final JSONObject json) throws JSONException {
        final ServiceTypeFlags res = new ServiceTypeFlags();
        res.readFromJson(json);
        return res;
    }

    @Override
    protected void readFromJson(final JSONObject json) throws JSONException {
        super.readFromJson(json);
        // optString gives an empty string when the key is missing, which matches no constant, so a
        // JSON object without fareType ends up with UNKNOWN rather than the ESTIMATE default.
        fareType = FareType.fromName(json.optString(JSON_KEY_FARE_TYPE));
    }

    @Override
    public void saveToEditor(final String token, final Editor editor, final boolean apply) {
        super.saveToEditor(token, editor, false);
        // Stores the numeric id rather than the name, so the ids in FareType must stay stable for
        // saved values to load back.
        editor.putInt(token + "_" + PREF_KEY_PREFIX + PREF_KEY_FARE_TYPE, fareType.getId());
        if (apply) {
            editor.apply();
        }
    }

    public static void removeFromEditor(final String token, final Editor editor,
            final boolean apply) {
        BaseFlags.saveAllToEditor(FeaturesFlagsManager.getServiceTypeFlagSpecs(),
                token, editor, false);
        editor.remove(token + "_" + PREF_KEY_PREFIX + PREF_KEY_FARE_TYPE);
        if (apply) {
            editor.apply();
        }
    }

    public static ServiceTypeFlags fromPreferences(final String token,
            final SharedPreferences prefs) {
        final ServiceTypeFlags flags = new ServiceTypeFlags();
        flags.loadFromPreferences(token, prefs);
        return flags;
    }

    @Override
    protected void loadFromPreferences(final String token, final SharedPreferences prefs) {
        super.loadFromPreferences(token, prefs);
        // A missing key falls back to ESTIMATE's id, 0; an id not in the enum, such as 5, loads as
        // UNKNOWN.
        fareType = FareType.fromId(prefs.getInt(
                token + "_" + PREF_KEY_PREFIX + PREF_KEY_FARE_TYPE, DEFAULT_VALUE_FARE_TYPE.getId()));
    }

    @Override
    public String toString() {
        return super.toString() + " fareType: " + fareType;
    }

    /**
     * Each constant carries an id used in parcels and preferences and a lowercase name; UNKNOWN,
     * with id -1, stands for a value that matched no constant.
     */
    public static enum FareType implements GsonSerializable {
        ESTIMATE(0, "estimate"), FIXED(1, "fixed"), UNKNOWN(-1, "");

        private int id;
        private String name;

        FareType(final int id, final String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Scans the constants in order; 0 gives ESTIMATE, 1 gives FIXED and -1 or any other id
         * gives UNKNOWN.
         */
        public static FareType fromId(final int id) {
            for (final FareType type : values()) {
                if (type.getId() == id) {
                    return type;
                }
            }

            return UNKNOWN;
        }

        /**
         * Compares against the constant name, ESTIMATE, FIXED or UNKNOWN, ignoring case, so
         * "fixed" and "Fixed" both give FIXED; the name field is not used here.
         */
        public static FareType fromName(final String name) {
            for (final FareType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }

            return UNKNOWN;
        }
    }

    /**
     * Lets Android rebuild a ServiceTypeFlags from a Parcel, as Flags does when it reads its
     * per-type entries.
     */
    public static final Creator<ServiceTypeFlags> CREATOR = new Creator<ServiceTypeFlags>() {
        @Override
        public ServiceTypeFlags createFromParcel(final Parcel source) {
            return new ServiceTypeFlags(source);
        }

        @Override
        public ServiceTypeFlags[] newArray(final int size) {
            return new ServiceTypeFlags[size];
        }
    };
}
