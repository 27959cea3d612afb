package com.renmelia.consumer.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Calculates all children's height and sets the height for the ViewPager from
 * that.
 */
public class ViewPagerWrappingHeight extends ViewPager {
	private boolean scrollDisabled;
	private int downX;
	private int downY;
	private boolean lockTouchForParent;
	private int touchSlop;

	public ViewPagerWrappingHeight(Context context) {
		super(context);

		initTouchSlop(context);
	}

	public ViewPagerWrappingHeight(Context context, AttributeSet attrs) {
		super(context, attrs);

		initTouchSlop(context);
	}

	private void initTouchSlop(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Returning false makes the pager take the drag itself instead of handing it to a horizontally
	 * scrollable child.
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (scrollDisabled) {
			return false;
		} else {
			return super.canScroll(v, checkV, dx, x, y);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int tallestChild = 0;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);

			// Set the width of the child
			int childWidth = child.getMeasuredWidth();
			// Each child is measured with unlimited height to get its natural height. Width reuses
			// the last measured width, or the pager's spec on the first pass.
			child.measure(childWidth > 0 ? MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY)
					: widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

			// Get its measured height
			int height = child.getMeasuredHeight();
			if (height > tallestChild) {
				tallestChild = height;
			}
		}

		// Set the measured height of VIEWPAGER
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(tallestChild, MeasureSpec.EXACTLY));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Any fake drag in progress is ended so it does not mix with a real touch.
		if (isFakeDragging()) {
			endFakeDrag();
		}

		// super runs first so the pager keeps tracking the gesture even when the result is
		// overridden below.
		boolean wasIntercepted = super.onInterceptTouchEvent(ev);

		if (isLockTouchForParent()) {
			final int action = ev.getAction();

			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Remember location of down touch
				downX = (int) ev.getX();
				downY = (int) ev.getY();

				// The parent is kept from intercepting until this pager decides on the gesture.
				getParent().requestDisallowInterceptTouchEvent(true);

				break;
			case MotionEvent.ACTION_MOVE:
				final int eventMovedX = (int) ev.getX();
				final int eventMovedY = (int) ev.getY();

				// Moving past touchSlop on either axis claims the gesture, vertical included. With
				// a slop of 16, a 20 px move down intercepts.
				final boolean triggerSwipeToHorizontal = Math.abs(downX - eventMovedX) > touchSlop
						|| Math.abs(downY - eventMovedY) > touchSlop;

				// Check if we are on a slop from the original down event and
				// intercept
				// as a swipe-to-horizontal
				if (triggerSwipeToHorizontal) {
					wasIntercepted = true;
				}
				break;

			default:
				break;
			}
		}

		return wasIntercepted;
	}

	/**
	 * Determines whether the parent should be preventing these touch events
	 * until the swipe-to-horizontal semantics can be determined.
	 */
	public void setLockTouchForParent(boolean lockTouchForParent) {
		this.lockTouchForParent = lockTouchForParent;
	}

	public boolean isLockTouchForParent() {
		return lockTouchForParent;
	}

	public void setCanScrollDisabled(boolean scrollDisabled) {
		this.scrollDisabled = scrollDisabled;
	}
}
