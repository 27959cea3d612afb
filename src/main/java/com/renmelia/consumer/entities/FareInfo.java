/*
 * Holds a fare schedule (base fare, per-km and per-minute rates, currency, minimum start, cap and
 * two borough caps) and moves it between forms: a server JSON object via fromJson, an Android
 * Parcel via the Parcel constructor and writeToParcel, SharedPreferences entries via
 * saveToPreferences, loadFromPreferences and removeFromPreferences, and a log string. Each source
 * has its own defaults for absent data, so a missing currency comes back as an empty string from
 * JSON but as null from preferences. equals and hashCode cover all eight fields.
 */
package com.renmelia.consumer.entities;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.utils.GsonSerializable;

import org.json.JSONObject;

public class FareInfo implements Parcelable, GsonSerializable {

	/**
	 * Middle segment of every preferences key: full keys are prefix + this + field key, so a
	 * prefix "main." with KEY_BASE_FARE gives "main.FareInfo.baseFare".
	 */
	private static final String KEY_SHARED_PREF_PREFIX = "FareInfo."; 
	private static final String KEY_BASE_FARE = "baseFare";
	private static final String KEY_PER_KM = "perKm";
	private static final String KEY_CURRENCY = "currency";
	private static final String KEY_PER_MIN = "perMin";
	private static final String KEY_MIN_START = "minStart";
	private static final String KEY_CAP = "cap";
	/**
	 * These two match the JSON field names read in fromJson, although fromJson uses the literals
	 * rather than these constants.
	 */
	private static final String KEY_CAP_WITHIN_BOROUGHS = "intraBcap";
	private static final String KEY_CAP_BETWEEN_BOROUGHS = "interBcap";
	
	/**
	 * Used when JSON or preferences lack a borough cap; every other numeric field falls back to 0
	 * instead.
	 */
	public static final float DEFAULT_CAP_WITHIN_BOROUGHS = 30.0f;
	public static final float DEFAULT_CAP_BETWEEN_BOROUGHS = 60.0f;
	
	private float baseFare;
	private float perKm;
	private String currency;
	private float perMin;
	private int minStart;
	private int cap;
	private float capWithinBoroughs;
	private float capBetweenBoroughs;
	
	public FareInfo() {}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
	 * a field in one but not the other shifts every later read.
	 */
	public FareInfo(Parcel source) {
		baseFare = source.readFloat();
		perKm = source.readFloat();
		currency = source.readString();
		perMin = source.readFloat();
		minStart = source.readInt();
		cap = source.readInt();
		capWithinBoroughs = source.readFloat();
		capBetweenBoroughs = source.readFloat();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(baseFare);
		dest.writeFloat(perKm);
		dest.writeString(currency);
		dest.writeFloat(perMin);
		dest.writeInt(minStart);
		dest.writeInt(cap);
		dest.writeFloat(capWithinBoroughs);
		dest.writeFloat(capBetweenBoroughs);
	}
	
	/**
	 * Missing numeric fields become 0, except the two borough caps, which take the defaults above.
	 * Currency prefers "cur" and falls back to "currency"; optString yields an empty string when
	 * neither exists, so currency is never null here.
	 */
	public static FareInfo fromJson(JSONObject obj) {
		FareInfo fareInfo = new FareInfo();
		fareInfo.baseFare = (float) obj.optDouble("base", 0);
		fareInfo.perKm = (float) obj.optDouble("perkm", 0);
		fareInfo.currency = obj.optString("cur", obj.optString("currency"));
		fareInfo.perMin = (float) obj.optDouble("permin", 0);
		fareInfo.minStart = obj.optInt("minstart");
		fareInfo.cap = obj.optInt("cap");
		fareInfo.capWithinBoroughs = (float) obj.optDouble("intraBcap", DEFAULT_CAP_WITHIN_BOROUGHS);
		fareInfo.capBetweenBoroughs = (float) obj.optDouble("interBcap", DEFAULT_CAP_BETWEEN_BOROUGHS);
		return fareInfo;
	}
	
	public static final Parcelable.Creator<FareInfo> CREATOR = new Parcelable.Creator<FareInfo>() {
		@Override
		public FareInfo createFromParcel(Parcel source) {
			return new FareInfo(source);
		}

		@Override
		public FareInfo[] newArray(int size) {
			return new FareInfo[size];
		}
	};	
	
