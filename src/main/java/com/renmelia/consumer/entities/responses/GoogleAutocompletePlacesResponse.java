/*
 * Turns a Places autocomplete JSON reply into a list of predictions, each with its description,
 * place id, first matched span and term spans. parse first lets the base class read the status
 * through parseJson, and it reads "predictions" only when that status is OK. Other statuses are
 * logged. The base fields go into the parcel before the result list, and the parcel constructor
 * reads them back in that same order.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.persistence.GoogleAutocompleteResult;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAutocompletePlacesResponse extends BaseGoogleResponse {
	
	private static final String LOG_TAG = GoogleAutocompletePlacesResponse.class.getSimpleName();

	/**
	 * Filled only by parse; it stays empty when the input is null or malformed, or when the status
	 * is not OK.
	 */
	private List<GoogleAutocompleteResult> results = new ArrayList<GoogleAutocompleteResult>(20);

	private GoogleAutocompletePlacesResponse() {
		super();
	}
	
	
	// parcelable stuff
	private GoogleAutocompletePlacesResponse(Parcel in) {
		super(in);
		this.results = in.createTypedArrayList(GoogleAutocompleteResult.CREATOR);
	}
	

	public static final Parcelable.Creator<GoogleAutocompletePlacesResponse> CREATOR = new Parcelable.Creator<GoogleAutocompletePlacesResponse>() {

		@Override
		public GoogleAutocompletePlacesResponse createFromParcel(Parcel in) {
			return new GoogleAutocompletePlacesResponse(in);
		}

		@Override
		public GoogleAutocompletePlacesResponse[] newArray(int size) {
			return new GoogleAutocompletePlacesResponse[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeTypedList(results);
	}
	
	
	public static GoogleAutocompletePlacesResponse parse(String json) {
		GoogleAutocompletePlacesResponse response = new GoogleAutocompletePlacesResponse();
		if (json != null) {
			try {
				JSONObject jObj = new JSONObject(json);
				response.parseJson(jObj);
				if (response.status == Status.OK) {
					response.setAvailable(false);
					
					JSONArray predictions = jObj.getJSONArray("predictions");
					for (int i = 0; i < predictions.length(); i++) {
						try {
							// A malformed prediction throws inside this inner try, so only that
							// entry is lost and the loop goes on with the next one.
							JSONObject entry = predictions.getJSONObject(i);
							
							String description = entry.optString("description");
							// The null fallback leaves placeId null when "place_id" is absent,
							// unlike description, which becomes an empty string.
							String placeId = entry.optString("place_id", null);
							
							// Predictions with an empty or missing description are skipped.
							if (description.length() > 0) {
								int matchOffset = 0;
								int matchLength = 0;
								JSONArray matches = entry.optJSONArray("matched_substrings");
								// Only the first matched substring is kept; with none, offset and
								// length both stay 0.
								if (matches != null && matches.length() > 0) {
									JSONObject mobj = matches.getJSONObject(0);
									matchOffset = mobj.optInt("offset");
									matchLength = mobj.optInt("length");
								}
								GoogleAutocompleteResult r = new GoogleAutocompleteResult(
										description,
										placeId,
										matchOffset, matchLength);
								
								//add terms
								JSONArray terms = entry.optJSONArray("terms");
								if (terms != null) {
									// Each term is stored as its offset plus the length of its
									// value: for "Main St, London" with terms "Main St" at 0 and
									// "London" at 9, this records (0, 7) and (9, 6).
									for (int j = 0; j < terms.length(); j++) {
										JSONObject tobj = terms.getJSONObject(j);
										int o = tobj.optInt("offset");
										String v = tobj.optString("value");
										r.addTerm(o, v.length());
									}
								}
								
								response.results.add(r);
							}
						} catch (JSONException e) {
							//continue will the next entry
						}
					}
					
				} else {
					FileLogger.logWarn(LOG_TAG, "not ok status = " + response.status);
				}
			} catch (JSONException e) {
				// Reached on a JSONException outside a single entry, such as text that is not JSON
				// or a missing "predictions" array; the flag passed is true only if no result had
				// been added before the failure.
				response.setAvailable(response.results.isEmpty());
			}
		}
		

		return response;
	}


	public List<GoogleAutocompleteResult> getResults() {
		return results;
	}

}
