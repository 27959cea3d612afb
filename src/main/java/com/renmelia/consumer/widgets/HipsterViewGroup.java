package com.renmelia.consumer.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.renmelia.consumer.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lays the center view out at the bottom center and the other visible children on a semicircle
 * above it, optionally joined to it by connector lines; expand() and collapse() animate the
 * children between those spots and the center view.
 */
public class HipsterViewGroup extends ViewGroup {

    private static final Interpolator overshootInterpolator = new OvershootInterpolator();
    /**
     * Shared by every child. DOWN shrinks the view to 80%, hands the event to the view's own
     * onTouchEvent and consumes it. UP/CANCEL restore the scale and spin rotationX through a
     * full turn over 500 ms, and return false so the view's own handler still gets the event.
     */
    private static final View.OnTouchListener pressFeedbackListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = MotionEventCompat.getActionMasked(event);
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    AnimatorSet pressFeedback = new AnimatorSet();
                    pressFeedback.playTogether(
                            ObjectAnimator
                                    .ofFloat(v, "scaleX", 0.8f),
                            ObjectAnimator
                                    .ofFloat(v, "scaleY", 0.8f));
                    pressFeedback.setInterpolator(overshootInterpolator);
                    pressFeedback.start();
                    v.onTouchEvent(event);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    AnimatorSet pressFeedback = new AnimatorSet();
                    pressFeedback.playTogether(
                            ObjectAnimator
                                    .ofFloat(v, "scaleX", 1f),
                            ObjectAnimator
                                    .ofFloat(v, "scaleY", 1f));

                    AnimatorSet flip = new AnimatorSet();
                    flip.playTogether(
                            pressFeedback,
                            ObjectAnimator
                                    .ofFloat(v, "rotationX", 0f, 360f)
                                    .setDuration(500)
                    );

