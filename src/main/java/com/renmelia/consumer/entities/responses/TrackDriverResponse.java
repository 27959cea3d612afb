/*
 * Describes a tracked driver's position, the minutes to the next destination and a state string,
 * parsed from a response payload and passed as a Parcelable. readFromParcel reads the five fields
 * in the same order writeToParcel writes them. Any new field must therefore be added to both
 * methods at the same position.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackDriverResponse implements Parcelable {

    private boolean active;
    private int minutesToNextDestination;
    private double latitude;
    private double longitude;
    private String state;

    public TrackDriverResponse() { }

    /**
     * Delegates to readFromParcel, so the field order is defined in one place for both the CREATOR
     * and callers.
     */
    public TrackDriverResponse(Parcel in) {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {
        // active travels as a one-element boolean array, so element 0 is taken.
        this.active = in.createBooleanArray()[0];
        this.minutesToNextDestination = in.readInt();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.state = in.readString();
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeBooleanArray(new boolean[] { active });
        out.writeInt(minutesToNextDestination);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeString(state);
    }

    public static final Parcelable.Creator<TrackDriverResponse> CREATOR = new Parcelable.Creator<TrackDriverResponse>() {
        public TrackDriverResponse createFromParcel(Parcel in) {
            return new TrackDriverResponse(in);
        }

        public TrackDriverResponse[] newArray(int size) {
            return new TrackDriverResponse[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getMinutesToNextDestination() {
        return minutesToNextDestination;
    }

    public void setMinutesToNextDestination(int minutesToNextDestination) {
        this.minutesToNextDestination = minutesToNextDestination;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }


    /**
     * Every field is read with an opt method, so only a missing payload throws. An absent latitude
     * or longitude becomes NaN, absent minutes become 0, and an absent state becomes an empty
     * string. active is not read here and stays false.
     */
    public static TrackDriverResponse fromJson(JSONObject json) throws JSONException {
        TrackDriverResponse response = new TrackDriverResponse();
        JSONObject payload = json.getJSONObject("payload");
        response.setLatitude(payload.optDouble("latitude"));
        response.setLongitude(payload.optDouble("longitude"));
        response.setMinutesToNextDestination(payload.optInt("minutesToNextDestination"));
        response.setState(payload.optString("state"));
        return response;
    }
}
