/*
 * Parses a server JSON object into the charges a user still owes, plus the rules attached to them:
 * blocked card ids, cash grace days and a blocking type. fromJson builds each Charge through
 * Charge.fromJson and logs and skips any charge missing a required field. It returns null unless
 * at least one charge parsed, so a non-null result of fromJson always has charges. The unpaid
 * trips are not part of that JSON and are attached afterwards through setTrips.
 */
package com.renmelia.consumer.entities;

import android.text.TextUtils;

import com.renmelia.utils.FileLogger;
import com.renmelia.utils.GsonSerializable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PendingCharges implements GsonSerializable {
	
	private static final String TAG = PendingCharges.class.getSimpleName();

	/**
	 * Stays null until the first addCharge; hasCharges treats null and empty the same.
	 */
	private List<Charge> charges;
	
	/**
	 * Created lazily like charges; it may hold duplicate ids because addToCardsBlacklist does not
	 * check for them.
	 */
	private List<String> cardsBlacklist;
	
	/**
	 * 0 when the JSON omits cashGraceDays, which makes hasCashGraceDays false.
	 */
	private int cashGraceDays;
	
	private String blockingType;

	/**
	 * The unpaid trips the charges are for, fetched apart from the charges (GetTripsRequest).
	 */
	private List<TripSummaryList.TripSummary> trips;
	
	private PendingCharges() {
	}
	
	public boolean hasCharges() {
		return (charges != null) && !charges.isEmpty();		
	}
	
	public List<Charge> getCharges() {
		return this.charges;
	}
	
	public void addCharge(Charge charge) {
		if (this.charges == null) {
			this.charges = new ArrayList<Charge>();
		}
		this.charges.add(charge);
	}
	
	public void addToCardsBlacklist(String cardId) {
		if (this.cardsBlacklist == null) {
			this.cardsBlacklist = new ArrayList<String>();
		}
		this.cardsBlacklist.add(cardId);
	}
	
	/**
	 * Linear search using String.equals, so the match is exact and case-sensitive; returns false
	 * when nothing was ever blacklisted.
	 */
	public boolean isCardBlacklisted(String cardId) {
		return (this.cardsBlacklist != null) && (this.cardsBlacklist.indexOf(cardId) >= 0);
	}
	
	public void setCashGraceDays(int cashGraceDays) {
		this.cashGraceDays = cashGraceDays;
	}
	
	public int getCashGraceDays() {
		return this.cashGraceDays;
	}
		
	public String getBlockingType() {
		return blockingType;
	}

	public void setBlockingType(String blockingType) {
		this.blockingType = blockingType;
	}

	public List<TripSummaryList.TripSummary> getTrips() {
		return trips;
	}

	public void setTrips(List<TripSummaryList.TripSummary> trips) {
		this.trips = trips;
	}

	/**
	 * Only strictly positive values count; 0 and negative values both give false.
	 */
	public boolean hasCashGraceDays() {
		return getCashGraceDays() > 0;
	}
	
	/**
	 * A null object, or a missing or empty charges array, returns null. An element that is not a
	 * JSON object makes getJSONObject throw outside the try, so the exception reaches the caller
	 * and the whole parse fails. A charge with a missing required field is only logged and
	 * skipped.
	 */
	public static PendingCharges fromJson(JSONObject object) throws JSONException {
		JSONArray chargesArray = (object == null) ? null : object.optJSONArray("charges");
		int numberOfCharges = (chargesArray == null) ? 0 : chargesArray.length();

		PendingCharges pendingCharges = null;
		for (int i = 0; i < numberOfCharges; i++) {
			JSONObject chargeObject = chargesArray.getJSONObject(i);
			try {
				Charge charge = Charge.fromJson(chargeObject);
				// Created only on the first successfully parsed charge, which lets the null check
				// below detect that nothing usable arrived.
				if (pendingCharges == null) {
					pendingCharges = new PendingCharges();
				}
				pendingCharges.addCharge(charge);
			}
			catch (JSONException e) {
				FileLogger.logWarn(TAG, "failed to parse Pending Charge from JSON : " + chargeObject);
			}
		}
		
		if (pendingCharges == null) {
			return null;
		}
		
		// Reached only with at least one charge, so blacklist, grace days and blocking type from a
		// response without usable charges are dropped.
		JSONArray cardsBlacklist = object.optJSONArray("cardBlacklist");
		int numberOfCardsInBlacklist = (cardsBlacklist == null) ? 0 : cardsBlacklist.length();
		for (int i = 0; i < numberOfCardsInBlacklist; i++) {
			// optString gives an empty string for a missing entry, and empty ids are skipped;
			// non-string values such as numbers are stored as their text.
			String cardId = cardsBlacklist.optString(i);
			if (!TextUtils.isEmpty(cardId)) {
				pendingCharges.addToCardsBlacklist(cardId);
			}
		}
		
		pendingCharges.setCashGraceDays(object.optInt("cashGraceDays"));		
		// Defaults to "BLOCK" when the field is absent.
		pendingCharges.setBlockingType(object.optString("blockingType", "BLOCK"));
		
		return pendingCharges;
	}

	/**
	 * One outstanding charge as sent by the server; the private constructor leaves fromJson as the
	 * way to create one from outside PendingCharges.
	 */
	public static final class Charge implements GsonSerializable {

		private static final String JSON_KEY_JOB_ID = "job";
		private static final String JSON_KEY_CHARGE_ID = "id";
		private static final String JSON_KEY_CITY = "regulatoryArea";
		private static final String JSON_KEY_METHOD_ID = "methodId";
		private static final String JSON_KEY_CARD_TYPE = "cardType";
		private static final String JSON_KEY_LAST_FOUR = "lastFour";
		private static final String JSON_KEY_CURRENCY = "currency";
		private static final String JSON_KEY_AMOUNT = "amount";
		
		private String jobId;
		
		private String chargeId;
		
		private double amount;
		
		private String currencyCode;
		
		private String cityCode;
		
		private String methodId;
		
		private String cardType;
		
		private String lastfour;
		
		private Charge() {
		}
		
		public void setChargeId(String chargeId) {
			this.chargeId = chargeId;
		}
		
		public void setJobId(String jobId) {
			this.jobId = jobId;
		}
		
		public double getAmount() {
			return amount;
		}		
		
		public void setAmount(double amount) {
			this.amount = amount;
		}		
		
		public void setCurrencyCode(String currencyCode) {
			this.currencyCode = currencyCode;
		}

		public String getCityCode() {
			return cityCode;
		}

		public void setCityCode(String cityCode) {
			this.cityCode = cityCode;
		}

		public String getMethodId() {
			return methodId;
		}

		public void setMethodId(String methodId) {
			this.methodId = methodId;
		}

		public String getCardType() {
			return cardType;
		}

		public void setCardType(String cardType) {
			this.cardType = cardType;
		}

		public String getLastFour() {
			return lastfour;
		}

		public void setLastFour(String lastFour) {
			this.lastfour = lastFour;
		}
		
		/**
		 * amount, currency, regulatoryArea (stored as the city code), lastFour and methodId are
		 * required and make this throw JSONException when absent. cardType, id and job are
		 * optional and become empty strings.
		 */
		public static Charge fromJson(JSONObject object) throws JSONException {			
			Charge charge = new Charge();
			charge.setAmount(object.getDouble(JSON_KEY_AMOUNT));
			charge.setCurrencyCode(object.getString(JSON_KEY_CURRENCY));
			charge.setCityCode(object.getString(JSON_KEY_CITY));			
			charge.setLastFour(object.getString(JSON_KEY_LAST_FOUR));
			charge.setMethodId(object.getString(JSON_KEY_METHOD_ID));
			charge.setCardType(object.optString(JSON_KEY_CARD_TYPE));
			charge.setChargeId(object.optString(JSON_KEY_CHARGE_ID));
			charge.setJobId(object.optString(JSON_KEY_JOB_ID));
			return charge;
		}
	}
}
