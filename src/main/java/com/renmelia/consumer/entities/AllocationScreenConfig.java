/*
 * Parses the allocation screen configuration from JSON into lists of timed messages and alerts,
 * each with a required title and an optional body described by a text spec. The static fromJson
 * methods cascade. The outer config reads the "allocation_screen" object and passes each array
 * element to Message.fromJson or Alert.fromJson, which in turn pass their title and body objects
 * to TextSpec.fromJson. Every type can also travel in a Parcel. Writing goes through a helper
 * class named after the type, and each CREATOR builds an empty instance through the private
 * constructor before that helper's readFromParcel fills it.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.utils.GsonSerializable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllocationScreenConfig implements Parcelable, GsonSerializable {

	/**
	 * Starts empty, so a config whose JSON has no messages array returns an empty list instead of
	 * null; fromJson replaces it only when the array is present.
	 */
	List<Message> messages = new ArrayList<Message>();

	/**
	 * Starts empty for the same reason as messages; it is replaced only when an alerts array is
	 * present.
	 */
	List<Alert> alerts = new ArrayList<Alert>();

	/**
	 * Private, so other classes get instances only through fromJson or CREATOR.
	 */
	private AllocationScreenConfig() {
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers show up in this config.
	 */
	public List<Message> getMessages() {
		return messages;
	}

	public List<Alert> getAlerts() {
		return alerts;
	}

	/**
	 * Throws JSONException when the "allocation_screen" object is missing or when any element
	 * fails to parse; the messages and alerts arrays themselves are optional. Parsed elements keep
	 * their JSON order.
	 */
	public static AllocationScreenConfig fromJson(JSONObject jsonObject) throws JSONException {
		AllocationScreenConfig allocationScreenConfig = new AllocationScreenConfig();

		JSONObject allocationScreenJSON = jsonObject.getJSONObject("allocation_screen");
		JSONArray messageJSONArray = allocationScreenJSON.optJSONArray("messages");
		if (messageJSONArray != null) {
			// Presized to the array length; a present but empty array gives an empty list.
			allocationScreenConfig.messages = new ArrayList<Message>(messageJSONArray.length());
			for (int i = 0; i < messageJSONArray.length(); i++) {
				allocationScreenConfig.messages.add(Message.fromJson(messageJSONArray.getJSONObject(i)));
			}
		}
		JSONArray alertJSONArray = allocationScreenJSON.optJSONArray("alerts");
		if (alertJSONArray != null) {
			allocationScreenConfig.alerts = new ArrayList<Alert>(alertJSONArray.length());
			for (int i = 0; i < alertJSONArray.length(); i++) {
				allocationScreenConfig.alerts.add(Alert.fromJson(alertJSONArray.getJSONObject(i)));
			}
		}

		return allocationScreenConfig;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The helper decides the field order in the parcel, and its readFromParcel is what CREATOR
		// below uses to read it back.
		AllocationScreenConfigParcelUtil.writeToParcel(this, dest, flags);
	}

	@Override
	public String toString() {
		return "AllocationScreenConfig{" +
				"messages=" + messages +
				", alerts=" + alerts +
				'}';
	}

	public static final Parcelable.Creator<AllocationScreenConfig> CREATOR = new Parcelable.Creator<AllocationScreenConfig>() {

		@Override
		public AllocationScreenConfig createFromParcel(Parcel source) {
			// Builds a fresh instance and fills it in place, since the constructor takes no
			// arguments.
			AllocationScreenConfig data = new AllocationScreenConfig();
			AllocationScreenConfigParcelUtil.readFromParcel(data, source);
			return data;
		}

		@Override
		public AllocationScreenConfig[] newArray(int size) {
			return new AllocationScreenConfig[size];
		}

	};

	/**
	 * One timed message with a required title, an optional body and a display time kept in
	 * milliseconds.
	 */
	public static class Message implements Parcelable, GsonSerializable {

		TextSpec title;

		TextSpec body;

		/**
		 * Milliseconds, converted from the seconds value given in JSON.
		 */
		Integer timeDisplayedInterval;

		private Message() {
		}

		public TextSpec getTitle() {
			return title;
		}

		public TextSpec getBody() {
			return body;
		}

		public Integer getTimeDisplayedInterval() {
			return timeDisplayedInterval;
		}

		/**
		 * Throws when "title" is absent or is not an object; body stays null when its key is
		 * missing.
		 */
		public static Message fromJson(JSONObject jsonObject) throws JSONException {
			Message message = new Message();
			message.title = TextSpec.fromJson(jsonObject.getJSONObject("title"));
			if (jsonObject.has("body")) {
				message.body = TextSpec.fromJson(jsonObject.getJSONObject("body"));
			}
			// optInt gives 0 for a missing or non-numeric key, which becomes 0 ms; a value of 5
			// seconds is stored as 5000.
			Integer timeDisplayedIntervalSeconds = jsonObject.optInt("timeDisplayedInterval");
			message.timeDisplayedInterval =
					timeDisplayedIntervalSeconds == null ? null : timeDisplayedIntervalSeconds * 1000;
			return message;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			MessageParcelUtil.writeToParcel(this, dest, flags);
		}

		@Override
		public String toString() {
			return "Message{" +
					"title=" + title +
					", body=" + body +
					", timeDisplayedInterval=" + timeDisplayedInterval +
					'}';
		}

		public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {

			@Override
			public Message createFromParcel(Parcel source) {
				Message data = new Message();
				MessageParcelUtil.readFromParcel(data, source);
				return data;
			}

			@Override
			public Message[] newArray(int size) {
				return new Message[size];
			}

		};

	}

	/**
	 * Like Message, plus a delay before the alert appears; both intervals are held in
	 * milliseconds.
	 */
	public static class Alert implements Parcelable, GsonSerializable {

		TextSpec title;

		TextSpec body;

		Integer timeDisplayedInterval;

		Integer displayAfterInterval;

		private Alert() {
		}

		public TextSpec getTitle() {
			return title;
		}

		public TextSpec getBody() {
			return body;
		}

		public Integer getTimeDisplayedInterval() {
			return timeDisplayedInterval;
		}

		public Integer getDisplayAfterInterval() {
			return displayAfterInterval;
		}

		public static Alert fromJson(JSONObject jsonObject) throws JSONException {

			Alert alert = new Alert();
			// Both intervals are parsed before the title, but a missing title still makes the
			// whole call throw; for example, displayAfterInterval 30 is stored as 30000 ms.
			Integer timeDisplayedIntervalSeconds = jsonObject.optInt("timeDisplayedInterval");
			alert.timeDisplayedInterval =
					timeDisplayedIntervalSeconds == null ? null : timeDisplayedIntervalSeconds * 1000;
			Integer displayAfterIntervalSeconds = jsonObject.optInt("displayAfterInterval");
			alert.displayAfterInterval =
					displayAfterIntervalSeconds == null ? null : displayAfterIntervalSeconds * 1000;

			alert.title = TextSpec.fromJson(jsonObject.getJSONObject("title"));
			if (jsonObject.has("body")) {
				alert.body = TextSpec.fromJson(jsonObject.getJSONObject("body"));
			}
			return alert;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			AlertParcelUtil.writeToParcel(this, dest, flags);
		}


		@Override
		public String toString() {
			return "Alert{" +
					"title=" + title +
					", body=" + body +
					", timeDisplayedInterval=" + timeDisplayedInterval +
					", displayAfterInterval=" + displayAfterInterval +
					'}';
		}

		public static final Parcelable.Creator<Alert> CREATOR = new Parcelable.Creator<Alert>() {

			@Override
			public Alert createFromParcel(Parcel source) {
				Alert data = new Alert();
				AlertParcelUtil.readFromParcel(data, source);
				return data;
			}

			@Override
			public Alert[] newArray(int size) {
				return new Alert[size];
			}

		};

	}

	/**
	 * A piece of text plus an optional colour string.
	 */
	public static class TextSpec implements Parcelable, GsonSerializable {

		String text;

		String textColor;

		private TextSpec() {
		}

		public String getText() {
			return text;
		}

		public String getTextColor() {
			return textColor;
		}

		/**
		 * text is required, and getString throws when it is absent; textColor is read with
		 * optString, so a missing key does not make parsing fail.
		 */
		public static TextSpec fromJson(JSONObject jsonObject) throws JSONException {

			TextSpec textSpec = new TextSpec();
			textSpec.text = jsonObject.getString("text");
			textSpec.textColor = jsonObject.optString("textColor");
			return textSpec;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			TextSpecParcelUtil.writeToParcel(this, dest, flags);
		}

		@Override
		public String toString() {
			return "TextSpec{" +
					"text='" + text + '\'' +
					", textColor='" + textColor + '\'' +
					'}';
		}

		public static final Parcelable.Creator<TextSpec> CREATOR = new Parcelable.Creator<TextSpec>() {

			@Override
			public TextSpec createFromParcel(Parcel source) {
				TextSpec data = new TextSpec();
				TextSpecParcelUtil.readFromParcel(data, source);
				return data;
			}

			@Override
			public TextSpec[] newArray(int size) {
				return new TextSpec[size];
			}

		};

	}

}
