package com.renmelia.consumer.utils;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.renmelia.consumer.R;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.dialogs.GenericDialogFragment.ButtonSpec.ButtonSpecBuilder;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.GsonSerializable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Debug display helpers: a color per address source and a colored legend of those sources.
 */
public class DebugUtils {

    public static enum DebugVisibility implements GsonSerializable {
        NONE,
        QA_BUILD,
        BETA_BUILD,
    }

    public static enum DebugCategory implements GsonSerializable {
        NONE,
        MAIN,
        PROJECT_A,
        PRICING,
        EXPERIMENTS,
        PWH,
        IAM,
        SOCIAL_SIGNIN,
        CONCUR,
        PREBOOK,
        H4B,
        GEOCODING_ADDRESSES,
    }

    /**
     * LinkedHashMap keeps insertion order, so the legend lists sources in the order they are put
     * below.
     */
    private static final Map<String, Integer> colorsBySource = new LinkedHashMap<String, Integer>();

    static {
        colorsBySource.put("google", R.color.hailo_leaf_a);
        colorsBySource.put("hailo", R.color.hailo_yellow_a);
        colorsBySource.put("osm", R.color.hailo_orange_a);
        colorsBySource.put("platformGoogle", R.color.hailo_blue_a);
        colorsBySource.put("googlePlaces", R.color.hailo_mint_a);
        colorsBySource.put("googlePlacesSearch", R.color.hailo_lavender_a);
    }

    /**
     * @param address The address.
     * @param color The default color resource.
     * @return The color resource for this address source.
     */
    @ColorRes
    public static int colorForAddress(@NonNull HailoGeocodeAddress address, @ColorRes int color) {
        return colorForSource(address.getSource(), color);
    }

    /**
     * @param source The address source.
     * @param color The default color resource.
     * @return The color resource for the given address source.
     */
    @ColorRes
    public static int colorForSource(String source, @ColorRes int color) {
        // An unknown or null source falls back to the given color.
        if (colorsBySource.containsKey(source)) {
            // Unboxing cannot hit null, because every stored value is a color resource int.
            return colorsBySource.get(source);
        }
        return color;
    }

    /**
     * Creates a colored legend of the address sources, each label followed by sourceSuffix.
     * @param context the context to create the legend for
     * @param sourceSuffix the suffix added to all the colored labels
     */
    public static CharSequence buildLegend(Context context, String sourceSuffix) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (String key: colorsBySource.keySet()) {
            final int color = colorsBySource.get(key);
            sb.append(key).append(sourceSuffix);
            // The span covers only the key, not the suffix. A key of "osm" with suffix ", " colors
            // just those 3 characters.
            sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(color)),
                    sb.length() - key.length() - sourceSuffix.length(), sb.length() - sourceSuffix.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /**
     * Shows a plain dialog: title, body and one button.
     */
    public static void showTestDialogs(FragmentActivity activity) {
        DialogUtils.showDialog(activity, GenericDialogFragment.newInstance("Test dialog",
                "A title, a body and an OK button.", null));
    }

    /**
     * Shows a dialog with every part filled in: top colour and image, title, body and two
     * vertical buttons.
     */
    public static void showShowOffDialogs(FragmentActivity activity) {
        DialogUtils.showDialog(activity, new GenericDialogFragment.Builder()
                .setTopBackgroundColor(R.color.hailo_blue_e)
                .setTopImage(R.drawable.img_card_secure)
                .setTitleRes(R.string.fully_secure)
                .setBodyRes(R.string.your_card_details_are)
                .addVerticalButton(new ButtonSpecBuilder().setTextRes(R.string.ok).build())
                .addVerticalButton(new ButtonSpecBuilder().setTextRes(R.string.cancel).build())
                .build());
    }

    public static void attachDebug(FragmentActivity activity) {
        // No op
    }

    public static void detachDebug(FragmentActivity activity) {
        // No op
    }
}
