/*
 * Draws a square, face-like indicator: a filled background circle holding two dots and two facing
 * arcs. It animates this between idle, a spinning progress state, a sad face, a refresh icon, a
 * no-connection signal and a completion number. Each public request wraps its animation in a node,
 * and enqueue keeps only the newest node. It then posts a check that starts that node, lets the
 * running animator finish its cycle, or plays the animator backwards. Every animator reports to
 * StateAnimatorListener, which records the animator and the state and, when an outgoing animation
 * ends, starts the pending node or falls back to idle. Update listeners write only shared fields
 * such as alpha, dot positions and offsets and then call invalidate; onDraw reads those fields
 * according to the current state.
 */
package com.renmelia.consumer.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.renmelia.consumer.R;
import com.renmelia.consumer.utils.FontCache;
import com.renmelia.utils.ColorUtils;
import com.renmelia.utils.FileLogger;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Measures itself square, 50 dp by default, and recomputes all geometry from that square in
 * updateLayout.
 */
public class DotsProgressBar extends View {
    private static final String TAG = DotsProgressBar.class.getSimpleName();
    /**
     * Read by the static initializer, the constructor, onDraw and enqueue; while it is false no
     * debug paint exists, so drawDebugOverlay is reached only when it is true.
     */
    private static boolean DEBUG = false;

    private static Paint debugPaint;

    static {
        if (DEBUG) {
            debugPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            debugPaint.setColor(Color.GREEN);
            debugPaint.setStyle(Paint.Style.STROKE);
        } else {
            debugPaint = null;
        }
    }


    private static final float SQRT2 = (float) Math.sqrt(2);


    /**
     * NONE is idle. TRANSITION is set between accepting a node and its animator starting; onDraw
     * has no case for it, so only the background circle is drawn then.
     */
    public enum DotsState {NONE, TRANSITION, PROGRESS, COMPLETE, SAD_FACE, NO_CONNECTION, REFRESH}

    // Configuration
    private float dotScale = 0.1f;
    private Drawable refreshIcon;
    /**
     * Peak fraction of dotRadius by which one progress dot grows while the other shrinks; used
     * only when wobbleEnabled is set.
     */
    private float wobbleAmplitude = 0f;
    /**
     * Durations in milliseconds for each animator built below; progressDuration is one full swap
     * of the dots.
     */
    private long progressDuration = 600l;
    private long sadDuration = 180l;
    private long noConnectionDuration = 300l;
    private long refreshDuration = 180l;
    private long completeDuration = 220l;
    /**
     * Start delay given to the refresh animation that showSadFace schedules once its own animation
     * has ended.
     */
    private long sadToRefreshDelay = 500l;
    private boolean wobbleEnabled;


    // Custom attributes.
    private int primaryColor;
    private int secondaryColor;
    private int textColor;
    private String fontFamily;
    private float strokeWidth;


    // Paints and fonts.
    private Typeface typeface;
    private Paint primaryPaint;
    private Paint dotPaint;
    private Paint arcPaint;
    private TextPaint textPaint;


    /**
     * Written only in posted runnables and animator callbacks, so every change happens on the
     * thread that runs the view's message queue.
     */
    private DotsState state = DotsState.NONE;
    /**
     * The last animator whose listener saw onAnimationStart; enqueue shortens, cancels or reverses
     * it, and it is cleared only when an exit ends with nothing queued.
     */
    private ValueAnimator animator;
    /**
     * Set by showComplete for any positive value; onDraw uses it to choose the top text offset and
     * whether the bottom text is drawn.
     */
    private boolean hasCompletionValue;

    /**
     * Holds at most one pending node, because each enqueue replaces whatever was waiting.
     */
    private final NodeQueue nodeQueue = new NodeQueue();
    private StaticLayout topLayout;
    private StaticLayout bottomLayout;

    // Helper members for layout calculations.
    private float centerX;
    private float centerY;
    /**
     * Scale of the refresh icon about the center, from 0 to 1 as the refresh animation runs.
     */
    private float refreshScale;
    private float dotRadius;