                    flip.setInterpolator(overshootInterpolator);
                    flip.start();
                    // the release is not consumed
                    return false;
                }
                default:
                    return false;
            }

            return true;
        }
    };

    private int centerViewId;
    private View centerView;
    private List<View> childViews = new ArrayList<View>();
    private int maxChildSize;

    private int lineWidth;
    private int lineColor;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showConnectors;

    private boolean expanded;
    private boolean animating;
    private final List<Runnable> pendingActions = new ArrayList<Runnable>();

    public HipsterViewGroup(Context context) {
        this(context, null);
    }

    public HipsterViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HipsterViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle, 0);

        // Deferred through the message queue, because in the constructor there are no children, no
        // center view and no layout positions to collapse yet.
        post(new Runnable() {
            @Override
            public void run() {
                collapse();
            }
        });
    }

    /**
     * Reads the attributes from the view.
     * @param context The context that the attributes will be retrieved from.
     * @param attrs The view attributes.
     * @param defStyleAttr A default style attribute.
     * @param defStyleRes A default style resource.
     */
    private void readAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        lineWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HipsterViewGroup, defStyleAttr, defStyleRes);
        try {
            // -1 means no center view. onFinishInflate checks for it, and without a center view
            // animateChildren does nothing.
            centerViewId = a.getResourceId(0, -1);
            showConnectors = a.getBoolean(1, false);
            lineColor = a.getColor(2, Color.BLACK);
            lineWidth = a.getDimensionPixelSize(3, lineWidth);
        } finally {
            a.recycle();
        }

        // init paint
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(lineWidth);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (centerViewId != -1) {
            // Looked up here because inflated children exist only once inflation has finished.
            centerView = findViewById(centerViewId);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int myWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int myHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // The measured size is taken straight from the specs, so at least one dimension must be
        // EXACTLY; this throws only when neither is.
        if (widthMode != MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Width & height must have MATCH_PARENT or an exact dimension.");
        }

        // Measure children
        final int childCount = getChildCount();
        final int horizontalPadding = getPaddingRight() + getPaddingLeft();
        final int verticalPadding = getPaddingBottom() + getPaddingTop();

        for (int i = 0; i < childCount; i++) {
            final View v = getChildAt(i);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (v.getVisibility() != GONE) {
                // WRAP_CONTENT becomes AT_MOST and MATCH_PARENT becomes EXACTLY, both of the
                // padded size; any other value is used as an exact pixel size. Margins are not
                // subtracted.
                v.measure(
                        lp.width == LayoutParams.WRAP_CONTENT
                                ? MeasureSpec.makeMeasureSpec(myWidth - horizontalPadding, MeasureSpec.AT_MOST)
                                : lp.width == LayoutParams.MATCH_PARENT
                                    ? MeasureSpec.makeMeasureSpec(myWidth - horizontalPadding, MeasureSpec.EXACTLY)
                                    : MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                        lp.height == LayoutParams.WRAP_CONTENT
                                ? MeasureSpec.makeMeasureSpec(myHeight - verticalPadding, MeasureSpec.AT_MOST)
                                : lp.height == LayoutParams.MATCH_PARENT
                                    ? MeasureSpec.makeMeasureSpec(myHeight - verticalPadding, MeasureSpec.EXACTLY)
                                    : MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
            }
        }

        setMeasuredDimension(myWidth, myHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();
        // Rebuilt on every layout, so drawing and animations always use the children from the
        // latest pass.
        childViews.clear(); // force children to be re-listed
        if (childCount == 0) {
            return; // nothing to layout
        }

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int horizontalPadding = paddingLeft + getPaddingRight();
        final int verticalPadding = paddingTop + getPaddingBottom();
        final int myWidth = r - l;
        final int myHeight = b - t;
        final int contentBottom = myHeight - getPaddingBottom();
        final int availableWidth = myWidth - horizontalPadding;
        final int availableHeight = myHeight - verticalPadding;
        final int myCenterX = myWidth >>> 1;
        maxChildSize = 0;

        int centerViewBottomMargin = 0;

        // separate out the center view and get all other children
        View child;
        ViewGroup.MarginLayoutParams lp;
        for (int i = 0; i < childCount; i++) {
            child = getChildAt(i);
            // if set to GONE, then it's officially dead to us
            if (child.getVisibility() != GONE) {
                if (centerView == child) { // layout immediately
                    // Half-width, so the view is centered on myCenterX. An odd width loses a
                    // pixel: 101 gives 50 and a 100 px span.
                    final int childWidth = child.getMeasuredWidth() >>> 1; // div by 2 via bit ops
                    lp = (MarginLayoutParams) child.getLayoutParams();
                    centerViewBottomMargin = lp.bottomMargin;
                    child.layout(
                            myCenterX - childWidth,
                            contentBottom - child.getMeasuredHeight() - lp.bottomMargin,
                            myCenterX + childWidth,
                            contentBottom - lp.bottomMargin
                    );
                } else {
                    maxChildSize = Math.max(maxChildSize, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
                    childViews.add(child);
                }
                // Every visible child gets the press listener, the center view included, and it
                // replaces any touch listener set elsewhere.
                child.setOnTouchListener(pressFeedbackListener);
            }
        }

        if (!childViews.isEmpty()) {
            // this one is a little tricky so read carefully
            // first, we get the size of a slice in the trigonometric circle, which will only have
            // 180 degrees available to it because we wish to lay out it in a semi-circle
            final double angularIncrement = 180f / (childViews.size() + 1); // +1 because view needs to be in the -center- of a slice
            // we need to get the minimum available radius, so we get the (screen width size - horizontal paddings) and use it to make
            // the radius half the size; also, we need to make sure we take into consideration the radius of a child
            final int maximumRadius = Math.min((availableWidth - maxChildSize) >>> 1, availableHeight - maxChildSize);
            double radians;
            int dX;
            int dY;
            int i = 1; // start at a positive value so that angles are in first quadrant
            for (View view : childViews) {
                radians = Math.toRadians(i++ * angularIncrement);
                // now we get cos/sin of the radian and multiply that by maximum radius
                // this will give us dX (cos) and dY (sin)
                dX = (int) Math.round(maximumRadius * Math.cos(radians));
                dY = (int) Math.round(Math.sin(radians) * maximumRadius);
                // we measure by child view width / 2, this gives us a visual effect of
                // the views touching each other, but if we wanted we could just use child.getWidth()
                // to make the children space out a little (effectively making maximumRadius
                // much larger
                final int topLeftCornerX = myCenterX - dX - (view.getMeasuredWidth() >>> 1); // via bit shifting
                // The arc's origin is the center view's bottom edge: contentBottom lifted by the
                // same bottom margin as the center view.
                final int topLeftCornerY = contentBottom - dY - (view.getMeasuredHeight() >>> 1) - centerViewBottomMargin; // same but also subtract margin to make it closer to center view
                view.layout(
                        topLeftCornerX,
                        topLeftCornerY,
                        topLeftCornerX + view.getMeasuredWidth(),
                        topLeftCornerY + view.getMeasuredHeight()
                );
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Lines are drawn before super.dispatchDraw so that they sit under the children. Zero
        // alpha, the collapsed state, skips them.
        if (showConnectors && linePaint.getAlpha() > 0 && centerView != null && !childViews.isEmpty()) {
            // we need to draw lines from each children to the center view
            final int centerViewCenterX = (centerView.getLeft() + (centerView.getRight() - centerView.getLeft() >>> 1));
            final int centerViewCenterY = (centerView.getTop() + (centerView.getBottom() - centerView.getTop() >>> 1));
            int startX;
            int startY;
            int endX;
            int endY;

            for (View child : childViews) {
                startX = centerViewCenterX;
                startY = centerViewCenterY;
                endX = child.getLeft() + (child.getRight() - child.getLeft() >>> 1);
                endY = child.getTop() + (child.getBottom() - child.getTop() >>> 1);
                canvas.drawLine(startX, startY, endX, endY, linePaint);
            }
        }

        // delegate draw to base class, children will need to update automatically
        super.dispatchDraw(canvas);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // onLayout casts the center view's params to MarginLayoutParams, so every path here must
        // produce that type.
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new ViewGroup.MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof ViewGroup.MarginLayoutParams;
    }

    /**
     * Animates the {@link #childViews} to their respective position on the trigonometric circle.
     */
    public void expand() {
        animateChildren(false);
    }

    /**
     * Animates the {@link #childViews} to the {@link #centerView}.
     */
    public void collapse() {
        animateChildren(true);
    }

    /**
     * Animates the {@link #childViews} either to their position on the trigonometric circle,
     * or to the {@link #centerView}, depending on if it's a collapse.
     * @param reverse If the flag is set to {@code true} then collapse is desired,
     *                otherwise expand.
     */
    private void animateChildren(final boolean reverse) {

        // Calls made mid-animation are queued and replayed one per finished animation, in call
        // order.
        if (animating) {
            pendingActions.add(new Runnable() {
                @Override
                public void run() {
                    animateChildren(reverse);
                }
            });
            return;
        }

        if (centerView == null) {
            return;
        }

        final AnimatorSet superSet = new AnimatorSet();

        // move the center view out of view or back into it
        final ObjectAnimator centerViewAnim = ObjectAnimator.ofFloat(centerView, "translationY", reverse ? getHeight() : 0);
        if (reverse) {
            // we want this out as soon as possible
            centerViewAnim.setDuration(0);
        }

        ValueAnimator lineAlphaAnim = null;
        final AnimatorSet childrenAnim = new AnimatorSet();
        if (!childViews.isEmpty()) {
            // Computed from layout bounds, which translation does not change, so the deltas move
            // each child's center exactly onto the center view's center.
            final int centerViewCenterX = centerView.getLeft() + (centerView.getRight() - centerView.getLeft() >>> 1);
            final int centerViewCenterY = centerView.getTop() + (centerView.getBottom() - centerView.getTop() >>> 1);

            final Collection<Animator> animations = new ArrayList<Animator>(childViews.size());
            int delay = 1;
            for (final View view : childViews) {
                final int childCenterX = view.getLeft() + (view.getRight() - view.getLeft() >>> 1);
                final int childCenterY = view.getTop() + (view.getBottom() - view.getTop() >>> 1);

                final AnimatorSet childAnimator = new AnimatorSet();

                // move items to or from the same position as the center view
                final ObjectAnimator moveXAnimator = ObjectAnimator.ofFloat(view, "translationX", reverse ? centerViewCenterX - childCenterX : 0);
                moveXAnimator.setInterpolator(overshootInterpolator);
                final ObjectAnimator moveYAnimator = ObjectAnimator.ofFloat(view, "translationY", reverse ? centerViewCenterY - childCenterY : 0);
                moveYAnimator.setInterpolator(overshootInterpolator);
                if (reverse) {
                    // do this first
                    moveXAnimator.setDuration(0);
                    moveYAnimator.setDuration(0);
                }

                // fade them in or out
                childAnimator.playTogether(
                        ObjectAnimator
                                .ofFloat(view, "alpha", reverse ? 0f : 1f)
                                .setDuration(0),
                        moveXAnimator,
                        moveYAnimator);

                if (!reverse) {
                    // delay it and bump up the delay value
                    childAnimator.setStartDelay(delay % 2 == 1 ? delay * 50 : 0);
                }

                delay++;
                animations.add(childAnimator);
            }
            // last animate together the transitions
            childrenAnim.playTogether(animations);

            // and fade the drawn lines in or out
            if (showConnectors) {
                // Reset to the start of the fade, so the fade always covers the full 0–255 range
                // whatever the alpha was left at.
                linePaint.setAlpha(reverse ? 255 : 0);

                lineAlphaAnim = ValueAnimator.ofInt(linePaint.getAlpha(), reverse ? 0 : 255);
                lineAlphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        linePaint.setAlpha((Integer) animation.getAnimatedValue());
                        invalidate();
                    }
                });

                if (reverse) {
                    lineAlphaAnim.setDuration(0);
                }
            }
        }
        // Collapse plays everything at once. Expand runs in order: the center view slides in, then
        // the children spring out, then the lines fade in.
        if (reverse) {
            if (lineAlphaAnim == null) {
                superSet.playTogether(centerViewAnim, childrenAnim);
            } else {
                superSet.playTogether(centerViewAnim, childrenAnim, lineAlphaAnim);
            }
        } else {
            if (lineAlphaAnim == null) {
                superSet.playSequentially(centerViewAnim, childrenAnim);
            } else {
                superSet.playSequentially(centerViewAnim, childrenAnim, lineAlphaAnim);
            }
        }

        superSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                expanded = !reverse;
                if (!pendingActions.isEmpty()) {
                    // Removed before running, so that the replayed call, which may queue again,
                    // does not see itself.
                    pendingActions.remove(0).run();
                }
            }
        });
        // Set before start(), so calls made from listeners during start are queued.
        animating = true;
        superSet.start();
    }
}
