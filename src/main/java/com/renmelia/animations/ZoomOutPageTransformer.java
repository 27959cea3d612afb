/*
 * Page transformer that shrinks and fades pages as they move away from the center, and hides pages
 * lying more than one page width off screen.
 */
package com.renmelia.animations;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;
    private static final float ALPHA_BASE = 1.0f - MIN_SCALE;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        if (position < -1.0f) {
            view.setAlpha(0.0f);
        } else if (position <= 1.0f) {
            // Scale drops with distance but stops at 0.85; at position 0.1 the scale is 0.9 and
            // the alpha is 0.5 + (0.05 / 0.15) * 0.5, about 0.67.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            if (position < 0) {
                view.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                view.setTranslationX(-horzMargin + vertMargin / 2);
            }
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
            view.setAlpha(MIN_ALPHA + (((scaleFactor - MIN_SCALE) / ALPHA_BASE) * MIN_ALPHA));
        } else {
            view.setAlpha(0.0f);
        }
    }
}
