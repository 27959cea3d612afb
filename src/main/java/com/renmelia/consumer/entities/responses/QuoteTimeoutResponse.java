/*
 * Holds the result of a quote timeout: a cancelled flag, the order details built from the
 * payload's info object, and the raw hms object kept as a string. Instances come from fromJson or
 * the public constructor. They move between components as a Parcelable, whose private constructor
 * reads the fields in the order writeToParcel writes them.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.OrderDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class QuoteTimeoutResponse implements Parcelable {
    private boolean cancelled;
    private OrderDetails orderDetails;
    private String responseJson;

    public QuoteTimeoutResponse(HailoApplication application, boolean cancelled, JSONObject hms,
            JSONObject info) {
        this.cancelled = cancelled;
        this.orderDetails = OrderDetails.fromJson(application, info);
        // hms is kept only as its JSON text, and is null when absent.
        this.responseJson = hms != null ? hms.toString() : null;
    }

    private QuoteTimeoutResponse(Parcel in) {
        // The boolean is written as a one-element array, so it is read back by taking element 0.
        this.cancelled = in.createBooleanArray()[0];
        this.orderDetails = in.readParcelable(OrderDetails.class.getClassLoader());
        this.responseJson = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(new boolean[] { cancelled });
        dest.writeParcelable(orderDetails, flags);
        dest.writeString(responseJson);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<QuoteTimeoutResponse> CREATOR = new Parcelable.Creator<QuoteTimeoutResponse>() {
        @Override
        public QuoteTimeoutResponse createFromParcel(Parcel in) {
            return new QuoteTimeoutResponse(in);
        }

        @Override
        public QuoteTimeoutResponse[] newArray(int size) {
            return new QuoteTimeoutResponse[size];
        }
    };

    public static QuoteTimeoutResponse fromJson(HailoApplication application, JSONObject json)
            throws JSONException {
        JSONObject payload = json.getJSONObject("payload");
        // cancelled is required, and its absence throws JSONException. hms and info are optional
        // and may pass null; info is handed straight to OrderDetails.fromJson.
        QuoteTimeoutResponse response = new QuoteTimeoutResponse(application,
                payload.getBoolean("cancelled"), payload.optJSONObject("hms"),
                payload.optJSONObject("info"));
        return response;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public OrderDetails getOrderDetails() {
        return orderDetails;
    }
}
