/*
 * FrameLayout that lets one child, named by the draggableViewId attribute, be dragged through a
 * ViewDragHelper and, on release, slides it back to its rest position or to an edge position. The
 * helper exists only between attach and detach; the touch methods feed events into it, and
 * computeScroll advances its settle animation each frame. Positions reported by the helper are
 * saved and reapplied in onLayout, so a layout pass keeps the dragged offset. A listener hears
 * drag start and end, and a missing or removed child raises IllegalStateException.
 */
package com.renmelia.consumer.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.renmelia.consumer.R;
import android.support.v4.widget.ViewDragHelper;

public class DraggableLayout extends FrameLayout {

    private ViewDragHelper dragHelper;

    private View draggableView;

    private int draggableViewId;

    private int savedLeft;

    private int savedTop;

    // Control flags
    private boolean lockHorizontal;

    private boolean lockVertical;

    /**
     * Values 0 and 1 choose which edge a release can settle at. Any other value, including the -1
     * default, always returns the child to rest.
     */
    private int dragEdge;

    /**
     * Offset used by the dragEdge branches. It falls back to Integer.MIN_VALUE when the attribute
     * is absent, so layouts using dragEdge 0 or 1 need to set it.
     */
    private int edgeSize;

    private float minFlingVelocity;

    private DraggableListener listener;

    /**
     * Position the child returns to, refreshed from the child's laid-out position in onLayout.
     */
    private int restTop;

