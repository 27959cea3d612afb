/*
 * Maps service-type strings to a category number, formats the convenience-fee text from a charging
 * policy with the city's price settings, and copies key/value pairs from a JSON array into a
 * Bundle.
 */
package com.renmelia.consumer.utils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.entities.Checkin;

import org.json.JSONArray;
import org.json.JSONObject;

public class PolicyUtils {

    /**
     * "COFFEE" gives 2; "TAXI", null and any other value give 1.
     */
    public static int getServiceCategory(String serviceType) {
        if (!"TAXI".equals(serviceType)) {
            if ("COFFEE".equals(serviceType)) {
                return 2;
            }
        }
        return 1;
    }

    public static String getConvenienceFeeText(Context context, Checkin.ChargingPolicy policy, CityConfig cityConfig) {
        String convenienceText = "";
        // A null policy gives an empty string. Otherwise the first positive fee wins, in the order
        // fixed, percentage, capped; if none is positive the zero-fee text is used.
        if (policy != null) {
            if (policy.getFixedFee() > 0) {
                // Fixed and capped fees are divided by the city's scale before formatting with two
                // decimals; cityConfig is read only in these two branches.
                convenienceText = context.getString(R.string.convenience_fee,
                        PriceFormatter.formatDecimalSmart(policy.getFixedFee() / cityConfig.getScale(), cityConfig, 2));
            } else if (policy.getPercentageFee() > 0) {
                convenienceText = context.getString(R.string.convenience_fee, policy.getPercentageFee() + "%");
            } else if (policy.getCappedFee() > 0) {
                convenienceText = context.getString(R.string.convenience_fee,
                        PriceFormatter.formatDecimalSmart(policy.getCappedFee() / cityConfig.getScale(), cityConfig, 2));
            } else {
                convenienceText = context.getString(R.string.convenience_fee_zero);
            }
        }
        return convenienceText;
    }

    /**
     * Adds extras to a bundle from json in the following format;
     * [{"key":"key1","value":"value1"},{"key":"key3","value":"value4"}]
     *
     * @param bundle The bundle to add extras to
     * @param extras The json array containing the extras.
     */
    public static void addExtrasFromJson(Bundle bundle, JSONArray extras) {

        if (extras != null) {
            for (int i = 0; i < extras.length(); i++) {
                // Entries that are not JSON objects are skipped, and optString yields "" for a
                // missing key or value, so such pairs fail the emptiness check. A repeated key
                // overwrites the earlier value in the Bundle.
                JSONObject extra = extras.optJSONObject(i);
                if (extra != null) {
                    String key = extra.optString("key");
                    String value = extra.optString("value");
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        bundle.putString(key, value);
                    }
                }
            }
        }
    }

}
