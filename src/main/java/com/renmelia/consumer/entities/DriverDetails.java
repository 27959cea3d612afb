/*
 * Holds the driver and vehicle details shown for an order and builds them from a check-in, a JSON
 * object, a parcel or prefixed shared-preference keys. The factory methods fill a blank instance
 * through the setters, and copyFrom updates an existing instance in place. The two photo bitmaps
 * are transient and are never parcelled, compared, hashed or copied, so they are held only in
 * memory beside their URLs. copyFrom clears a cached bitmap only when its URL changes, which keeps
 * each loaded image matched to its URL.
 */
package com.renmelia.consumer.entities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.utils.GsonSerializable;

import org.json.JSONObject;

/**
 * Driver details.
 * <p/>
 * Default constructor is package private, use factory methods to create object from checkin/json/preferences.
 */
public class DriverDetails implements Parcelable, GsonSerializable {

	private static final String TAG = DriverDetails.class.getSimpleName();

	private String driverName;
	/**
	 * Starts at 0 and stays 0 unless set, from JSON, parcel or copyFrom; the preference methods
	 * neither store nor read it.
	 */
	private int driverIndex = 0;
	private String driverPhone;
	private double driverRating;
	private double customerRating;
	private String driverPhotoUrl;
	/**
	 * Transient and left out of writeToParcel, so an instance restored from a parcel always has a
	 * null driver photo until one is set again.
	 */
	private transient Bitmap driverPhoto;
	private String vehicleRegistration;
	private String vehicleColour;
	private String vehicleMake;
	private String vehiclePhotoUrl;
	private transient Bitmap vehiclePhoto;
	private String baseLicense;
	private String baseName;

	/** Package-private constructor. Use factory methods to create. */
	DriverDetails() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, driverIndex last; a change to
	 * either method must be mirrored in the other or every later field is read from the wrong
	 * slot.
	 */
	public DriverDetails(final Parcel pc) {
		driverName = pc.readString();
		driverPhone = pc.readString();
		driverRating = pc.readDouble();
		customerRating = pc.readDouble();
		driverPhotoUrl = pc.readString();
		vehicleRegistration = pc.readString();
		vehicleColour = pc.readString();
		vehicleMake = pc.readString();
		vehiclePhotoUrl = pc.readString();
		baseLicense = pc.readString();
		baseName = pc.readString();
		driverIndex = pc.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel pc, final int flags) {
		pc.writeString(driverName);
		pc.writeString(driverPhone);
		pc.writeDouble(driverRating);
		pc.writeDouble(customerRating);
		pc.writeString(driverPhotoUrl);
		pc.writeString(vehicleRegistration);
		pc.writeString(vehicleColour);
		pc.writeString(vehicleMake);
		pc.writeString(vehiclePhotoUrl);
		pc.writeString(baseLicense);
		pc.writeString(baseName);
		pc.writeInt(driverIndex);
	}

	public static final Parcelable.Creator<DriverDetails> CREATOR = new Parcelable.Creator<DriverDetails>() {
		@Override
		public DriverDetails createFromParcel(final Parcel parcel) {
			return new DriverDetails(parcel);
		}

		@Override
		public DriverDetails[] newArray(final int size) {
			return new DriverDetails[size];
		}
	};

	/**
	 * Never returns null: when the check-in has no personal details the result keeps every
	 * default, meaning null strings, ratings of 0 and index 0. Otherwise it fills only the driver
	 * and base fields and the registration, and the vehicle colour, make and photo URL stay null.
	 */
	public static DriverDetails fromCheckin(@NonNull final Checkin checkin) {
		final Checkin.PersonalDetails personalDetails = checkin.getPersonalDetails();
		final DriverDetails result = new DriverDetails();
		if (personalDetails != null) {
			result.setVehicleRegistration(personalDetails.getVehicleRegistration());
			result.setDriverName(personalDetails.getName());
			result.setDriverPhone(personalDetails.getPhone());
			result.setDriverPhotoUrl(personalDetails.getPhotoUrl());
			// The check-in supplies no rating, so the driver rating is fixed at 5 here, the same
			// default fromJson and fromPreferences use.
			result.setDriverRating(5D);

			result.setBaseLicense(personalDetails.getBaseLicense());
			result.setBaseName(personalDetails.getBaseName());
		}
		return result;
	}

