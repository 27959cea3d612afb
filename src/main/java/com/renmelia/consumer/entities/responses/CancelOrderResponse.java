/*
 * Builds a cancellation reply that may carry a survey, read from the "survey2" object of the JSON
 * payload and tagged with the cancelled order's id. The survey is then moved through parcels as
 * one nested Parcelable.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.entities.SurveySpec;

import org.json.JSONObject;

public class CancelOrderResponse implements Parcelable {

	private SurveySpec survey;

	public CancelOrderResponse() {}

	private CancelOrderResponse(Parcel in) {
		survey = in.readParcelable(SurveySpec.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(survey, flags);
	}

	public static final Parcelable.Creator<CancelOrderResponse> CREATOR = new Parcelable.Creator<CancelOrderResponse>() {

		@Override
		public CancelOrderResponse createFromParcel(Parcel in) {
			return new CancelOrderResponse(in);
		}

		@Override
		public CancelOrderResponse[] newArray(int size) {
			return new CancelOrderResponse[size];
		}
	};

	public SurveySpec getSurvey() {
		return survey;
	}

	/**
	 * A missing response or a missing payload both pass null into SurveySpec.fromJson. The order
	 * id is set only when a survey came back, so a null survey leaves the result without a survey
	 * instead of failing.
	 */
	public static CancelOrderResponse fromJson(JSONObject response, String orderId) {
		JSONObject payload = response == null ? null : response.optJSONObject("payload");
		JSONObject surveyJson = payload == null ? null : payload.optJSONObject("survey2");

		CancelOrderResponse cancelOrderResponse = new CancelOrderResponse();
		cancelOrderResponse.survey = SurveySpec.fromJson(surveyJson);
		if (cancelOrderResponse.survey != null) {
			cancelOrderResponse.survey.setOrderId(orderId);
		}

		return cancelOrderResponse;
	}
}
