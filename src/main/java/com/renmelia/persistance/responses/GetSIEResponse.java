/*
 * Turns a JSON payload of SIE entries into a list of SIEConfig objects and carries that list
 * across Android parcels. fromJson walks each payload entry that has a DNSRecords array, copies
 * its descriptive fields and picks endpoints out of the records by shortName. It keeps the config
 * only if a secure API endpoint was found. Parceling is passed both ways to
 * GetSIEResponseParcelHelper, which writes and reads the configs field directly, so the list may
 * come back null after a round trip.
 */
package com.renmelia.persistance.responses;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renmelia.entities.SIEConfig;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response holding the SIE configurations parsed from the DNS records
 * encoded in the response payload.
 */
public class GetSIEResponse implements Parcelable
{
    private static String tag = GetSIEResponse.class.getSimpleName();

    /**
     * Builds an empty instance first and lets the helper fill configs from the parcel.
     */
    public static final Parcelable.Creator<GetSIEResponse> CREATOR = new Parcelable.Creator<GetSIEResponse>()
    {

        @Override
        public GetSIEResponse createFromParcel(Parcel source)
        {
            GetSIEResponse instance = new GetSIEResponse();

            GetSIEResponseParcelHelper.readResponse(instance, source);

            return instance;
        }

        @Override
        public GetSIEResponse[] newArray(int size)
        {
            return new GetSIEResponse[size];
        }

    };

    /**
     * Package-private so the parcel helper can replace it; it is null only after reading a parcel
     * whose flag byte was not 1.
     */
    List<SIEConfig> configs;

    public GetSIEResponse()
    {
        configs = new ArrayList<SIEConfig>();
    }

    /**
     * Deserialize the response
     * 
     * @param responseObject
     * @return the parsed response, or null if it could not be parsed
     */
    public static GetSIEResponse fromJson(JSONObject responseObject)
    {
        // Stays null when the input object or its payload array is absent, so callers must check
        // for null.
        GetSIEResponse response = null;
        if (responseObject != null)
        {
            JSONArray payload = responseObject.optJSONArray("payload");
            if (payload != null)
            {
                response = new GetSIEResponse();
                try
                {

                    for (int i = 0; i < payload.length(); i++)
                    {
                        // Entries without a DNSRecords key are skipped without failing the whole
                        // parse.
                        JSONObject sie = (JSONObject) payload.get(i);

                        SIEConfig config;

                        if (sie.has("DNSRecords"))
                        {
                            config = new SIEConfig();
                            // optString yields an empty string for missing descriptive fields
                            // instead of throwing.
                            config.setDescription(sie.optString("description"));
                            config.setName(sie.optString("name"));
                            config.setOwner(sie.optString("owner"));
                            config.setStatus(sie.optString("status"));

                            JSONArray dnsRecords = sie.getJSONArray("DNSRecords");
                            for (int r = 0; r < dnsRecords.length(); r++)
                            {
                                JSONObject dnsRecord = dnsRecords.getJSONObject(r);
                                String shortName = dnsRecord.optString("shortName");
                                // Picks the endpoint by shortName: for an endpoint "e", secure-api
                                // and api become "e/v1" while hms stays "e". A later record with
                                // the same shortName overwrites an earlier one, and records with
                                // other names are ignored.
                                if ("secure-api".equals(shortName))
                                {
                                    // getString throws when the record lacks an endpoint, which
                                    // abandons the entire response, not just this record.
                                    config.setSecureApiEndpoint(dnsRecord.getString("endpoint") + "/v1");
                                } else
                                {
                                    if ("hms".equals(shortName))
                                    {
                                        config.setHmsEndpoint(dnsRecord.getString("endpoint"));
                                    }
                                    if ("api".equals(shortName))
                                    {
                                        config.setApiEndpoint(dnsRecord.getString("endpoint") + "/v1");
                                    }
                                }
                            }

                            // A config with no secure-api record, or an empty one, is dropped even
                            // if it has api or hms endpoints.
                            if (!TextUtils.isEmpty(config.getSecureApiEndpoint()))
                            {
                                response.configs.add(config);
                            }
                        }
                    }
                }
                catch (JSONException e)
                {

                    FileLogger.logDebugException(tag, "Failed to parse the response", e);
                    // Discards configs parsed before the error, so a single malformed record
                    // yields null for the whole payload.
                    response = null;
                }
            }
        }

        return response;
    }

    /**
     * @return the configs
     */
    public List<SIEConfig> getConfigs()
    {
        // Returns the stored list itself, so changes made by the caller affect this response.
        return configs;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        GetSIEResponseParcelHelper.writeResponse(this, dest, flags);
    }

}
