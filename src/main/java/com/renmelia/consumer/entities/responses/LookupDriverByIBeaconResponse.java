/*
 * Result of looking up a driver by iBeacon: the merchant's personal details, a charging policy, a
 * service category code and a bundle of extras. fromJson reads the charging policy from "payload"
 * and the other parts from its "merchant" object, turning the type string into an int through
 * PolicyUtils. The parcel constructor reads the four fields in the order writeToParcel writes
 * them.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.entities.Checkin;
import com.renmelia.consumer.utils.PolicyUtils;

import org.json.JSONObject;

public class LookupDriverByIBeaconResponse implements Parcelable {

    private Checkin.PersonalDetails details;
    private Checkin.ChargingPolicy chargingPolicy;
    private int type;
    /**
     * The no-argument constructor always creates this bundle, so fromJson can add extras straight
     * into it.
     */
    private Bundle extras;


    protected LookupDriverByIBeaconResponse() {
        extras = new Bundle();
    }

    // parcelable stuff
    protected LookupDriverByIBeaconResponse(Parcel in) {
        details = in.readParcelable(Checkin.PersonalDetails.class.getClassLoader());
        chargingPolicy = in.readParcelable(Checkin.ChargingPolicy.class.getClassLoader());
        type = in.readInt();
        extras = in.readBundle();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(details, flags);
        dest.writeParcelable(chargingPolicy, flags);
        dest.writeInt(type);
        dest.writeBundle(extras);
    }

    public static final Parcelable.Creator<LookupDriverByIBeaconResponse> CREATOR = new Parcelable.Creator<LookupDriverByIBeaconResponse>() {

        @Override
        public LookupDriverByIBeaconResponse createFromParcel(Parcel in) {
            return new LookupDriverByIBeaconResponse(in);
        }

        @Override
        public LookupDriverByIBeaconResponse[] newArray(int size) {
            return new LookupDriverByIBeaconResponse[size];
        }
    };

    public Checkin.PersonalDetails getDetails() {
        return this.details;
    }

    public Checkin.ChargingPolicy getChargingPolicy() {
        return this.chargingPolicy;
    }

    public int getType() {
        return this.type;
    }

    public Bundle getExtras() {
        return this.extras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static LookupDriverByIBeaconResponse fromJson(JSONObject jObject) {
        LookupDriverByIBeaconResponse response = new LookupDriverByIBeaconResponse();
        if (response == null || jObject == null) {
            return null;
        }

        // fromJson returns null when the input or its "payload" is missing, so callers must check
        // for null.
        JSONObject payload = jObject.optJSONObject("payload");
        if (payload != null) {
            response.chargingPolicy = Checkin.ChargingPolicy.fromJson(payload.optJSONObject("charging_policy"));

            JSONObject merchant = payload.optJSONObject("merchant");
            // Without a "merchant" object, details stay null, type stays 0 and extras stay empty,
            // while the charging policy may still be set.
            if (merchant != null) {
                response.details = Checkin.PersonalDetails.fromJson(merchant.optJSONObject("details"));
                response.type = PolicyUtils.getServiceCategory(merchant.optString("type"));
                // PolicyUtils.addExtrasFromJson writes into the bundle the response already holds.
                PolicyUtils.addExtrasFromJson(response.extras, merchant.optJSONArray("extra"));
            }
        } else {
            return null;
        }

        return response;
    }

}
