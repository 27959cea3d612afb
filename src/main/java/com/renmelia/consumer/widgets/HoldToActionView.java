/*
 * A round press-and-hold control: a touch-down runs an animator set that sweeps an arc from its
 * current angle up to 360 degrees over holdDuration, shrinks the icon and fades in a filled disc,
 * while lifting or cancelling runs a rewind set back to rest unless the sweep already reached 360.
 * onLayout derives the ring and icon bounds from the width, onDraw paints from the three
 * animatable fields, and listeners on each set report to the optional HoldListener. Only one set
 * lives in currentAnimation, and every DOWN, UP or CANCEL cancels it before starting the next.
 */
package com.renmelia.consumer.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;

import com.renmelia.consumer.R;

public class HoldToActionView extends View {

    /**
     * onHoldStart fires when a press set starts from a sweep of 0, onHoldComplete when it ends at
     * exactly 360, onHoldCancel when it is cancelled short of 360, and onHoldRelease when a rewind
     * set ends back at 0.
     */
    public interface HoldListener {

        void onHoldStart();

        void onHoldComplete();

        void onHoldCancel();

        void onHoldRelease();
    }

    /**
     * Scales half the width into the ring radius and the icon's half-size in onLayout.
     */
    private static final float SQRT2 = (float) Math.sqrt(2);

    private HoldListener holdListener;
    private int minSize;
    private int strokeWidth;
    private int strokeColor;
    private int fillColor;
    private Drawable icon;
    private int viewWidth;
    private int viewHeight;
    private float centerX;
    private float centerY;

    private Paint fillPaint;
    private Paint strokePaint;
    /**
     * The press or rewind set now running; cancelling it fires its own listener before the
     * replacement is built.
     */
    private AnimatorSet currentAnimation;

    // animatable props
    private int ringAlpha = 0;
    /**
     * Degrees of arc drawn, 0 to 360; 360 marks a completed hold and blocks the rewind.
     */
    private float sweepAngle = 0F;
    private float iconScale = 1F;

    private final RectF ringBounds = new RectF();
    private final Rect iconBounds = new Rect();
    /**
     * Milliseconds for a full sweep; the other timings are fractions of it.
     */
    private long holdDuration = 500;

