package com.renmelia.consumer.entities;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renmelia.consumer.control.FeaturesFlagsManager.FlagId;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.consumer.utils.DebugUtils.DebugCategory;
import com.renmelia.consumer.utils.DebugUtils.DebugVisibility;
import com.renmelia.utils.GsonSerializable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Feature flag specification, with a fluent builder.
 * 
 * @param <T> flag value data type
 */
public class FeatureFlagSpec<T> implements Parcelable, GsonSerializable {

	/**
	 * Enumeration of supported data types.
	 */
	public enum Type implements GsonSerializable {
		BOOLEAN,
		INTEGER,
		STRING
	}
	/**
	 * Flag id.
	 */
	private FlagId id;

	/**
	 * Data type.
	 */
	private Type type;

	/**
	 * Preferences key.
	 */
	private String prefKey = null;

	/**
	 * JSON network response field key.
	 */
	private String jsonKey = null;

	/**
	 * Experiment key.
	 */
	private String experimentKey = null;

	/**
	 * Default value to be returned if no value is present in the overrides map.
	 */
	private T defaultValue = null;

	/**
	 * Defines a dependency between the currently defined flag specification and another flag specification.
	 */
	private FlagId dependsOnId = null;

	/**
	 * Debug visibility of this flag.
	 */
	private DebugVisibility debugVisibility = DebugVisibility.NONE;

	/**
	 * Debug category this flag belongs to.
	 */
	private DebugCategory debugCategory = DebugCategory.NONE;

	/**
	 * Key to store/retrieve debug specific preferences.
	 */
	private String debugPrefKey;

	/**
	 * Debug label.
	 */
	private String debugLabel;

	/**
	 * Flag overrides.
	 */
	private List<T> debugOverrides;

	/**
	 * Debug default value.
	 */
	private T debugDefaultValue;

	/**
	 * Debug interface broadcast action.
	 */
	private String debugInterfaceBroadcastAction;

	/**
	 * Instances come only from the Builder or from a Parcel.
	 */
	private FeatureFlagSpec() {
	}

	/**
	 * Every setter mutates one shared spec, and build() returns that same instance. Setter calls
	 * after build() still change the built spec.
	 */
	public static final class Builder<T> {

		private final FeatureFlagSpec<T> spec;

		/**
		 * The type-based default set here is replaced if setDefaultValue is called.
		 */
		public Builder(final FlagId id, final Type type) {
			this.spec = new FeatureFlagSpec<T>(id, type);
		}

		/**
		 * Sets the SharedPreferences key to be used when retrieving/storing the value for this flag.
		 * @param prefKey SharedPreferences key
		 * @return builder instance
		 */
		public Builder<T> setPrefKey(String prefKey) {
			this.spec.prefKey = prefKey;
			return this;
		}

		/**
		 * Sets network JSON response field key to be used when parsing the value for this flag.
		 * @param jsonKey JSON response field key
		 * @return builder instance
		 */
		public Builder<T> setJsonKey(String jsonKey) {
			this.spec.jsonKey = jsonKey;
			return this;
		}

		/**
		 * Sets the experiment key.
		 * @param experimentKey experiment key
		 * @return builder instance
		 */
		public Builder<T> setExperimentKey(String experimentKey) {
			this.spec.experimentKey = experimentKey;
			return this;
		}

		/**
		 * Sets the default value to be returned if no value is present in the overrides map.
		 * @param defaultValue default value
		 * @return builder instance
		 */
		public Builder<T> setDefaultValue(T defaultValue) {
			this.spec.defaultValue = defaultValue;
			return this;
		}

		/**
		 * Sets the FlagId this flag depends on.
		 * @param dependsOnId dependency flag id
		 * @return builder instance
		 */
		public Builder<T> setDependsOnId(FlagId dependsOnId) {
			this.spec.dependsOnId = dependsOnId;
			return this;
		}

