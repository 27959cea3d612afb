/*
 * Models one saved place for a customer and city, carrying a ranking strength, a use count,
 * favorite and deleted flags, and an address that supplies its coordinates and display text. The
 * create and createFavorite factories and copy all go through one private constructor, which
 * assigns a random UUID when no id is given. For map display, getMarkerIcon and getAnchor both
 * depend on the favorite flag and the onFloor flag. fillContentValues and fromCursor write and
 * read the same column names, so one row round-trips through RecentsStore, and the address adds
 * its own columns to that same row.
 */
package com.renmelia.consumer.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.entities.HailoGeocodeAddress;

import java.util.UUID;

/**
 * Single entry in RecentsStore: a location on the map that can be marked as
 * favorite or as deleted. Can compute a marker icon to represent itself on
 * the map.
 */
public class RecentLocation extends PlaceItem {
	/**
	 * Row key, and the value RecentsStore matches against "id=?" when it updates or deletes; the
	 * constructor never leaves it empty.
	 */
	private String recentId = "";
	private int type;
	private String customerId = "";
	private String city = "";

	private long lastChangeTimestamp = 0;
	private long deletionTimestamp = 0;
	/**
	 * Ranking value where 0 means unset, as minNonZero and compareStrength treat it.
	 */
	private int strength = 0;
	private int frequency = 0;

	private boolean favorite = false;
	private boolean deleted = false;
	private boolean geocoded = false;

	/**
	 * Display-only state: it is not written by fillContentValues, and the constructor always
	 * resets it to false, so copy sets it again explicitly.
	 */
	private boolean onFloor;

	private HailoGeocodeAddress address;

	@Override
	public Object clone() {
		// Delegates to copy, which also copies the onFloor flag and stores the result of
		// address.clone() in place of the shared address object.
		return copy();
	}

	private RecentLocation(String id, int type, String customerId, String city, long lastChangeTimestamp, long deletionTimestamp, int strength, int frequency, boolean favorite, boolean deleted,
			boolean geocoded, HailoGeocodeAddress address) {
		// A null or empty id, as the short constructors pass, produces a fresh UUID, so every
		// instance has a non-empty key.
		if (null != id && 0 != id.length()) {
			this.recentId = id;
		} else {
			this.recentId = UUID.randomUUID().toString();
		}

		this.type = type;
		this.customerId = customerId;
		this.city = city;
		this.lastChangeTimestamp = lastChangeTimestamp;
		this.deletionTimestamp = deletionTimestamp;
		this.strength = strength;
		this.frequency = frequency;
		this.favorite = favorite;
		this.deleted = deleted;
		this.geocoded = geocoded;
		this.address = address;
		onFloor = false;
	}

	private RecentLocation(int type, String customerId, String city, long lastChangeTimestamp, int strength, boolean favorite, boolean geocoded, HailoGeocodeAddress address) {
		this(null, type, customerId, city, lastChangeTimestamp, 0, strength, 0, favorite, false, geocoded, address);
	}

	private RecentLocation(int type, String customerId, String city, long lastChangeTimestamp, boolean favorite, boolean geocoded, HailoGeocodeAddress address) {
		this(null, type, customerId, city, lastChangeTimestamp, 0, 0, 0, favorite, false, geocoded, address);
	}

	public static RecentLocation create(String customerId, String city, long lastChangeTimestamp, int strength, boolean favorite, boolean geocoded, HailoGeocodeAddress address) {
		// Always uses type 2 and stores the result of address.clone() in place of the caller's
		// object.
		return new RecentLocation(2, customerId, city, lastChangeTimestamp, strength, favorite, geocoded, (HailoGeocodeAddress) address.clone());
	}

	public static RecentLocation createFavorite(int type, String customerId, String city, long lastChangeTimestamp, boolean geocoded, HailoGeocodeAddress address) {
		// Marks the entry as a favorite, with zero strength and frequency, under the given type.
		return new RecentLocation(type, customerId, city, lastChangeTimestamp, true, geocoded, (HailoGeocodeAddress) address.clone());
	}

