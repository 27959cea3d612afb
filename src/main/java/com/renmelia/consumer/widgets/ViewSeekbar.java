/*
 * Lays out a thumb view, and an optional secondary view that follows it, along a horizontal track,
 * and turns the thumb's position into an integer progress. The adapter supplies and rebinds both
 * views. Touches either drag the thumb through ViewDragHelper and DragCallback or, within a band
 * around the track, snap it to the tapped spot; both paths turn the thumb's left edge into
 * progress with setProgressFromPosition. setProgress, setMaxProgress and layout go the other way
 * through syncThumbPosition, which stores the position as a left margin. Progress is either linear
 * up to maxProgress in multiples of progressStep or limited to a list of values. The listener
 * hears when a drag starts and when progress is committed. Outside edit mode, setAdapter must
 * supply the thumb before the first layout.
 */
package com.renmelia.consumer.widgets;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.utils.ViewUtils;

/**
 * A seekbar that will move a {@link View} around.
 */
public class ViewSeekbar extends LinearLayout {

	/**
	 * Supplies and rebinds the thumb and the optional secondary view. The views returned to
	 * setAdapter become the ones this layout moves; later calls pass them back with the current
	 * progress and whether a drag is under way.
	 */
	public static abstract class SeekbarAdapter {

		/**
		 * Binds the thumb view for the given progress.
		 * 
		 * @param context
		 * @param view
		 * @param progress
		 * @param inDragging
		 * @return the updated view
		 */
		protected abstract View bindPrimaryView(Context context, View view, int progress, boolean inDragging);

		protected abstract View bindSecondaryView(Context context, View view, int progress, boolean inDragging);
	}

	/**
	 * A listener for progress events.
	 */
	public static interface SeekbarListener {

		/**
		 * Called when a seekbar commits progress to some value.
		 * 
		 * @param progress
		 */
		public void onProgressCommitted(int progress);

		/**
		 * Called once a dragging action commences.
		 */
		public void onDragStart();
	}

	/**
	 * Drives the thumb through ViewDragHelper: it keeps the thumb on a horizontal track and turns
	 * its position into progress as it moves.
	 */
	private class DragCallback extends ViewDragHelper.Callback {

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			// The thumb stays between its left padding and the width minus its right padding and
			// its own width. With a width of 300, paddings of 10 and a 40 px thumb, its left edge
			// stays within 10..250.
			return Math.min(Math.max(thumbView.getPaddingLeft(), left), getWidth() - thumbView.getPaddingRight() - thumbView.getWidth());
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			// Returning the current top locks the thumb vertically.
			return thumbView.getTop();
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			// A nonzero range lets ViewDragHelper treat horizontal moves as drags.
			return getWidth();
		}

