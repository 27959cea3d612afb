/*
 * Models a pay-at-merchant check-in and the merchant's details, and a merchant's fee policy, each
 * parsed from JSON by a static fromJson factory and passed between components as a Parcelable.
 * Every class has only private constructors, so instances come from fromJson or from a Parcel
 * through CREATOR. Each Parcel constructor reads its fields in exactly the order writeToParcel
 * writes them. A Checkin carries its PersonalDetails inside its own parcel through
 * writeParcelable. ChargingPolicy has no link to the other two classes in this code.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.utils.JobIdParser;

import org.json.JSONObject;

/**
 * A pay-at-merchant check-in: the job it opened and the merchant's (driver's) details.
 * JSON: {"job": id, "details": PersonalDetails}.
 */
public class Checkin implements Parcelable {

    private String jobId;
    private PersonalDetails personalDetails;

    /**
     * Private, so a Checkin is only built by fromJson or by CREATOR from a Parcel.
     */
    private Checkin() {
    }

    /**
     * Reads in the same order writeToParcel writes. The class loader lets readParcelable find
     * PersonalDetails. A null personalDetails that was written comes back as null.
     */
    private Checkin(Parcel in) {
        jobId = in.readString();
        personalDetails = in.readParcelable(PersonalDetails.class.getClassLoader());
    }

    /**
     * Returns null for a null object.
     */
    public static Checkin fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Checkin checkin = new Checkin();
        checkin.jobId = JobIdParser.extractJobId(json);
        // optJSONObject gives null when "details" is absent or not an object, and
        // PersonalDetails.fromJson then returns null, so getPersonalDetails may return null.
        checkin.personalDetails = PersonalDetails.fromJson(json.optJSONObject("details"));
        return checkin;
    }

    public String getJobId() {
        return jobId;
    }

    public PersonalDetails getPersonalDetails() {
        return personalDetails;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jobId);
        // writeParcelable records the class name before the fields, and the Parcel constructor
        // relies on this to rebuild the details.
        dest.writeParcelable(personalDetails, flags);
    }

    /**
     * The Parcelable framework needs this static field to rebuild Checkin objects and arrays.
     */
    public static final Parcelable.Creator<Checkin> CREATOR = new Parcelable.Creator<Checkin>() {

        @Override
        public Checkin createFromParcel(Parcel in) {
            return new Checkin(in);
        }

        @Override
        public Checkin[] newArray(int size) {
            return new Checkin[size];
        }
    };

    /**
     * The merchant (for a taxi, its driver) being paid. JSON keys: name, phone, photo_url,
     * vehicle_registration, base_license, base_name, shortcode.
     */
    public static class PersonalDetails implements Parcelable {

        private String name;
        private String phone;
        private String photoUrl;
        private String vehicleRegistration;
        private String baseLicense;
        private String baseName;
        private String shortcode;

        private PersonalDetails() {
        }

        /**
         * All seven fields are Strings, so a change in order here or in writeToParcel would swap
         * values such as name and phone with no error.
         */
        private PersonalDetails(Parcel in) {
            name = in.readString();
            phone = in.readString();
            photoUrl = in.readString();
            vehicleRegistration = in.readString();
            baseLicense = in.readString();
            baseName = in.readString();
            shortcode = in.readString();
        }

        /**
         * Returns null for a null object; absent keys give null.
         */
        public static PersonalDetails fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            PersonalDetails details = new PersonalDetails();
            // optString turns a non-string value into text, so "phone": 123 becomes "123".
            details.name = json.optString("name", null);
            details.phone = json.optString("phone", null);
            details.photoUrl = json.optString("photo_url", null);
            details.vehicleRegistration = json.optString("vehicle_registration", null);
            details.baseLicense = json.optString("base_license", null);
            details.baseName = json.optString("base_name", null);
            details.shortcode = json.optString("shortcode", null);
            return details;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }

        /**
         * Returns the same value as getPhotoUrl.
         */
        public String getImageUrl() {
            return getPhotoUrl();
        }

        public String getVehicleRegistration() {
            return vehicleRegistration;
        }

        public String getBaseLicense() {
            return baseLicense;
        }

        public String getBaseName() {
            return baseName;
        }

        /**
         * The merchant's short code, sent as merchant_id when checking in.
         */
        public String getShortcode() {
            return shortcode;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(phone);
            dest.writeString(photoUrl);
            dest.writeString(vehicleRegistration);
            dest.writeString(baseLicense);
            dest.writeString(baseName);
            dest.writeString(shortcode);
        }

        public static final Parcelable.Creator<PersonalDetails> CREATOR = new Parcelable.Creator<PersonalDetails>() {

            @Override
            public PersonalDetails createFromParcel(Parcel in) {
                return new PersonalDetails(in);
            }

            @Override
            public PersonalDetails[] newArray(int size) {
                return new PersonalDetails[size];
            }
        };
    }

    /**
     * The fee the merchant charges on top of the fare. Fixed and capped fees are in currency
     * subunits, the percentage fee in whole percent. JSON keys: id, fixed_fee, percentage_fee,
     * capped_fee.
     */
    public static class ChargingPolicy implements Parcelable {

        private String id;
        private int fixedFee;
        private int percentageFee;
        private int cappedFee;

        private ChargingPolicy() {
        }

        /**
         * Reads in the same order writeToParcel writes: id first, then the three fees.
         */
        private ChargingPolicy(Parcel in) {
            id = in.readString();
            fixedFee = in.readInt();
            percentageFee = in.readInt();
            cappedFee = in.readInt();
        }

        /**
         * Returns null for a null object; absent fees are 0.
         */
        public static ChargingPolicy fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            ChargingPolicy policy = new ChargingPolicy();
            policy.id = json.optString("id", null);
            // optInt gives 0 when the key is absent or its value isn't a number, and it drops any
            // fraction, so 12.5 becomes 12.
            policy.fixedFee = json.optInt("fixed_fee");
            policy.percentageFee = json.optInt("percentage_fee");
            policy.cappedFee = json.optInt("capped_fee");
            return policy;
        }

        /**
         * The policy id, sent as payment_policy_hash when checking in.
         */
        public String getId() {
            return id;
        }

        /**
         * Returns the same value as getId.
         */
        public String getPolicyId() {
            return getId();
        }

        public int getFixedFee() {
            return fixedFee;
        }

        public int getPercentageFee() {
            return percentageFee;
        }

        public int getCappedFee() {
            return cappedFee;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeInt(fixedFee);
            dest.writeInt(percentageFee);
            dest.writeInt(cappedFee);
        }

        public static final Parcelable.Creator<ChargingPolicy> CREATOR = new Parcelable.Creator<ChargingPolicy>() {

            @Override
            public ChargingPolicy createFromParcel(Parcel in) {
                return new ChargingPolicy(in);
            }

            @Override
            public ChargingPolicy[] newArray(int size) {
                return new ChargingPolicy[size];
            }
        };
    }
}
