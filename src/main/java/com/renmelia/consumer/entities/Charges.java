/*
 * Holds a city's charging settings and moves them between three forms: a JSON object read by
 * fromJson, an Android Parcel written by writeToParcel and read back through CREATOR and the
 * Parcel constructor, and Java serialization. The city is never read from the JSON; the caller
 * passes it to fromJson. writeToParcel and the Parcel constructor must keep the same field order,
 * because a Parcel is read by position and not by name. equals and hashCode both cover all twelve
 * fields, so two instances built from the same data compare equal and hash alike.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.JsonValidator;
import com.renmelia.utils.GsonSerializable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Charges implements Parcelable, GsonSerializable, Serializable {

    /**
     * Version id that Java serialization checks when a stream is read back into this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Key names of the JSON object that fromJson reads.
     */
    public static final String KEY_CITY = "city";

    public static final String KEY_CHARGING_NAME = "chargingName";

    public static final String KEY_CURRENCY = "currency";

    public static final String KEY_DISABLE_CHARGE = "disableCharge";

    public static final String KEY_BOOKING_CHARGE = "bookingCharge";

    public static final String KEY_EARLY_SCRUB_CHARGE = "earlyScrubCharge";

    public static final String KEY_EARLY_SCRUB_WINDOW = "earlyScrubWindow";

    public static final String KEY_SCRUB_CHARGE = "scrubCharge";

    public static final String KEY_MAX_LATENESS = "maxLateness";

    /**
     * This key is not in the list passed to requireKeys, so fromJson reads it with optString,
     * which gives an empty string when the key is absent.
     */
    public static final String KEY_CHARGES_START_MONTH = "chargesStartMonth";

    public static final String KEY_MAX_ETA_DIVERGENCE = "maxEtaDivergence";

    /**
     * This key is also outside the required-key list and is read with optInt, so an absent key
     * leaves chargeIcon at 0.
     */
    public static final String KEY_CHARGE_ICON = "i";

    /**
     * Android finds this field by name to rebuild instances from a Parcel; newArray only
     * allocates, so every slot starts out null.
     */
    public static final Parcelable.Creator<Charges> CREATOR = new Parcelable.Creator<Charges>() {

        @Override
        public Charges createFromParcel(Parcel source) {

            return new Charges(source);
        }

        @Override
        public Charges[] newArray(int size) {

            return new Charges[size];
        }
    };

    private String city;

    private String chargingName;

    private String currency;

    private boolean disableCharge;

    private float bookingCharge;

    private float earlyScrubCharge;

    private int earlyScrubWindow;

    private float scrubCharge;

    private int maxLateness;

    private String chargesStartMonth;

    private int maxEtaDivergence;

    private int chargeIcon;

    public Charges() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. chargeIcon comes before
     * maxEtaDivergence here, unlike the declaration order, and both methods must keep that order
     * or the two int values swap.
     */
    public Charges(Parcel source) {

        this.city = source.readString();
        this.chargingName = source.readString();
        this.currency = source.readString();
        // The boolean travels as an int, and only 1 reads back as true, so any other value gives
        // false.
        this.disableCharge = source.readInt() == 1;
        this.bookingCharge = source.readFloat();
        this.earlyScrubCharge = source.readFloat();
        this.earlyScrubWindow = source.readInt();
        this.scrubCharge = source.readFloat();
        this.maxLateness = source.readInt();
        this.chargesStartMonth = source.readString();
        this.chargeIcon = source.readInt();
        this.setMaxEtaDivergence(source.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(city);
        dest.writeString(chargingName);
        dest.writeString(currency);
        dest.writeInt(disableCharge ? 1 : 0);
        dest.writeFloat(bookingCharge);
        dest.writeFloat(earlyScrubCharge);
        dest.writeInt(earlyScrubWindow);
        dest.writeFloat(scrubCharge);
        dest.writeInt(maxLateness);
        dest.writeString(chargesStartMonth);
        dest.writeInt(chargeIcon);
        // Written last, to match the final read in the Parcel constructor.
        dest.writeInt(this.getMaxEtaDivergence());
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {

        return 0;
    }

    public String getCity() {

        return city;
    }

    public void setCity(String city) {

        this.city = city;
    }

    public void setChargingName(String chargingName) {

        this.chargingName = chargingName;
    }

    public void setCurrency(String currency) {

        this.currency = currency;
    }

    public boolean getDisableCharge() {

        return disableCharge;
    }

    public void setDisableCharge(boolean disableCharge) {

        this.disableCharge = disableCharge;
    }

    public float getBookingCharge() {

        return bookingCharge;
    }

    public void setBookingCharge(float bookingCharge) {

        this.bookingCharge = bookingCharge;
    }

    public float getEarlyScrubCharge() {

        return earlyScrubCharge;
    }

    public void setEarlyScrubCharge(float earlyScrubCharge) {

        this.earlyScrubCharge = earlyScrubCharge;
    }

    public int getEarlyScrubWindow() {

        return earlyScrubWindow;
    }

    public void setEarlyScrubWindow(int earlyScrubWindow) {

        this.earlyScrubWindow = earlyScrubWindow;
    }

    public float getScrubCharge() {

        return scrubCharge;
    }

    public void setScrubCharge(float scrubCharge) {

        this.scrubCharge = scrubCharge;
    }

    public int getMaxLateness() {

        return maxLateness;
    }

    public void setMaxLateness(int maxLateness) {

        this.maxLateness = maxLateness;
    }

    /**
     * Null, which a Parcel round trip of a null string gives, and the empty string that fromJson
     * stores for an absent key both give false.
     */
    public boolean hasChargesStartMonth() {

        return this.chargesStartMonth != null && this.chargesStartMonth.length() > 0;
    }

    public String getChargesStartMonth() {

        return chargesStartMonth;
    }

    public void setChargesStartMonth(String chargesStartMonth) {

        this.chargesStartMonth = chargesStartMonth;
    }
    
    public int getMaxEtaDivergence() {
    
        return maxEtaDivergence;
    }
    
    public void setMaxEtaDivergence(int maxEtaDivergence) {
    
        this.maxEtaDivergence = maxEtaDivergence;
    }


    /**
     * Returns null for a null json without checking any keys. Otherwise nine keys are passed to
     * JsonValidator.requireKeys before any field is read. chargesStartMonth and the icon are not
     * in that list and fall back to optString's empty string and optInt's 0. The city argument is
     * stored as given.
     */
    public static
    @Nullable
    Charges fromJson(String city, @Nullable JSONObject json) throws JSONException {

        Charges charges = null;
        if (json != null) {
            JsonValidator.requireKeys(json,
                Charges.KEY_CHARGING_NAME, Charges.KEY_CURRENCY, Charges.KEY_DISABLE_CHARGE,
                Charges.KEY_BOOKING_CHARGE, Charges.KEY_EARLY_SCRUB_CHARGE,
                Charges.KEY_EARLY_SCRUB_WINDOW, Charges.KEY_SCRUB_CHARGE,
                Charges.KEY_MAX_LATENESS, Charges.KEY_MAX_ETA_DIVERGENCE
                );

        	charges = new Charges();
            charges.city = city;
            charges.chargingName = json.optString(Charges.KEY_CHARGING_NAME);
            charges.currency = json.optString(Charges.KEY_CURRENCY);
            charges.disableCharge = json.optBoolean(Charges.KEY_DISABLE_CHARGE);
            // optDouble gives a double that is narrowed to float: 2.5 is kept exactly, while 0.1
            // keeps only float precision. A value that is not a number gives NaN.
            charges.bookingCharge = (float) json.optDouble(Charges.KEY_BOOKING_CHARGE);
            charges.earlyScrubCharge = (float) json.optDouble(Charges.KEY_EARLY_SCRUB_CHARGE);
            charges.earlyScrubWindow = json.optInt(Charges.KEY_EARLY_SCRUB_WINDOW);
            charges.scrubCharge = (float) json.optDouble(Charges.KEY_SCRUB_CHARGE);
            charges.maxLateness = json.optInt(Charges.KEY_MAX_LATENESS);
            charges.chargesStartMonth = json.optString(Charges.KEY_CHARGES_START_MONTH);
            charges.maxEtaDivergence = json.optInt(Charges.KEY_MAX_ETA_DIVERGENCE);
            charges.chargeIcon = json.optInt(Charges.KEY_CHARGE_ICON);
        }

        return charges;
    }

    /**
     * Lists every field as name-value pairs separated by spaces, in its own order; null strings
     * print as "null".
     */
    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("city: ").append(city);
        sb.append(" currency: ").append(currency);
        sb.append(" chargingName: ").append(chargingName);
        sb.append(" chargesStartMonth: ").append(chargesStartMonth);
        sb.append(" disableCharge: ").append(disableCharge);
        sb.append(" chargeIcon: ").append(chargeIcon);
        sb.append(" bookingCharge: ").append(bookingCharge);
        sb.append(" scrubCharge: ").append(scrubCharge);
        sb.append(" earlyScrubCharge: ").append(earlyScrubCharge);
        sb.append(" earlyScrubWindow: ").append(earlyScrubWindow);
        sb.append(" maxLateness: ").append(maxLateness);
        sb.append(" maxEtaDivergence: ").append(maxEtaDivergence);
        return sb.toString();
    }

    /**
     * Combines all twelve fields with the multiply-by-31 scheme. Null strings count as 0, the
     * boolean counts as 1231 or 1237 as in Boolean.hashCode, and floats use floatToIntBits so the
     * hash agrees with the bitwise float comparison in equals.
     */
    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        result = prime
            * result
            + ((city == null) ? 0 : city.hashCode());
        result = prime
            * result
            + ((chargingName == null) ? 0 : chargingName.hashCode());
        result = prime
            * result
            + ((currency == null) ? 0 : currency.hashCode());
        result = prime
            * result
            + ((chargesStartMonth == null) ? 0 : chargesStartMonth.hashCode());
        result = prime * result
            + (disableCharge ? 1231 : 1237);
        result = prime * result + Float.floatToIntBits(bookingCharge);
        result = prime * result + Float.floatToIntBits(earlyScrubCharge);
        result = prime * result + earlyScrubWindow;
        result = prime * result + Float.floatToIntBits(scrubCharge);
        result = prime * result + maxLateness;
        result = prime * result + maxEtaDivergence;
        result = prime * result + chargeIcon;
        return result;
    }

    /**
     * Requires exactly the same class, so an instance of a subclass never equals a Charges.
     * Strings are compared through AppUtils.areEqual. Floats are compared by bit pattern, so NaN
     * equals NaN while 0.0f and -0.0f differ.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Charges other = (Charges) obj;
        if (!AppUtils.areEqual(city, other.city))
            return false;
        if (!AppUtils.areEqual(chargingName, other.chargingName))
            return false;
        if (!AppUtils.areEqual(currency, other.currency))
            return false;
        if (!AppUtils.areEqual(chargesStartMonth, other.chargesStartMonth))
            return false;
        if (disableCharge != other.disableCharge)
            return false;
        if (Float.floatToIntBits(bookingCharge) != Float.floatToIntBits(other.bookingCharge))
            return false;
        if (Float.floatToIntBits(earlyScrubCharge) != Float.floatToIntBits(other.earlyScrubCharge))
            return false;
        if (earlyScrubWindow != other.earlyScrubWindow)
            return false;
        if (Float.floatToIntBits(scrubCharge) != Float.floatToIntBits(other.scrubCharge))
            return false;
        if (maxLateness != other.maxLateness)
            return false;
        if (maxEtaDivergence != other.maxEtaDivergence)
            return false;
        if (chargeIcon != other.chargeIcon)
            return false;
        return true;
    }
}
