/*
 * Holds an optional credit id attached to a quote and moves it between JSON, a Parcel and
 * SharedPreferences. fromJson reads credits.usednext through the setter, which drops the literal
 * string "false". The preferences methods store, read and remove one key built from a caller-given
 * prefix. They call apply() only when asked, so with apply false the caller must commit the editor
 * itself.
 */
package com.renmelia.consumer.entities;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class QuoteContextData implements Parcelable {

    public static final Parcelable.Creator<QuoteContextData> CREATOR = new Parcelable.Creator<QuoteContextData>() {

        @Override
        public QuoteContextData createFromParcel(Parcel in) {
            return new QuoteContextData(in);
        }

        @Override
        public QuoteContextData[] newArray(int size) {
            return new QuoteContextData[size];
        }
    };

    private String applicableCreditId;

    public QuoteContextData() {
    }

    public QuoteContextData(Parcel in) {
        applicableCreditId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(applicableCreditId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * True only for a non-null, non-empty id; an id of "" counts as absent.
     */
    public boolean hasApplicableCreditId() {
        return !TextUtils.isEmpty(getApplicableCreditId());
    }

    public String getApplicableCreditId() {
        return applicableCreditId;
    }

    public void setApplicableCreditId(String applicableCreditId) {
        // The value "false" is ignored and leaves the previous id in place, while null is accepted
        // and clears it.
        if (!"false".equals(applicableCreditId)) {
            this.applicableCreditId = applicableCreditId;
        }
    }

    public static QuoteContextData fromJson(JSONObject jsonObject) {
        QuoteContextData quoteContextData = new QuoteContextData();
        // A null object, or one with no credits object, yields an instance whose id stays null.
        JSONObject creditsJSONObject = jsonObject == null ? null : jsonObject.optJSONObject("credits");
        if (creditsJSONObject != null) {
            quoteContextData.setApplicableCreditId(creditsJSONObject.optString(
                    "usednext", null));
        }
        return quoteContextData;
    }

    public void writeToPrefs(final String prefix, final SharedPreferences.Editor prefsEditor,
            final boolean apply) {

        prefsEditor.putString(prefix + "_QuoteContextData.applicable_credit_id",
                applicableCreditId);
        if (apply) {
            prefsEditor.apply();
        }
    }

    public static QuoteContextData readFromPrefs(final String prefix,
            final SharedPreferences prefs) {

        final QuoteContextData contextData = new QuoteContextData();
        // Assigns the field directly, bypassing the "false" filter in the setter. With prefix
        // "quote" the key is "quote_QuoteContextData.applicable_credit_id".
        contextData.applicableCreditId = prefs.getString(
                prefix + "_QuoteContextData.applicable_credit_id", null);
        return contextData;
    }

    public static void removeFromPrefs(final String prefix,
            final SharedPreferences.Editor prefsEditor, final boolean apply) {

        prefsEditor.remove(prefix + "_QuoteContextData.applicable_credit_id");
        if (apply) {
            prefsEditor.apply();
        }
    }

    @Override
    public String toString() {
        String output = "";
        output += "applicableCreditId: " + applicableCreditId;
        return output;
    }
}
