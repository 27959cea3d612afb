/*
 * Draws an endlessly repeating two-colour sweep inside a rectangle whose four corners can each be
 * rounded. Colours, corner flags and radius come from the ActionProgressBar styleable attributes
 * or from the setters. The inner ProgressRenderer is created on the first onDraw. After that,
 * onSizeChanged and setCorners rebuild its clip path through updateBounds, and every draw
 * schedules the next frame, so the animation runs as long as the view keeps being drawn.
 */
package com.renmelia.consumer.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.support.annotation.ColorInt;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.renmelia.consumer.R;

public class ActionProgressBar extends View {

    private int color1;
    private int color2;
    private boolean roundTopLeft;
    private boolean roundTopRight;
    private boolean roundBottomLeft;
    private boolean roundBottomRight;
    private int cornerRadius;

    private ProgressRenderer renderer;

    public ActionProgressBar(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public ActionProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ActionProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // A null TypedArray leaves every field at its Java default: both colours 0, no rounded
        // corners and radius 0.
        TypedArray typedArray = obtainAttributes(context, attrs, R.styleable.ActionProgressBar);
        if (typedArray != null) {
            try {
                // Indices are positions within R.styleable.ActionProgressBar and must follow that
                // array's order. Missing values fall back to yellow, white, square corners and a
                // 10 px radius.
                color1 = typedArray.getColor(0,
                        getResources().getColor(R.color.hailo_yellow_a));
                color2 = typedArray.getColor(1,
                        getResources().getColor(R.color.white));
                roundTopLeft = typedArray.getBoolean(2, false);
                roundTopRight = typedArray.getBoolean(3, false);
                roundBottomLeft = typedArray.getBoolean(4, false);
                roundBottomRight = typedArray.getBoolean(5, false);
                cornerRadius = typedArray.getDimensionPixelSize(6, 10);
            } finally {
                typedArray.recycle();
            }
        }
    }

    protected TypedArray obtainAttributes(Context context, AttributeSet attrs, int[] attrIds) {
        return context.obtainStyledAttributes(attrs, attrIds, 0, 0);
    }

    /**
     * No invalidate is needed here, because the renderer reads both colour fields again on every
     * frame.
     */
    public void setColor1(@ColorInt int color) {
        this.color1 = color;
    }

    public void setColor2(@ColorInt int color) {
        this.color2 = color;
    }

