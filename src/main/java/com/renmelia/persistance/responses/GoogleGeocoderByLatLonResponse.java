/*
 * Reverse-geocodes a Google JSON result set into one merged address plus a failure flag,
 * parcelable for Android. fromJson scores every result with scoreResults and sorts the scores from
 * highest to lowest. It then merges the results into a single HailoGeocodeAddress in that order,
 * passing no filter for the top result and addressTypes for the rest. A query-limit status or a
 * parse error sets failed, while an empty result list gives an empty address that is not failed.
 * The parcel layout is the address, possibly null, followed by the failed flag as an int.
 */
package com.renmelia.persistance.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response implementation for geocoding by Lat, Lon using Google Maps.
 */
public class GoogleGeocoderByLatLonResponse implements GeocoderByLatLonResponse {

    private static final String tag = GoogleGeocoderByLatLonResponse.class.getSimpleName();

    /**
     * Filter list passed when merging every result after the highest-scored one.
     */
    private static final List<String> addressTypes = Arrays.asList("route", "point_of_interest", "premise", "street_number", "establishment");
    /**
     * One map holds two scales: location-type weights in the hundreds, applied to a result's
     * geometry, and small type weights added for each matching entry in its types. The location
     * weights differ by 100 and the type weights sum to 15 when each type appears once, so
     * geometry precision decides the order before types do.
     */
    private static final HashMap<String, Integer> weights = new HashMap<String, Integer>();
    static {
        weights.put("ROOFTOP", 400);
        weights.put("RANGE_INTERPOLATED", 300);
        weights.put("GEOMETRIC_CENTER", 200);
        weights.put("APPROXIMATE", 100);

        weights.put("route", 8);
        weights.put("administrative_area_level_3", 4);
        weights.put("street_address", 2);
        weights.put("postal_code", 1);
    }

    public static final Parcelable.Creator<GoogleGeocoderByLatLonResponse> CREATOR = new Parcelable.Creator<GoogleGeocoderByLatLonResponse>() {

        @Override
        public GoogleGeocoderByLatLonResponse createFromParcel(Parcel source) {
            return readResponse(source);
        }

        @Override
        public GoogleGeocoderByLatLonResponse[] newArray(int size) {
            return newResponseArray(size);
        }

        public GoogleGeocoderByLatLonResponse readResponse(Parcel source) {
            return new GoogleGeocoderByLatLonResponse(source);
        }

        public GoogleGeocoderByLatLonResponse[] newResponseArray(int size) {
            return new GoogleGeocoderByLatLonResponse[size];
        }

    };

    private HailoGeocodeAddress address;
    private boolean failed;

    private GoogleGeocoderByLatLonResponse() {
        failed = false;
    }

    private GoogleGeocoderByLatLonResponse(Parcel p) {
        failed = false;

        // Reads back in write order; a null address written by writeToParcel comes back as null.
        address = p.readParcelable(HailoGeocodeAddress.class.getClassLoader());
        failed = p.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(address, 0);
        dest.writeInt(failed ? 1 : 0);
    }

