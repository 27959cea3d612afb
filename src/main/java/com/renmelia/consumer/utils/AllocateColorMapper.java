/*
 * Maps a car-icon drawable resource id to a color read from the app resources, so each icon style
 * gets its own allocation color.
 */
package com.renmelia.consumer.utils;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;

import com.renmelia.consumer.R;

public final class AllocateColorMapper {

    @ColorInt
    public static int getAllocateColor(final Context context, @DrawableRes final int iconCarType) {
        // Stays 0 when the context is null or the id is negative; callers get 0 rather than a
        // resolved color in those cases.
        int result = 0;
        if (context != null && iconCarType >= 0) {
            final Resources resources = context.getResources();
            switch (iconCarType) {
                case R.drawable.icon_circle_car_black_on_white:
                    result = resources.getColor(R.color.allocate_gray);
                    break;
                case R.drawable.icon_circle_car_white_on_black:
                    result = resources.getColor(R.color.allocate_black);
                    break;
                case R.drawable.icon_circle_car_white_on_blue:
                    result = resources.getColor(R.color.allocate_blue);
                    break;
                // Both taxi icons share the yellow color.
                case R.drawable.icon_circle_taxi:
                case R.drawable.icon_circle_taxi_lon:
                    result = resources.getColor(R.color.allocate_yellow);
                    break;
                // Any other non-negative id falls back to pink, including drawables unrelated to
                // cars.
                default:
                    result = resources.getColor(R.color.allocate_pink);
            }
        }
        return result;
    }



}