    public void setCorners(boolean tl, boolean tr, boolean bl, boolean br) {
        this.roundTopLeft = tl;
        this.roundTopRight = tr;
        this.roundBottomLeft = bl;
        this.roundBottomRight = br;
        // the renderer is created on first draw and picks up the corners then
        if (renderer != null) {
            updateBounds();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The renderer and its clip path are built lazily, from the measured size available at
        // first draw.
        if (renderer == null) {
            renderer = new ProgressRenderer(this);
            updateBounds();
            renderer.start();
        }
        renderer.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (renderer != null) {
            updateBounds();
        }
    }

    /**
     * Uses the measured size rather than the onSizeChanged arguments, and rebuilds the clip path
     * from the current corner fields.
     */
    private void updateBounds() {
        renderer.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    private class ProgressRenderer {

        private final Paint paint = new Paint();
        private View view;
        private Rect bounds = new Rect();
        private Path clipPath;
        private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        private long startTime;

        public ProgressRenderer(View view) {
            this.view = view;
        }

        void start() {
            startTime = AnimationUtils.currentAnimationTimeMillis();
            view.postInvalidate();
        }

        void draw(Canvas canvas) {
            int w = bounds.width();
            int h = bounds.height();

            // The returned save count lets restoreToCount undo the clip even though drawHalf saves
            // and restores in between.
            int count = canvas.save();
            canvas.clipPath(clipPath);
            // Elapsed time in a 3000 ms cycle scaled to 0..100; for example, 1650 ms into a cycle
            // gives 1650 / 30 = 55.
            float offset = (AnimationUtils.currentAnimationTimeMillis() - startTime) % 3000L;
            offset /= 30;

            // The background is color1 for the first 45 units (1.35 s) and color2 for the rest.
            if (offset < 45) {
                paint.setColor(color1);
            } else {
                paint.setColor(color2);
            }

            canvas.drawRect(0, 0, w, h, paint);

            // From 0 to 45 a color2 band grows from the centre over color1. From 45 to 55 the bar
            // is plain color2. From 55 to 100 a color1 band grows over color2.
            float border = 5;
            float radius = 50 - border;

            if (offset >= 0 && offset <= radius) {
                // At 45 the fraction reaches 1 and the band fills the full width just as the
                // background switches to color2, so there is no visible jump.
                drawHalf(canvas, w, h, color2, offset / radius);
            }

            if (offset >= 50 + border && offset <= 100) {
                final float start = 50 + border;
                // For example, offset 77.5 gives (77.5 - 55) / 45 = 0.5.
                drawHalf(canvas, w, h, color1, (offset - start) / radius);
            }

            // Requests the next frame on every draw, which keeps the animation loop going.
            ViewCompat.postInvalidateOnAnimation(view);
            canvas.restoreToCount(count);
        }

        /**
         * Draws a band centred at w/2 with a half-width of w/2 times the eased fraction; at 0.5
         * the easing returns 0.5, so the band runs from w/4 to 3w/4.
         */
        private void drawHalf(Canvas canvas, float w, float h, int color, float offset) {
            paint.setColor(color);
            canvas.save();
            offset = interpolator.getInterpolation(offset);
            canvas.clipPath(clipPath);
            canvas.drawRect(w / 2 * (1 - offset), 0, w / 2 * (1 + offset), h, paint);
            canvas.restore();
        }

        void setBounds(int left, int top, int right, int bottom) {
            bounds.left = left;
            bounds.top = top;
            bounds.right = right;
            bounds.bottom = bottom;
            // Bottom-right is passed before bottom-left to match buildPath's parameter order, and
            // the same cornerRadius is used on both axes.
            clipPath = buildPath(0, 0, bounds.width(), bounds.height(), ActionProgressBar.this.cornerRadius, ActionProgressBar.this.cornerRadius,
                    ActionProgressBar.this.roundTopLeft, ActionProgressBar.this.roundTopRight, ActionProgressBar.this.roundBottomRight, ActionProgressBar.this.roundBottomLeft);
        }

        Path buildPath(float left, float top, float right, float bottom, float radiusX, float radiusY,
                              boolean roundTopLeft, boolean roundTopRight, boolean roundBottomRight, boolean roundBottomLeft) {

            Path path = new Path();

            // Radii are clamped to zero or more and at most half the size, so corners never
            // overlap; a 16 px tall bar with radius 10 gets radiusY 8.
            if (radiusX < 0) {
                radiusX = 0;
            }
            if (radiusY < 0) {
                radiusY = 0;
            }

            float width = right - left;
            float height = bottom - top;
            if (radiusX > width / 2) {
                radiusX = width / 2;
            }
            if (radiusY > height / 2) {
                radiusY = height / 2;
            }

            float widthMinusCorners = (width - (2 * radiusX));
            float heightMinusCorners = (height - (2 * radiusY));

            // Starting at the top-right, draw each corner (curved or square) followed by the next straight edge,
            // going counter-clockwise until back at the top-right again.
            path.moveTo(right, top + radiusY);
            // Each corner, curved or square, ends at the same point, so the straight edges that
            // follow line up either way; a quadratic with its control point at the corner gives
            // the rounded curve.
            if (roundTopRight) {
                path.rQuadTo(0, -radiusY, -radiusX, -radiusY);
            } else {
                path.rLineTo(0, -radiusY);
                path.rLineTo(-radiusX, 0);
            }
            path.rLineTo(-widthMinusCorners, 0);
            if (roundTopLeft) {
                path.rQuadTo(-radiusX, 0, -radiusX, radiusY);
            } else {
                path.rLineTo(-radiusX, 0);
                path.rLineTo(0, radiusY);
            }
            path.rLineTo(0, heightMinusCorners);
            if (roundBottomLeft) {
                path.rQuadTo(0, radiusY, radiusX, radiusY);
            } else {
                path.rLineTo(0, radiusY);
                path.rLineTo(radiusX, 0);
            }
            path.rLineTo(widthMinusCorners, 0);
            if (roundBottomRight) {
                path.rQuadTo(radiusX, 0, radiusX, -radiusY);
            } else {
                path.rLineTo(radiusX, 0);
                path.rLineTo(0, -radiusY);
            }
            // Returns to the starting point, so close() adds no extra segment.
            path.rLineTo(0, -heightMinusCorners);
            path.close();
            return path;
        }

    }

}