	/**
	 * Returns null only for a null argument. An absent key gives a null string, a driver rating of
	 * 5, a customer rating of 0 and an index of 0; for example {"driver_name":"A"} yields name A
	 * with rating 5.0.
	 */
	public static DriverDetails fromJson(@Nullable final JSONObject json) {
		DriverDetails result = null;
		if (json != null) {
			result = new DriverDetails();
			result.setDriverName(json.optString("driver_name", null));
			result.setDriverPhone(json.optString("driver_phone", null));
			result.setDriverRating(json.optDouble("driver_rating", 5D));
			result.setCustomerRating(json.optDouble("customer_rating", 0D));
			result.setDriverPhotoUrl(json.optString("driver_photo", null));
			result.setVehicleRegistration(json.optString("vehicle_registration", null));
			result.setVehicleColour(json.optString("vehicle_colour", null));
			result.setVehicleMake(json.optString("vehicle_make", null));
			result.setVehiclePhotoUrl(json.optString("vehicle_photo", null));
			result.setBaseLicense(json.optString("base_license", null));
			result.setBaseName(json.optString("base_name", null));
			// Unlike the other snake-case keys, the index is read from the camel-case key
			// driverIndex.
			result.setDriverIndex(json.optInt("driverIndex", 0));
		}
		return result;
	}

	/**
	 * Copies every parcelled field from fromInfo, but never its bitmaps; the bitmaps already held
	 * here are kept only while their URL stays the same.
	 */
	public void copyFrom(@NonNull final DriverDetails fromInfo) {
		// The URLs must be compared before the setters below overwrite them; after
		// setDriverPhotoUrl the two would always match and a stale bitmap would survive.
		final boolean driverPhotoChanged = !AppUtils.areEqual(getDriverPhotoUrl(), fromInfo.getDriverPhotoUrl());
		final boolean vehiclePhotoChanged = !AppUtils.areEqual(getVehiclePhotoUrl(), fromInfo.getVehiclePhotoUrl());

		setDriverName(fromInfo.getDriverName());
		setDriverPhone(fromInfo.getDriverPhone());
		setDriverRating(fromInfo.getDriverRating());
		setCustomerRating(fromInfo.getCustomerRating());
		setDriverPhotoUrl(fromInfo.getDriverPhotoUrl());
		setVehicleRegistration(fromInfo.getVehicleRegistration());
		setVehicleColour(fromInfo.getVehicleColour());
		setVehicleMake(fromInfo.getVehicleMake());
		setVehiclePhotoUrl(fromInfo.getVehiclePhotoUrl());
		setBaseLicense(fromInfo.getBaseLicense());
		setBaseName(fromInfo.getBaseName());
		setDriverIndex(fromInfo.getDriverIndex());

		// Clearing the bitmap when the URL changed stops the old image being shown for the new
		// URL; a caller has to load the new one.
		if (driverPhotoChanged) {
			setDriverPhoto((Bitmap) null); // photos not copied
		}
		if (vehiclePhotoChanged) {
			setVehiclePhoto((Bitmap) null); // photos not copied
		}
	}

	public void setDriverName(@Nullable final String driverName) {
		this.driverName = driverName;
	}

	public @Nullable
	String getDriverName() {
		return driverName;
	}

	public @Nullable
	String getLocalizedDriverName(final Context context) {
		return AppUtils.localiseDriverName(context, getDriverName());
	}

	public void setDriverPhone(@Nullable final String driverPhone) {
		this.driverPhone = driverPhone;
	}

	public @Nullable
	String getDriverPhone() {
		return driverPhone;
	}

	public void setDriverRating(final double driverRating) {
		this.driverRating = driverRating;
	}

	public double getDriverRating() {
		return driverRating;
	}

	public void setCustomerRating(final double customerRating) {
		this.customerRating = customerRating;
	}

	public double getCustomerRating() {
		return customerRating;
	}

	public void setDriverPhotoUrl(@Nullable final String driverPhotoUrl) {
		this.driverPhotoUrl = driverPhotoUrl;
	}

	public @Nullable
	String getDriverPhotoUrl() {
		return driverPhotoUrl;
	}

