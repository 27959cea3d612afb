/*
 * Builds Volley image listeners that paint a view's background. A loaded bitmap is wrapped in a
 * CircleBitmapDrawable with a tint, a missing bitmap falls back to a default drawable, and a load
 * error shows an error drawable. Each result goes through ViewUtils.setBackgroundCompat, which
 * keeps the view's padding.
 */
package com.renmelia.consumer.utils;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.renmelia.ui.CircleBitmapDrawable;

public class ImageListeners {
    public static ImageLoader.ImageListener createImageListener(final View view,
                                                                  final Drawable defaultDrawable,
                                                                  final Drawable errorDrawable) {
        // Gray is the tint used when callers do not pick one.
        return createTintedImageListener(view, defaultDrawable, errorDrawable, Color.GRAY);
    }

    public static ImageLoader.ImageListener createTintedImageListener(final View view,
                                                                        final Drawable defaultDrawable,
                                                                        final Drawable errorDrawable,
                                                                        final int tint) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley can call this with a null bitmap, for example at once on a cache miss, so
                // the default drawable shows until a later call delivers the bitmap.
                Drawable picture = defaultDrawable;
                if (response.getBitmap() != null) {
                    picture = new CircleBitmapDrawable(response.getBitmap(), tint, 1);
                }

                ViewUtils.setBackgroundCompat(view, picture);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ViewUtils.setBackgroundCompat(view, errorDrawable);
            }
        };
    }
}
