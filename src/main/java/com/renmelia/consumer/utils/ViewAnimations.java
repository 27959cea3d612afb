/*
 * Builds and starts view animations: width and height resize animations driven through layout
 * params, alpha fades and vertical slides that set visibility at their start or end, and
 * ViewExpandBuilder, which grows a view from zero to its measured size. The plain fade and slide
 * entry points read the state of any running animation through currentAlpha or
 * currentTranslationRatio and pass it as the start value to the matching *From method, so an
 * interrupted animation continues from where it is. Each *From method calls resetAnimation before
 * starting, so the previous animation and its listener are detached first.
 */
package com.renmelia.consumer.utils;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class ViewAnimations extends com.e.a.a.a.a_2 {

    /**
     * @param view View to resize
     * @param target Target width
     * @return Animation to resize view, don't forget to call
     *  {@link android.view.animation.Animation#setDuration(long)} manually
     */
    public static Animation createWidthAnimation(final View view, int target) {
        // A non-positive target falls back to the current measured width; for example, a target of
        // 0 on a view measured at 240 px animates to 240.
        final int targetWidth = target > 0 ? target : view.getMeasuredWidth();
        return new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Width grows linearly with interpolated time, truncated to int: with a 240 px
                // target, 0.5 gives 120 px. requestLayout makes each new width take effect on that
                // frame.
                view.getLayoutParams().width = (int) (targetWidth * interpolatedTime);
                view.requestLayout();
            }

            // Tells the animation framework that this animation changes the view's bounds.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
    }

    /**
     * @param view View to resize
     * @param target Target height
     * @return Animation to resize view, don't forget to call
     *  {@link android.view.animation.Animation#setDuration(long)} manually
     */
    public static Animation createHeightAnimation(final View view, int target) {
        // A non-positive target falls back to the current measured height.
        final int targetHeight = target > 0 ? target : view.getMeasuredHeight();
        return new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height scales from 0 to targetHeight in the same way as the width animation; for
                // example, 0.25 of 180 px gives 45 px.
                view.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
    }

    /**
     * The listener is cleared before cancel, so the caller's callbacks from the old animation are
     * not notified of its cancellation. reset and clearAnimation then detach it from the view.
     */
    public static void resetAnimation(final View view) {
        Animation anim = view.getAnimation();
        if (anim != null) {
            anim.setAnimationListener(null);
            anim.cancel();
            anim.reset();
        }
        view.clearAnimation();
    }

    /**
     * fadeIn finish state is visible = true; alpha = 1;
     */
    public static void fadeIn(final View view, int duration, boolean forceExecution,
                              final Animation.AnimationListener listener) {

        // Starts from the alpha of a running animation, or 0 if there is none; a fade-in that
        // interrupts a fade-out at alpha 0.4 continues from 0.4.
        float start = currentAlpha(view, 0f);
        fadeInFrom(view, duration, forceExecution, listener, start);
    }

    public static void fadeInFromStart(final View view, int duration, boolean forceExecution,
                                       final Animation.AnimationListener listener) {

        fadeInFrom(view, duration, forceExecution, listener, 0f);
    }

    public static void fadeInFrom(final View view, int duration, boolean forceExecution,
                              final Animation.AnimationListener listener, float start) {

        if (view == null) {
            return;
        }
        // An already visible view is left untouched unless forceExecution is set.
        if (view.getVisibility() != View.VISIBLE || forceExecution) {

            resetAnimation(view);

            // The view stays INVISIBLE until onAnimationStart sets it VISIBLE, so it appears only
            // once the alpha animation is being applied.
            view.setVisibility(View.INVISIBLE);
            Animation anim = new AlphaAnimation(start, 1.0f);
            anim.setDuration(duration);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    view.setVisibility(View.VISIBLE);

                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationRepeat(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                }
            });

            view.startAnimation(anim);
        }
    }

    /**
     * fadeOut finish state is visible = false; (view is GONE if hideOnFinish)
     */
    public static void fadeOut(final View view, int duration, boolean hideOnFinish, boolean forceExecution,
                      final Animation.AnimationListener listener) {

        // Starts from the alpha of a running animation, or 1 if there is none.
        float start = currentAlpha(view, 1f);
        fadeOutFrom(view, duration, hideOnFinish, forceExecution, listener, start);
    }

    public static void fadeOutFull(final View view, int duration, boolean hideOnFinish, boolean forceExecution,
                               final Animation.AnimationListener listener) {

        fadeOutFrom(view, duration, hideOnFinish, forceExecution, listener, 1.0f);
    }

    public static void fadeOutFrom(final View view, int duration, boolean hideOnFinish, boolean forceExecution,
                               final Animation.AnimationListener listener, float start) {
        if (view == null) {
            return;
        }

        // Runs only on a visible view unless forced.
        if (view.getVisibility() == View.VISIBLE || forceExecution) {

            resetAnimation(view);

            view.setVisibility(View.INVISIBLE);
            Animation anim = new AlphaAnimation(start, 0.0f);
            anim.setDuration(duration);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationRepeat(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE also removes the view from layout; without hideOnFinish it ends
                    // INVISIBLE.
                    if (hideOnFinish) {
                        view.setVisibility(View.GONE);
                    }
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                }
            });

            view.startAnimation(anim);
        }
    }

    public static void slideDown(final View view, int duration, boolean hideOnFinish, boolean forceExecution,
                                 final Animation.AnimationListener listener) {
        // The ratio is the fraction of the view's height already travelled downward, 0 when
        // nothing is running.
        float currentValue = currentTranslationRatio(view, 0f);
        // Duration is scaled by the remaining distance, floored at 10% and truncated to int: 400
        // ms at ratio 0.25 gives 300 ms, and at ratio 0.95 gives 40 ms.
        duration *= Math.max(0.1f, 1.0f - currentValue); // about time to move (starting from current position)
        slideDownFrom(view, duration, hideOnFinish, forceExecution, listener, currentValue);
    }

    public static void slideDownFromTop(final View view, int duration, boolean hideOnFinish, boolean forceExecution,
                                        final Animation.AnimationListener listener) {

        slideDownFrom(view, duration, hideOnFinish, forceExecution, listener, 0f);
    }

    public static void slideDownFrom(final View view, int duration, boolean hideOnFinish, boolean forceExecution,
                                     final Animation.AnimationListener listener, float fromY) {
        if (view == null) {
            return;
        }

        if (view.getVisibility() == View.VISIBLE || forceExecution) {

            resetAnimation(view);

            view.setVisibility(View.INVISIBLE);
            // Y moves from fromY view heights to one full view height below the resting position,
            // because RELATIVE_TO_SELF measures in the view's own height; X stays at 0. The
            // accelerate interpolator starts slowly and speeds up.
            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, 1.0f);
            anim.setDuration(duration);
            anim.setInterpolator(new AccelerateInterpolator());

            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationRepeat(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (hideOnFinish) {
                        view.setVisibility(View.GONE);
                    }
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                }
            });

            view.startAnimation(anim);
        }
    }

    public static void slideUp(final View view, int duration, boolean forceExecution,
                                 final Animation.AnimationListener listener) {

        // The ratio is the remaining offset below the resting position, 1 when nothing is running.
        float currentValue = currentTranslationRatio(view, 1f);
        // Duration is proportional to the distance still to travel, floored at 10%: 400 ms at
        // ratio 0.5 gives 200 ms.
        duration *= Math.max(0.1f, currentValue); // about time to move (starting from current position)

        slideUpFrom(view, duration, forceExecution, listener, currentValue);
    }

    public static void slideUpFromTop(final View view, int duration, boolean forceExecution,
                               final Animation.AnimationListener listener) {
        // Always starts one full view height below the resting position, whatever the current
        // state.
        slideUpFrom(view, duration, forceExecution, listener, 1f);
    }

    public static void slideUpFrom(final View view, int duration, boolean forceExecution,
                               final Animation.AnimationListener listener, final float fromY) {
        if (view == null) {
            return;
        }
        // A visible view is skipped unless forced, as with fade-in.
        if (view.getVisibility() != View.VISIBLE || forceExecution) {

            resetAnimation(view);

            view.setVisibility(View.INVISIBLE);
            // Moves from fromY view heights below back to the resting position; the decelerate
            // interpolator slows the motion near the end.
            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, 0.0f);
            anim.setDuration(duration);
            anim.setInterpolator(new DecelerateInterpolator());

            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    view.setVisibility(View.VISIBLE);

                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationRepeat(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                }
            });

            view.startAnimation(anim);
        }
    }

    /**
     * Returns def when there is no animation, when getTransformation reports that the animation is
     * no longer running, or when any exception is thrown.
     */
    public static float currentAlpha(View view, float def) {
        float start = def;
        try {
            final Animation anim = view.getAnimation();
            if (anim != null) {
                Transformation trans = new Transformation();
                // Samples the animation on the animation clock into a fresh Transformation,
                // leaving the view's own transformation alone.
                boolean res = anim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), trans);
                if (res) {
                    start = trans.getAlpha();
                }
            }
        }
        catch (Exception e) { /* do nothing */ }
        return start;
    }

    /**
     * Returns def under the same conditions as currentAlpha.
     */
    public static float currentTranslationRatio (View view, float def) {
        float currentRatio = def;
        try {
            final Animation anim = view.getAnimation();
            if (anim != null) {
                Transformation trans = new Transformation();
                boolean res = anim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), trans);
                if (res) {
                    // Matrix.getValues fills nine values in row-major order, so index 5 is the Y
                    // translation in pixels.
                    float[] matrix = new float[9];
                    Matrix m = trans.getMatrix();
                    m.getValues(matrix);
                    //matrix[4] - vertical scale
                    currentRatio = matrix[5] / view.getHeight(); //vertical distance from starting point
                }
            }
        }
        catch (Exception ex) { /* do nothing */ }
        return currentRatio;
    }

    /**
     * Used to animate expand of views.
     * <br/>Animation is started in onPreDraw method of view tree observer since it is
     * guaranteed that view is measured in this observer.
     */
    public final static class ViewExpandBuilder {
        /**
         * Cleared to null once the expand animation starts, so later pre-draw callbacks do nothing
         * and the builder stops holding the view.
         */
        private View view;
        private boolean animateWidth;
        private boolean animateHeight;
        /**
         * By default the expansion also fades from 0 to 1 over the same duration.
         */
        private boolean animateAlpha = true;
        /**
         * Default duration in milliseconds.
         */
        private long duration = 300;

        private ViewExpandBuilder(View view) {
            this.view = view;
        }

        public static ViewExpandBuilder forView(View view) {
            return new ViewExpandBuilder(view);
        }

        public ViewExpandBuilder setAnimateHeight(boolean value) {
            this.animateHeight = value;
            return this;
        }

        public ViewExpandBuilder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public void start() {
            // Nothing happens without a view or when no dimension is selected for animation.
            if (this.view == null || !(this.animateWidth || this.animateHeight)) {
                return;
            }

            // addOnPreDrawListener throws on an observer that is no longer alive, so the method
            // returns first.
            if (!view.getViewTreeObserver().isAlive()) {
                return;
            }

            final ViewGroup.LayoutParams params = this.view.getLayoutParams();
            // WRAP_CONTENT makes the next measure pass compute the natural size, which onPreDraw
            // reads as the animation target.
            params.width = this.animateWidth ? ViewGroup.LayoutParams.WRAP_CONTENT : params.width;
            params.height = this.animateHeight ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height;
            this.view.setLayoutParams(params);

            final ViewTreeObserver observer = view.getViewTreeObserver();
            // Pre-draw runs after measure and layout but before the frame is drawn, so measured
            // sizes are final there.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (ViewExpandBuilder.this.view != null) {
                        // Removing the listener makes the expansion run at most once.
                        ViewExpandBuilder.this.view.getViewTreeObserver().removeOnPreDrawListener(this);
                        if (ViewExpandBuilder.this.animateWidth || ViewExpandBuilder.this.animateHeight) {
                            AnimationSet animationSet = new AnimationSet(true);
                            int width = 0;
                            int height = 0;

                            ViewGroup.LayoutParams params = ViewExpandBuilder.this.view.getLayoutParams();
                            if (ViewExpandBuilder.this.animateHeight) {
                                // Collapses the height to 0 for the first frame. The measured
                                // height read next still comes from the WRAP_CONTENT pass, for
                                // example 180 px, and becomes the animation's target.
                                params.height = 0;
                                height = ViewExpandBuilder.this.view.getMeasuredHeight();
                                animationSet.addAnimation(createHeightAnimation(ViewExpandBuilder.this.view, height));
                            }

                            if (ViewExpandBuilder.this.animateWidth) {
                                params.width = 0;
                                width = ViewExpandBuilder.this.view.getMeasuredWidth();
                                animationSet.addAnimation(createWidthAnimation(ViewExpandBuilder.this.view, width));
                            }

                            // Applies the zeroed size, so the animation starts from a collapsed
                            // view.
                            ViewExpandBuilder.this.view.setLayoutParams(params);
                            if (ViewExpandBuilder.this.animateAlpha) {
                                // Because the set is created with true, its children share one
                                // interpolator.
                                Animation animPre = new AlphaAnimation(0f, 1f);
                                animationSet.addAnimation(animPre);
                            }
                            // Duration on the set applies to every child animation.
                            animationSet.setDuration(ViewExpandBuilder.this.duration);

                            ViewExpandBuilder.this.view.startAnimation(animationSet);
                            ViewExpandBuilder.this.view = null;

                            // Returning false cancels this draw pass, so the view is not drawn at
                            // its full size before the animation begins.
                            return false;
                        }
                    }
                    // Lets drawing proceed when no animation was started.
                    return true;
                }

            });
            // Making the view visible after registering the listener lets the next layout pass
            // measure it at its wrapped size and then call onPreDraw.
            view.setVisibility(View.VISIBLE);
        }
    }
}
