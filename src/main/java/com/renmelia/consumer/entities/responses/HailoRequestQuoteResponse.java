/*
 * Quote reply for a trip request, holding the job id, customer id, availability flags, timeout,
 * city, currency, order details and a quote token with its signature. fromJson fills it from the
 * "payload" object, and withExpired builds one that carries only the expired flag. writeToParcel
 * and the parcel constructor must keep the exact same field order, since fields are read back by
 * position.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.utils.JobIdParser;

import org.json.JSONException;
import org.json.JSONObject;

public final class HailoRequestQuoteResponse implements Parcelable {
	
	private String id, customerId;
	/**
	 * expired is never read from JSON; only withExpired or a parcel sets it.
	 */
	private boolean noDrivers, expired, pending;
	private String quoteToken, quoteSignature;
	private int currentTimeout;
	private String city, currency;
	private OrderDetails info;

	
	private HailoRequestQuoteResponse() {
	}
	
	//parcelable stuff
	private HailoRequestQuoteResponse(Parcel in) {
		// The order here must mirror writeToParcel: two strings, the flag array, the timeout,
		// city, currency, order details, and then the token and signature.
		this.id = in.readString();
		this.customerId = in.readString();
		// The flags travel in one array: index 0 is noDrivers, 1 is expired and 2 is pending.
		boolean[] bools = in.createBooleanArray();
		this.noDrivers = bools[0];
		this.expired = bools[1];
		this.pending = bools[2];
		this.currentTimeout = in.readInt();
		this.city = in.readString();
		this.currency = in.readString();
		this.info = in.readParcelable(OrderDetails.class.getClassLoader());
		this.quoteToken = in.readString();
		this.quoteSignature = in.readString();
	}
	

	public static final Parcelable.Creator<HailoRequestQuoteResponse> CREATOR = new Parcelable.Creator<HailoRequestQuoteResponse>() {
		
		@Override
		public HailoRequestQuoteResponse createFromParcel(Parcel in) {
			return new HailoRequestQuoteResponse(in);
		}

		@Override
		public HailoRequestQuoteResponse[] newArray(int size) {
			return new HailoRequestQuoteResponse[size];
		}
	};


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int i) {
		out.writeString(this.id);
		out.writeString(this.customerId);
		out.writeBooleanArray(new boolean[] {this.noDrivers, this.expired, this.pending});
		out.writeInt(this.currentTimeout);
		out.writeString(this.city);
		out.writeString(this.currency);
		// writeParcelable records the class along with the data, so the reading side needs
		// OrderDetails' class loader to rebuild it.
		out.writeParcelable(this.info, i);
		out.writeString(this.quoteToken);
		out.writeString(this.quoteSignature);
	}
	// end parcelable stuff
	

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}


	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}


	public void setNoDrivers(boolean noDrivers) {
		this.noDrivers = noDrivers;
	}

	public boolean getNoDrivers() {
		return noDrivers;
	}


	public void setCurrentTimeout(int currentTimeout) {
		this.currentTimeout = currentTimeout;
	}

	public int getCurrentTimeout() {
		return currentTimeout;
	}


	public void setCity(String city) {
		this.city = city;
	}

	public String getCity() {
		return city;
	}


	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCurrency() {
		return currency;
	}

	public boolean getExpired() {
		return expired;
	}

	public void setInfo(OrderDetails info) {
		this.info = info;
	}

	public OrderDetails getInfo() {
		return info;
	}

	/**
	 * The customer has a trip still pending, which decides the account status of a refusal.
	 */
	public boolean isPending() {
		return pending;
	}

	public String getQuoteToken() {
		return quoteToken;
	}

	public String getQuoteSignature() {
		return quoteSignature;
	}

	public static HailoRequestQuoteResponse fromJson(HailoApplication ctr, JSONObject jObj) throws JSONException{
		HailoRequestQuoteResponse response = new HailoRequestQuoteResponse();
		// A missing "payload" throws JSONException; the remaining fields use opt* defaults, so
		// absent strings become empty, flags false and the timeout 0.
		JSONObject payload = jObj.getJSONObject("payload");
		// The job id comes from JobIdParser rather than from a fixed key read here.
		response.setId(JobIdParser.extractJobId(payload));
		response.setCustomerId(payload.optString("customerId"));
		response.setNoDrivers(payload.optBoolean("noDrivers"));
		response.setCurrentTimeout(payload.optInt("currentTimeout"));
		response.setCurrency(payload.optString("currency"));
		response.setCity(payload.optString("city"));
		// A missing "info" object passes null to OrderDetails.fromJson, which also receives the
		// application object.
		response.setInfo(OrderDetails.fromJson(ctr, payload.optJSONObject("info")));
		response.pending = payload.optBoolean("pending");
		response.quoteToken = payload.optString("quoteToken");
		response.quoteSignature = payload.optString("quoteSignature");
		return response;
	}
	
	/**
	 * Every other field keeps its default: null strings, false flags, a 0 timeout and no order
	 * details.
	 */
	public static HailoRequestQuoteResponse withExpired(boolean expired) {
		HailoRequestQuoteResponse response = new HailoRequestQuoteResponse();
		response.expired = expired;
		return response;
	}
}