	public void setDriverPhoto(@Nullable final Bitmap driverPhoto) {
		this.driverPhoto = driverPhoto;
	}

	public @Nullable
	Bitmap getDriverPhoto() {
		return driverPhoto;
	}

	public void setVehicleRegistration(@Nullable final String vehicleRegistration) {
		this.vehicleRegistration = vehicleRegistration;
	}

	public @Nullable
	String getVehicleRegistration() {
		return vehicleRegistration;
	}

	public void setVehicleColour(@Nullable final String vehicleColour) {
		this.vehicleColour = vehicleColour;
	}

	public @Nullable
	String getVehicleColour() {
		return vehicleColour;
	}

	public void setVehicleMake(@Nullable final String vehicleMake) {
		this.vehicleMake = vehicleMake;
	}

	public @Nullable
	String getVehicleMake() {
		return vehicleMake;
	}

	public void setVehiclePhotoUrl(@Nullable final String vehiclePhotoUrl) {
		this.vehiclePhotoUrl = vehiclePhotoUrl;
	}

	public @Nullable
	String getVehiclePhotoUrl() {
		return vehiclePhotoUrl;
	}

	public void setVehiclePhoto(@Nullable final Bitmap vehiclePhoto) {
		this.vehiclePhoto = vehiclePhoto;
	}

	public @Nullable
	Bitmap getVehiclePhoto() {
		return vehiclePhoto;
	}

	public void setBaseLicense(@Nullable final String baseLicense) {
		this.baseLicense = baseLicense;
	}

	public @Nullable
	String getBaseLicense() {
		return baseLicense;
	}

	public void setBaseName(@Nullable final String baseName) {
		this.baseName = baseName;
	}

	public @Nullable
	String getBaseName() {
		return baseName;
	}

	public void setDriverIndex(final int driverIndex) {
		this.driverIndex = driverIndex;
	}

	public int getDriverIndex() {
		return driverIndex;
	}

