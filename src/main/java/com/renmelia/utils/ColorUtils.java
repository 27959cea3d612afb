package com.renmelia.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * Helpers working on packed ARGB color ints.
 */
public class ColorUtils {

    /** Return the color-int with full alpha. */
    public static int makeOpaque(int color) {
        // Forces the alpha byte to 0xff and keeps RGB unchanged.
        return color | 0xff000000;
    }

    /** Return a color-int scale alpha. */
    public static int scaleAlpha(int color, float delta) {
        // delta is the fraction of alpha removed. For example, alpha 200 with delta 0.25 gives
        // 150, and delta 0 keeps alpha unchanged.
        final int newAlpha = (int)(Color.alpha(color) - (delta * Color.alpha(color)));
        return Color.argb(newAlpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** Return a color-int from 0.7 scaled down red, green, blue components. */
    public static int darker(int color) {
        return argbDarker(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** Return a color-int from alpha, 0.7x scaled down red, green, blue components. */
    public static int argbDarker(int alpha, int red, int green, int blue) {
        // Truncates toward zero, so 255 becomes 178 and 1 becomes 0.
        return Color.argb(alpha, (int) (red * 0.7), (int) (green * 0.7), (int) (blue * 0.7));
    }

    /** Return color as hex string. */
    public static String colorToHex(@NonNull Context context, @ColorRes int res, boolean withoutAlpha) {

        int color = context.getResources().getColor(res);
        String hex;
        if(withoutAlpha){
            // Masks off alpha and pads to six digits, so blue 0x0000ff yields "#0000ff".
            hex = String.format(Locale.US, "%06x", color & 0x00ffffff);
        } else {
            hex = String.format(Locale.US, "%08x", color);
        }
        return String.format(Locale.US, "#%s", hex);
    }
}
