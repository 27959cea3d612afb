package com.renmelia.consumer.utils;

import android.view.animation.Animation;

/**
 * An AnimationListener for callers that only act when the animation ends. Overrides may call
 * super.onAnimationEnd, which does nothing.
 */
public abstract class AnimationEndListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }
}