	/**
	 * Prints the bitmaps through their own toString, so the output shows whether a photo is loaded
	 * but not its contents.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("driverName: ").append(driverName);
		sb.append(" driverIndex: ").append(driverIndex);
		sb.append(" driverPhone: ").append(driverPhone);
		sb.append(" driverRating: ").append(driverRating);
		sb.append(" customerRating: ").append(customerRating);
		sb.append(" vehicleRegistration: ").append(vehicleRegistration);
		sb.append(" vehicleColour: ").append(vehicleColour);
		sb.append(" vehicleMake: ").append(vehicleMake);
		sb.append(" baseLicense: ").append(baseLicense);
		sb.append(" baseName: ").append(baseName);
		sb.append(" driverPhotoUrl: ").append(driverPhotoUrl);
		sb.append(" driverPhoto: ").append(driverPhoto);
		sb.append(" vehiclePhotoUrl: ").append(vehiclePhotoUrl);
		sb.append(" vehiclePhoto: ").append(vehiclePhoto);
		return sb.toString();
	}

	/**
	 * Uses the same fields as equals, so equal objects hash alike; the bitmaps are left out of
	 * both. Each double is folded by XOR of the high and low 32 bits of its bit pattern, and each
	 * field is mixed in by multiplying the running result by 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(driverRating);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(customerRating);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((driverName == null) ? 0 : driverName.hashCode());
		result = prime * result + ((driverPhone == null) ? 0 : driverPhone.hashCode());
		result = prime * result + ((driverPhotoUrl == null) ? 0 : driverPhotoUrl.hashCode());
		result = prime * result + ((vehicleRegistration == null) ? 0 : vehicleRegistration.hashCode());
		result = prime * result + ((vehicleColour == null) ? 0 : vehicleColour.hashCode());
		result = prime * result + ((vehicleMake == null) ? 0 : vehicleMake.hashCode());
		result = prime * result + ((vehiclePhotoUrl == null) ? 0 : vehiclePhotoUrl.hashCode());
		result = prime * result + ((baseLicense == null) ? 0 : baseLicense.hashCode());
		result = prime * result + ((baseName == null) ? 0 : baseName.hashCode());
		result = prime * result + driverIndex;
		return result;
	}

	/**
	 * Doubles are compared by bit pattern, so NaN equals NaN but 0.0 and -0.0 differ, as in
	 * hashCode. The getClass test means a subclass instance never equals a plain DriverDetails.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DriverDetails other = (DriverDetails) obj;
		if (!AppUtils.areEqual(driverName, other.driverName)) {
			return false;
		}
		if (!AppUtils.areEqual(driverPhone, other.driverPhone)) {
			return false;
		}
		if (Double.doubleToLongBits(driverRating) != Double.doubleToLongBits(other.driverRating)) {
			return false;
		}
		if (Double.doubleToLongBits(customerRating) != Double.doubleToLongBits(other.customerRating)) {
			return false;
		}
		if (!AppUtils.areEqual(driverPhotoUrl, other.driverPhotoUrl)) {
			return false;
		}
		if (!AppUtils.areEqual(vehicleRegistration, other.vehicleRegistration)) {
			return false;
		}
		if (!AppUtils.areEqual(vehicleColour, other.vehicleColour)) {
			return false;
		}
		if (!AppUtils.areEqual(vehicleMake, other.vehicleMake)) {
			return false;
		}
		if (!AppUtils.areEqual(vehiclePhotoUrl, other.vehiclePhotoUrl)) {
			return false;
		}
		if (!AppUtils.areEqual(baseLicense, other.baseLicense)) {
			return false;
		}
		if (!AppUtils.areEqual(baseName, other.baseName)) {
			return false;
		}
		if (driverIndex != other.driverIndex) {
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------------------------------------------------
	// Deprecated helper methods
	// ------------------------------------------------------------------------------------------------------------

	@Deprecated
	public static DriverDetails fromPreferences(@Nullable final String prefix, @NonNull final SharedPreferences preferences) {
		// A null prefix means no prefix; with prefix "a_" the name is read from
		// "a_order_driver_name".
		final String prefixValue = (prefix == null) ? "" : prefix;

		final DriverDetails result = new DriverDetails();
		result.setDriverName(preferences.getString(prefixValue + "order_driver_name", null));
		result.setDriverPhone(preferences.getString(prefixValue + "order_phone", null));
		// The driver rating is read as a float and the customer rating as an int, so the values
		// come back with float precision and a whole-number customer rating. SharedPreferences
		// getters throw ClassCastException if a key holds another type.
		result.setDriverRating(preferences.getFloat(prefixValue + "order_driver_rating", 5f));
		result.setCustomerRating(preferences.getInt(prefixValue + "order_rating", 0));
		result.setDriverPhotoUrl(preferences.getString(prefixValue + "order_driver_photo_url", null));
		// The vehicle registration is stored under the order_license key, not one named after
		// registration.
		result.setVehicleRegistration(preferences.getString(prefixValue + "order_license", null));
		result.setVehicleColour(preferences.getString(prefixValue + "order_vehicle_colour", null));
		result.setVehicleMake(preferences.getString(prefixValue + "order_vehicle_make", null));
		result.setVehiclePhotoUrl(preferences.getString(prefixValue + "order_vehicle_photo_url", null));
		result.setBaseLicense(preferences.getString(prefixValue + "order_base_license", null));
		result.setBaseName(preferences.getString(prefixValue + "order_base_name", null));
		return result;
	}

	@Deprecated
	public static void removeFromPreferences(@Nullable final String prefix, @NonNull final SharedPreferences.Editor editor, final boolean commit) {
		final String prefixValue = (prefix == null) ? "" : prefix;

		editor.remove(prefixValue + "order_driver_name");
		editor.remove(prefixValue + "order_phone");
		editor.remove(prefixValue + "order_driver_rating");
		editor.remove(prefixValue + "order_rating");
		editor.remove(prefixValue + "order_driver_photo_url");
		editor.remove(prefixValue + "order_license");
		editor.remove(prefixValue + "order_vehicle_colour");
		editor.remove(prefixValue + "order_vehicle_make");
		editor.remove(prefixValue + "order_vehicle_photo_url");
		editor.remove(prefixValue + "order_base_license");
		editor.remove(prefixValue + "order_base_name");
		// apply() writes asynchronously; when commit is false the removals stay pending in the
		// editor until the caller applies or commits it.
		if (commit) {
			editor.apply();
		}
	}

}