    private int restLeft;

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View view, int i) {
            // Only the draggable child is captured, and only while it and its ancestors are
            // visible.
            return draggableView == view && draggableView.isShown();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View view, int left, int dx) {
            // Horizontal movement follows the pointer only when lockHorizontal is true; otherwise
            // the child keeps its current left. The vertical clamp below uses lockVertical the
            // same way.
            return !lockHorizontal ? draggableView.getLeft() : left;
        }

        @Override
        public int clampViewPositionVertical(View view, int top, int dy) {
            return !lockVertical ? draggableView.getTop() : top;
        }

        @Override
        public void onViewPositionChanged(View view, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(view, left, top, dx, dy);
            // Saved so onLayout can put the child back where the drag left it.
            savedTop = draggableView.getTop();
            savedLeft = draggableView.getLeft();
            ViewCompat.postInvalidateOnAnimation(DraggableLayout.this);
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            super.onViewCaptured(capturedChild, activePointerId);
            if (draggableView == capturedChild) {
                // The child is selected while held and deselected on release.
                draggableView.setSelected(true);
                if (listener != null) {
                    listener.onDragStart();
                }
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            if (draggableView == releasedChild) {
                draggableView.setSelected(false);
                int finalLeft = restLeft;
                int finalTop = restTop;
                switch (dragEdge) {
                    case 0: {
                        // A fast leftward fling goes to edgeSize and a fast rightward one returns
                        // to rest. Slower releases go to whichever of the two is nearer.
                        if (isFlingFast(xvel)) {
                            if (xvel < 0) {
                                finalLeft = edgeSize;
                            }
                            break;
                        }
                        int finalLeftByDistance = edgeSize;
                        finalLeft = nearerOf(restLeft, finalLeftByDistance,
                                draggableView.getLeft());
                        break;
                    }
                    case 1: {
                        // Mirror of edge 0: a fast rightward fling goes to width minus edgeSize,
                        // for example 1000 - 200 = 800.
                        if (isFlingFast(xvel)) {
                            if (xvel > 0) {
                                finalLeft = DraggableLayout.this.getWidth() - edgeSize;
                            }
                            break;
                        }
                        int finalLeftByDistance = DraggableLayout.this.getWidth() - edgeSize;
                        finalLeft = nearerOf(restLeft, finalLeftByDistance,
                                draggableView.getLeft());
                        break;
                    }
                }
                // smoothSlideViewTo returns true while movement remains, and computeScroll then
                // keeps calling continueSettling each frame.
                if (dragHelper.smoothSlideViewTo(draggableView, finalLeft, finalTop)) {
                    ViewCompat.postInvalidateOnAnimation(DraggableLayout.this);
                }
                if (listener != null) {
                    listener.onDragEnd();
                }
            }
        }

        // Returns whichever of the two positions is nearer to the current one
        private int nearerOf(int original, int target0, int target1) {
            // Ties keep original. Example: original 0, target0 800, current 500 compares 500 > 300
            // and gives 800; current 300 gives 0, since 300 is not above 500.
            return Math.abs(target1 - original) > Math.abs(target1 - target0) ? target0 : original;
        }
    }

    public DraggableLayout(Context context) {
        super(context);
        init(context, null);
    }

    public DraggableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DraggableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.DraggableLayout);
        try {
            // The id is -1 when absent, so findViewById finds nothing and onFinishInflate throws.
            draggableViewId = a.getResourceId(0, -1);
            lockHorizontal = a.getBoolean(1, false);
            lockVertical = a.getBoolean(2, false);
            dragEdge = a.getInt(3, -1);
            edgeSize = a.getDimensionPixelSize(4, Integer.MIN_VALUE);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Look for views
        draggableView = findViewById(draggableViewId);

        // We need the referred view to be existing and inside this container
        if (draggableView == null) {
            String message = "Check your <layout>.xml: draggableViewId refer to wrong views!";
            throw new IllegalStateException(message);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Sanity check: make sure the draggable view
        // is still a child of this layout
        if (indexOfChild(draggableView) == -1) {
            String msg = "The view referring to draggableViewId is not attached anymore with this container.";
            throw new IllegalStateException(msg);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Inits dragging view position
        if (changed) {
            // On the first layout and on any size or position change, the rest and saved positions
            // reset to the child's fresh layout.
            restTop = savedTop = draggableView.getTop();
            restLeft = savedLeft = draggableView.getLeft();
        }
        int layoutLeft;
        // On an axis that follows the pointer, the saved drag position overrides where FrameLayout
        // just placed the child. On the other axis, the laid-out position becomes the new rest.
        if (lockHorizontal) {
            layoutLeft = savedLeft;
        } else {
            layoutLeft = draggableView.getLeft();
            restLeft = layoutLeft;
        }
        int layoutTop;
        if (lockVertical) {
            layoutTop = savedTop;
        } else {
            layoutTop = draggableView.getTop();
            restTop = layoutTop;
        }
        draggableView.layout(
                layoutLeft,
                layoutTop,
                layoutLeft + draggableView.getWidth(),
                layoutTop + draggableView.getHeight());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
        // The fling threshold scales with touch slop; for example, a slop of 16 px gives 448 px/s,
        // the unit ViewDragHelper reports velocities in.
        minFlingVelocity = dragHelper.getTouchSlop() * 28;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dragHelper = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        final int action = MotionEventCompat.getActionMasked(ev);
        final boolean interceptTap;

        // At the end of a gesture any drag in progress is dropped, and FrameLayout decides
        // interception.
        if ((action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_UP)) {
            dragHelper.cancel();
            interceptTap = super.onInterceptTouchEvent(ev);
        } else {
            interceptTap = dragHelper.shouldInterceptTouchEvent(ev);
        }

        return interceptTap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dragHelper.processTouchEvent(ev);
        // Claims the gesture so later events keep reaching the helper, except when a down lands
        // outside the child. In that case the drag is cancelled and FrameLayout's handling decides
        // whether events pass through.
        boolean shouldIntercept = true;
        if (MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX(0);
            int y = (int) ev.getY(0);
            if (!isPointInView(draggableView, x, y)){
                dragHelper.cancel();
                shouldIntercept = super.onTouchEvent(ev);
            }
        }
        return shouldIntercept;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Draggable view is animating, repaint
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public boolean isMoved() {
        // Compares left only, so vertical displacement does not count.
        return draggableView.getLeft() != restLeft;
    }

    public void animateToRest() {
        // dragHelper is null while detached, so this does nothing then.
        if (dragHelper != null) {
            if (dragHelper.smoothSlideViewTo(draggableView, restLeft, restTop)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }

    // Expects the point to be relative to root of this container
    private boolean isPointInView(View draggableView, int pointerX, int pointerY) {
        int[] location = new int[2];
        draggableView.getLocationOnScreen(location);
        int[] containerLocation = new int[2];
        this.getLocationOnScreen(containerLocation);
        // The container-relative point is shifted by the container's screen position and compared
        // with the child's screen rectangle. For example, a container at (0, 100) and a touch at
        // (50, 20) give (50, 120); right and bottom edges are excluded.
        int containerPointerX = containerLocation[0] + pointerX;
        int containerPointerY = containerLocation[1] + pointerY;
        return  containerPointerX >= location[0] &&
                containerPointerX < location[0] + draggableView.getWidth() &&
                containerPointerY >= location[1] &&
                containerPointerY < location[1] + draggableView.getHeight();
    }

    private boolean isFlingFast(float xvel) {
        return Math.abs(xvel) >= minFlingVelocity;
    }

    public void setDraggableListener(DraggableListener listener) {
        this.listener = listener;
    }

    public interface DraggableListener {
        void onDragStart();
        void onDragEnd();
    }
}
