/*
 * Carries the OrderDetails parsed from the payload.info object of a server state response, and can
 * be passed as a Parcelable. fromJson builds an instance through the empty constructor and the
 * setter. The Parcel constructor delegates to readFromParcel, which reads the single field that
 * writeToParcel writes.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.OrderDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerStateResponse implements Parcelable {

    private OrderDetails orderDetails;

    public ServerStateResponse() { }

    /**
     * Because readFromParcel is public, an existing instance can also be refilled from a Parcel.
     */
    public ServerStateResponse(Parcel in) {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {
        // The OrderDetails class loader lets the nested Parcelable be recreated.
        orderDetails = in.readParcelable(OrderDetails.class.getClassLoader());
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(orderDetails, flags);
    }

    public static final Parcelable.Creator<ServerStateResponse> CREATOR = new Parcelable.Creator<ServerStateResponse>() {
        public ServerStateResponse createFromParcel(Parcel in) {
            return new ServerStateResponse(in);
        }

        public ServerStateResponse[] newArray(int size) {
            return new ServerStateResponse[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    public OrderDetails getOrderDetails() {
        return orderDetails;
    }

    public void setOrderDetails(OrderDetails orderDetails) {
        this.orderDetails = orderDetails;
    }

    public static ServerStateResponse fromJson(HailoApplication application, JSONObject json)
            throws JSONException {
        ServerStateResponse response = new ServerStateResponse();
        JSONObject payload = json.getJSONObject("payload");
        // Unlike in QuoteTimeoutResponse, info is required here; a missing payload or info throws
        // JSONException.
        JSONObject info = payload.getJSONObject("info");
        response.setOrderDetails(OrderDetails.fromJson(application, info));
        return response;
    }

}