		@Override
		public void onViewCaptured(View capturedChild, int activePointerId) {
			super.onViewCaptured(capturedChild, activePointerId);
			if (capturedChild == thumbView) {
				thumbLeft = thumbView.getLeft();
				if (adapter != null) {
					adapter.bindPrimaryView(getContext(), thumbView, progress, true);
					// -1 means no pointer took part in the capture, so the secondary view stays
					// hidden.
					if (secondaryView != null && activePointerId != -1) {
						adapter.bindSecondaryView(getContext(), secondaryView, progress, true);
						// animate in
						ObjectAnimator.ofFloat(secondaryView, "alpha", 1).setDuration(180).start();
					}
				}
				final long scaleDurationMs = 90;
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.setDuration(scaleDurationMs);
				// Shrinks the thumb to a quarter of its size while it is held. onViewReleased
				// restores it, and dispatchDraw draws a dot over the shrunk thumb.
				animatorSet.playTogether(ObjectAnimator.ofFloat(thumbView, "scaleX", .25f), ObjectAnimator.ofFloat(thumbView, "scaleY", .25f));
				animatorSet.setInterpolator(new DecelerateInterpolator());
				animatorSet.start();
				if (listener != null) {
					listener.onDragStart();
				}
			}
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			super.onViewPositionChanged(changedView, left, top, dx, dy);
			int thumbLeftWithinView = thumbView.getLeft() - thumbView.getPaddingLeft();
			int maxThumbTravel = getWidth() - thumbView.getPaddingRight() - thumbView.getPaddingLeft() - thumbView.getWidth();
			// Progress is the thumb's share of its travel. With a width of 300, paddings of 10 and
			// a 40 px thumb, the travel is 240, so a left edge of 130 gives 120 / 240 = 0.5, which
			// is progress 50 of 100.
			setProgressFromPosition((float) thumbLeftWithinView / (float) (maxThumbTravel));
			// Remembered so that the next layout pass keeps the dragged position instead of the
			// margin-based one.
			thumbLeft = thumbView.getLeft();
			if (changedView == thumbView) {
				if (adapter != null) {
					adapter.bindPrimaryView(getContext(), thumbView, progress, true);
					if (secondaryView != null) {
						adapter.bindSecondaryView(getContext(), secondaryView, progress, true);

						// nudge the child view to be centered
						int offsetToNudge = (thumbView.getWidth() - secondaryView.getWidth()) / 2
								+ (thumbView.getLeft() - secondaryView.getLeft());
						// Centres the secondary view over the thumb. Example: a 40 px thumb at 130
						// and a 60 px view at 100 give (40 - 60) / 2 + 30 = 20, so the view moves
						// to 120 and both centres sit at 150.
						secondaryView.offsetLeftAndRight(offsetToNudge);
					}
				}
			}
			ViewCompat.postInvalidateOnAnimation(ViewSeekbar.this);
		}

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Only the thumb can be dragged, and not while it or an ancestor is hidden.
			return thumbView == child && thumbView.isShown();
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			super.onViewReleased(releasedChild, xvel, yvel);
			if (releasedChild == thumbView) {

				if (adapter != null) {
					adapter.bindPrimaryView(getContext(), thumbView, progress, false);
				}

				final long scaleDurationMs = 180;
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.setDuration(scaleDurationMs);
				animatorSet.playTogether(ObjectAnimator.ofFloat(thumbView, "scaleX", 1f), ObjectAnimator.ofFloat(thumbView, "scaleY", 1f));
				animatorSet.setInterpolator(new OvershootInterpolator());
				animatorSet.start();

				if (listener != null) {
					// This commit covers drags; onTouchEvent skips its own commit when the same
					// event ended a drag.
					listener.onProgressCommitted(progress);
				}
			}
			if (secondaryView != null) {
				// Runs on every release, so the secondary view fades out even when the released
				// view wasn't the thumb.
				ObjectAnimator.ofFloat(secondaryView, "alpha", 0).setDuration(180).start();
			}
		}
	}

	private static final Interpolator linearInterpolator = new LinearInterpolator();

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private static final Paint edgePaint = null;

	private SeekbarAdapter adapter;

	/**
	 * Left edge the thumb is laid out at. Drags, taps and syncThumbPosition set it, and every
	 * onLayout applies it.
	 */
	private int thumbLeft;

	private int initialLeft;

	private com.renmelia.consumer.widgets.ViewSeekbar.SeekbarListener listener;

	private View secondaryView;
	private View thumbView;

	private Interpolator interpolator = linearInterpolator;
	private int colorLeft;
	private int colorRight;
	private int maxProgress = 100;
	private int progress = 0;
	private ViewDragHelper dragHelper;
	private int touchSlop;
	/**
	 * -1 while no pointer is holding or has tapped the thumb; while it is set, the stem line and
	 * the white dot are drawn.
	 */
	private int activePointerId = MotionEvent.INVALID_POINTER_ID;
	/**
	 * When non-null, progress can only take these values, picked by position along the track. When
	 * null, progress runs linearly from 0 to maxProgress in steps of progressStep.
	 */
	private int[] progressValues = null;
	private int progressStep = 1;

	public ViewSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ViewSeekbar);
		try {
			// The default line width is 2 dp converted to pixels for this display.
			float defaultWidth = TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
			// attribute indices within R.styleable.ViewSeekbar
			colorLeft = a.getColor(0, Color.BLACK);
			colorRight = a.getColor(1, Color.BLACK);
			paint.setStrokeWidth(a.getDimension(2, defaultWidth));
			progress = a.getInt(3, 0);
			maxProgress = a.getInt(4, 100);
			progressStep = a.getInt(5, 1);
			// Steps below 1 are raised to 1, which turns step rounding off.
			if (progressStep < 1) {
				progressStep = 1;
			}
		} finally {
			a.recycle();
		}
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		// In the layout editor no adapter is set, so placeholder views are created, and the layout
		// and drawing paths below skip their thumb work.
		if (isInEditMode()) {
			thumbView = new TextView(getContext());
			secondaryView = new TextView(getContext());
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The helper exists only while the view is attached, and the touch and scroll methods call
		// it, so they expect the view to be attached.
		dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
	}

	@Override
	public void computeScroll() {
		// Keeps a settle animation of the helper running frame by frame.
		if (dragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		dragHelper = null;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// super places the thumb by its left margin. The explicit layout below then moves it to
		// thumbLeft, which keeps a drag's offset through a layout pass.
		super.onLayout(changed, l, t, r, b);

		if (isInEditMode()) {
			return;
		}

		if (changed) {
			initialLeft = thumbLeft = thumbView.getLeft();
		}

		// ensure the thumb is laid out at the position that was remembered for it
		thumbView.layout(thumbLeft, thumbView.getTop(), thumbLeft + thumbView.getWidth(),
				thumbView.getTop() + thumbView.getHeight());

		// After a size change, the margin is recomputed from progress for the new width and takes
		// effect on the next layout pass.
		if (changed) {
			syncThumbPosition();
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (thumbView != null) {
			// The track runs from half a thumb width in from each edge: the part left of the thumb
			// centre is drawn in colorLeft, the rest in colorRight.
			final int currentX = thumbView.getLeft() + (thumbView.getWidth() / 2);
			final int centerY = thumbView.getTop() + (thumbView.getHeight() / 2);
			final int centerX = thumbView.getWidth() / 2;
			paint.setColor(colorLeft);
			canvas.drawLine(centerX, centerY, currentX, centerY, paint);
			// While a pointer is active, a vertical line joins the track to the thumb's top at the
			// thumb centre.
			if (activePointerId > -1) {
				canvas.drawLine(thumbView.getLeft() + centerX, centerY, thumbView.getLeft() + centerX,
						thumbView.getTop(), paint);
			}
			paint.setColor(colorRight);
			canvas.drawLine(currentX, centerY, getWidth() - centerX, centerY, paint);

			// apply edge effects, if possible
			if (edgePaint != null) {
				canvas.drawLine(getLeft(), thumbView.getBottom(), thumbView.getLeft(), thumbView.getBottom(), edgePaint);
				canvas.drawLine(thumbView.getRight(), thumbView.getBottom(), getRight(), thumbView.getBottom(),
						edgePaint);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (isInEditMode()) {
			return;
		}

		final int centerX = thumbView.getWidth() / 2;
		final int centerY = thumbView.getTop() + (thumbView.getHeight() / 2);
		final int currentX = thumbView.getLeft() + (thumbView.getWidth() / 2);
		final boolean dragging = activePointerId > -1;
		if (dragging) {
			paint.setColor(Color.WHITE);
			// The radius is the half thumb width times 0.25, the shrunk thumb's scale, times 0.75.
			// A 40 px thumb gives 20 × 0.25 × 0.75 = 3.75 px.
			canvas.drawCircle(currentX, centerY, centerX * .25f * .75f, paint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		boolean intercept;
		int action = ev.getActionMasked();
		// Up and cancel end any gesture: the pointer is cleared and the helper reset before the
		// default handling. For other events, the helper decides whether to take over.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			activePointerId = -1;
			dragHelper.cancel();
			intercept = super.onInterceptTouchEvent(ev);
		} else {
			intercept = dragHelper.shouldInterceptTouchEvent(ev);
		}

		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;

		// The drag state is read before and after the helper sees the event, to tell whether this
		// event ended a drag.
		final boolean wasDragging = dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING;
		dragHelper.processTouchEvent(event);
		final boolean releasedByDrag = wasDragging && dragHelper.getViewDragState() != ViewDragHelper.STATE_DRAGGING;

		final int actionIndex = event.getActionIndex();
		final int action = event.getActionMasked();

		// on tap move it
		if (MotionEvent.ACTION_DOWN == action || (MotionEvent.ACTION_POINTER_DOWN == action && activePointerId == -1)) {
			final int screenX = (int) event.getX(actionIndex);
			final int screenY = (int) event.getY(actionIndex);
			if (ViewUtils.isWithinView(this, thumbView, screenX, screenY)) {
				// A touch on the thumb itself marks it as held; ViewDragHelper then moves it.
				activePointerId = event.getPointerId(actionIndex);
				invalidate();
			} else {
				// A touch off the thumb cancels any capture; a tap inside the band around the
				// track then jumps the thumb to that spot.
				dragHelper.cancel();
				int centerY = thumbView.getTop() + (thumbView.getHeight() / 2);
				// The band spans from the thumb's left padding to getWidth() minus that padding,
				// and one touch slop above and below the thumb centre.
				Rect inputArea = new Rect(thumbView.getPaddingLeft(), centerY - touchSlop, getWidth()
						- thumbView.getPaddingLeft(), centerY + touchSlop);
				if (ViewUtils.rectContains(inputArea, screenX, screenY)) {
					activePointerId = event.getPointerId(actionIndex);
					// snap from the middle of the thumb
					thumbLeft = screenX - (thumbView.getWidth() / 2);
					final int rightEdge = getWidth() - thumbView.getPaddingRight() - thumbView.getWidth();
					final int halfThumbWidth = thumbView.getWidth() / 2;
					// Worked example with a 40 px thumb, paddings of 10 and a width of 300:
					// rightEdge is 250, so a tap at x = 20 clamps to 10, giving position 0 and
					// progress 0.
					final int snapLeft = Math.min(Math.max(thumbView.getPaddingLeft(), screenX - halfThumbWidth), rightEdge);
					thumbLeft = snapLeft;
					final int pos = snapLeft - thumbView.getPaddingLeft();
					final int usableWidth = rightEdge - thumbView.getPaddingLeft();
					// Uses the same ratio as onViewPositionChanged, so a tap and a drag to the
					// same spot give the same progress.
					setProgressFromPosition((float) pos / (float) usableWidth);
					applyLeftMargin(snapLeft);
					invalidate();
				} else {
					activePointerId = -1;
					invalidate();
					// Touches away from the track fall through to the default handling, whose
					// result is returned.
					handled = super.onTouchEvent(event);
				}
			}

		} else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action
				|| (MotionEvent.ACTION_POINTER_UP == action && activePointerId == event.getPointerId(actionIndex))) {
			// When a drag was under way, onViewReleased has already committed on this same event,
			// so the commit here only happens otherwise.
			activePointerId = -1;
			invalidate();
			if (listener != null && !releasedByDrag) {
				listener.onProgressCommitted(progress);
			}
		}

		return handled;
	}

	/**
	 * Move the thumb to the position that matches the current progress.
	 */
	private void syncThumbPosition() {
		if (!isInEditMode() && thumbView != null) {

			// Inverse of the position-to-progress mapping. With a width of 300, paddings of 10 and
			// a 40 px thumb, the usable width is 240, so progress 50 of 100 gives round(0.5 × 240)
			// + 10 = 130.
			final int usableWidth = getWidth() - thumbView.getWidth() - thumbView.getPaddingLeft()
					- thumbView.getPaddingRight();
			final int progressPx = Math.round(getPositionFromProgress() * usableWidth) + thumbView.getPaddingLeft();
			int left = thumbLeft = progressPx;
			applyLeftMargin(left);
		}
	}

	private void applyLeftMargin(int left) {
		if (!isInEditMode()) {
			// The position is kept as a left margin, so the thumb's layout params must be
			// LinearLayout.LayoutParams. The secondary view gets the same margin and is centred
			// over the thumb only during drags.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) thumbView.getLayoutParams();
			lp.leftMargin = left;
			thumbView.setLayoutParams(lp);

			if (adapter != null) {
				adapter.bindPrimaryView(getContext(), thumbView, progress, false);
			}

			if (secondaryView != null) {
				lp = (LinearLayout.LayoutParams) secondaryView.getLayoutParams();
				lp.leftMargin = left;
				secondaryView.setLayoutParams(lp);
				if (adapter != null) {
					adapter.bindSecondaryView(getContext(), secondaryView, progress, false);
				}
			}
		}
	}

	public void setAdapter(SeekbarAdapter adapter) {
		this.adapter = adapter;
		if (adapter != null) {
			// The current views, null at first, are passed in so the adapter can reuse them, and
			// what it returns replaces them.
			thumbView = adapter.bindPrimaryView(getContext(), thumbView, progress, false);
			secondaryView = adapter.bindSecondaryView(getContext(), secondaryView, progress, false);
			if (secondaryView != null) {
				// A zero-length alpha animation hides the secondary view at once, until a drag
				// fades it in.
				ObjectAnimator.ofFloat(secondaryView, "alpha", 0).setDuration(0).start();
			}
		} else {
			thumbView = null;
			secondaryView = null;
		}
	}

	public SeekbarAdapter getAdapter() {
		return adapter;
	}

	public int getProgress() {
		return progress;
	}

	public int getMaxProgress() {
		return maxProgress;
	}

	/**
	 * Set the current progress.
	 * 
	 * @param progress
	 */
	public void setProgress(int progress) {
		if (this.progress != progress) {
			// Values outside 0..maxProgress are ignored without error. With progress values set,
			// maxProgress is their largest, and the thumb goes to the nearest listed value.
			if (progress >= 0 && progress <= maxProgress) {
				this.progress = progress;
				syncThumbPosition();
			}
		}
	}

	/**
	 * Set the maximum scale of the progress view.
	 * 
	 * @param maxProgress
	 */
	public void setMaxProgress(int maxProgress) {
		// Ignored while progress values are set, or for values below 1. Otherwise progress is
		// rescaled with integer division, so 30 of 100 becomes 18 of 60.
		if (!hasProgressValues()) {
			if (this.maxProgress != maxProgress) {
				if (maxProgress > 0) {
					progress = progress * maxProgress / this.maxProgress;
					this.maxProgress = maxProgress;
					syncThumbPosition();
				}
			}
		}
	}

	/**
	 * Set the progress values. Progress snaps to these values when it moves, and the progress that is reported is one
	 * of these values.
	 * 
	 * @param values
	 *            An array of all the acceptable values.
	 */
	public void setProgressValues(int[] values) {
		progressValues = values;
		if (progressValues != null) {
			// maxProgress becomes the largest value, or stays 0 if none is positive; neither
			// progress nor the thumb is moved here. Passing null leaves maxProgress as it is.
			maxProgress = 0;
			for (Integer item : progressValues) {
				if (item > maxProgress) {
					maxProgress = item;
				}
			}
		}
	}

	private void setProgressFromPosition(float position) {
		if (hasProgressValues()) {
			progress = progressValueAt(position);
		} else {
			progress = Math.round(maxProgress * position);
			if (progressStep > 1) {
				// Rounds to the nearest step without passing maxProgress. With a max of 100 and a
				// step of 5, 38 has a remainder of 3, so it drops to 35; then 3 > 2 and 40 ≤ 100
				// give 40. For 37, the remainder of 2 is not above 2, so it stays 35.
				int stepRemainder = progress % progressStep;
				progress -= stepRemainder;
				if (stepRemainder > progressStep / 2 && progress + progressStep <= maxProgress) {
					progress += progressStep;
				}
			}
		}
	}

	private float getPositionFromProgress() {
		return hasProgressValues() ? positionForValue(progress) : (float) progress / maxProgress;
	}

	private boolean hasProgressValues() {
		return progressValues != null;
	}

	/**
	 * Given a position along the track, return the number at that position.
	 * 
	 * @param position
	 * @return A value from the progressValues array, according to position. 0 if there are no progress values.
	 */
	private int progressValueAt(float position) {
		// Example: values {0, 10, 25, 50} at position 0.5 give round(3 × 0.5) = 2, which is 25.
		// Positions outside 0..1 give 0.
		return !hasProgressValues() || position < 0 || position > 1 ? 0 : progressValues[Math.round((progressValues.length - 1) * position)];
	}

	/**
	 * Given a value, return the position along the track this is with a normalised position.
	 * 
	 * @param value
	 *            Some value that should be found in {@link #progressValues}. If it is not, we return the closest
	 *            possible result to this value.
	 * @return If progress values exist, this is a float from 0-1. Otherwise, this is always 0.
	 */
	private float positionForValue(int value) {
		if (hasProgressValues()) {
			int minDelta = Integer.MAX_VALUE;
			int minIndex = 0;
			for (int i = 0; i < progressValues.length; i++) {
				// The strict < keeps the first of equally close values, and an exact match ends
				// the search. Example: 30 in {0, 10, 25, 50} has deltas 30, 20, 5 and 20, so index
				// 2 is chosen, giving 2 / 3.
				if (Math.abs(progressValues[i] - value) < minDelta) {
					minDelta = Math.abs(progressValues[i] - value);
					minIndex = i;
				}
				if (minDelta == 0) {
					break;
				}
			}
			return (float) minIndex / (float) (progressValues.length - 1);
		} else {
			return 0;
		}
	}

	public void setInterpolator(Interpolator interpolator) {
		if (interpolator == null) {
			this.interpolator = linearInterpolator;
		} else {
			this.interpolator = interpolator;
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Puts the thumb back at the position set by progress when the view is shown again.
		if (visibility == View.VISIBLE) {
			syncThumbPosition();
		}
	}

	public void setViewSeekbarListener(com.renmelia.consumer.widgets.ViewSeekbar.SeekbarListener listener) {
		this.listener = listener;
	}
}
