/*
 * Models service pricing as two sets of charges, current and base, each with optional metadata,
 * built from JSON and passed between components as Parcels. fromJson builds each Charges only when
 * its object is present, and Charges.fromJson builds a Meta only when a meta object exists, so
 * current, base and meta may each be null. Each Parcelable level writes and reads its fields in
 * one fixed order. Nested objects go through readParcelable with their own class loader, so a new
 * field must be added at the same position in both the writer and the Parcel constructor.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.utils.GsonSerializable;

import org.json.JSONObject;

public class ServicePricingInfo implements Parcelable, GsonSerializable {

    private static final int HEAT_THRESHOLD = 65;

    public static final Parcelable.Creator<ServicePricingInfo> CREATOR = new Parcelable.Creator<ServicePricingInfo>() {

        @Override
        public ServicePricingInfo createFromParcel(Parcel in) {
            return new ServicePricingInfo(in);
        }

        @Override
        public ServicePricingInfo[] newArray(int size) {
            return new ServicePricingInfo[size];
        }
    };

    /**
     * May be null when the JSON had no current object; getCurrentHash guards for that.
     */
    private Charges current;
    /**
     * Has no getter in this class; it is set by fromJson or setBase and otherwise appears only in
     * the Parcel and in toString.
     */
    private Charges base;

    /**
     * One set of money amounts plus an optional Meta; every amount is 0 when it is absent from the
     * JSON or never set.
     */
    public static class Charges implements Parcelable, GsonSerializable {

        public static final Parcelable.Creator<Charges> CREATOR = new Parcelable.Creator<Charges>() {

            @Override
            public Charges createFromParcel(Parcel in) {
                return new Charges(in);
            }

            @Override
            public Charges[] newArray(int size) {
                return new Charges[size];
            }
        };

        private double bookingCharge;
        private double accessibleBookingCharge;
        private double bookingChargeMin;
        private double bookingChargeMax;
        private double cancellationCharge;
        private double minimumCharge;
        private double prebookCharge;
        private double percentOverTaxiRate;

        private Meta meta;

        public Charges() {
        }

        /**
         * Reads the eight doubles and then meta in exactly the order writeToParcel writes them; a
         * mismatch would shift every later value.
         */
        public Charges(Parcel in) {
            bookingCharge = in.readDouble();
            accessibleBookingCharge = in.readDouble();
            bookingChargeMin = in.readDouble();
            bookingChargeMax = in.readDouble();
            cancellationCharge = in.readDouble();
            minimumCharge = in.readDouble();
            prebookCharge = in.readDouble();
            percentOverTaxiRate = in.readDouble();
            // Meta's class loader is passed so its CREATOR can be found; a null meta written by
            // writeParcelable reads back as null.
            meta = in.readParcelable(Meta.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(bookingCharge);
            dest.writeDouble(accessibleBookingCharge);
            dest.writeDouble(bookingChargeMin);
            dest.writeDouble(bookingChargeMax);
            dest.writeDouble(cancellationCharge);
            dest.writeDouble(minimumCharge);
            dest.writeDouble(prebookCharge);
            dest.writeDouble(percentOverTaxiRate);
            // Written last so it matches the final read in the Parcel constructor; flags are
            // passed through to Meta.
            dest.writeParcelable(meta, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public void setBookingCharge(double bookingCharge) {
            this.bookingCharge = bookingCharge;
        }

        public void setAccessibleBookingCharge(double accessibleBookingCharge) {
            this.accessibleBookingCharge = accessibleBookingCharge;
        }

        /**
         * Requires both bounds positive and ordered: min 5 and max 10 is valid, but min 0 (the
         * JSON default) is not, and neither is min 12 with max 10. Since a missing key yields 0, a
         * response without both bounds is always invalid.
         */
        public boolean isBookingChargeValid() {
            return bookingChargeMin > 0 && bookingChargeMax > 0 &&
                    bookingChargeMin <= bookingChargeMax;
        }

        public double getBookingChargeMin() {
            return bookingChargeMin;
        }

        public double getBookingChargeMax() {
            return bookingChargeMax;
        }

        public void setCancellationCharge(double cancellationCharge) {
            this.cancellationCharge = cancellationCharge;
        }

        public double getMinimumCharge() {
            return minimumCharge;
        }

        public void setMinimumCharge(double minimumCharge) {
            this.minimumCharge = minimumCharge;
        }

        public double getPrebookCharge() {
            return prebookCharge;
        }

        public void setPercentOverTaxiRate(double percentOverTaxiRate) {
            this.percentOverTaxiRate = percentOverTaxiRate;
        }

        public Meta getMeta() {
            return meta;
        }

        public void setMeta(Meta meta) {
            this.meta = meta;
        }

        public static Charges fromJson(JSONObject chargesJSON) {
            Charges charges = new Charges();

            // optDouble returns the fallback 0 when a key is missing or its value cannot be read
            // as a number, so a 0 here cannot be told apart from an absent value later.
            charges.bookingCharge = chargesJSON.optDouble("bookingCharge", 0);
            charges.accessibleBookingCharge = chargesJSON.optDouble("accessibleBookingCharge", 0);
            charges.bookingChargeMin = chargesJSON.optDouble("bookingChargeMin", 0);
            charges.bookingChargeMax = chargesJSON.optDouble("bookingChargeMax", 0);
            charges.cancellationCharge = chargesJSON.optDouble("cancellationCharge", 0);
            charges.minimumCharge = chargesJSON.optDouble("minimumCharge", 0);
            charges.prebookCharge = chargesJSON.optDouble("prebookCharge", 0);
            charges.percentOverTaxiRate = chargesJSON.optDouble("percentOverTaxiRate", 0);
            JSONObject metaJSON = chargesJSON.optJSONObject("meta");
            // meta stays null when the object has no meta entry, which getCurrentHash relies on.
            charges.meta = metaJSON == null ? null : Meta.fromJson(metaJSON);

            return charges;
        }

        @Override
        public String toString() {
            String output = "";
            output += "bookingCharge: " + bookingCharge;
            output += " accessibleBookingCharge: " + accessibleBookingCharge;
            output += " bookingChargeMin: " + bookingChargeMin;
            output += " bookingChargeMax: " + bookingChargeMax;
            output += " cancellationCharge: " + cancellationCharge;
            output += " minimumCharge: " + minimumCharge;
            output += " prebookCharge: " + prebookCharge;
            output += " percentOverTaxiRate: " + percentOverTaxiRate;
            // Appends Meta's own toString, or "null" when there is no meta.
            output += " meta: " + meta;
            return output;
        }

        /**
         * Optional tag on a set of charges; of its fields, only hash can be read back here,
         * through getHash.
         */
        public static class Meta implements Parcelable, GsonSerializable {

            public static final Parcelable.Creator<Meta> CREATOR = new Parcelable.Creator<Meta>() {

                @Override
                public Meta createFromParcel(Parcel in) {
                    return new Meta(in);
                }

                @Override
                public Meta[] newArray(int size) {
                    return new Meta[size];
                }
            };

            /**
             * Defaults to "" when the JSON lacks it, so a Meta built by fromJson never has a null
             * hash.
             */
            private String hash;
            private int ttl;
            private int heat;

            public Meta() {

            }

            /**
             * Field order here must match writeToParcel: hash, then ttl, then heat.
             */
            public Meta(Parcel in) {
                hash = in.readString();
                ttl = in.readInt();
                heat = in.readInt();
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(hash);
                dest.writeInt(ttl);
                dest.writeInt(heat);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public String getHash() {
                return hash;
            }

            public void setHash(String hash) {
                this.hash = hash;
            }

            public void setTtl(int ttl) {
                this.ttl = ttl;
            }

            public void setHeat(int heat) {
                this.heat = heat;
            }

            public static Meta fromJson(JSONObject meta) {
                Meta m = new Meta();
                m.hash = meta.optString("hash", "");
                // ttl and heat fall back to 0 when missing or not numeric, and a fractional number
                // is truncated, so 2.9 becomes 2.
                m.ttl = meta.optInt("ttl");
                m.heat = meta.optInt("heat");
                return m;
            }

            @Override
            public String toString() {
                String output = "";
                output += "hash: " + hash;
                output += " ttl: " + ttl;
                output += " heat: " + heat;
                return output;
            }
        }
    }

    public ServicePricingInfo() {
    }

    /**
     * current is read before base, mirroring writeToParcel; either may come back null.
     */
    public ServicePricingInfo(Parcel in) {
        current = in.readParcelable(Charges.class.getClassLoader());
        base = in.readParcelable(Charges.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(current, flags);
        dest.writeParcelable(base, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Charges getCurrent() {
        return current;
    }

    public void setCurrent(Charges current) {
        this.current = current;
    }


    public void setBase(Charges base) {
        this.base = base;
    }

    /**
     * Returns null when there are no current charges or they have no meta. Otherwise it returns
     * the meta hash, which is "" rather than null if the JSON omitted it.
     */
    public String getCurrentHash() {
        Charges.Meta meta;
        if (current == null) {
            meta = null;
        }
        else {
            meta = current.getMeta();
        }
        return meta != null ? meta.getHash() : null;
    }

    /**
     * The argument must be non-null because it is dereferenced directly. A missing or non-object
     * current or base entry leaves that field null rather than holding an all-zero Charges.
     */
    public static ServicePricingInfo fromJson(JSONObject servicePricingInfoJSON) {
        ServicePricingInfo servicePricingInfo = new ServicePricingInfo();
        JSONObject currentJSON = servicePricingInfoJSON.optJSONObject("current");
        if (currentJSON != null) {
            servicePricingInfo.current = Charges.fromJson(currentJSON);
        }
        JSONObject baseJSON = servicePricingInfoJSON.optJSONObject("base");
        if (baseJSON != null) {
            servicePricingInfo.base = Charges.fromJson(baseJSON);
        }
        return servicePricingInfo;
    }

    @Override
    public String toString() {
        String output = "";
        output += "current: " + current;
        output += " base: " + base;
        return output;
    }


}
