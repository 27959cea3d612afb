/*
 * Builds one geocoded address from a place-details JSON reply and carries it across parcels after
 * the base response fields. parse reads the status through the base parseJson. Only for OK does it
 * fill the address from the "result" object, tag its source, put the place name in front and
 * record the place types.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlaceDetailsResponse extends BaseGoogleResponse {
	
	private static final String LOG_TAG = GooglePlaceDetailsResponse.class.getSimpleName();

	/**
	 * Stays null unless parse reached an OK reply that has a "result" object.
	 */
	private HailoGeocodeAddress address;

	private GooglePlaceDetailsResponse() {
		super();
	}
	
	private GooglePlaceDetailsResponse(Parcel in) {
		super(in);
		ClassLoader classloader = HailoGeocodeAddress.class.getClassLoader();
		address = in.readParcelable(classloader);
	}
	

	public static final Parcelable.Creator<GooglePlaceDetailsResponse> CREATOR = new Parcelable.Creator<GooglePlaceDetailsResponse>() {

		@Override
		public GooglePlaceDetailsResponse createFromParcel(Parcel in) {
			return new GooglePlaceDetailsResponse(in);
		}

		@Override
		public GooglePlaceDetailsResponse[] newArray(int size) {
			return new GooglePlaceDetailsResponse[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeParcelable(address, flags);
	}
	
	
	public static GooglePlaceDetailsResponse parse(String json) {
		GooglePlaceDetailsResponse response = new GooglePlaceDetailsResponse();
		if (json != null) {
			try {
				JSONObject jObj = new JSONObject(json);
				response.parseJson(jObj);
				if (response.status == Status.OK) {
					// A missing "result" throws here, before any address is created.
					JSONObject result = jObj.getJSONObject("result");
					response.address = new HailoGeocodeAddress();
					response.address.mergeFromGoogleJson(result);
					response.address.setSource("googlePlaces");
					String placeName = result.optString("name");
					// When the result has a name, it is stored as "place_name" and put in front of
					// the formatted address unless the address already starts with it: name "Cafe
					// X" with "1 High St" gives "Cafe X, 1 High St", and a null address gives
					// "Cafe X, ".
					if (!TextUtils.isEmpty(placeName)) {
						response.address.putField("place_name", placeName);
						String formattedAddress = response.address.getFormattedAddress();
						if (formattedAddress == null) {
							formattedAddress = "";
						}
						if (!formattedAddress.startsWith(placeName)) {
							response.address.setFormattedAddress(placeName + ", " + formattedAddress);
						}
					}
					
					JSONArray types = result.optJSONArray("types");
					response.address.setGooglePlaceTypesFromJson(types);

					response.setAvailable(false);
				} else {
					FileLogger.logWarn(LOG_TAG, "not ok status = " + response.status);
				}
			} catch (JSONException e) {
				//do nothing
			}
		}
		

		// After a JSONException, whatever was filled before it is kept and the response is still
		// returned.
		return response;
	}


	public HailoGeocodeAddress getAddress() {
		return address;
	}

}
