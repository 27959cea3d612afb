/*
 * Parses a Places search JSON reply into a list of place items, each with an id, a name and an
 * address built from coordinates plus the vicinity or formatted address. parse reads the status
 * through the base parseJson and walks "results" only when it is OK; other statuses are logged.
 * The parcel gets the base fields first and the typed list after, matching the parcel constructor.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.persistence.HailoPlaceItem;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlacesResponse extends BaseGoogleResponse {
	
	private static final String LOG_TAG = GooglePlacesResponse.class.getSimpleName();

	private List<HailoPlaceItem> places = new ArrayList<HailoPlaceItem>(20);

	private GooglePlacesResponse() {
		super();
	}
	
	
	// parcelable stuff
	private GooglePlacesResponse(Parcel in) {
		super(in);
		this.places = in.createTypedArrayList(HailoPlaceItem.CREATOR);
	}
	

	public static final Parcelable.Creator<GooglePlacesResponse> CREATOR = new Parcelable.Creator<GooglePlacesResponse>() {

		@Override
		public GooglePlacesResponse createFromParcel(Parcel in) {
			return new GooglePlacesResponse(in);
		}

		@Override
		public GooglePlacesResponse[] newArray(int size) {
			return new GooglePlacesResponse[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeTypedList(places);
	}
	
	
	public static GooglePlacesResponse parse(String json) {
		GooglePlacesResponse response = new GooglePlacesResponse();
		if (json != null) {
			try {
				JSONObject jObj = new JSONObject(json);
				response.parseJson(jObj);
				if (response.status == Status.OK) {
					response.setAvailable(false);
					
					JSONArray resArray = jObj.getJSONArray("results");
					for (int i = 0; i < resArray.length(); i++) {
						try {
							JSONObject entry = resArray.getJSONObject(i);
							
							// A missing "geometry", "location", "lat" or "lng" throws
							// JSONException, which drops just this entry.
							JSONObject geometry = (JSONObject) entry.get("geometry");
							JSONObject location = (JSONObject) geometry.get("location");
							double latitude = location.getDouble("lat");
							double longitude = location.getDouble("lng");
							
							String placeId = entry.optString("place_id");
							String placeName = entry.optString("name");
							String vicinity = entry.optString("vicinity");
							String formattedAddress = entry.optString("formatted_address");
							// An entry is kept only when it has a non-empty name and at least one
							// of vicinity or formatted address; vicinity wins when both are
							// present.
							if (placeName.length() > 0 && (vicinity.length() > 0 || formattedAddress.length() > 0)) {
								
								HailoGeocodeAddress a = new HailoGeocodeAddress(
										vicinity.length() > 0 ? vicinity : formattedAddress,
										latitude, longitude);
								a.putField("place_name", placeName);
								a.setSource("googlePlacesSearch");
								
								String faddr = a.getFormattedAddress();
								if (faddr == null) {
									faddr = "";
								}
								// Puts the name in front unless the address already begins with
								// it: "Cafe X" with vicinity "1 High St" becomes "Cafe X, 1 High
								// St".
								if (!faddr.startsWith(placeName)) {
									a.setFormattedAddress(placeName + ", " + faddr);
								}
								
								// placeId comes from optString with no fallback, so a missing
								// "place_id" gives an empty string here.
								response.places.add(new HailoPlaceItem(placeId, placeName, a));
							}
						} catch (JSONException e) {
							//continue will the next entry
						}
					}
					
				} else {
					FileLogger.logWarn(LOG_TAG, "not ok status = " + response.status);
				}
			} catch (JSONException e) {
				// On a JSONException outside a single entry, such as unparsable text or no
				// "results" array, the flag passed is true only when no place was added first.
				response.setAvailable(response.places.isEmpty());
			}
		}
		

		return response;
	}


	public List<HailoPlaceItem> getPlaces() {
		return places;
	}

}
