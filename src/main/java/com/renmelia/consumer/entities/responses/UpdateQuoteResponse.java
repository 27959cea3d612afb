/*
 * Pairs a quote id supplied by the caller with the job id read from a quote JSON object, and
 * parcels both strings. fromJson returns null when no quote object is given; otherwise it requires
 * the "job" field.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateQuoteResponse implements Parcelable {

    private String jobId;
    private final String quoteId;

    private UpdateQuoteResponse(@NonNull String quoteId) {
        this.quoteId = quoteId;
    }

    private UpdateQuoteResponse(Parcel in) {
        // Reads quoteId before jobId to match the order in writeToParcel; quoteId is final, so it
        // can only be set in a constructor.
        quoteId = in.readString();
        jobId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(quoteId);
        dest.writeString(jobId);
    }

    public static final Parcelable.Creator<UpdateQuoteResponse> CREATOR = new Parcelable.Creator<UpdateQuoteResponse>() {
        @Override
        public UpdateQuoteResponse createFromParcel(Parcel in) {
            return new UpdateQuoteResponse(in);
        }

        @Override
        public UpdateQuoteResponse[] newArray(int size) {
            return new UpdateQuoteResponse[size];
        }
    };

    public String getQuoteId() {
        return quoteId;
    }

    public String getJobId() {
        return jobId;
    }

    public static UpdateQuoteResponse fromJson(@NonNull String quoteId, JSONObject JSONQuote)
            throws JSONException {
        // A null quote object yields null rather than an instance, so callers must check the
        // result.
        if (JSONQuote == null) {
            return null;
        } else {
            final UpdateQuoteResponse response = new UpdateQuoteResponse(quoteId);
            // getString throws JSONException if "job" is missing.
            response.jobId = JSONQuote.getString("job");
            return response;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
