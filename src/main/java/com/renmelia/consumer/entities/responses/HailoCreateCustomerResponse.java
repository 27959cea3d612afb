/*
 * Customer record built from a customer-creation JSON reply: id, creation time, contact fields,
 * saved cards and the API token. fromJson reads most fields from "payload" but takes the token
 * from the top-level object, and it always sets origin to "migration". Parceling in both
 * directions is handed to HailoCreateCustomerResponseParcelHelper, which gets the object to read
 * from or fill.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.entities.Card;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HailoCreateCustomerResponse implements Parcelable {

	/**
	 * Fields have package access and are written directly by fromJson; firstName has no setter.
	 */
	String id;
	List<Card> cards;
	String email;
	String phone;
	String firstName;

	long created;

	String apiToken;
	String origin;

	private HailoCreateCustomerResponse() {
		// hide constructor
	}

	public String getApiToken() {
		return apiToken;
	}

	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public static HailoCreateCustomerResponse fromJson(JSONObject jobj) throws JSONException {
		HailoCreateCustomerResponse customer = new HailoCreateCustomerResponse();
		// getJSONObject throws JSONException when "payload" is absent; every other field uses opt*
		// and falls back to empty strings or 0.
		JSONObject payload = jobj.getJSONObject("payload");
		customer.setId(payload.optString("id"));
		customer.setCreated(payload.optLong("created"));
		customer.setEmail(payload.optString("email"));
		customer.setPhone(payload.optString("phone"));
		customer.firstName = payload.optString("firstname");
		customer.setOrigin("migration");
		customer.setApiToken(jobj.optString("api_token"));

		// "multicard" is an object keyed by card id, and each key becomes the id of the card
		// parsed from its value.
		JSONObject cards = payload.optJSONObject("multicard");
		List<Card> cardsList = new ArrayList<Card>();
		if (cards != null) {
			int len = cards.length();
			Iterator<String> keys = cards.keys();

			// The loop runs once per key, since length() counts the keys the iterator returns; a
			// card value that is not an object throws JSONException out of fromJson.
			for (int i = 0; i < len; i++) {
				String cardId = keys.next();
				Card card = Card.fromJson(cards.getJSONObject(cardId));
				card.setId(cardId);
				cardsList.add(card);
			}
		}

		customer.cards = cardsList;

		return customer;
	}

	public boolean hasAnyCard() {
		if (cards != null) {
			for (Card card : cards) {
				if (card.isPaypal()) {
					return true;
				}
			}
		}

		return false;
	}

	// parcelable stuff
	public static final Parcelable.Creator<HailoCreateCustomerResponse> CREATOR = new Parcelable.Creator<HailoCreateCustomerResponse>() {

		@Override
		public HailoCreateCustomerResponse createFromParcel(Parcel in) {
			// Starts from an empty instance that the helper fills from the parcel.
			HailoCreateCustomerResponse out = new HailoCreateCustomerResponse();
			HailoCreateCustomerResponseParcelHelper.readFromParcel(out, in);
			return out;
		}

		@Override
		public HailoCreateCustomerResponse[] newArray(int size) {
			return new HailoCreateCustomerResponse[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		HailoCreateCustomerResponseParcelHelper.writeToParcel(this, dest, flags);
	}
	// end parcelable stuff
}