		/**
		 * Sets the debug visibility for this flag.
		 * @param debugVisibility debug visibility
		 * @return builder instance
		 */
		public Builder<T> setDebugVisibility(DebugVisibility debugVisibility) {
			this.spec.debugVisibility = debugVisibility;
			return this;
		}

		/**
		 * Sets the debug category for this flag.
		 * @param debugCategory debug category
		 * @return builder instance
		 */
		public Builder<T> setDebugCategory(DebugCategory debugCategory) {
			this.spec.debugCategory = debugCategory;
			return this;
		}

		/**
		 * Sets the SharedPreferences key to be used when retrieving/storing the debug value for this flag.
		 * @param prefKey SharedPreferences key
		 * @return builder instance
		 */
		public Builder<T> setDebugPrefKey(String prefKey) {
			this.spec.debugPrefKey = prefKey;
			return this;
		}

		/**
		 * Sets the debug label for this flag.
		 * @param label debug label
		 * @return builder instance
		 */
		public Builder<T> setDebugLabel(String label) {
			this.spec.debugLabel = label;
			return this;
		}

		/**
		 * Sets the overridable values for this flag.
		 * @param overrides list of values to be used to override the flag value in debug mode
		 * @return builder instance
		 */
		public Builder<T> setDebugOverrides(List<T> overrides) {
			this.spec.debugOverrides = overrides;
			return this;
		}

		/**
		 * Sets the debug default value.
		 * @param defaultValue default value
		 * @return builder instance
		 */
		public Builder<T> setDebugDefaultValue(T defaultValue) {
			this.spec.debugDefaultValue = defaultValue;
			return this;
		}

		/**
		 * Builds the feature flag specification.
		 * @return feature flag specification
		 */
		public FeatureFlagSpec<T> build() {
			return this.spec;
		}
	}

	/**
	 * BOOLEAN and INTEGER specs rely on a non-null default. readFromJson and loadFromPreferences
	 * unbox it and would throw on null.
	 */
	private FeatureFlagSpec(final FlagId id, final Type type) {
		this.id = id;
		this.type = type;
		// set default value as internally as per type the most appropriate (false for booleans, 0 for integers)
		switch (type) {
			case BOOLEAN:
				this.defaultValue = (T) Boolean.FALSE;
				break;
			case INTEGER:
				this.defaultValue = (T) Integer.valueOf(0);
				break;
			case STRING:
				this.defaultValue = null;
				break;
			default:
				break;
		}
	}

	/*
	 * Parcelable.
	 */
	public static final Parcelable.Creator<FeatureFlagSpec> CREATOR = new Parcelable.Creator<FeatureFlagSpec>() {

		@Override
		public FeatureFlagSpec createFromParcel(Parcel source) {
			return new FeatureFlagSpec(source);
		}

		@Override
		public FeatureFlagSpec[] newArray(int size) {
			return new FeatureFlagSpec[size];
		}
	};

	@SuppressWarnings("unchecked")
	public FeatureFlagSpec(Parcel in) {
		this.id = FlagId.values()[in.readInt()];
		this.type = Type.values()[in.readInt()];

		this.prefKey = in.readString();

		this.jsonKey = in.readString();

		this.experimentKey = in.readString();

		this.defaultValue = (T) in.readValue(null);

		// a negative ordinal stands for no dependency
		final int dependsOnOrdinal = in.readInt();
		this.dependsOnId = (dependsOnOrdinal < 0) ? null : FlagId.values()[dependsOnOrdinal];

		this.debugVisibility = DebugVisibility.values()[in.readInt()];
		this.debugCategory = DebugCategory.values()[in.readInt()];
		this.debugPrefKey = in.readString();
		this.debugLabel = in.readString();
		this.debugOverrides = (List<T>) in.readArrayList(null);

		this.debugDefaultValue = (T) in.readValue(null);

		this.debugInterfaceBroadcastAction = in.readString();
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id.ordinal());

		dest.writeInt(this.type.ordinal());

		dest.writeString(this.prefKey);

		dest.writeString(this.jsonKey);

		dest.writeString(this.experimentKey);

		dest.writeValue(this.defaultValue);

