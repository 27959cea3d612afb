/*
 * Draws an animated loading indicator made of three expanding ripple circles, two short arcs that
 * spin in opposite directions, and an optional centred drawable that fades in and pulses. Animator
 * update callbacks write the scale, alpha and angle fields, and onDraw reads those same fields on
 * every frame. The geometry those fields are applied to is computed in onLayout, so nothing is
 * placed correctly before the first layout pass. Attaching the view to a window starts the intro
 * set and the repeating ripple/pulse set together, and detaching cancels both.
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
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.renmelia.consumer.R;
import com.renmelia.consumer.animation.AnimatorBuilder;
import com.renmelia.consumer.animation.DecelerateAccelerateInterpolator;

public class AllocationProgressBar extends View {

    public static interface StatusChangedListener {
    }

    /**
     * Used only to size the drawable: its half-width is min(centerX, centerY) × √2 × 0.12.
     */
    private static final float SQRT_2 = (float)Math.sqrt(2);

    private Rect drawableBounds = new Rect();
    /**
     * Starts at 0 so the drawable stays invisible until the fade animator raises it to 255; edit
     * mode sets it to 255 directly.
     */
    private int drawableAlpha = 0;
    private int pulseAlpha;
    private int pulseColor;
    private float drawableScale = 1f;
    private float pulseScale;

    private Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable drawable;
    private RectF outerBounds = new RectF();

    /**
     * Each ripple scale multiplies outerBounds about the centre (1 means radius 0.6 × the smaller
     * half-dimension), and alpha runs 0–255. onDraw skips a ripple while its scale or alpha is 0.
     * Ripple 1 is drawn as a stroked ring, ripples 2 and 3 as filled discs.
     */
    private float rippleScale1;
    private int rippleAlpha1;
    private float rippleScale2;
    private int rippleAlpha2;
    private float rippleScale3;
    private int rippleAlpha3;

    private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF arcRect = new RectF();
    /**
     * Rotation in degrees applied to the canvas before the 45° outer arc is drawn; the animators
     * overwrite it on every frame.
     */
    private float arcAngle;
    private float arcScale;

    private RectF innerArcRect = new RectF();
    private float secondaryArcAngle;
    private float innerArcScale;
    private int arcAlpha;
    private int innerArcAlpha;

    /**
     * 70dp converted to pixels; onMeasure uses it whenever the parent does not impose an exact
     * size.
     */
    private int defaultSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70f,
            getResources().getDisplayMetrics());
    private int circleColor;
    private int arcColor;
    /**
     * The outer arc, inner arc and ripple ring strokes each default to 1dp in pixels, and each can
     * be overridden by a layout attribute.
     */
    private int extArcStrokeWidth =
            (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
                    getResources().getDisplayMetrics());
    private int intArcStrokeWidth =
            (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
                    getResources().getDisplayMetrics());
    private int rippleStrokeWidth =
            (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
                    getResources().getDisplayMetrics());
    private int rippleColor;
    private int secondaryColor;
    /**
     * Angle in degrees, default 0, that seeds the base angle of both arcs' animations.
     */
    private float startAngle;
    private int viewWidth;
    private int viewHeight;

    private float centerX;
    private float centerY;

    /**
     * The intro set runs once and then spins forever; the loop set replays the ripples and the
     * pulse through its end listener.
     */
    private AnimatorSet startAnimatorSet;
    private AnimatorSet loopAnimatorSet;

    private StatusChangedListener statusListener;

    /**
     * Pixels subtracted from centerY, which moves every shape up; default 0.
     */
    private int verticalOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f,
            getResources().getDisplayMetrics());


    public AllocationProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     * 
     * @param context The context
     */
    public AllocationProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The TypedArray is recycled in the finally block, so it is released even if reading an
        // attribute throws.
        final TypedArray ta =
                context.obtainStyledAttributes(attrs, R.styleable.AllocationProgressBar,
                        defStyleAttr, 0);

        try {
            circleColor = ta.getColor(R.styleable.AllocationProgressBar_circleColor, Color.TRANSPARENT);
            arcColor = ta.getColor(R.styleable.AllocationProgressBar_arcColor, Color.RED);
            extArcStrokeWidth =
                    ta.getDimensionPixelSize(R.styleable.AllocationProgressBar_extArcStrokeWidth,
                            extArcStrokeWidth);
            intArcStrokeWidth =
                    ta.getDimensionPixelSize(R.styleable.AllocationProgressBar_intArcStrokeWidth,
                            intArcStrokeWidth);
            rippleStrokeWidth =
                    ta.getDimensionPixelSize(R.styleable.AllocationProgressBar_rippleStrokeWidth,
                            rippleStrokeWidth);
            rippleColor = ta.getColor(R.styleable.AllocationProgressBar_rippleColor, Color.BLUE);
            secondaryColor = ta.getColor(R.styleable.AllocationProgressBar_secondaryColor, Color.BLUE);
            startAngle = ta.getFloat(R.styleable.AllocationProgressBar_startAngle, 0f);
            verticalOffset =
                    ta.getDimensionPixelSize(R.styleable.AllocationProgressBar_verticalOffset,
                            verticalOffset);

            // getting the resource id of the image in the drawable folder
            int resourceId = ta.getResourceId(R.styleable.AllocationProgressBar_circleDrawable, -1);
            // A result of -1 means the attribute is absent; drawable then stays null and onDraw
            // skips it.
            if (resourceId != -1) {
                drawable = getResources().getDrawable(resourceId);
            }
        } finally {
            ta.recycle();
        }

        // This must run before initAnimators, because the arc animator factories read these fields
        // once as their base angles.
        arcAngle = secondaryArcAngle = startAngle;

        // One Paint is shared by both arcs. onDraw sets the colour, width and alpha again for each
        // arc before drawing it.
        arcPaint.setColor(arcColor);
        arcPaint.setDither(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeJoin(Paint.Join.ROUND);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setPathEffect(new CornerPathEffect(10.0f));

        initAnimators();

        // Set default state for preview
        if (isInEditMode()) {
            drawableAlpha = 255;
            rippleScale1 = 1f;
            innerArcScale = 1f;
            arcScale = 1f;
            drawableScale = 1f;
            innerArcAlpha = 255;
            arcAlpha = 255;

            rippleScale2 = 0.6f;
            rippleScale3 = 0.4f;

            rippleAlpha1 = 30;
            rippleAlpha2 = 75;
            rippleAlpha3 = 140;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Despite its name, this holds the measure mode, not a size; the same applies to
        // parentHeight.
        int parentWidth = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int chosenWidth = defaultSize;
        int chosenHeight = defaultSize;

        boolean fillWidth = false;
        // Once the width is EXACTLY, the height takes the spec size unless its mode is
        // UNSPECIFIED, where that size can be 0.
        if (parentWidth == MeasureSpec.EXACTLY) {
            fillWidth = true;
            chosenWidth = width;
        } else if (parentWidth == MeasureSpec.AT_MOST) {
            // AT_MOST caps the default size. For example, a 50px limit with a larger defaultSize
            // yields 50.
            chosenWidth = Math.min(chosenWidth, width);
        }

        // Example: width EXACTLY 300 and height AT_MOST 500 gives a height of 500 rather than
        // defaultSize, because fillWidth forces the spec size.
        if (parentHeight == MeasureSpec.EXACTLY
                || (fillWidth && parentHeight != MeasureSpec.UNSPECIFIED)) {
            chosenHeight = height;
        } else if (parentHeight == MeasureSpec.AT_MOST) {
            chosenHeight = Math.min(chosenHeight, height);
        }

        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Geometry is recomputed only when the bounds change, and it is kept in fields that onDraw
        // reads.
        if (changed) {
            viewWidth = right - left;
            viewHeight = bottom - top;
            centerX = 0.5f * viewWidth;
            centerY = 0.5f * viewHeight;
            // Example with a 200×200 view and offset 20: centre (100, 80), so the radii below are
            // computed from 80 rather than 100.
            centerY -= verticalOffset;

            //calculate the size of the bounds for the maximum outer circle that the button can scale on
            float circleRadius = Math.min(centerX * 0.6f, centerY * 0.6f);
            outerBounds.set(centerX - circleRadius, centerY - circleRadius, centerX + circleRadius,
                    centerY + circleRadius);

            //calculate the size of the circle draw with the arc as the border
            circleRadius = Math.min(centerX * 0.44f, centerY * 0.44f);
            arcRect.set(centerX - circleRadius, centerY - circleRadius, centerX + circleRadius,
                    centerY + circleRadius);
            innerArcRect.set(arcRect);
            //shrink the bounds for the inner arc so it sits inside the outer arc
            innerArcRect.inset(innerArcRect.width() * 0.11f, innerArcRect.height() * 0.11f);

            int cX = (int)centerX;
            int cY = (int)centerY;
            // Example with centre (100, 100): (int)(100 × 1.414 × 0.12) = 16, so the drawable
            // occupies a 32px square.
            final int drawableRadius =
                    (int)(Math.min(centerY, centerX) * SQRT_2
                            * 0.12f);

            drawableBounds.set(cX - drawableRadius, cY - drawableRadius, cX + drawableRadius, cY
                    + drawableRadius);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw expanding and fading transparent circles
        if (rippleScale1 > 0 && rippleAlpha1 > 0) {
            // setColor also replaces the alpha, so setAlpha must come after it. The style is set
            // every time because the same Paint also fills ripples 2 and 3.
            ripplePaint.setColor(rippleColor);
            ripplePaint.setStyle(Paint.Style.STROKE);
            ripplePaint.setStrokeWidth(rippleStrokeWidth);
            ripplePaint.setAlpha(rippleAlpha1);
            // save/restore keeps each shape's scale from leaking into the shapes drawn after it.
            canvas.save();
            canvas.scale(rippleScale1, rippleScale1, centerX, centerY);
            canvas.drawArc(outerBounds, 0.0f, 360.0f, false, ripplePaint);
            canvas.restore();
        }

        if (rippleScale2 > 0 && rippleAlpha2 > 0) {
            ripplePaint.setColor(rippleColor);
            ripplePaint.setStyle(Paint.Style.FILL);
            ripplePaint.setAlpha(rippleAlpha2);
            canvas.save();
            canvas.scale(rippleScale2, rippleScale2, centerX, centerY);
            canvas.drawArc(outerBounds, 0.0f, 360.0f, false, ripplePaint);
            canvas.restore();
        }

        if (rippleScale3 > 0 && rippleAlpha3 > 0) {
            ripplePaint.setColor(rippleColor);
            ripplePaint.setStyle(Paint.Style.FILL);
            ripplePaint.setAlpha(rippleAlpha3);
            canvas.save();
            canvas.scale(rippleScale3, rippleScale3, centerX, centerY);
            canvas.drawArc(outerBounds, 0.0f, 360.0f, false, ripplePaint);
            canvas.restore();
        }

        // Draw a circular arc around the circle
        if (arcScale > 0) {
            arcPaint.setColor(arcColor);
            arcPaint.setStrokeWidth(extArcStrokeWidth);
            canvas.save();
            // The canvas is rotated and then scaled about the centre, so the 0–45° sweep appears
            // at arcAngle through arcAngle + 45.
            canvas.rotate(arcAngle, centerX, centerY);
            canvas.scale(arcScale, arcScale, centerX, centerY);
            arcPaint.setAlpha(arcAlpha);
            canvas.drawArc(arcRect, 0.0f, 45.0f, false, arcPaint);
            canvas.restore();
        }

        // The inner arc uses the smaller innerArcRect, the secondary colour and its own angle,
        // scale and alpha, all on the shared arcPaint.
        if (innerArcScale > 0) {
            arcPaint.setColor(secondaryColor);
            arcPaint.setStrokeWidth(intArcStrokeWidth);
            canvas.save();
            canvas.rotate(secondaryArcAngle, centerX, centerY);
            canvas.scale(innerArcScale, innerArcScale, centerX, centerY);
            arcPaint.setAlpha(innerArcAlpha);
            canvas.drawArc(innerArcRect, 0.0f, 45.0f, false, arcPaint);
            canvas.restore();
        }

        // Draw the centre drawable if one is set

        if (drawable != null) {
            // The bounds are reapplied on each draw, and scaling about the centre lets the pulse
            // grow the drawable in place.
            drawable.setBounds(drawableBounds);
            drawable.setAlpha(drawableAlpha);
            canvas.save();
            canvas.scale(drawableScale, drawableScale, centerX, centerY);
            drawable.draw(canvas);
            canvas.restore();
        }

        // The pulse circle is drawn last, so it covers the drawable; it is skipped while
        // pulseScale or pulseAlpha is 0.
        if (pulseScale > 0 && pulseAlpha > 0) {
            ripplePaint.setColor(pulseColor);
            ripplePaint.setStyle(Paint.Style.FILL);
            ripplePaint.setAlpha(pulseAlpha);
            canvas.save();
            canvas.scale(pulseScale, pulseScale, centerX, centerY);
            canvas.drawArc(outerBounds, 0.0f, 360.0f, false, ripplePaint);
            canvas.restore();
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skipping the animators in edit mode keeps the static preview values set in the
        // constructor.
        if (!isInEditMode()) {
            startAnimatorSet.start();
            loopAnimatorSet.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The intro set is canceled first so that, when canceling the loop set fires its end
        // listener, startAnimatorSet.isStarted() is already false and the loop is not restarted.
        startAnimatorSet.cancel();
        loopAnimatorSet.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * @return True, if there is an animation in progress
     */
    public boolean isAnimating() {
        // The intro set ends in infinitely repeating spins, so once started it keeps running until
        // onDetachedFromWindow cancels it.
        return startAnimatorSet.isRunning();
    }

    public void setCircleDrawable(Drawable drawable) {
        // invalidate is not called here, so a new drawable appears at the next redraw.
        this.drawable = drawable;
    }


    //// Animations ////

    private void initAnimators() {

        // The intro set plays the drawable fade and both arc sequences together, while the loop
        // set plays the three ripples and the pulse together.
        startAnimatorSet = new AnimatorSet();
        Animator circleShowAnim = createFadeAnimator();
        Animator arcShowAnim = createArcAnimator();
        Animator arcSecondaryShowAnim = createSecondaryArcAnimator();

        startAnimatorSet.playTogether(circleShowAnim, arcShowAnim, arcSecondaryShowAnim);

        ValueAnimator pulseAnim = createPulseAnimator();
        ValueAnimator ripple1Anim = createRipple1Animator();
        ValueAnimator ripple2Anim = createRipple2Animator();
        ValueAnimator ripple3Anim = createRipple3Animator();

        loopAnimatorSet = new AnimatorSet();
        loopAnimatorSet.playTogether(ripple1Anim, ripple2Anim, ripple3Anim, pulseAnim);

        // The loop set ends when its longest child ends (ripple 3: 1000 + 1600 = 2600ms). This
        // listener restarts it while the intro set is started, so the ripple/pulse cycle repeats
        // every 2600ms while the view is attached.
        loopAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (startAnimatorSet.isStarted()) {
                    loopAnimatorSet.start();
                }
            }
        });
    }

    private Animator createFadeAnimator() {
        ValueAnimator mainAnimator =
                AnimatorBuilder.create(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Fades the drawable from 0 to 255 over 300ms. This listener does not
                        // invalidate; the redraws come from the outer arc's listener, whose region
                        // contains drawableBounds.
                        drawableAlpha = (Integer)animation.getAnimatedValue("alpha");

                    }
                }).alpha(0, 255).build();
        mainAnimator.setDuration(300);

        return mainAnimator;
    }

    private Animator createArcAnimator() {

        AnimatorSet arcAnimator = new AnimatorSet();

        // The local startAngle shadows the field. Example with a startAngle attribute of 0: the
        // arc rotates 0 → -70 while it grows and fades in, swings -70 → -115 → -70, then spins -70
        // → 290 repeatedly.
        float endAngle = arcAngle;
        float startAngle = endAngle - 70;
        ValueAnimator startAnim =
                AnimatorBuilder.create(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        arcAngle = (Float)animation.getAnimatedValue("rotate");
                        arcScale = (Float)animation.getAnimatedValue("scale");
                        arcAlpha = (Integer)animation.getAnimatedValue("alpha");
                        // Only outerBounds is redrawn, rounded outward with ceil so partial edge
                        // pixels are included. The arc rects and drawableBounds all lie inside it,
                        // which is how the inner arc and fade changes also reach the screen.
                        invalidate((int)outerBounds.left, (int)outerBounds.top, (int)Math
                                .ceil(outerBounds.right), (int)Math.ceil(outerBounds.bottom));

                    }
                }).alpha(0, 255).scale(0, 1).rotate(endAngle, startAngle).build();

        startAnim.setDuration(400);


        ValueAnimator expandAnim =
                AnimatorBuilder.create(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        arcAngle = (Float)animation.getAnimatedValue("rotate");
                        invalidate((int)outerBounds.left, (int)outerBounds.top, (int)Math
                                .ceil(outerBounds.right), (int)Math.ceil(outerBounds.bottom));
                    }
                }).rotate(startAngle, startAngle - 45, startAngle).build();
        expandAnim.setDuration(1000);
        expandAnim.setInterpolator(new DecelerateAccelerateInterpolator());


        ValueAnimator spinAnim = AnimatorBuilder.create(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                arcAngle = (Float)animation.getAnimatedValue("rotate");
                invalidate((int)outerBounds.left, (int)outerBounds.top, (int)Math
                        .ceil(outerBounds.right), (int)Math.ceil(outerBounds.bottom));
            }
        }).rotate(startAngle, startAngle + 360).build();
        spinAnim.setDuration(1200);
        spinAnim.setRepeatCount(ValueAnimator.INFINITE);
        spinAnim.setInterpolator(new LinearInterpolator());

        arcAnimator.playSequentially(startAnim, expandAnim, spinAnim);


        return arcAnimator;
    }

    private Animator createSecondaryArcAnimator() {
        AnimatorSet secondaryArcAnimator = new AnimatorSet();

        // Example with a startAngle of 0: the inner arc grows in while rotating 0 → -90 over
        // 400ms, then turns -90 → -450 every 1200ms, opposite to the outer arc.
        float endAngle1 = secondaryArcAngle;
        Animator startAnim =
                AnimatorBuilder.create(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        secondaryArcAngle = (Float)animation.getAnimatedValue("rotate");
                        innerArcScale = (Float)animation.getAnimatedValue("scale");
                        innerArcAlpha = (Integer)animation.getAnimatedValue("alpha");

                    }
                }).alpha(0, 255).scale(0, 1).rotate(endAngle1, endAngle1 - 90).build();
        startAnim.setInterpolator(new LinearInterpolator());
        startAnim.setDuration(400);

        Animator spinAnim =
                AnimatorBuilder.create(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        secondaryArcAngle = (Float)animation.getAnimatedValue("rotate");

                    }
                }).rotate(endAngle1 - 90, endAngle1 - 90 - 360).build();
        spinAnim.setDuration(1200);
        ((ValueAnimator)spinAnim).setRepeatCount(ValueAnimator.INFINITE);
        spinAnim.setInterpolator(new LinearInterpolator());

        secondaryArcAnimator.playSequentially(startAnim, spinAnim);
        return secondaryArcAnimator;
    }

    private ValueAnimator createPulseAnimator() {
        ValueAnimator pulseAnimator =
                AnimatorBuilder.create(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // The drawable scale is written only while the intro set is running, so a
                        // loop pass after cancellation does not change it.
                        if (isAnimating()) {
                            drawableScale = (Float)animation.getAnimatedValue("scale");
                        }
                    }
                }).scale(1f, 1.2f, 1f).build();

        pulseAnimator.setDuration(300);
        // The 1025ms delay places the pulse at 1025–1325ms of each 2600ms loop pass.
        pulseAnimator.setStartDelay(725 + 300);
        return pulseAnimator;
    }


    private ValueAnimator createRipple1Animator() {
        ValueAnimator ripple1Animator =
                AnimatorBuilder.create(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        rippleScale1 = (Float)animation.getAnimatedValue("scale");
                        rippleAlpha1 = (Integer)animation.getAnimatedValue("alpha");
                    }
                }).alpha(255, 0).scale(0, 1).build();
        ripple1Animator.setDuration(1600);
        ripple1Animator.setStartDelay(300);
        ripple1Animator.setInterpolator(new DecelerateInterpolator());

        return ripple1Animator;
    }

    private ValueAnimator createRipple2Animator() {
        ValueAnimator ripple2Animator =
                AnimatorBuilder.create(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        rippleScale2 = (Float)animation.getAnimatedValue("scale");
                        rippleAlpha2 = (Integer)animation.getAnimatedValue("alpha");
                    }
                }).alpha(255, 0).scale(0, 1).build();
        ripple2Animator.setDuration(1600);
        // Starting 400ms after ripple 1 staggers the rings so they expand one after another.
        ripple2Animator.setStartDelay(700);
        ripple2Animator.setInterpolator(new DecelerateInterpolator());

        return ripple2Animator;
    }

    private ValueAnimator createRipple3Animator() {
        ValueAnimator ripple3Animator =
                AnimatorBuilder.create(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        rippleScale3 = (Float)animation.getAnimatedValue("scale");
                        rippleAlpha3 = (Integer)animation.getAnimatedValue("alpha");
                    }
                }).alpha(255, 0).scale(0, 1).build();
        ripple3Animator.setDuration(1600);
        // Ending at 1000 + 1600 = 2600ms, this ripple is the longest member of the loop set and so
        // sets the loop period.
        ripple3Animator.setStartDelay(1000);
        ripple3Animator.setInterpolator(new DecelerateInterpolator());

        return ripple3Animator;
    }

    public void setArcColor(int arcColor) {
        // The view is redrawn only when the value actually changes; onDraw reads the field on
        // every frame. The setters below follow the same pattern.
        if (this.arcColor != arcColor) {
            this.arcColor = arcColor;
            invalidate(); 
        }
    }

    public void setExtArcStrokeWidth(int extArcStrokeWidth) {
        if (this.extArcStrokeWidth != extArcStrokeWidth) {
            this.extArcStrokeWidth = extArcStrokeWidth;
            invalidate(); 
        }
        
    }

    public void setIntArcStrokeWidth(int intArcStrokeWidth) {
        if (this.intArcStrokeWidth != intArcStrokeWidth) {
            this.intArcStrokeWidth = intArcStrokeWidth;
            invalidate(); 
        }
    }

    public void setRippleStrokeWidth(int rippleStrokeWidth) {
        if (this.rippleStrokeWidth != rippleStrokeWidth) {
            this.rippleStrokeWidth = rippleStrokeWidth;
            invalidate(); 
        }
    }

    public void setRippleColor(int rippleColor) {
        if (this.rippleColor != rippleColor) {
            this.rippleColor = rippleColor;
            invalidate(); 
        }
    }

    public void setBitmapDrawable(Drawable drawable) {
        // Same effect as setCircleDrawable: the field is replaced and no redraw is requested.
        this.drawable = drawable;
        
    }

    public void setStatusChangedListener(StatusChangedListener statusListener) {
        this.statusListener = statusListener;
        
    }
}