    /**
     * Builds an address by merging the geocoder results in order of their score.
     * 
     * @param jsonObject
     * @param highAccuracy whether postal code matches count towards the score
     * @return the parsed response
     */
    public static GoogleGeocoderByLatLonResponse fromJson(final JSONObject jsonObject, boolean highAccuracy) {
        GoogleGeocoderByLatLonResponse response = new GoogleGeocoderByLatLonResponse();

        // Query-limit responses skip parsing and leave the address null, unlike the zero-results
        // case below.
        if (response.isOverQueryLimit(jsonObject)) {
            response.failed = true;
            response.address = null;
        } else {
            try {
                // getJSONArray throws when "results" is missing, which lands in the catch below
                // with the address still null and failed set.
                JSONArray results = jsonObject.getJSONArray("results");

                if (results != null && results.length() > 0) {

                    ScoredResult[] scoredResults = new ScoredResult[results.length()];
                    // scoreResults fills every slot, one per result, and keeps each result's
                    // original index so the sorted array can still point back into results.
                    scoreResults(highAccuracy, results, scoredResults);

                    // Sorting uses ScoredResult's descending order; Arrays.sort on objects is
                    // stable, so results with equal scores keep the geocoder's original order.
                    Arrays.sort(scoredResults);

                    response.address = new HailoGeocodeAddress();

                    for (int i = 0; i < scoredResults.length; i++) {
                        // The highest-scored result is merged with a null filter, and each later
                        // result with the addressTypes list.
                        response.address.mergeFromGoogleJsonFiltered(results.getJSONObject(scoredResults[i].index), i == 0 ? null : addressTypes);
                    }

                    response.address.setSource("google");
                }
                else {
                    FileLogger.logInfo(tag, "Google address resolution had zero results. Returning empty address.");
                    response.address = new HailoGeocodeAddress();
                    response.failed = false;
                }
            }
            catch (JSONException e) {
                FileLogger.logErrorException(tag, "Error occurred while resolving address with Google...", e);
                // A failure during merging keeps whatever was already merged into the address
                // while marking the response failed.
                response.failed = true;
            }
        }

        return response;
    }

    /**
     * @param highAccuracy
     * @param results
     * @param scoredResults
     */
    private static void scoreResults(boolean highAccuracy, JSONArray results, ScoredResult[] scoredResults) {
        // Example: a ROOFTOP result typed street_address and postal_code scores 400 + 2 = 402, or
        // 403 when highAccuracy is set; a result without geometry typed only route scores 8.
        for (int i = 0; i < results.length(); i++) {
            scoredResults[i] = new ScoredResult();
            scoredResults[i].index = i;

            try {
                JSONObject result = results.getJSONObject(i);

                JSONObject geometry = result.optJSONObject("geometry");
                if (geometry != null) {
                    Integer geometryScore = weights.get(geometry.optString("location_type"));
                    if (geometryScore != null) {
                        scoredResults[i].score += geometryScore;
                    }
                }

                JSONArray types = result.getJSONArray("types");
                if (types != null) {
                    for (int t = 0; t < types.length(); t++) {
                        Integer typeScore = weights.get(types.optString(t));

                        // Postal code not so important
                        if (typeScore != null && (highAccuracy || typeScore.intValue() != 1)) {
                            // postal_code is the only type weighted 1, so without highAccuracy the
                            // weight-1 check drops exactly its contribution. Types with no entry
                            // in weights add nothing.
                            scoredResults[i].score += typeScore;
                        }
                    }
                }

            }
            catch (JSONException e) {
                FileLogger.logErrorException(tag, "Failed to parse Google address part", e);
                // A result that fails to parse, such as one lacking a types array, loses any
                // geometry score and drops to 0. It sorts toward the end but is still merged.
                scoredResults[i].score = 0;
            }
        }
    }

    /**
     * @return the address
     */
    public HailoGeocodeAddress getAddress() {
        return address;
    }

    /**
     * @return the failed
     */
    public boolean isFailed() {
        return failed;
    }

    /**
     * @return whether the response status reports the query limit was exceeded
     */
    private boolean isOverQueryLimit(JSONObject jsonObject) {
        String status = jsonObject.optString("status", "");
        // optString falls back to an empty string, so a missing status counts as within the limit.
        return status != null && status.equals("OVER_QUERY_LIMIT");
    }

    /**
     * Scored result with the original position from the geocoder.
     */
    private static class ScoredResult implements Comparable {
        int score;
        int index;

        @Override
        public int compareTo(Object arg0) {
            return compareScore((ScoredResult) arg0);
        }

        public int compareScore(ScoredResult otherScoredResult) {
            int otherScore = otherScoredResult.score;
            
            // Compares the other score against this one, which reverses the natural order so
            // higher scores sort first; with scores 402 and 8, the 402 entry comes first.
            return Integer.valueOf(otherScore).compareTo(score);
        }
    }
}