		// -1 marks "no dependency"; the reading constructor maps any negative value back to null.
		dest.writeInt((this.dependsOnId == null) ? -1 : this.dependsOnId.ordinal());

		dest.writeInt(this.debugVisibility.ordinal());
		dest.writeInt(this.debugCategory.ordinal());
		dest.writeString(this.debugPrefKey);
		dest.writeString(this.debugLabel);
		dest.writeList(this.debugOverrides);

		dest.writeValue(this.debugDefaultValue);

		dest.writeString(this.debugInterfaceBroadcastAction);
	}

	/**
	 * Format is a count followed by (flag ordinal, value) pairs. A null map writes count 0, which
	 * reads back as no entries.
	 */
	public static void writeOverridesToParcel(Map<FlagId, Object> overrides, Parcel dest, int flags) {
		int size = (overrides == null) ? 0 : overrides.size();
		dest.writeInt(size);
		if (overrides != null) {
			for (Map.Entry<FlagId, Object> entry : overrides.entrySet()) {
				dest.writeInt(entry.getKey().ordinal());
				dest.writeValue(entry.getValue());
			}
		}
	}

	/**
	 * Adds entries to the caller's map and replaces existing keys. The map must be non-null
	 * whenever the count is positive.
	 */
	public static void readOverridesFromParcel(Map<FlagId, Object> overrides, Parcel source) {
		int limit = source.readInt();
		while (limit-- > 0) {
			final FlagId id = FlagId.values()[source.readInt()];
			overrides.put(id, source.readValue(null));
		}
	}
	/*
	 * Parcelable.
	 */

	public Type getType() {
		return this.type;
	}

	public boolean hasPrefKey() {
		return !TextUtils.isEmpty(this.prefKey);
	}

	public String getPrefKey() {
		return this.prefKey;
	}

	public boolean hasJsonKey() {
		return !TextUtils.isEmpty(this.jsonKey);
	}

	public String getJsonKey() {
		return this.jsonKey;
	}

	public boolean hasExperimentKey() {
		return !TextUtils.isEmpty(this.experimentKey);
	}

	public String getExperimentKey() {
		return this.experimentKey;
	}

	public boolean hasDependsOnId() {
		return this.dependsOnId != null;
	}

	public FlagId getDependsOnId() {
		return this.dependsOnId;
	}

	/**
	 * True only for BETA_BUILD visibility while DebugFlags is enabled; every other visibility
	 * gives false.
	 */
	public boolean isDebugVisible() {
		if (this.debugVisibility == DebugVisibility.QA_BUILD) {
		}
		return this.debugVisibility == DebugVisibility.BETA_BUILD && DebugFlags.isEnabled();
	}

	public DebugCategory getDebugCategory() {
		return this.debugCategory;
	}

	public boolean hasDebugPrefKey() {
		return !TextUtils.isEmpty(this.debugPrefKey);
	}

	public String getDebugPrefKey() {
		return this.debugPrefKey;
	}

	public String getDebugLabel() {
		return this.debugLabel;
	}

	public boolean hasDebugOverrides() {
		return (this.debugOverrides != null) && !this.debugOverrides.isEmpty();
	}

	public List<T> getDebugOverrides() {
		return this.debugOverrides;
	}

	/**
	 * Encodes the debug default as an int; STRING flags always give 0. INTEGER flags need a
	 * non-null debug default.
	 */
	public int getDebugDefaultAsInt() {
		int result = 0;
		switch (this.type) {
			case BOOLEAN:
				// 0 when unset, 1 for true, 2 for false
				if (this.debugDefaultValue != null) {
					result = (Boolean) this.debugDefaultValue ? 1 : 2;
				}
				break;
			case INTEGER:
				result = ((Number) this.debugDefaultValue).intValue();
				break;
			default:
				break;
		}
		return result;
	}

	public T getDefaultValue() {
		return this.defaultValue;
	}

	/**
	 * Initial capacity 64 lets the map hold 48 entries at the default 0.75 load factor before
	 * resizing.
	 */
	public static Map<FlagId, Object> newOverridesMap() {
		return new HashMap<>(64);
	}

	@SuppressWarnings("unchecked")
	public T getValue(final Map<FlagId, Object> overrides) {
		T value = (overrides == null) ? null : (T) overrides.get(this.id);
		if (value == null) {
			value = this.defaultValue;
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	public void readFromJson(final JSONObject jsonObject, final Map<FlagId, Object> overrides) {
		if ((overrides == null) || !hasJsonKey()) {
			return;
		}
		switch (this.type) {
			case BOOLEAN:
				final boolean b = jsonObject.optBoolean(getJsonKey(), (Boolean) this.defaultValue);
				overrides.put(this.id, (T) Boolean.valueOf(b));
				break;
			case INTEGER:
				final int i = jsonObject.optInt(getJsonKey(), ((Number) this.defaultValue).intValue());
				overrides.put(this.id, (T) Integer.valueOf(i));
				break;
			case STRING:
				final String s = jsonObject.optString(getJsonKey(), (String) this.defaultValue);
				overrides.put(this.id, (T) s);
				break;
			default:
				break;
		}
	}

	/**
	 * The key is prefix + "_" + prefKey; prefix "user" and prefKey "promo" give "user_promo". A
	 * null value removes the key instead, so a later load yields defaultValue. The caller must
	 * apply or commit the editor.
	 */
	public void saveToEditor(final String prefix, final Editor editor, final Map<FlagId, Object> overrides) {
		if (hasPrefKey()) {
			final T value = getValue(overrides);
			if (value == null) {
				removeFromEditor(prefix, editor);
			}
			else {
				switch (this.type) {
					case BOOLEAN:
						final Boolean b = (Boolean) value;
						editor.putBoolean(prefix + "_" + getPrefKey(), b.booleanValue());
						break;
					case INTEGER:
						final Number n = (Number) value;
						editor.putInt(prefix + "_" + getPrefKey(), n.intValue());
						break;
					case STRING:
						final String s = (String) value;
						editor.putString(prefix + "_" + getPrefKey(), s);
						break;
					default:
						break;
				}
			}
		}
	}

	public void removeFromEditor(final String prefix, final Editor editor) {
		if (hasPrefKey()) {
			editor.remove(prefix + "_" + getPrefKey());
		}
	}

	@SuppressWarnings("unchecked")
	public void loadFromPreferences(final String prefix, final SharedPreferences prefs, final Map<FlagId, Object> overrides) {
		if (hasPrefKey()) {
			switch (this.type) {
				case BOOLEAN:
					final boolean b = prefs.getBoolean(prefix + "_" + getPrefKey(), (Boolean) this.defaultValue);
					overrides.put((FlagId) this.id, (T) Boolean.valueOf(b));
					break;
				case INTEGER:
					final int i = prefs.getInt(prefix + "_" + getPrefKey(), ((Number) this.defaultValue).intValue());
					overrides.put((FlagId) this.id, (T) Integer.valueOf(i));
					break;
				case STRING:
					final String s = prefs.getString(prefix + "_" + getPrefKey(), (String) this.defaultValue);
					overrides.put((FlagId) this.id, (T) s);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public String toString() {
		return new StringBuilder(1024)
				.append("id: " + this.id)
				.append(" type: " + this.type)
				.append(" prefKey: " + this.prefKey)
				.append(" jsonKey: " + this.jsonKey)
				.append(" experimentKey: " + this.experimentKey)
				.append(" defaultValue: " + this.defaultValue)
				.append(" dependsOnId: " + this.dependsOnId)
				.append(" debugVisibility: " + this.debugVisibility)
				.append(" debugCategory: " + this.debugCategory)
				.append(" debugPrefKey: " + this.debugPrefKey)
				.append(" debugLabel: " + this.debugLabel)
				.append(" debugInterfaceBroadcastAction: " + this.debugInterfaceBroadcastAction)
				.append(" debugOverrides: " + this.debugOverrides)
				.toString();
	}
}
