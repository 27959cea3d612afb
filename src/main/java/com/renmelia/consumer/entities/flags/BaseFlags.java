/*
 * Keeps the values of a set of feature flags in one map keyed by FlagId, while a second map
 * supplies the spec for each flag. Every read, JSON parse, preference load or save loops over the
 * specs and hands them the shared value map, so the specs decide how each value is resolved and
 * stored. The parcel methods move the value map as a whole. Subclasses pass in the spec map and
 * add their own fields on top.
 */
package com.renmelia.consumer.entities.flags;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Parcel;

import com.renmelia.consumer.control.FeaturesFlagsManager.FlagId;
import com.renmelia.consumer.entities.FeatureFlagSpec;
import com.renmelia.utils.GsonSerializable;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class holding the values of a set of feature flags, described by their specs.
 *
 * See FeaturesFlagsManager for details.
 */
public class BaseFlags implements GsonSerializable {

    /**
     * Supplied by the subclass through the constructor and never replaced; it fixes which flags
     * this instance knows about.
     */
    private final Map<FlagId, FeatureFlagSpec<?>> flagSpecs;
    private Map<FlagId, Object> flagValues = FeatureFlagSpec.newOverridesMap();

    protected BaseFlags(final Map<FlagId, FeatureFlagSpec<?>> flagSpecs) {
        this.flagSpecs = flagSpecs;
    }

    /**
     * The flag must have a spec in flagSpecs, otherwise spec is null and the call throws
     * NullPointerException; the cast also needs the resolved value to be a Boolean.
     */
    public boolean isEnabled(final FlagId flag) {
        final FeatureFlagSpec<?> spec = flagSpecs.get(flag);

        return (Boolean) spec.getValue(flagValues);
    }

    public int getIntValue(final FlagId flag) {
        final FeatureFlagSpec<?> spec = flagSpecs.get(flag);

        // Casting through Number lets the resolved value be any numeric type before it is narrowed
        // to int.
        return ((Number) spec.getValue(flagValues)).intValue();
    }

    public void setValue(final FlagId flag, final int value) {
        flagValues.put(flag, value);
    }

    protected void writeToParcel(final Parcel dest, final int flags) {
        FeatureFlagSpec.writeOverridesToParcel(flagValues, dest, flags);
    }

    protected void readFromParcel(final Parcel source) {
        FeatureFlagSpec.readOverridesFromParcel(flagValues, source);
    }

    protected void readFromJson(final JSONObject json) throws JSONException {
        for (final FeatureFlagSpec<?> spec : flagSpecs.values()) {
            spec.readFromJson(json, flagValues);
        }
    }

    /**
     * With apply false the caller owns the editor and must apply it, which lets subclasses add
     * more keys and apply them all together.
     */
    protected void saveToEditor(final String token, final Editor editor, final boolean apply) {
        for (final FeatureFlagSpec<?> spec : flagSpecs.values()) {
            spec.saveToEditor(token, editor, flagValues);
        }

        if (apply) {
            editor.apply();
        }
    }

    /**
     * Calls removeFromEditor on every spec, so it clears the stored values rather than writing
     * them; being static, it needs no instance.
     */
    protected static void saveAllToEditor(final Map<FlagId, FeatureFlagSpec<?>> flagSpecs,
            final String token, final Editor editor, final boolean apply) {
        for (final FeatureFlagSpec<?> spec : flagSpecs.values()) {
            spec.removeFromEditor(token, editor);
        }

        if (apply) {
            editor.apply();
        }
    }

    protected void loadFromPreferences(final String token, final SharedPreferences prefs) {
        for (final FeatureFlagSpec<?> spec : flagSpecs.values()) {
            spec.loadFromPreferences(token, prefs, flagValues);
        }
    }

    @Override
    public String toString() {
        return "flagValues: " + flagValues;
    }
}
