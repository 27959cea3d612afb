/*
 * Opens WebviewActivity on a given page, passing the URL and a title string-resource id as intent
 * extras. Each method returns without doing anything when its context, config or URL is missing.
 */
package com.renmelia.consumer.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.WebviewActivity;
import com.renmelia.consumer.cities.CityConfig;

public class WebviewLauncher {

    /**
     * The title extra is an int resource id, so the receiving activity must read it as an int, not
     * a string.
     */
    public static void openPricingWebview(Context context, CityConfig cityConfig) {
        if (context == null || cityConfig == null)
            return;

        // The city code is lowercased into the pricing path, so a code of LON yields the path
        // segment lon.
        context.startActivity(
                new Intent(context, WebviewActivity.class)
                        .putExtra("extra_key_url",
                                String.format("https://www.cabservice.example/locations/%s/pricing/webview/", cityConfig.getCityCode().toLowerCase()))
                        .putExtra("extra_key_activity_title", R.string.vehicle_info));
    }

    public static void openCancellationPolicy(Context context, CityConfig cityConfig) {
        if (context == null || cityConfig == null)
            return;

        // The link is passed as given; only the config, not the link, is checked for null.
        context.startActivity(
                new Intent(context, WebviewActivity.class)
                        .putExtra("extra_key_url",
                                cityConfig.getCancellationPolicyLink())
                        .putExtra("extra_key_activity_title", R.string.cancellation_policy));
    }

    public static void openWebPage(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url))
            return;

        // The title is always the get_directions string, whatever page the URL points to.
        context.startActivity(
                new Intent(context, WebviewActivity.class)
                        .putExtra("extra_key_url", url)
                        .putExtra("extra_key_activity_title", R.string.get_directions));
    }
}
