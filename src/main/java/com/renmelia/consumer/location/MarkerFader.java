/*
 * Fades a set of markers together, from 0 to 1 or from 1 to 0, over 200 ms with a ValueAnimator.
 * On each frame, a is called on every marker with the animated value. When a fade-out ends or is
 * cancelled, a() is called on every marker; a fade-in leaves the markers in place.
 */
package com.renmelia.consumer.location;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import com.google.android.gms.maps.model.Marker;

import java.util.Set;

public class MarkerFader {

    private Set<Marker> markers;
    private boolean       fadeIn;

    public MarkerFader(Set<Marker> markers, boolean fadeIn) {
        this.markers = markers;
        this.fadeIn = fadeIn;
    }

    public void fade() {
        // A null or empty set returns before any animator is built, so no listener runs.
        if (markers == null || markers.isEmpty()) {
            return;
        }

        ValueAnimator fadeAnimator;
        if (fadeIn) {
            fadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        } else {
            fadeAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        }

        fadeAnimator.setDuration(200);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                for (Marker marker : markers) {
                    // The animator was built with ofFloat, so the animated value is always a Float
                    // and the cast holds.
                    marker.a((Float) animation.getAnimatedValue());
                }
            }
        });
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onFadeOutComplete();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onFadeOutComplete();
            }
        });
        fadeAnimator.start();
    }

    private void onFadeOutComplete() {
        if (!fadeIn) {
            for (Marker marker : markers) {
                marker.a();
            }
        }
    }
}