    public HoldToActionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HoldToActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by index position within the HoldToActionView styleable.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HoldToActionView);

        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        minSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());

        try {
            fillColor = a.getColor(0, Color.BLUE);
            strokeColor = a.getColor(2, Color.BLUE);
            strokeWidth = a.getDimensionPixelSize(3, 1);
            final int iconId = a.getResourceId(1, -1);
            // -1 is the no-icon sentinel, leaving icon null so onDraw skips it.
            if (iconId != -1) {
                icon = getResources().getDrawable(iconId);
            }
        } finally {
            a.recycle();
        }

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);

        // Fixed values so a layout preview shows a partly filled ring.
        if (isInEditMode()) {
            ringAlpha = 90;
            sweepAngle = 70f;
            iconScale = 1f;
        }
    }

    public void setHoldListener(HoldListener holdListener) {
        this.holdListener = holdListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Falls back to minSize (35dp) clamped by any AT_MOST bound; for example, width EXACTLY
        // 200 with height UNSPECIFIED gives 200x200, and with height AT_MOST 150 gives 200x150.
        int width = minSize;
        int height = minSize;

        boolean horExact = false;
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
            horExact = true;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }

        // An exact height is used as given; otherwise an exact width makes the height match it.
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (horExact) {
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(width, heightSize) : width;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Geometry is recomputed only when the bounds change.
        if (changed) {
            viewWidth = right - left;
            // Height is taken from the width, so the ring and icon are centred at half the width
            // on both axes.
            viewHeight = viewWidth;
            centerX = viewWidth * 0.5f;
            centerY = viewHeight * 0.5f;

            // For width 100: centerY 50, radius 1.414*50*0.58 ≈ 41, and iconRadius
            // (int)(1.414*50*0.25) = 17, so the icon spans 33 to 67.
            final float radius = SQRT2 * centerY * .58f;
            ringBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

            final int iconCenterX = (int) centerX;
            final int iconCenterY = (int) centerY;
            final int iconRadius = (int) (SQRT2 * Math.min(centerY, centerX) * .25f);
            iconBounds.set(iconCenterX - iconRadius, iconCenterY - iconRadius, iconCenterX + iconRadius, iconCenterY + iconRadius);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //draw circle
        fillPaint.setAlpha(ringAlpha);
        // The disc shares the ring's radius; its alpha comes from ringAlpha.
        canvas.drawCircle(centerX, centerY, ringBounds.width() / 2, fillPaint);

        // arc
        canvas.save();
        // Rotating by -90 makes angle 0 point up, so the arc grows clockwise from the top.
        canvas.rotate(-90, centerX, centerY);
        canvas.drawArc(ringBounds, 0, sweepAngle, false, strokePaint);
        canvas.restore();

        if (icon != null) {
            icon.setBounds(iconBounds);
            canvas.save();
            // Scaling about the centre shrinks the icon in place; iconScale and ringAlpha changes
            // are redrawn through the sweep animator's invalidate calls.
            canvas.scale(iconScale, iconScale, centerX, centerY);
            icon.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if (currentAnimation != null) {
                    currentAnimation.cancel();
                }

                // Starts from the current sweep, so pressing again during a rewind resumes from
                // there, still taking the full holdDuration.
                final ValueAnimator progressAnim = ValueAnimator.ofFloat(sweepAngle, 360f);
                progressAnim.setDuration(holdDuration);
                progressAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        sweepAngle = (float) animation.getAnimatedValue();
                        invalidate();
                    }
                });

                final ValueAnimator iconScaleAnim = ValueAnimator.ofFloat(iconScale, .8f);
                // With the default 500 ms, the icon reaches 0.8 within about 62 ms.
                iconScaleAnim.setDuration(holdDuration / 8);
                iconScaleAnim.setInterpolator(new AccelerateInterpolator());
                iconScaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        iconScale = (float) animation.getAnimatedValue();
                    }
                });

                final ValueAnimator circleFillAnim = ValueAnimator.ofInt(ringAlpha, 120);
                // The disc fades to alpha 120 over the second half only: a 250 ms delay, then 250
                // ms.
                circleFillAnim.setDuration(holdDuration / 2);
                circleFillAnim.setStartDelay(holdDuration / 2);
                circleFillAnim.setInterpolator(new AccelerateInterpolator());
                circleFillAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ringAlpha = (int) animation.getAnimatedValue();
                    }
                });

                currentAnimation = new AnimatorSet();
                currentAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // A resumed press (sweep above 0) does not report a new start.
                        if (holdListener != null && sweepAngle == 0F) {
                            holdListener.onHoldStart();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // A cancelled set also reaches onAnimationEnd, but then the sweep is below
                        // 360, so completion is reported only for a set that finished.
                        if (holdListener != null && sweepAngle == 360F) {
                            holdListener.onHoldComplete();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // A press cancelled by a release or a new touch reports a cancel unless
                        // the ring is already full.
                        if (holdListener != null && sweepAngle != 360F) {
                            holdListener.onHoldCancel();
                        }
                    }
                });

                currentAnimation
                        .playTogether(progressAnim, iconScaleAnim, circleFillAnim);
                currentAnimation.start();
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (currentAnimation != null) {
                    currentAnimation.cancel();
                }


                // At 360 the control stays full and no release is reported.
                if (sweepAngle < 360F) { //make sure we don't send finished animation
                    final ValueAnimator progressAnim = ValueAnimator.ofFloat(sweepAngle, 0f);
                    // Rewind timings with 500 ms: sweep back over 250 ms, icon bounces to 1 over
                    // 250 ms, fill fades out over 125 ms.
                    progressAnim.setDuration(holdDuration / 2);
                    progressAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            sweepAngle = (float) animation.getAnimatedValue();
                            invalidate();
                        }
                    });

                    final ValueAnimator iconScaleAnim = ValueAnimator.ofFloat(iconScale, 1f);
                    iconScaleAnim.setDuration(holdDuration / 2);
                    iconScaleAnim.setInterpolator(new BounceInterpolator());
                    iconScaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            iconScale = (float) animation.getAnimatedValue();
                        }
                    });

                    final ValueAnimator circleFillAnim = ValueAnimator.ofInt(ringAlpha, 0);
                    circleFillAnim.setDuration(holdDuration / 4);
                    circleFillAnim.setInterpolator(new AccelerateInterpolator());
                    circleFillAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            ringAlpha = (int) animation.getAnimatedValue();
                        }
                    });

                    currentAnimation = new AnimatorSet();
                    currentAnimation.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Release is reported only if the rewind reaches 0 uninterrupted; a
                            // new press cancels it earlier.
                            if (holdListener != null && sweepAngle == 0F) {
                                holdListener.onHoldRelease();
                            }
                        }
                    });

                    currentAnimation.playTogether(progressAnim, iconScaleAnim, circleFillAnim);
                    currentAnimation.start();
                }
            }
            break;
            default:
                // Other actions are not consumed; returning true for DOWN keeps the rest of the
                // gesture coming to this view.
                return false;
        }
        return true;
    }

    /**
     * Applies only to animations built after the call.
     */
    public void setHoldDuration(long duration) {
        this.holdDuration = duration;
    }
}
