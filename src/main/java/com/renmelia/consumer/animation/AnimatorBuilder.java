/*
 * Collects named PropertyValuesHolder entries through chained calls and turns them into one
 * ValueAnimator that drives every collected property at once. The single update listener given to
 * create is attached to that animator. Each value is published under the name alpha, scale or
 * rotate, so the listener reads it back with getAnimatedValue and that name.
 */
package com.renmelia.consumer.animation;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

public class AnimatorBuilder {

    protected final List<PropertyValuesHolder> holders;
    protected final ValueAnimator.AnimatorUpdateListener updateListener;

    protected AnimatorBuilder(ValueAnimator.AnimatorUpdateListener updateListener) {
        this.updateListener = updateListener;

        this.holders = new ArrayList<PropertyValuesHolder>(4);
    }

    public static final AnimatorBuilder create(ValueAnimator.AnimatorUpdateListener updateListener) {
        return new AnimatorBuilder(updateListener);
    }

    public final AnimatorBuilder alpha(int... values) {
        holders.add(PropertyValuesHolder.ofInt("alpha", values));
        return this;
    }

    public final AnimatorBuilder scale(float... values) {
        holders.add(PropertyValuesHolder.ofFloat("scale", values));
        return this;
    }

    public final AnimatorBuilder rotate(float... values) {
        holders.add(PropertyValuesHolder.ofFloat("rotate", values));
        return this;
    }

    /**
     * Each call makes a new animator from the holders gathered so far, and the list is not
     * cleared, so a later build includes them too.
     */
    public final ValueAnimator build() {

        PropertyValuesHolder[] items = new PropertyValuesHolder[holders.size()];
        //noinspection SuspiciousToArrayCall
        final ValueAnimator va = ValueAnimator.ofPropertyValuesHolder(holders.toArray(items));

        // register callback listener on value update
        va.addUpdateListener(updateListener);

        return va;
    }
}