	public RecentLocation copy() {
		RecentLocation c = new RecentLocation(recentId, type, customerId, city, lastChangeTimestamp, deletionTimestamp, strength, frequency, favorite, deleted, geocoded,
				(HailoGeocodeAddress) address.clone());
		// Needed because the constructor resets onFloor to false.
		c.setOnFloor(isOnFloor());
		return c;
	}

	/**
	 * @return minimum of two integers, ignoring default value of 0.
	 */
	public static int minNonZero(int a, int b) {
		// A zero counts as unset, so the other value wins: (0, 7) gives 7, (3, 7) gives 3, and (0,
		// 0) gives 0.
		if (0 == a || 0 == b)
			return Math.max(a, b);
		return Math.min(a, b);
	}

	/**
	 * @return descending order of strength.
	 */
	public int compareStrength(RecentLocation o) {
		// Ignore default value of 0:
		if (0 == strength || 0 == o.strength)
			return strength - o.strength;
		// When both are non-zero, the higher strength sorts first: strength 5 against 3 gives 3 -
		// 5 = -2, so this entry comes before the other.
		return o.strength - strength;
	}

	@Override
	public String getId() {
		return recentId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isGeocoded() {
		return geocoded;
	}

	public void setGeocoded(boolean geocoded) {
		this.geocoded = geocoded;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setLastChangeTimestamp(long lastChangeTimestamp) {
		this.lastChangeTimestamp = lastChangeTimestamp;
	}

	public void setDeletionTimestamp(long deletionTimestamp) {
		this.deletionTimestamp = deletionTimestamp;
	}

	public int getStrength() {
		return strength;
	}

	public void setStrength(int strength) {
		this.strength = strength;
	}

	public HailoGeocodeAddress getAddress() {
		return address;
	}

	public void setAddress(HailoGeocodeAddress address) {
		// Stores the result of address.clone(), so later edits to the argument are not seen here.
		this.address = (HailoGeocodeAddress) address.clone();
	}

	@Override
	public double getLatitude() {
		// With no address, the coordinates fall back to 0.
		return (null != address) ? address.getLatitude() : 0;
	}

	@Override
	public double getLongitude() {
		return (null != address) ? address.getLongitude() : 0;
	}

	@Override
	public int getMarkerIcon() {
		// Non-favorites get -1; favorites get the floor drawable when onFloor is set and the pin
		// drawable otherwise.
		return !favorite ? -1 : onFloor ? R.drawable.places_icon_favorite_floor : R.drawable.places_icon_pin_favorite;
	}

	public boolean isOnFloor() {
		return onFloor;
	}

	public void setOnFloor(boolean onMap) {
		onFloor = onMap;
	}

	private boolean hasRefinement() {
		// A non-empty "refinement" field on the address is used as the title in preference to
		// formatted address text.
		return (null != address && !TextUtils.isEmpty(address.getField("refinement")));
	}

	public String getTitle(HailoApplication application) {
		String title;
		if (hasRefinement()) {
			title = address.getField("refinement");
		} else {
			// Without a refinement, the primary text comes from the address formatter, using the
			// city looked up from this entry's city string.
			ViewUtils.AddressText addrText = new ViewUtils.AddressText(address, ViewUtils.AddressText.AddressKind.DESTINATION, CityRegistry.findCity(getCity()), false, true);
			title = addrText.getPrimaryText();
		}
		return title;
	}

	public String getSubtitle(HailoApplication application) {
		String subTitle;
		if (hasRefinement()) {
			String refinement = address.getField("refinement");
			String formattedAddress = address.getFormattedAddress();
			// The formatted address is skipped when it is null or begins with the refinement,
			// because it would repeat the title; for refinement "Home" and formatted "Home, 1 Main
			// St", the subtitle comes from the formatter's secondary text.
			if (null == formattedAddress || formattedAddress.startsWith(refinement)) {
				ViewUtils.AddressText addrText = new ViewUtils.AddressText(address, ViewUtils.AddressText.AddressKind.DESTINATION, CityRegistry.findCity(getCity()), false, true);
				subTitle = addrText.getSecondaryText();
			} else {
				subTitle = address.getFormattedAddress();
			}
		} else {
			ViewUtils.AddressText addrText = new ViewUtils.AddressText(address, ViewUtils.AddressText.AddressKind.DESTINATION, CityRegistry.findCity(getCity()), false, true);
			subTitle = addrText.getSecondaryText();
		}
		return subTitle;
	}

	@Override
	public String getRefinement() {
		return (null != address) ? address.getField("refinement") : "";
	}

	public float[] getAnchor() {
		// The x anchor is always centered; the y value stays 0.5 only for a favorite lying on the
		// floor, and is 1.0 in every other case.
		float[] result = { 0.5F, 0.5F };
		if (!favorite || !isOnFloor()) {
			// drop, but standing on the ground
			result[1] = 1.0F;
		}
		return result;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public String getCity() {
		return city;
	}

	public void fillContentValues(ContentValues contentValues) {
		// A null target is ignored. Booleans are stored as 1 or 0, which is what fromCursor and
		// RecentsStore's selection arguments compare against.
		if (null != contentValues) {
			contentValues.put("id", recentId);
			contentValues.put("type", type);
			contentValues.put("customerid", customerId);
			contentValues.put("city", city);
			contentValues.put("last_change_timestamp", lastChangeTimestamp);
			contentValues.put("deletion_timestamp", deletionTimestamp);
			contentValues.put("strength", strength);
			contentValues.put("frequency", frequency);
			contentValues.put("favorite", favorite ? 1 : 0);
			contentValues.put("deleted", deleted ? 1 : 0);
			contentValues.put("geocoded", geocoded ? 1 : 0);
			if (null != address) {
				// The address writes its own columns into the same values, so the row holds the
				// entry and its address together.
				address.writeToContentValues(contentValues);
			}
		}
	}

	public static RecentLocation fromCursor(Cursor cursor) {
		// The column names must match those in fillContentValues; a stored empty id would still be
		// replaced by a new UUID in the constructor.
		String id = cursor.getString(cursor.getColumnIndex("id"));
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		String customerId = cursor.getString(cursor.getColumnIndex("customerid"));
		String city = cursor.getString(cursor.getColumnIndex("city"));
		long lastChangeTimestamp = cursor.getLong(cursor.getColumnIndex("last_change_timestamp"));
		long deletionTimestamp = cursor.getLong(cursor.getColumnIndex("deletion_timestamp"));
		int strength = cursor.getInt(cursor.getColumnIndex("strength"));
		int frequency = cursor.getInt(cursor.getColumnIndex("frequency"));
		boolean isFavorite = cursor.getInt(cursor.getColumnIndex("favorite")) != 0;
		boolean isDeleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
		boolean isGeocoded = cursor.getInt(cursor.getColumnIndex("geocoded")) != 0;
		HailoGeocodeAddress address = HailoGeocodeAddress.fromCursor(cursor);
		// The onFloor flag is not stored, so loaded entries start with it false.
		return new RecentLocation(id, type, customerId, city, lastChangeTimestamp, deletionTimestamp, strength, frequency, isFavorite, isDeleted, isGeocoded, address);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id: ");
		sb.append(recentId);
		sb.append(" type: ");
		sb.append(type);
		sb.append(" customerId: ");
		sb.append(customerId);
		sb.append(" city: ");
		sb.append(city);
		sb.append(" lastChangeTimestampSeconds: ");
		sb.append(lastChangeTimestamp);
		sb.append(" deletionTimestampSeconds: ");
		sb.append(deletionTimestamp);
		sb.append(" strength: ");
		sb.append(strength);
		sb.append(" frequency: ");
		sb.append(frequency);
		sb.append(" isFavorite: ");
		sb.append(isFavorite());
		sb.append(" isDeleted: ");
		sb.append(deleted);
		sb.append(" isGeocoded: ");
		sb.append(geocoded);
		sb.append(" address: ");
		sb.append(address);
		return sb.toString();
	}
}
