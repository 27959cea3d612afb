package com.renmelia.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.renmelia.R;
import com.renmelia.utils.FileLogger;

/**
 * View that displays a row of shapes that fades them in and out to give the user the feeling that something is going
 * on.
 */
public class ShapeProgressBar extends View {
    private static final String logTag = ShapeProgressBar.class.getSimpleName();

    /** Number of shapes to display */
    private int shapeCount = 3;
    /** Color of the shapes */
    private int shapeColor = 0xFF000000; // Black
    /** Radius of the shapes in dp */
    private float defaultRadius = 5;
    /** Space between the shapes in dp */
    private float defaultDistance = 0;
    /** Radius of the shapes in px */
    private int shapeRadius;
    /** Space between the shapes in px */
    private int shapeDistance;

    /** List of alpha values for each shape */
    private int[] alphas;

    /** View center Y */
    private int centerY;
    /** View center X of the first circle */
    private int firstCircleX;
    /** Twice the width remaining after the first circle center */
    private int circleStep;

    /** Shapes paint */
    private Paint paint;
    /** Animatior set used to animate the shapes */
    private AnimatorSet animatorSet;
    /** Boolean tracking if we want to stop the animation and/or reset it */
    private boolean stopRequested;

    /** Runnable being call when the animation end animation is complete */
    private Runnable endAnimationCallback;

    public ShapeProgressBar(Context context) {
        this(context, null);
    }

    public ShapeProgressBar(Context context, AttributeSet sttributeSet) {
        this(context, sttributeSet, 0);
    }

    /**
     * Radius and distance are first converted from dp to px so that XML dimensions given in any
     * unit replace them, and otherwise the dp defaults are used. The alphas array is sized once
     * here, so the shape count cannot change after construction.
     */
    public ShapeProgressBar(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        shapeRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultRadius, metrics);
        shapeDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultDistance, metrics);

        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ShapeProgressBar, defStyle, 0);
        try {
            shapeCount = a.getInt(R.styleable.ShapeProgressBar_shapeCount, 3);
            shapeColor = a.getColor(R.styleable.ShapeProgressBar_shapeColor, 0xFF000000);
            shapeRadius = a.getDimensionPixelSize(R.styleable.ShapeProgressBar_shapeRadius, shapeRadius);
            shapeDistance = a.getDimensionPixelSize(R.styleable.ShapeProgressBar_shapeDistance, shapeDistance);
        } finally {
            a.recycle();
        }

        // A zero or negative count from XML falls back to 3 shapes.
        if (shapeCount <= 0) {
            shapeCount = 3;
        }

        alphas = new int[shapeCount];
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(shapeColor);

        // Default state in edit mode is all shapes visible (not animated)
        if (isInEditMode()) {
            // alphas is otherwise all 0 until an animator updates it, so nothing is drawn before
            // startAnimation.
            for (int i = 0; i < shapeCount; i++) {
                alphas[i] = 255;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Performance optimizations
        if (changed) {
            // The centers are relative to this view. Example with radius 10, distance 4 and width
            // 100: three shapes give firstCircleX 50 - 20 - 4 = 26, with centers at 26, 50 and 74.
            // Two shapes give 50 - 20 - 2 + 10 = 38, with centers at 38 and 62.
            centerY = (bottom - top) >> 1;
            int width = right - left;
            firstCircleX = width >> 1;
            // Compute first circle center X to have equal padding between shapes
            if ((shapeCount & 1) > 0) {
                // Odd number of shapes
                int centeredShapeCount = (shapeCount - 1) >> 1;

                firstCircleX -= (shapeRadius << 1) * centeredShapeCount;
                firstCircleX -= shapeDistance * centeredShapeCount;
            } else {
                // Even number of shapes
                int centeredShapeCount = shapeCount >> 1;

                firstCircleX -= (shapeRadius << 1) * centeredShapeCount;
                firstCircleX -= shapeDistance >> 1;
                firstCircleX -= shapeDistance * (centeredShapeCount - 1);
                firstCircleX += shapeRadius;
            }

            circleStep = (width - firstCircleX) << 1;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The distance between two centers is one diameter plus the gap.
        int dx = shapeDistance + (shapeRadius << 1);

        // Save and restore keep the per-shape translations from leaking into any later drawing on
        // this canvas.
        canvas.save();
        // Move canvas to starting X
        canvas.translate(firstCircleX, 0);
        // Draw on translation
        for (int i = 0; i < shapeCount; i++) {
            paint.setAlpha(alphas[i]);
            // X is now 0 because canvas was translated first circle X as origin for first circle
            canvas.drawCircle(0, centerY, shapeRadius, paint);
            // Move to next shape
            canvas.translate(dx, 0);
        }
        canvas.restore();
    }

    /**
     * Assign a runnable that will be called when the animation is completely ended.
     * 
     * @param runnable
     */
    public void setEndAnimationCallback(Runnable runnable) {
        endAnimationCallback = runnable;
    }

    /**
     * This clears a pending stop even while the animation is running, so the loop keeps going. The
     * set is built lazily on the first call and reused afterwards.
     */
    public void startAnimation() {
        stopRequested = false;
        if (!isAnimating()) {

            if (animatorSet == null) {
                Animator[] animators = new Animator[shapeCount];
                int maxCircleDx = shapeDistance + (shapeRadius << 1);
                for (int i = 0; i < shapeCount; i++) {
                    // Each shape fades 0 → 255 → 0 over 600 ms.
                    ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 255, 0);
                    final int index = i;

                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            alphas[index] = (Integer) animation.getAnimatedValue();
                            invalidate();
                        }

                    });
                    valueAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Reset animation
                            alphas[index] = 0;
                            invalidate();
                        }
                    });
                    valueAnimator.setDuration(600);

                    int maxElapsedTime = (i + 1) * maxCircleDx;

                    // The staggered delays for 3 shapes are 0, 100 and 200 ms, so one pass of the
                    // set lasts 800 ms. The 300L keeps the product in long arithmetic.
                    valueAnimator.setStartDelay(i * 300L / shapeCount);
                    animators[i] = valueAnimator;
                }

                animatorSet = new AnimatorSet();
                // Looping is done by restarting the set from its own end listener. The end
                // callback runs only after stopAnimation, never at the end of a normal pass.
                animatorSet.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        if (stopRequested) {
                            if (endAnimationCallback != null) {
                                endAnimationCallback.run();
                            }
                        } else {
                            try {
                                // If the restart throws a NullPointerException, it is logged and
                                // the loop ends without running the callback.
                                animatorSet.start();
                            } catch (NullPointerException ex) {
                                FileLogger.logErrorException(logTag, "Internal animation framework bug (must be Samsung on L ;)", ex);
                            }
                        }
                    }
                });
                animatorSet.playTogether(animators);
            }

            animatorSet.start();
        }
    }

    /**
     * The stop flag is set even when the animation is idle. In that case no callback runs, and the
     * flag is cleared again by the next startAnimation.
     */
    public void stopAnimation() {
        stopRequested = true;
        if (isAnimating()) {
            // Stop the animation. It should call the end listener and run the callback if needed
            animatorSet.end();
        }

    }

    /**
     * This is false before the first startAnimation, because the set does not exist yet.
     */
    public boolean isAnimating() {
        return animatorSet != null && animatorSet.isRunning();
    }
}