	/**
	 * Stages all eight fields under prefixed keys on the given editor. When commit is true the
	 * editor is flushed with apply(), which returns at once and writes asynchronously. When false,
	 * the caller owns the editor and must apply or commit it, for example after batching other
	 * writes.
	 */
	public void saveToPreferences(String prefix, Editor editor, boolean commit) {
		editor.putFloat(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_BASE_FARE, baseFare);
		editor.putFloat(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_PER_KM, perKm);
		editor.putString(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_CURRENCY, currency);
		editor.putFloat(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_PER_MIN, perMin);
		editor.putInt(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_MIN_START, minStart);
		editor.putInt(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_CAP, cap);
		editor.putFloat(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_CAP_WITHIN_BOROUGHS, capWithinBoroughs);
		editor.putFloat(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_CAP_BETWEEN_BOROUGHS, capBetweenBoroughs);
		if (commit) {
			editor.apply();
		}
	}
	
	/**
	 * Absent keys fall back to 0, a null currency and the default borough caps. A never-saved
	 * prefix therefore yields a FareInfo that is not equal to one parsed from an empty JSON
	 * object, whose currency is an empty string.
	 */
	public static FareInfo loadFromPreferences(String prefix, SharedPreferences prefs) {
		FareInfo fareInfo = new FareInfo();
		fareInfo.baseFare = prefs.getFloat(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_BASE_FARE, 0.0f);
		fareInfo.perKm = prefs.getFloat(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_PER_KM, 0.0f);
		fareInfo.currency = prefs.getString(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_CURRENCY, null);
		fareInfo.perMin = prefs.getFloat(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_PER_MIN, 0.0f);
		fareInfo.minStart = prefs.getInt(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_MIN_START, 0);
		fareInfo.cap = prefs.getInt(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_CAP, 0);
		fareInfo.capWithinBoroughs = prefs.getFloat(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_CAP_WITHIN_BOROUGHS, DEFAULT_CAP_WITHIN_BOROUGHS);
		fareInfo.capBetweenBoroughs = prefs.getFloat(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_CAP_BETWEEN_BOROUGHS, DEFAULT_CAP_BETWEEN_BOROUGHS);
		return fareInfo;
	}
	
	/**
	 * Removes exactly the keys that saveToPreferences writes for the same prefix; when commit is
	 * false the removals stay staged on the editor.
	 */
	public static void removeFromPreferences(String prefix, Editor editor, boolean commit) {
		editor.remove(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_BASE_FARE);
		editor.remove(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_PER_KM);
		editor.remove(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_CURRENCY);
		editor.remove(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_PER_MIN);
		editor.remove(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_MIN_START);
		editor.remove(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_CAP);
		editor.remove(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_CAP_WITHIN_BOROUGHS);		
		editor.remove(
			prefix + KEY_SHARED_PREF_PREFIX + KEY_CAP_BETWEEN_BOROUGHS);		
		if (commit) {
			editor.apply();
		}
	}
	
	@Override
	public String toString() {
		final String separator = " ";
		StringBuilder sb = new StringBuilder();
		sb.append("baseFare: " + baseFare).append(separator);
		sb.append("perKm: " + perKm).append(separator);
		sb.append("currency: " + currency).append(separator);
		sb.append("perMin: " + perMin).append(separator);
		sb.append("minStart: " + minStart).append(separator);
		sb.append("cap: " + cap).append(separator);
		sb.append("capWithinBoroughs: " + capWithinBoroughs).append(separator);
		sb.append("capBetweenBoroughs: " + capBetweenBoroughs);
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// float fields are added as floats and truncated back to int
		result = (int) (prime * result + baseFare);
		result = (int) (prime * result + perKm);
		// A null currency contributes 0, matching equals, which treats two null currencies as
		// equal.
		result = prime * result + ((currency == null) ? 0 : currency.hashCode());
		result = (int) (prime * result + perMin);
		result = prime * result + minStart;
		result = prime * result + cap;
		result = (int) (prime * result + capWithinBoroughs);
		result = (int) (prime * result + capBetweenBoroughs);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		FareInfo other = (FareInfo) obj;
		// Floats are compared for exact equality with no tolerance.
		if (baseFare != other.baseFare) {
			return false;
		}
		if (perKm != other.perKm) {
			return false;
		}
		if (currency == null) {
			if (other.currency != null) {
				return false;
			}
		} else if (!currency.equals(other.currency)) {
			return false;
		}
		if (perMin != other.perMin) {
			return false;
		}
		if (minStart != other.minStart) {
			return false;
		}
		if (cap != other.cap) {
			return false;
		}
		if (capWithinBoroughs != other.capWithinBoroughs) {
			return false;
		}
		if (capBetweenBoroughs != other.capBetweenBoroughs) {
			return false;
		}		
		return true;
	}
}
