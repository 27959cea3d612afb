/*
 * Holds one fare entry per service-type string, together with a hash string, and moves them
 * through a parcel, a JSON object and prefixed shared-preference keys. FareDetails keeps the map,
 * which is created lazily and may be null, and answers fare queries with neutral defaults for
 * types it lacks. FareData holds a fare, a total and a fare type for one service type and writes
 * its own preference keys beneath the key prefix FareDetails builds. Preference storage covers
 * only the types in ServiceTypeSpec.validTypes, each with a boolean _hasFare flag that
 * fromPreferences checks before reading.
 */
package com.renmelia.consumer.entities;

import static com.renmelia.consumer.entities.flags.ServiceTypeFlags.DEFAULT_VALUE_FARE_TYPE;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.entities.flags.ServiceTypeFlags.FareType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class FareDetails implements Parcelable {

	private Map<String, FareData> fares;
	private String hash;

	public FareDetails() {
	}

	/**
	 * Reads an entry count and then that many key and FareData pairs, with the hash last. A null
	 * map is written as a count of 0 and comes back as an empty map, not null.
	 */
	public FareDetails(final Parcel pc) {
		final int c = pc.readInt();
		fares = new HashMap<String, FareDetails.FareData>(c);
		for (int i = c; i > 0; i--) {
			fares.put(pc.readString(), (FareData) pc.readParcelable(FareData.class.getClassLoader()));
		}
		hash = pc.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel pc, final int flags) {
		pc.writeInt(fares == null ? 0 : fares.size());
		if (fares != null) {
			for (final Entry<String, FareData> e : fares.entrySet()) {
				pc.writeString(e.getKey());
				pc.writeParcelable(e.getValue(), flags);
			}
		}
		pc.writeString(hash);
	}

	public static final Parcelable.Creator<FareDetails> CREATOR = new Parcelable.Creator<FareDetails>() {
		@Override
		public FareDetails createFromParcel(final Parcel parcel) {
			return new FareDetails(parcel);
		}

		@Override
		public FareDetails[] newArray(final int size) {
			return new FareDetails[size];
		}
	};

	public FareData getFare(final String serviceType) {
		return fares == null ? null : fares.get(serviceType);
	}

	/**
	 * Creates the map on first use, sized to the number of valid types. A null fareData removes
	 * any entry for that type, so putFare(type, null) acts as a delete; a null serviceType stores
	 * nothing.
	 */
	public void putFare(final String serviceType, final FareData fareData) {
		if (fares == null) {
			fares = new HashMap<String, FareDetails.FareData>(ServiceTypeSpec.validTypes.size());
		}
		else if (serviceType != null) {
			fares.remove(serviceType);
		}
		if (serviceType != null && fareData != null) {
			fares.put(serviceType, fareData);
		}
	}

	/**
	 * A type with no entry yields false here and 0 or DEFAULT_VALUE_FARE_TYPE from the getters
	 * below, so callers need no null checks.
	 */
	public boolean hasFare(final String serviceType) {
		final FareData f = getFare(serviceType);
		return f == null ? false : f.hasFare();
	}

	public double getFareAmount(final String serviceType) {
		final FareData f = getFare(serviceType);
		return f == null ? 0D : f.getFare();
	}

	public boolean hasTotal(final String serviceType) {
		final FareData f = getFare(serviceType);
		return f == null ? false : f.hasTotal();
	}

	public double getTotal(final String serviceType) {
		final FareData f = getFare(serviceType);
		return f == null ? 0D : f.getTotal();
	}

	public boolean hasFareType(final String serviceType) {
		final FareData f = getFare(serviceType);
		return f == null ? false : f.hasFareType();
	}

	public FareType getFareType(final String serviceType) {
		final FareData f = getFare(serviceType);
		return f == null ? DEFAULT_VALUE_FARE_TYPE : f.getFareType();
	}

	public String getHash() {
		return hash;
	}

	public void setHash(final String hash) {
		this.hash = hash;
	}

	/**
	 * Never returns null; a null argument gives an empty instance. Keys whose value is not a JSON
	 * object are skipped, and the hash is not read from JSON.
	 */
	public static FareDetails fromJson(final JSONObject json) {
		final FareDetails result = new FareDetails();
		if (json != null) {
			for (final Iterator<String> keysIterator = json.keys(); keysIterator.hasNext();) {
				final String key = keysIterator.next();
				final JSONObject value = json.optJSONObject(key);
				if (value != null) {
					result.putFare(key, FareData.fromJson(value));
				}
			}
		}
		return result;
	}

	/**
	 * Entries whose type is not in validTypes are not saved. With prefix "p" and type "x" the keys
	 * are "p_FareDetails.x_hasFare" and "p_FareDetails.x_FareData.fare" and so on. The clear flag
	 * only decides whether apply() runs.
	 */
	public void saveToPreferences(final String prefix, final Editor editor, final boolean clear) {
		for (final String type : ServiceTypeSpec.validTypes) {
			final FareData f = fares == null ? null : fares.get(type);
			if (f != null) {
				f.saveToPreferences(prefix + "_FareDetails." + type, editor);
				editor.putBoolean(prefix + "_FareDetails." + type + "_hasFare", true);
			}
			else {
				FareData.clearPreferences(prefix + "_FareDetails." + type, editor);
				editor.putBoolean(prefix + "_FareDetails." + type + "_hasFare", false);
			}
		}
		if (hash != null) {
			editor.putString(prefix + "_FareDetails.hash", hash);
		}
		else {
			editor.remove(prefix + "_FareDetails.hash");
		}
		if (clear) {
			editor.apply();
		}
	}

	/**
	 * Returns null when no valid type is flagged as saved, and the hash is read only when at least
	 * one fare exists. Fares come back through float storage, so doubles lose precision.
	 */
	public static FareDetails fromPreferences(final String prefix, final SharedPreferences prefs) {
		FareDetails result = null;
		for (final String type : ServiceTypeSpec.validTypes) {
			if (prefs.getBoolean(prefix + "_FareDetails." + type + "_hasFare", false)) {
				if (result == null) {
					result = new FareDetails();
				}
				result.putFare(type, FareData.fromPreferences(prefix + "_FareDetails." + type, prefs));
			}
		}
		if (result != null) {
			result.setHash(prefs.getString(prefix + "_FareDetails.hash", null));
		}
		return result;
	}

	/**
	 * Removes the same keys saveToPreferences writes for every valid type, plus the hash.
	 */
	public static void clearPreferences(final String prefix, final Editor editor, final boolean clear) {
		for (final String type : ServiceTypeSpec.validTypes) {
			editor.remove(prefix + "_FareDetails." + type + "_hasFare");
			FareData.clearPreferences(prefix + "_FareDetails." + type, editor);
		}
		editor.remove(prefix + "_FareDetails.hash");
		if (clear) {
			editor.apply();
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("mapFares: ").append(fares);
		sb.append(" hash: ").append(hash);
		return sb.toString();
	}

	public static class FareData implements Parcelable {

		private double fare = 0d;
		private double total = 0d;
		private FareType fareType = FareType.UNKNOWN;

		public FareData() {
		}

		public FareData(final Parcel pc) {
			fare = pc.readDouble();
			total = pc.readDouble();
			fareType = FareType.fromId(pc.readInt());
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel pc, final int arg1) {
			pc.writeDouble(fare);
			pc.writeDouble(total);
			pc.writeInt(fareType.getId());
		}

		public static final Parcelable.Creator<FareData> CREATOR = new Parcelable.Creator<FareData>() {
			@Override
			public FareData createFromParcel(final Parcel parcel) {
				return new FareData(parcel);
			}

			@Override
			public FareData[] newArray(final int size) {
				return new FareData[size];
			}
		};

		/**
		 * Only a positive fare counts as present; a zero or negative fare reports false even
		 * though it is stored.
		 */
		public boolean hasFare() {
			return fare > 0;
		}

		public double getFare() {
			return fare;
		}

		public void setFare(final double fare) {
			this.fare = fare;
		}

		public boolean hasTotal() {
			return total > 0;
		}

		public double getTotal() {
			return total;
		}

		public void setTotal(final double total) {
			this.total = total;
		}

		public boolean hasFareType() {
			return fareType != FareType.UNKNOWN;
		}

		public FareType getFareType() {
			return fareType;
		}

		public void setFareType(final FareType fareType) {
			this.fareType = fareType;
		}

		/**
		 * A missing fare or total becomes 0, which hasFare and hasTotal report as absent;
		 * optString returns an empty string when fareType is absent.
		 */
		public static FareData fromJson(final JSONObject json) {
			final FareData result = new FareData();
			result.setFare(json.optDouble("fare", 0d));
			result.setTotal(json.optDouble("total", 0d));
			result.setFareType(FareType.fromName(json.optString("fareType")));
			return result;
		}

		public void saveToPreferences(final String prefix, final Editor editor) {
			editor.putFloat(prefix + "_FareData.fare", (float) fare);
			editor.putFloat(prefix + "_FareData.total", (float) total);
			editor.putInt(prefix + "_FareData.fareType", fareType.getId());
		}

		public static FareData fromPreferences(final String prefix, final SharedPreferences prefs) {
			final FareData result = new FareData();
			result.fare = prefs.getFloat(prefix + "_FareData.fare", 0f);
			result.total = prefs.getFloat(prefix + "_FareData.total", 0f);
			// A missing fare type falls back to the id of DEFAULT_VALUE_FARE_TYPE, not to the
			// UNKNOWN that a new FareData starts with.
			result.fareType = FareType.fromId(prefs.getInt(prefix + "_FareData.fareType", DEFAULT_VALUE_FARE_TYPE.getId()));
			return result;
		}

		public static void clearPreferences(final String prefix, final Editor editor) {
			editor.remove(prefix + "_FareData.fare");
			editor.remove(prefix + "_FareData.total");
			editor.remove(prefix + "_FareData.fareType");
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("fare: ").append(fare);
			sb.append(" total: ").append(total);
			sb.append(" fareType: ").append(fareType);
			return sb.toString();
		}

	}

}