    // Animation properties.
    private float leftDotX;
    private float rightDotX;
    /**
     * Rotation in degrees of both progress arcs, from 0 to 360 over one cycle.
     */
    private float rotationAngle;
    private float wobbleOffset;
    /**
     * Downward shift of the upper arc, reaching 0.81 * centerY when the sad face has fully
     * appeared.
     */
    private float sadOffset;
    private float dotY;
    /**
     * Fade progress from 0 to 255 that every state reads. SAD_FACE and NO_CONNECTION fade the face
     * with it, while COMPLETE and REFRESH fade the face with 255 - alpha and the new content with
     * alpha.
     */
    private int alpha = 255;


    private String bottomText = "";
    /**
     * True when the no-connection arcs should move inward while they fade in; set each time that
     * animation starts.
     */
    private boolean shaking;

    // some reusable drawing objects
    private RectF leftArcBounds = new RectF();
    private RectF innerArcBounds = new RectF();


    /**
     * 50 dp converted to pixels, e.g. 100 px at a display density of 2.
     */
    private int defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            50, getResources().getDisplayMetrics());

    public DotsProgressBar(Context context) {
        this(context, null);
    }

    public DotsProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotsProgressBar(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public DotsProgressBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle);

        // Attributes are read by index with the defaults shown; the TypedArray is recycled in the
        // finally block even if a read throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DotsProgressBar, defStyle, defStyleRes);
        String fontAsset;
        int dotColor;
        try {
            dotScale = a.getFloat(1, dotScale);
            wobbleAmplitude = a.getFloat(2, wobbleAmplitude);
            dotColor = a.getColor(3, Color.WHITE);
            strokeWidth = a.getDimension(5, 1f);
            primaryColor = a.getColor(6, Color.BLACK);
            secondaryColor = a.getColor(7, Color.RED);
            textColor = a.getColor(8, Color.WHITE);
            fontAsset = a.getString(9);
            wobbleEnabled = a.getBoolean(4, false);
            final String text = a.getString(10);
            bottomText = text != null ? text : bottomText;
            fontFamily = a.getString(0);
        } finally {
            a.recycle();
        }

        refreshIcon = context.getResources().getDrawable(R.drawable.ic_eta_refresh);

        // Validate
        if (dotScale <= 0f || dotScale > 1f) {
            // E.g. 0.1 gives dots whose radius is a tenth of the width; 0 or anything above 1
            // stops construction here.
            throw new IllegalArgumentException("Scaling factor for dots has to be in the interval (0f,1f]");
        }

        // initialize paints
        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setColor(primaryColor);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(dotColor);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(dotColor);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setDither(true);
        arcPaint.setStrokeJoin(Paint.Join.ROUND);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setPathEffect(new CornerPathEffect(10f));

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);

        // A font family name gives the base typeface; a font asset, when present, replaces it.
        if (!TextUtils.isEmpty(fontFamily)) {
            this.typeface = Typeface.create(fontFamily, Typeface.NORMAL);
        } else {
            this.typeface = Typeface.DEFAULT;
        }

        if (!TextUtils.isEmpty(fontAsset)) {
            // If the cache returns null, the error is logged and the default typeface is used, so
            // typeface is never null after construction.
            this.typeface = FontCache.getFont(FontCache.loadFont(getContext(), fontAsset));
            if (typeface == null) {
                FileLogger.logError(TAG, "Cannot load from assets the font: " + fontAsset);
                this.typeface = Typeface.DEFAULT; // fallback typeface.
            }
        }

        if (DEBUG) {
            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    FileLogger.logDebug(TAG, "currentState=" + state + " and animator attached=" + (animator != null));
                    return false;
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // A side whose spec is UNSPECIFIED keeps this default. E.g. width EXACTLY 120 px with
        // height AT_MOST 80 px: the exact width makes the height take its spec size of 80, and the
        // final min gives 80 by 80.
        int width = defaultSize;
        int height = defaultSize;

        boolean exactWidth = false;

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
            exactWidth = true;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }
        // An exact width makes the height come straight from its spec, or match the width when
        // that spec is unspecified; the
        // smaller side then sets both, keeping the view square. E.g. a default above 40 px under
        // AT_MOST 40 px gives 40 px.
        if (heightMode == MeasureSpec.EXACTLY || exactWidth) {
            height = heightMode == MeasureSpec.UNSPECIFIED ? width : heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }

        width = height = Math.min(width, height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateLayout();
    }

    /**
     * Recomputes every drawing coordinate from the current size. onLayout calls it, and
     * startProgress calls it again so the dots start spinning from rest. Taking centerX from the
     * height relies on onMeasure having made the view square.
     */
    private void updateLayout() {
        final int w = getWidth();

        centerX = centerY = getHeight() * 0.5f;
        dotRadius = w * dotScale;

        // For a 100 px view: centerY 50, outer arc radius 50 * 1.414 * 0.56 ≈ 39.6 and inner arc
        // radius ≈ 35.4, with dotRadius 10 at the default scale.
        float arcRadius = centerY * SQRT2 * 0.56f;
        leftArcBounds.set(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius);

        float innerArcRadius = centerY * SQRT2 * 0.5f;
        innerArcBounds.set(centerX - innerArcRadius, centerY - innerArcRadius, centerX + innerArcRadius, centerY + innerArcRadius);

        // Resets the dots to 33% and 67% of the width and back to the center line, undoing any
        // progress swap or sad-face lift.
        leftDotX = w * 0.33f;
        rightDotX = w * 0.67f;
        dotY = centerY;

        if (refreshIcon != null) {
            // Keeps the icon at its intrinsic size and centers it; REFRESH drawing scales it about
            // the same center.
            int iconHalfWidth = refreshIcon.getIntrinsicWidth() / 2;
            int iconHalfHeight = refreshIcon.getIntrinsicHeight() / 2;
            refreshIcon.setBounds((int) (centerX - iconHalfWidth), (int) (centerY - iconHalfHeight), (int) (centerX + iconHalfWidth), (int) (centerY + iconHalfHeight));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw background circle
        canvas.drawCircle(centerX, centerY, centerX, primaryPaint);

        // No case exists for TRANSITION, so in that state the frame shows only the background
        // circle.
        switch (state) {
            case SAD_FACE: {
                canvas.drawCircle(leftDotX, dotY, dotRadius, dotPaint);
                canvas.drawCircle(rightDotX, dotY, dotRadius, dotPaint);

                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                arcPaint.setAlpha(alpha);
                // An arc from 40° to 140° (clockwise from three o'clock) is the lower curve under
                // the dots; after a 180° rotation about the center it becomes the upper curve.
                canvas.drawArc(leftArcBounds, 40f, 100f, false, arcPaint);
                arcPaint.setAlpha(255);
                // Translating before rotating moves the flipped upper curve down by sadOffset.
                // With centerY 50 it ends 40.5 px lower, below the dots and curving downward,
                // while the lower curve fades out with alpha.
                canvas.translate(0f, sadOffset);
                canvas.rotate(180f, centerX, centerY);
                canvas.drawArc(leftArcBounds, 40f, 100f, false, arcPaint);
                canvas.restore();
                break;
            }

            case PROGRESS: {
                // With wobbleOffset 0.2 and dotRadius 10, the left dot is drawn at radius 12 and
                // the right at 8, so the dots' total size stays constant.
                float scale = dotRadius * wobbleOffset;

                canvas.drawCircle(leftDotX, centerY, dotRadius + scale, dotPaint);
                canvas.drawCircle(rightDotX, centerY, dotRadius - scale, dotPaint);

                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                // Both arcs share this rotation, so the pair turns as one around the center.
                canvas.rotate(rotationAngle, centerX, centerY);
                canvas.drawArc(leftArcBounds, 40f, 100f, false, arcPaint);
                canvas.rotate(180f, centerX, centerY);
                canvas.drawArc(leftArcBounds, 40f, 100f, false, arcPaint);
                canvas.restore();
                break;
            }

            case NO_CONNECTION: {
                // The face fades out with alpha while the signal below fades in with 255 - alpha,
                // so the two cross over as the background color changes.
                arcPaint.setAlpha(alpha);
                dotPaint.setAlpha(alpha);

                canvas.drawCircle(leftDotX, centerY, dotRadius, dotPaint);
                canvas.drawCircle(rightDotX, centerY, dotRadius, dotPaint);

                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.drawArc(leftArcBounds, 40f, 100f, false, arcPaint);
                canvas.rotate(180f, centerX, centerY);
                canvas.drawArc(leftArcBounds, 40f, 100f, false, arcPaint);
                canvas.restore();


                // Draw the no connection arcs.
                arcPaint.setAlpha(255 - alpha);

                final float left = innerArcBounds.left;
                final float top = innerArcBounds.top;
                final float right = innerArcBounds.right;
                final float bottom = innerArcBounds.bottom;

                // For an inner box 70.7 px wide, step2 ≈ 10.6, so the three arcs are inset by 0,
                // 10.6 and 21.2 px and the dot by 31.8 px.
                float step = Math.min(innerArcBounds.height(), innerArcBounds.width());
                final float step2 = step * 0.15f;

                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.translate(0f, innerArcBounds.height() * 0.275f);
                final int arc_count = 3;
                for (int i = 0; i < arc_count; i++) {
                    step = i * step2;
                    // While shaking, each arc is inset by up to one more step2 at full alpha, so
                    // the arcs spread outward to their resting insets as alpha falls to 0.
                    if (shaking) {
                        step += alpha * step2 / 255f;
                    }
                    // inset changes the shared innerArcBounds field itself, so it is restored
                    // after every arc and again after the dot. Later frames and the debug overlay
                    // therefore always see the original box.
                    innerArcBounds.inset(step, step);
                    canvas.drawArc(innerArcBounds, 225f, 90f, false, arcPaint);
                    innerArcBounds.set(left, top, right, bottom);
                }
                step = arc_count * step2;
                innerArcBounds.inset(step, step);
                arcPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                // Insetting keeps the box center, so the dot sits at the view center shifted down
                // by 27.5% of the inner box height, below the three arcs.
                canvas.drawCircle(innerArcBounds.centerX(), innerArcBounds.centerY(), dotRadius * 0.5f, arcPaint);
                arcPaint.setStyle(Paint.Style.STROKE);
                canvas.restore();
                innerArcBounds.set(left, top, right, bottom);

                arcPaint.setAlpha(255);
                dotPaint.setAlpha(255);
                break;
            }
            case COMPLETE: {
                // The face fades out as alpha rises, while both text layouts fade in with alpha.
                arcPaint.setAlpha(255 - alpha);
                dotPaint.setAlpha(255 - alpha);

                canvas.drawCircle(leftDotX, centerY, dotRadius, dotPaint);
                canvas.drawCircle(rightDotX, centerY, dotRadius, dotPaint);

                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.drawArc(leftArcBounds, 40f, 100f, false, arcPaint);
                canvas.rotate(180f, centerX, centerY);
                canvas.drawArc(leftArcBounds, 40f, 100f, false, arcPaint);
                canvas.restore();

                textPaint.setAlpha(alpha);
                textPaint.setTypeface(this.typeface);

                canvas.save();
                // Relies on showComplete having built topLayout before its animator set this
                // state. E.g. centerY 50 and a 30 px layout give d = 20, shifting the number 28 px
                // down with a value or 38 px without.
                float d = centerY - topLayout.getHeight();
                canvas.translate(0f, (hasCompletionValue ? 1.4f : 1.9f) * d);
                topLayout.draw(canvas);
                canvas.restore();

                // Both layouts draw with textPaint, so the bottom line switches to the default
                // typeface at 55% of the size. The size is restored afterwards so the next frame's
                // number is drawn full size again.
                textPaint.setTypeface(Typeface.DEFAULT);
                final float size = textPaint.getTextSize();
                textPaint.setTextSize(size * 0.55f);
                canvas.save();
                if (hasCompletionValue) {
                    canvas.translate(0f, 1.1f * centerY);
                    bottomLayout.draw(canvas);
                }
                canvas.restore();

                textPaint.setTextSize(size);

                arcPaint.setAlpha(255);
                dotPaint.setAlpha(255);
                break;
            }
            case REFRESH: {
                // The face fades out with 255 - alpha while the icon grows from nothing and fades
                // in with alpha.
                arcPaint.setAlpha(255 - alpha);
                dotPaint.setAlpha(255 - alpha);

                canvas.drawCircle(leftDotX, dotY, dotRadius, dotPaint);
                canvas.drawCircle(rightDotX, dotY, dotRadius, dotPaint);

                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                // Keeps the sad-face offset while the face fades, so coming from the sad face does
                // not jump; the refresh listener resets sadOffset and dotY when the animation ends
                // or is cancelled.
                canvas.translate(0f, sadOffset);
                canvas.drawArc(leftArcBounds, 40f, 100f, false, arcPaint);
                canvas.rotate(180f, centerX, centerY);
                canvas.drawArc(leftArcBounds, 40f, 100f, false, arcPaint);
                canvas.restore();

                if (refreshIcon != null) {
                    canvas.save(Canvas.MATRIX_SAVE_FLAG);
                    canvas.scale(refreshScale, refreshScale, centerX, centerY);
                    refreshIcon.setAlpha(alpha);
                    refreshIcon.draw(canvas);
                    canvas.restore();
                }

                arcPaint.setAlpha(255);
                dotPaint.setAlpha(255);
                break;
            }
            case NONE: {
                // Restores full opacity so a face that a cancelled or finished fade left partly
                // transparent is drawn whole when idle.
                alpha = 255;
                arcPaint.setAlpha(255);
                dotPaint.setAlpha(255);

                canvas.drawCircle(leftDotX, centerY, dotRadius, dotPaint);
                canvas.drawCircle(rightDotX, centerY, dotRadius, dotPaint);

                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.drawArc(leftArcBounds, 40f, 100f, false, arcPaint);
                canvas.rotate(180f, centerX, centerY);
                canvas.drawArc(leftArcBounds, 40f, 100f, false, arcPaint);
                canvas.restore();
            }
        }

        if (DEBUG) {
            drawDebugOverlay(canvas);
        }
    }

    /**
     * Draws center lines, the view border, both diagonals and the inner arc box with the green
     * debug stroke.
     */
    private void drawDebugOverlay(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();

        canvas.drawLine(0f, h * 0.5f, w, h * 0.5f, debugPaint);
        canvas.drawLine(w * 0.5f, 0f, w * 0.5f, h, debugPaint);

        canvas.drawRect(0f, 0f, w - 1f, h - 1f, debugPaint);
        canvas.drawLine(0f, 0f, w, h, debugPaint);
        canvas.drawLine(w, 0f, 0f, h, debugPaint);

        canvas.drawRect(innerArcBounds, debugPaint);
    }

    /**
     * Updating members should pass through this method and have to
     * be executed inside a {@link Runnable} object. This will assure
     * that all internal members will be manipulated inside the same thread.
     */
    private void enqueue(final AnimationNode node) {
        if (DEBUG) {
            FileLogger.logDebug(TAG, "Post enqueue node: " + node + " with currentState=" + state);
        }
        // Only the newest request survives: a node queued earlier but not started yet is
        // discarded.
        nodeQueue.replace(node);
        // The decision runs later on the message queue, and it reads the queue at that time.
        // Several quick calls can therefore find the queue already emptied by an earlier runnable
        // and get the idle node.
        post(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    FileLogger.logDebug(TAG, "Enqueuing node: " + node + " with currentState=" + state);
                }
                // With no animator or an idle state, the queued node starts at once; an empty
                // queue leaves the state at NONE.
                if (animator == null || state == DotsState.NONE) {
                    final AnimationNode next = nodeQueue.next();
                    if (next.action != null) {
                        state = DotsState.TRANSITION;
                        next.action.run();
                    } else {
                        state = DotsState.NONE;
                    }
                } else if (state != DotsState.TRANSITION) {
                    // A running progress loop is told to finish its current cycle; its listener
                    // then starts the queued node. A running one-shot animation is left alone and
                    // the node stays queued.
                    if (animator.isRunning()) {
                        if (animator.getRepeatCount() == ValueAnimator.INFINITE) {
                            animator.setRepeatCount(1); // Animation should perform only one more cycle until it reaches its end point.
                        }
                    } else if (state == DotsState.PROGRESS) {
                        animator.cancel(); // To force end its updates and avoid waiting for the repetitions to run out.

                        final AnimationNode next = nodeQueue.next();
                        if (next.action != null) {
                            state = DotsState.TRANSITION;
                            next.action.run();
                        } else {
                            state = DotsState.NONE;
                        }
                    } else {
                        // From the sad face a pending refresh takes over directly; any other
                        // node is put back and the current animation is reversed.
                        if (state == DotsState.SAD_FACE) {
                            final AnimationNode next = nodeQueue.next();
                            if (next.action != null && next.state == DotsState.REFRESH) {
                                state = DotsState.TRANSITION;
                                next.action.run();
                                return;
                            }
                            // An empty queue yields the idle node, which is put back just like a
                            // real node, so the reversal still ends in NONE.
                            nodeQueue.replace(next);
                        }
                        // Playing backwards starts the animator again. Its listener then sees
                        // alreadyInState, and when the reversal ends it starts the queued node or
                        // returns to idle.
                        animator.reverse();
                    }
                }
            }
        });
    }

    /**
     * Animation listener for state "custom" transitions
     */
    private class StateAnimatorListener extends AnimatorListenerAdapter {
        /**
         * The state this animation shows, and the state taken when an exit ends with nothing
         * queued.
         */
        final DotsState targetState;
        final DotsState nextState;
        /**
         * True only for progress, whose end always hands over to the queue, since it ends only
         * after enqueue limits its repeats.
         */
        boolean resumeAfterEnd;
        /**
         * Set on each start: true when the view was already in targetState, which is the case for
         * a reversal out of that state.
         */
        boolean alreadyInState;

        private StateAnimatorListener(DotsState targetState, DotsState nextState, boolean resumeAfterEnd) {
            this.targetState = targetState;
            this.nextState = nextState;
            this.resumeAfterEnd = resumeAfterEnd;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            animator = (ValueAnimator) animation;
            // Compared before the assignment below, so a first entry reads false and a reverse run
            // reads true.
            alreadyInState = state == targetState;
            state = targetState;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // An end on the way out starts the queued node or settles in nextState and drops the
            // animator. A first entry instead stays in targetState and waits for the next request.
            if (resumeAfterEnd || alreadyInState) {
                final AnimationNode next = nodeQueue.next();
                if (next.action != null) {
                    state = DotsState.TRANSITION;
                    next.action.run();
                } else {
                    state = nextState;
                    animator = null;
                }
            } else {
                state = targetState;
                // Clears any start delay, e.g. the refresh delay, so a later reverse of this
                // animator starts immediately.
                animation.setStartDelay(0);
            }
        }
    }

    /**
     * Nothing is queued while the view is invisible or gone; the same check guards every public
     * request.
     */
    public void startProgress() {
        if (getVisibility() != View.VISIBLE) {
            return;
        }

        enqueue(AnimationNode.create(DotsState.PROGRESS, new Runnable() {
            @Override
            public void run() {
                if (isState(DotsState.PROGRESS)) {
                    return;
                }

                updateLayout(); // We want to be sure we are on the correct position.

                final float startLeftDotX = getWidth() * 0.33f;
                final float startRightDotX = getWidth() * 0.67f;
                final float startY = getHeight();

                // Animates the left dot's x from 33% to 67% of the width, linearly, restarting
                // each cycle until enqueue limits the repeats.
                final ValueAnimator dotsAnim = ValueAnimator.ofFloat(startLeftDotX, startRightDotX).
                        setDuration(progressDuration);
                dotsAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final float x = (Float) animation.getAnimatedValue();
                        // The right dot moves by the opposite amount, so the two swap places. E.g.
                        // in a 100 px view, x moving from 33 to 40 takes the right dot from 67 to
                        // 60, and the sum stays 100 across restarts.
                        rightDotX += (leftDotX - x);
                        leftDotX = x;

                        final float ratio = (x - startLeftDotX) / (startRightDotX - startLeftDotX);
                        rotationAngle = 360f * ratio;
                        if (wobbleEnabled) {
                            final float at_deg = wobbleAmplitude;
                            // sin(180° * ratio) rises from 0 to 1 at mid-cycle and back to 0, so
                            // the size difference peaks when the dots pass each other.
                            wobbleOffset = (float) Math.sin(Math.toRadians(180f * ratio)) * at_deg;
                        }

                        invalidate();
                    }
                });
                dotsAnim.setInterpolator(new LinearInterpolator());
                dotsAnim.setRepeatMode(ValueAnimator.RESTART);
                dotsAnim.addListener(new StateAnimatorListener(DotsState.PROGRESS, DotsState.NONE, true));

                primaryPaint.setColor(primaryColor);

                // Repeats without end; the loop stops only when enqueue sets a final repeat or
                // cancels it.
                dotsAnim.setRepeatCount(ValueAnimator.INFINITE);
                dotsAnim.start();
            }
        }));
    }

    /**
     * Lifts the dots, fades out the lower curve and drops the flipped upper curve into a frown,
     * then schedules a refresh.
     */
    public void showSadFace() {
        if (getVisibility() != View.VISIBLE) {
            return;
        }

        enqueue(AnimationNode.create(DotsState.SAD_FACE, new Runnable() {
            @Override
            public void run() {
                if (isState(DotsState.SAD_FACE)) {
                    return;
                }

                final float startY = centerY;
                // Moves the dots up from centerY to 0.7 * centerY. With centerY 50, newY goes 50
                // to 35, alpha goes 255 to 0 and sadOffset goes 0 to 40.5.
                final float endY = centerY * 0.7f;

                final ValueAnimator transAnim = ValueAnimator.ofFloat(startY, endY).
                        setDuration(sadDuration);
                transAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final float newY = (Float) animation.getAnimatedValue();
                        sadOffset = (startY - newY) * 2.7f;
                        alpha = (int) (255 * (newY - endY) / (startY - endY));

                        dotY = newY;
                        invalidate();
                    }
                });
                transAnim.addListener(new StateAnimatorListener(DotsState.SAD_FACE, DotsState.NONE, false) {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (!alreadyInState) {
                            // Only after entering the sad face; ending a reversal out of it does
                            // not schedule a refresh. The queued refresh is started directly by
                            // enqueue's sad-face branch and waits out its start delay.
                            scheduleRefresh(sadToRefreshDelay);
                        }
                    }
                });

                primaryPaint.setColor(primaryColor);
                transAnim.start();
            }
        }));
    }

    public void startRefresh() {
        if (getVisibility() != View.VISIBLE) {
            return;
        }

        scheduleRefresh(0);
    }

    /**
     * Queues the refresh animation with the given start delay; startRefresh uses no delay and the
     * sad face uses sadToRefreshDelay.
     */
    private void scheduleRefresh(final long delay) {
        if (getVisibility() != View.VISIBLE) {
            return;
        }

        enqueue(AnimationNode.create(DotsState.REFRESH, new Runnable() {
            @Override
            public void run() {
                if (isState(DotsState.REFRESH)) {
                    return;
                }

                final ValueAnimator transAnim = ValueAnimator.ofFloat(0, 1f).
                        setDuration(refreshDuration);
                transAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final float scale = (Float) animation.getAnimatedValue();
                        // Scale and alpha rise together, e.g. scale 0.5 gives alpha 127 and a
                        // half-size icon.
                        alpha = (int) (255 * scale / 1f);
                        refreshScale = scale;
                        invalidate();
                    }
                });
                transAnim.addListener(new StateAnimatorListener(DotsState.REFRESH, DotsState.NONE, false) {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Returns the hidden face to neutral once it has faded out, so a later
                        // reversal fades in an ordinary face rather than the frown.
                        resetPosition();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        resetPosition();
                    }

                    private void resetPosition() {
                        sadOffset = 0f;
                        dotY = centerY;
                    }
                });

                primaryPaint.setColor(primaryColor);
                transAnim.setStartDelay(delay);
                transAnim.start();
            }
        }));
    }

    public void showNoConnection() {
        if (getVisibility() != View.VISIBLE) {
            return;
        }

        enqueue(AnimationNode.create(DotsState.NO_CONNECTION, new Runnable() {
            @Override
            public void run() {
                if (isState(DotsState.NO_CONNECTION)) {
                    return;
                }


                // The current color is mapped between these two endpoints, so alpha starts near
                // 255 on the primary color and reaches 0 on the secondary.
                final int max_alpha = ColorUtils.makeOpaque(primaryColor);
                final int min_alpha = ColorUtils.makeOpaque(secondaryColor);
                final ValueAnimator alphaAnim = ValueAnimator.ofObject(new ArgbEvaluator(),
                        primaryColor, secondaryColor).setDuration(noConnectionDuration);
                alphaAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final int color = (Integer) animation.getAnimatedValue();
                        primaryPaint.setColor(color);
                        // The difference is widened to long before multiplying by 255, so the
                        // product cannot overflow an int.
                        alpha = (int) ((long) (ColorUtils.makeOpaque(color) - min_alpha) * 255 / (max_alpha - min_alpha));
                        invalidate();
                    }
                });
                alphaAnim.addListener(new StateAnimatorListener(
                        DotsState.NO_CONNECTION, DotsState.NONE, false) {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // Shake only if the view was not already in this state
                        shaking = !alreadyInState;
                    }
                });
                alphaAnim.start();
            }
        }));
    }

    public void showComplete(int completionValue) {
        // Recorded before the visibility check, so it changes even when no animation is queued.
        hasCompletionValue = completionValue > 0;
        if (getVisibility() != View.VISIBLE) {
            return;
        }

        enqueue(AnimationNode.create(DotsState.COMPLETE, new Runnable() {
            @Override
            public void run() {

                // Pads to two digits, e.g. 7 gives "07" and 123 gives "123"; zero or negative
                // values show "- -" instead.
                final String completionText = (completionValue > 0) ?
                        String.format("%02d", completionValue) : "00";

                textPaint.setTextSize(100f);
                textPaint.setTextScaleX(1f);
                Rect bounds = new Rect();
                textPaint.getTextBounds(completionText, 0, completionText.length(), bounds);
                // Measures the text at 100 px and scales so that, at the full size, its glyph
                // bounds are about 45% of the inner arc box height. The layouts are built at 55%
                // of that size.
                final float size = 45 * innerArcBounds.height() / (bounds.bottom - bounds.top);
                textPaint.setTextSize(size * 0.55f);
                // Both layouts wrap to the view width and keep textPaint, which onDraw resizes for
                // each of them while drawing.
                topLayout = new StaticLayout(!hasCompletionValue ? "- -" : completionText, textPaint, getWidth(),
                        Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
                bottomLayout = new StaticLayout(bottomText, textPaint, getWidth(),
                        Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
                textPaint.setTextSize(size);

                if (isState(DotsState.COMPLETE)) {
                    postInvalidate();
                    return;
                }

                final ValueAnimator alphaAnim = ValueAnimator.ofInt(0, 100)
                        .setDuration(completeDuration);
                alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final int val = (Integer) animation.getAnimatedValue();
                        // Maps 0 to 100 onto 0 to 255 with integer division, e.g. 50 gives 127.
                        alpha = val * 255 / 100;
                        invalidate();
                    }
                });
                alphaAnim.addListener(new StateAnimatorListener(DotsState.COMPLETE, DotsState.NONE, false));

                primaryPaint.setColor(primaryColor);

                alphaAnim.start();
            }
        }));
    }


    public boolean isState(DotsState state) {
        return (this.state == state);
    }

    public DotsState getCurrentState() {
        return state;
    }

    /**
     * A target state together with the action that animates into it.
     */
    private static class AnimationNode {
        /**
         * Only enqueue's sad-face branch reads the state, to let a pending refresh take over
         * without reversing.
         */
        final DotsState state;
        /**
         * A null action marks the idle node; each consumer checks it before running.
         */
        final Runnable action;

        private AnimationNode(DotsState state, Runnable action) {
            this.state = state;
            this.action = action;
        }

        public static AnimationNode create(DotsState state, Runnable action) {
            return new AnimationNode(state, action);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("{");
            sb.append("state=").append(state).append(", ")
                    .append("runnable=").append((action != null)).append("}");
            return sb.toString();
        }
    }

    /**
     * A "container" class of future animations.
     */
    private static class NodeQueue {
        /**
         * Shared by all instances and never run; it stands for an empty queue.
         */
        private static final AnimationNode idleNode = AnimationNode.create(DotsState.NONE, null);
        private final Deque<AnimationNode> nodes = new LinkedList<AnimationNode>();

        /**
         * Replaces the content of the inner queue. Only one node will be pushed.
         *
         * @param node the node to keep on queue.
         */
        public void replace(AnimationNode node) {
            // Clears before adding, so the deque never holds more than one node, and null leaves
            // it empty.
            nodes.clear();
            if (node != null) {
                nodes.offerLast(node);
            }
        }

        /**
         * Retrieves the next node on queue.
         *
         * @return the next node on queue, otherwise the idle node ({@link AnimationNode#action} == null).
         */
        public AnimationNode next() {
            // Removes the node it returns, so each queued node is handed out at most once.
            final AnimationNode node = nodes.pollLast();
            return node == null ? idleNode : node;
        }
    }
}
