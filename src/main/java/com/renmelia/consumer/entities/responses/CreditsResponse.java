/*
 * Builds a Credits holder from the object at payload.credits of a response; fromJson creates the
 * instance through the private constructor and fills it through the setter.
 */
package com.renmelia.consumer.entities.responses;

import com.renmelia.consumer.entities.Credits;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditsResponse {

    private Credits credits;

    private CreditsResponse() { }

    public Credits getCredits() {
        return credits;
    }

    public void setCredits(Credits credits) {
        this.credits = credits;
    }

    public static CreditsResponse fromJson(JSONObject json) throws JSONException {
        CreditsResponse response = new CreditsResponse();
        // If either level is missing, a JSONException is thrown before any response is returned.
        JSONObject imageJson = json.getJSONObject("payload").getJSONObject("credits");
        response.setCredits(Credits.fromJson(imageJson));
        return response;
    }

}
