/*
 * Hosts one sliding child that moves vertically over its siblings and snaps to anchor positions,
 * each taken from a view inside the sliding child plus a pixel offset. Finger drags go through a
 * ViewDragHelper and its SlidingCallback, and programmatic slides go through a ValueAnimator. Both
 * paths end in moveSlidingView or onViewPositionChanged, which call updateShadow to recompute the
 * dimmed shadowRect, the header visibility and savedSlidingTop, and to notify listeners. Touch
 * handling stays off until currentAnchor is set by a successful slide, and vertical gestures can
 * be forwarded to the content view while it can scroll. onLayout reapplies savedSlidingTop and
 * re-snaps to the current anchor so a relayout keeps the panel where it was.
 */
package com.renmelia.consumer.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import com.renmelia.consumer.R;
import com.renmelia.consumer.utils.ViewUtils;
import android.support.v4.widget.ViewDragHelper;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.PreDrawRunner.PreDrawBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * With gravity 0 the sliding view rests off screen below and slides up, dimming the area above it;
 * with gravity 1 it rests above and slides down, dimming the area below it.
 */
public class SlidingLayout extends ViewGroup {

	/**
	 * Both callbacks receive updateRect, which holds a copy of shadowRect; the same Rect instance
	 * is reused for every call.
	 */
	public static interface OnSlideListener {
		public void onSlideStart(Rect updateRect);

		public void onSlideEnd(Rect updateRect);
	}

	/**
	 * Called from updateShadow on each position change, but only while the animating flag is set.
	 */
	public static interface OnSlideUpdateListener {
		public void onSlideUpdate(Rect updateRect);
	}

	/**
	 * Called after every slide end with the current anchor index, even when the index did not
	 * change.
	 */
	public static interface OnLevelChangedListener {
		public void onLevelChanged(int level);
	}

	/**
	 * Milliseconds, used when the layout attribute gives no duration.
	 */
	private static final int DEFAULT_ANIMATION_DURATION = 220;

	/**
	 * 0 slides from the bottom, 1 slides from the top; any other value makes the movement and
	 * shadow methods log a warning and do nothing.
	 */
	private final int gravity;
	
	private ViewDragHelper dragHelper;
	private View headerView;
	private View slidingView;
	private ViewGroup contentView;
	/**
	 * Memoizes indexOfChild results for drawChild; cleared in onLayout when the bounds change.
	 */
	private Map<View, Integer> childIndexCache;

	/**
	 * Makes notifySlideStart fire once per slide, so a drag capture followed by a snap animation
	 * reports only one start; notifySlideEnd clears it.
	 */
	private boolean animating;
	private OnSlideListener slideListener;
	private OnSlideUpdateListener slideUpdateListener;
	private OnLevelChangedListener levelListener;
	private Paint shadowPaint;
	private boolean shadowEnabled;
	/**
	 * Region of this layout not covered by the sliding view; dispatchDraw dims it and drawChild
	 * uses it as the clip for children below the sliding view.
	 */
	private final Rect shadowRect;
	/**
	 * Handed to listeners and returned by getUpdateRect; it is overwritten on each notification.
	 */
	private final Rect updateRect;
	/**
	 * Scratch rect for the content view's visible area in canContentScroll.
	 */
	private final Rect localRect;
	/**
	 * Extra pixels by which the clip for lower children reaches past the shadow edge into the
	 * sliding view's side.
	 */
	private int shadowHeight;
	/**
	 * Last known top of the sliding view, reapplied by onLayout so a relayout does not reset a
	 * dragged or animated position.
	 */
	private int savedSlidingTop;

	private boolean locked;

	/**
	 * Index into anchors, -1 until doSlideTo succeeds with an in-range index; touch dragging stays
	 * disabled while it is negative.
	 */
	private int currentAnchor;
	/**
	 * View ids searched for inside the sliding view; a missing entry is -1.
	 */
	private int[] anchors;
	/**
	 * Pixel offsets parallel to anchors, subtracted from each anchor view's position;
	 * offsetAnchors shifts them all.
	 */
	private int[] anchorOffsets;
	/**
	 * Anchor index to view found inside the sliding view; a null lookup is stored too, so later
	 * calls search again.
	 */
	private SparseArray<View> anchorViewCache;

	private int slidingViewId;
	private int headerViewId;
	private int contentViewId;
	private int animationDuration;
	/**
	 * 400 dp per second in pixels; it is the ViewDragHelper minimum velocity and separates a fast
	 * fling (step one anchor) from a slow one (nearest anchor).
	 */
	private float flingThreshold;
	/**
	 * Animates the sliding view's top in pixels; frames go through moveSlidingView.
	 */
	private final ValueAnimator animator;
	/**
	 * Half of this is the vertical movement that flags a gesture as a content drag.
	 */
	private int touchSlop;
	/**
	 * True once the current gesture moved vertically at least touchSlop/2 with a content view
	 * present; it forces interception and enables forwarding to the content.
	 */
	private boolean dragging;
	private float downX;
	private float downY;
	/**
	 * Whether the content view has received its synthetic DOWN for the current gesture.
	 */
	private boolean contentDownSent;

	public SlidingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		shadowRect = new Rect(0, 0, 0, 0);
		updateRect = new Rect();
		localRect = new Rect();
		headerView = null;
		animator = ValueAnimator.ofInt();
		animating = false;
		shadowPaint = new Paint();
		shadowPaint.setColor(Color.BLACK);
		shadowPaint.setAlpha(110);
		currentAnchor = -1;
		childIndexCache = new HashMap<View, Integer>();
		anchorViewCache = new SparseArray<View>();

		// Attributes are read by position in the styleable array, so the indices used here must
		// follow the order of the attrs declaration.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SlidingLayout);
		try { 
			headerViewId = a.getResourceId(0, -1);
			slidingViewId = a.getResourceId(1, -1);
			contentViewId = a.getResourceId(2, -1);
			locked = a.getBoolean(3, false);
			shadowEnabled = a.getBoolean(4, true);
			gravity = a.getInt(5, 0);
			shadowHeight = a.getDimensionPixelSize(8, 0);
			animationDuration = a.getInt(9, DEFAULT_ANIMATION_DURATION);

			// In edit mode anchors stay null, so no slide can pick an anchor and the sliding view
			// is placed off screen.
			if (!isInEditMode()) {
				final int anchorsId = a.getResourceId(6, -1);
				if (anchorsId > -1) {
                    final TypedArray anchorsArr = a.getResources().obtainTypedArray(anchorsId);
                    if (anchorsArr != null) {
                        try {
                            anchors = new int[anchorsArr.length()];
                            for (int i = 0; i < anchors.length; i++) {
                                anchors[i] = anchorsArr.getResourceId(i, -1);
                            }
                        } finally {
                            anchorsArr.recycle();
                        }
                    }
                }

				final int offsetsId = a.getResourceId(7, -1);
				if (offsetsId > -1) {
					final TypedArray offsetsArr = a.getResources().obtainTypedArray(offsetsId);
					if (offsetsArr != null) {
						try {
							anchorOffsets = new int[offsetsArr.length()];
							for (int i = 0; i < anchorOffsets.length; i++) {
								anchorOffsets[i] = offsetsArr.getDimensionPixelSize(i, 0);
							}
						} 
						finally {
							offsetsArr.recycle();
						}
					}
				}

				// Only a warning is logged; later lookups index both arrays with the same anchor
				// index.
				if (anchors != null && anchorOffsets != null && anchors.length != anchorOffsets.length) {
					FileLogger.logWarn("View", "Arrays should have the same length: anchors="
							+ anchors.length + ", offsets" + anchorOffsets.length);
				}
			}
		}
		finally {
			a.recycle();
		}

		// Runs after the attributes are read because the animator duration comes from them.
		init();
	}

	public SlidingLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init() {
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		// For example, a density of 2 gives 800 pixels per second.
		flingThreshold = getResources().getDisplayMetrics().density * 400;

		// The overshoot carries the value past destY before settling; moveSlidingView clamps every
		// frame to the allowed range.
		animator.setInterpolator(new OvershootInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				final int value = (Integer) animation.getAnimatedValue();
				moveSlidingView(value);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				notifySlideStart();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Animator.cancel also reaches onAnimationEnd, so a slide cut short by doSlideTo
				// or a drag still reports its end.
				notifySlideEnd();
			}
		});
		animator.setDuration(animationDuration);
	}

	/**
	 * Sets the sliding view's top to value, clamped to the gravity's range. With height 1000 and
	 * top padding 50, gravity 0 allows tops from 50 to 1000, so 1100 becomes 1000 (fully hidden).
	 * With gravity 1 and a 600 px sliding view, tops range from -600 to 400.
	 */
	private void moveSlidingView(int value) {
		switch (gravity) {
		case 0:
			final int clippedTop = Math.min(Math.max(value, getPaddingTop()), getHeight());
			// offsetTopAndBottom shifts by the difference without a relayout, which is why
			// updateShadow records the new top afterwards.
			slidingView.offsetTopAndBottom(clippedTop - slidingView.getTop());
			break;
		case 1:
			final int clippedTop2 = Math.min(Math.max(value, -slidingView.getHeight()), 
					getHeight() - getPaddingBottom() - slidingView.getHeight());
			slidingView.offsetTopAndBottom(clippedTop2 - slidingView.getTop());
			break;
		default:
			FileLogger.logWarn("View", "Unsupported gravity: " + gravity);
			return;
		}
		// Skipped for an unknown gravity because of the early return above.
		updateShadow();
		ViewCompat.postInvalidateOnAnimation(this); 
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The header is optional; without an id no visibility changes happen.
		headerView = headerViewId == -1? null : findViewById(headerViewId);
		slidingView = findViewById(slidingViewId);
		contentView = (ViewGroup) findViewById(contentViewId);

		// The sliding view is the only required child; every touch and layout path dereferences
		// it.
		if (slidingView == null) {
			throw new IllegalStateException("Check your <layout>.xml: slidingView is missing or " +
					"refers to wrong view!");
		}

		// Clickable makes the sliding view consume touches that land on it instead of letting them
		// reach views underneath.
		slidingView.setClickable(true);
		dragHelper = ViewDragHelper.create(this, 0.5f, new SlidingCallback(slidingView));
		dragHelper.setMinVelocity(flingThreshold);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = false;
		FileLogger.logDebug("View", "SlidingLayout.onInterceptTouchEvent: " + dragging + " " +
				" " + ViewUtils.describeMotionEvent(ev));
		// When locked, or before any anchor is set, the drag helper is reset and default
		// interception applies.
		if (slidingView == null || locked || getCurrentAnchor() < 0) {
			dragHelper.cancel();
			intercept = super.onInterceptTouchEvent(ev);
		}
		else {
			final int action = MotionEventCompat.getActionMasked(ev);
			// UP and CANCEL end the gesture, so the helper's tracking is dropped.
			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
				dragHelper.cancel();
				intercept = super.onInterceptTouchEvent(ev);
			}
			else {
				final float x = ev.getX();
				final float y = ev.getY();
				switch (action) {
				// A new gesture clears the drag and forwarding flags and records its start point.
				case MotionEvent.ACTION_DOWN: {
					contentDownSent = false;
					dragging = false;
					downX = x;
					downY = y;
					// With the shadow disabled, a touch starting outside the sliding view is left
					// to the children underneath and never intercepted.
					if (!shadowEnabled && !ViewUtils.isWithinView(this, slidingView, (int) downX, 
							(int) downY)) {
						dragHelper.cancel();
						return intercept;
					}
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					final float adx = Math.abs(x - downX);
					final float ady = Math.abs(y - downY);
					final int slop = dragHelper.getTouchSlop();
					// A mostly horizontal move (for example slop 16, ady 5, adx 20) is left to the
					// default so horizontal scrollers keep the gesture.
					if (ady < slop && adx > slop) {
						return super.onInterceptTouchEvent(ev);
					}
					// A gesture that started outside the sliding view is never stolen on move.
					if (!ViewUtils.isWithinView(this, slidingView, (int) downX, (int) downY)) {
						dragHelper.cancel();
						return intercept;
					}
					// Half the system slop is enough to claim a vertical drag when a content view
					// exists, so onTouchEvent can forward it.
					if (ady >= touchSlop / 2 && contentView != null) {
						dragging = true;
					}
					break;
				}
				}
				intercept = dragHelper.shouldInterceptTouchEvent(ev) || dragging;
			}
		}
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		FileLogger.logDebug("View", "SlidingLayout.onTouchEvent: " + dragging + " " + " " + 
				ViewUtils.describeMotionEvent(ev));
		boolean handled = true;
		// The helper sees every event before the locked and anchor checks.
		dragHelper.processTouchEvent(ev);
		if (slidingView == null || getCurrentAnchor() < 0 || locked) {
			handled = super.onTouchEvent(ev);
		}
		else {
			final float x = ev.getX(), y = ev.getY();
			switch (MotionEventCompat.getActionMasked(ev)) {
			case MotionEvent.ACTION_UP:
				// A release on the dimmed area outside the sliding view counts as a click on this
				// layout.
				if (!ViewUtils.isWithinView(this, slidingView, (int) x, (int) y) &&
						ViewUtils.isWithinView(this, this, (int) x, (int) y)) {
					performClick();
				}
				break;
			}
			// While content can scroll in the drag direction, events also go to the content view;
			// yDiff is the total movement since DOWN.
			if (dragging && canContentScroll(Math.round(y - downY))) {
				FileLogger.logDebug("View", "SlidingLayout.dispatchTouchEvent: " + 
						ViewUtils.describeMotionEvent(ev));
				float dx = contentView.getLeft();
				float dy = contentView.getTop();
				// Moves the event into the content view's frame by its left and top, and the shift
				// is undone after dispatch because the caller still owns the event.
				ev.offsetLocation(-dx, -dy);
				// The content never saw the original DOWN because it was intercepted, so a
				// synthetic DOWN copied from the current event is sent once per gesture.
				if (!contentDownSent) {
					contentDownSent = true;
					MotionEvent down = MotionEvent.obtain(ev);
					down.setAction(MotionEvent.ACTION_DOWN | (ev.getActionIndex() <<
							MotionEvent.ACTION_POINTER_INDEX_SHIFT));
					// Delivered straight to onTouchEvent rather than dispatched, so the content
					// view itself starts tracking.
					contentView.onTouchEvent(down);
					down.recycle();
				}
				contentView.dispatchTouchEvent(ev);
				ev.offsetLocation(dx, dy);
			}
		}
		return handled;
	}

	/**
	 * @return Returns current anchor index or -1 if not initialized.
	 */
	public int getCurrentAnchor() {
		return currentAnchor;
	}

	/**
	 * Returns the anchor's view id, not a pixel position.
	 */
	public int getCurrentAnchorValue() {
		if (anchors != null && anchors.length != 0 && currentAnchor >= 0)
			return anchors[currentAnchor];
		return -1;
	}

	public int getAnchorsCount() {
		return anchors == null? 0 : anchors.length;
	}

	/**
	 * The index is computed when the action runs, so it reflects anchors at that time; callers
	 * here run the builder with execute().
	 */
	public PreDrawBuilder slideToLast(final boolean smoothly) {
		return PreDrawBuilder.of(this).setAction(new Runnable() {
			@Override
			public void run() {
				doSlideTo(anchors.length - 1, smoothly);
			}
		});
	}

	public PreDrawBuilder slideToFirst(final boolean smoothly) {
		return PreDrawBuilder.of(this).setAction(new Runnable() {
			@Override
			public void run() {
				doSlideTo(0, smoothly);
			}
		});
	}

	public PreDrawBuilder slideToAnchor(final int anchor, final boolean smoothly) {
		return PreDrawBuilder.of(this).setAction(new Runnable() {
			@Override
			public void run() {
				doSlideTo(anchor, smoothly);
			}
		});
	}

	/**
	 * Cancels any running slide, then turns the anchor into a target top (destY) and moves there.
	 * An out-of-range index re-targets the current anchor without changing currentAnchor; before
	 * any anchor exists it uses to = 0, which gives destY equal to the sliding view's height for
	 * gravity 0 and 0 for gravity 1.
	 */
	private void doSlideTo(int anchor, boolean smoothly) {
		animator.cancel();

		if (anchors == null || anchors.length <= 0)
			return;

		int to;
		if (anchor < 0 || anchor >= anchors.length) {
			if (currentAnchor < 0) {
				to = 0;
			} else {
				View levelView = anchorViewCache.get(currentAnchor);
				if (levelView == null) {
					levelView = slidingView.findViewById(anchors[currentAnchor]);
					anchorViewCache.put(currentAnchor, levelView);
				}
				if (levelView != null) {
					// to is the anchor view's y inside the sliding view minus its offset; gravity
					// 0 adds the anchor's height. Example: y 200, height 100, offset 20 gives to
					// 280, and with an 800 px sliding view destY is 800 - 280 = 520.
					to = ViewUtils.relativeLocation(slidingView, levelView)[1] 
							- anchorOffsets[currentAnchor];
					if (gravity == 0) {
						to += levelView.getHeight();
					}
				} else {
					FileLogger.logWarn("View", "Cannot slideTo(anchor=" + anchor + ", animate="
							+ smoothly + ") because the view[" + anchors[currentAnchor] + "] is null");
					return;
				}
			}
		} else {
			View levelView = anchorViewCache.get(anchor);
			if (levelView == null) {
				levelView = slidingView.findViewById(anchors[anchor]);
				anchorViewCache.put(anchor, levelView);
			}
			if (levelView != null) {
				to = ViewUtils.relativeLocation(slidingView, levelView)[1] - anchorOffsets[anchor];
				if (gravity == 0) {
					to += levelView.getHeight();
				}
			} else {
				FileLogger.logWarn("View", "Cannot slideTo(anchor=" + anchor + ", animate="
						+ smoothly + ") because the view[" + anchors[anchor] + "] is null");
				return;
			}

			// Set before the move so listeners and a later onLayout see the new anchor.
			currentAnchor = anchor;
		}

		final int destY;
		switch (gravity) {
		case 1:
			// For gravity 1 the sliding view is shifted up by to, so the point to pixels down sits
			// at the layout's top edge.
			destY = -to;
			break;
		default:
			destY = slidingView.getHeight() - to;
		}

		// A smooth slide animates from the current top; an instant one still reports start and end
		// around the move.
		if (smoothly) {
			animator.setIntValues(slidingView.getTop(), destY);
			animator.start();
		}
		else {
			notifySlideStart();
			moveSlidingView(destY);
			notifySlideEnd();
		}
	}

	/**
	 * With nearest, it picks whichever of the current and previous anchor is closer to the present
	 * position; otherwise it steps back one, and an index of -1 makes doSlideTo re-snap to the
	 * current anchor.
	 */
	public PreDrawBuilder slidePrevious(final boolean nearest, final boolean smoothly) {
		return PreDrawBuilder.of(this).setAction(new Runnable() {
			@Override
			public void run() {
				final int next = nearest ? nearestAnchor(currentAnchor, currentAnchor - 1) : 
						currentAnchor - 1;
				doSlideTo(next, smoothly);
			}
		});
	}

	public PreDrawBuilder slideNext(final boolean nearest, final boolean smoothly) {
		return PreDrawBuilder.of(this).setAction(new Runnable() {
			@Override
			public void run() {
				final int next = nearest? nearestAnchor(currentAnchor, currentAnchor + 1) :
						currentAnchor + 1;
				doSlideTo(next, smoothly);
			}
		});
	}

	/**
	 * Returns from or to, whichever anchor target lies closer to the sliding view's current edge;
	 * ties go to to. An out-of-range to returns from, and a negative from returns to unchecked.
	 * Example with gravity 0 and top 300: from at 200 is 100 away and to at 500 is 200 away, so
	 * from wins.
	 */
	private int nearestAnchor(int from, int to) {
		if (from < 0) return to;
		if (to >= 0 && to <= (anchors == null || anchors.length == 0 ? 0 : anchors.length - 1)) {
			final float distanceFrom;
			final float distanceTo;
			switch (gravity) {
			case 0:
				distanceFrom = Math.abs(anchorDistance(from) - anchorOffsets[from] -
						slidingView.getTop());
				distanceTo = Math.abs(anchorDistance(to) - anchorOffsets[to] - slidingView.getTop());
				break;
			case 1:
				distanceFrom = Math.abs(slidingView.getHeight() - anchorDistance(from) +
						anchorOffsets[from] - slidingView.getBottom());
				distanceTo = Math.abs(slidingView.getHeight() - anchorDistance(to) +
						anchorOffsets[to] - slidingView.getBottom());
				break;
			default:
				FileLogger.logWarn("View", "Unvalid gravity for slide view specified.");
				return from;
			}
			return Math.min(distanceFrom, distanceTo) == distanceTo? to : from;
		}
		return from;
	}

	/**
	 * Position of the anchor view inside the sliding view; a missing view or one at y 0 is
	 * reported as Integer.MAX_VALUE.
	 */
	private int anchorDistance(int anchor) {
		int distance = Integer.MAX_VALUE;
		View levelView = anchorViewCache.get(anchor);
		if (levelView == null) {
			levelView = slidingView.findViewById(anchors[anchor]);
			anchorViewCache.put(anchor, levelView);
		}
		if (levelView == null) {
			FileLogger.logWarn("View", "Cannot find view[" + anchors[anchor] + "] in " +
					"getDistance(anchor).");
		}
		else {
			final int loc[] = ViewUtils.relativeLocation(slidingView, levelView);
			distance = loc[1] == 0 ? Integer.MAX_VALUE : loc[1];
		}
		return distance;
	}

	private void notifySlideStart() {
		if (!animating) {
			animating = true;
			if (slideListener != null) {
				updateRect.set(shadowRect);
				slideListener.onSlideStart(updateRect);
			}
		}
	}

	private void notifySlideUpdate() {
		if (animating && slideUpdateListener != null) {
			updateRect.set(shadowRect);
			slideUpdateListener.onSlideUpdate(updateRect);
		}
	}

	/**
	 * Runs unconditionally, so an end can be reported without a preceding start.
	 */
	private void notifySlideEnd() {
		animating = false;
		if (slideListener != null) {
			updateRect.set(shadowRect);
			slideListener.onSlideEnd(updateRect);
		}

		if (currentAnchor > -1 && levelListener != null) {
			levelListener.onLevelChanged(currentAnchor);
		}
	}

	public Rect getUpdateRect() {
		return updateRect;
	}

	/**
	 * Checked on each touch event and in computeScroll, and saved with the instance state.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setOnSlideUpdateListener(OnSlideUpdateListener slideUpdateListener) {
		this.slideUpdateListener = slideUpdateListener;
	}

	public void setOnSlideListener(OnSlideListener slideListener) {
		this.slideListener = slideListener;
	}

	public void setOnLevelChangedListener(OnLevelChangedListener levelListener) {
		this.levelListener = levelListener;
	}

	/**
	 * The requested layout re-snaps the sliding view to the current anchor with the new offsets,
	 * unless an animation is running.
	 */
	public void offsetAnchors(int dy) {
		if (anchorOffsets != null) {
			for (int i = 0; i < anchorOffsets.length; i++) {
				anchorOffsets[i] += dy;
			}
		}
		requestLayout();
	}

	@Override
	public void computeScroll() {
		// Advances any ViewDragHelper settling; locking stops it in place, otherwise the next
		// frame is scheduled.
		if (dragHelper.continueSettling(true)) {
			if (locked) {
				dragHelper.abort();
			}
			else {
				ViewCompat.postInvalidateOnAnimation(this); 
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children so the dim covers everything outside the sliding view.
		if (shadowEnabled && shadowRect.height() > 0 && shadowPaint.getAlpha() > 0) {
			canvas.drawRect(shadowRect, shadowPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// Both dimensions must be exact, because the layout sizes itself straight from the specs.
		if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("Width & height must have MATCH_PARENT " +
					"or an exact dimension.");
		}

		final int count = getChildCount();
		// Children get the full width but the height minus vertical padding; for example 1000 with
		// 20 top and bottom leaves 960. Margins are not subtracted.
		final int maxHeight = heightSize - getPaddingBottom() - getPaddingTop();

		if (count < 1) {
			throw new IllegalStateException("SlidingLayout requires at least one view.");
		}

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (child.getVisibility() != GONE) {
				int childWidthSpec;
				if (lp.width == LayoutParams.WRAP_CONTENT) {
					childWidthSpec = MeasureSpec.makeMeasureSpec(widthSize,
							MeasureSpec.AT_MOST);
				} else if (lp.width == LayoutParams.MATCH_PARENT) {
					childWidthSpec = MeasureSpec.makeMeasureSpec(widthSize,
							MeasureSpec.EXACTLY);
				} else {
					childWidthSpec = MeasureSpec.makeMeasureSpec(
							lp.width, MeasureSpec.EXACTLY);
				}
				int childHeightSpec;
				if (lp.height == LayoutParams.WRAP_CONTENT) {
					childHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight,
							MeasureSpec.AT_MOST);
				} else if (lp.height == LayoutParams.MATCH_PARENT) {
					childHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight,
							MeasureSpec.EXACTLY);
				} else {
					childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height,
							MeasureSpec.EXACTLY);
				}
				child.measure(childWidthSpec, childHeightSpec);
			}
		}

		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		FileLogger.logDebug("View", "onLayout(" + changed + ", ...)");

		// New bounds can invalidate cached indices and anchor views, and the live top is captured
		// before children are placed.
		if (changed) {
			childIndexCache.clear();
			anchorViewCache.clear();
			savedSlidingTop = slidingView.getTop();
		}

		final int count = getChildCount();
		final int parentLeft = getPaddingLeft();
		final int parentRight = r - l - getPaddingRight();
		final int parentTop = getPaddingTop();
		final int parentBottom = b - t - getPaddingBottom();

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final LayoutParams lp = (LayoutParams) child.getLayoutParams();

				final int width = child.getMeasuredWidth();
				final int height = child.getMeasuredHeight();

				int childLeft;
				int childTop;

				final int layoutGravity = lp.gravity;
				// -1 means no layout_gravity was inflated; LayoutParams built in code keep gravity
				// 0, which takes this branch and places the child top-left with its margins.
				if (layoutGravity != -1) {
					final int absoluteGravity = layoutGravity;
					final int verticalGravity = layoutGravity & Gravity.VERTICAL_GRAVITY_MASK;

					switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
					case Gravity.CENTER_HORIZONTAL:
						childLeft = parentLeft + (parentRight - parentLeft - width) / 2 +
						lp.leftMargin - lp.rightMargin;
						break;
					case Gravity.RIGHT:
						childLeft = parentRight - width - lp.rightMargin;
						break;
					case Gravity.LEFT:
					default:
						childLeft = parentLeft + lp.leftMargin;
					}

					switch (verticalGravity) {
					case Gravity.CENTER_VERTICAL:
						childTop = parentTop + (parentBottom - parentTop - height) / 2 +
						lp.topMargin - lp.bottomMargin;
						break;
					case Gravity.BOTTOM:
						childTop = parentBottom - height - lp.bottomMargin;
						break;
					case Gravity.TOP:
					default:
						childTop = parentTop + lp.topMargin;
					}
				}
				else {
					childLeft = parentLeft;
					childTop = parentTop;
				}

				// The sliding view ignores its gravity vertically and keeps its last top.
				if (child == slidingView) {
					child.layout(childLeft, savedSlidingTop, childLeft + width, savedSlidingTop
							+ height);

					// Re-snapping instantly refreshes the position when sizes change, but never
					// interrupts a running animation.
					if (anchors != null && currentAnchor >= 0 && currentAnchor < anchors.length ) {
						if (!animator.isRunning())
							slideToAnchor(currentAnchor, false).execute();
					} else { // no anchor selected yet: move the sliding view off screen
						final int destY;
						switch (gravity) {
						case 1:
							destY = -slidingView.getHeight();
							break;
						default:
							destY = getHeight();
						}
						// Clamping puts the top at getHeight() for gravity 0, or at minus the
						// sliding view's height for gravity 1.
						moveSlidingView(destY);
					}
				} else {
					child.layout(childLeft, childTop, childLeft + width, childTop + height);
				}
			}
		}
	}

	/**
	 * p is how far the sliding view reaches into the layout: its visible height for gravity 0, its
	 * bottom for gravity 1. The header shows while p is below the layout height, and the dim alpha
	 * scales linearly up to 110; with height 1000 and p 500 the alpha is 55.
	 */
	private void updateShadow() {
		final int d = getHeight();
		int p;
		switch (gravity) {
		case 0:
			p = getHeight() - slidingView.getTop();
			shadowRect.set(0, 0, getWidth(), slidingView.getTop());
			break;
		case 1:
			p = slidingView.getBottom();
			shadowRect.set(0, p, getWidth(), getBottom());
			break;
		default:
			FileLogger.logWarn("View", "Unvalid gravity for slide view specified.");
			return;
		}

		if (headerView != null) {
			if (p < d) {
				headerView.setVisibility(View.VISIBLE);
			} else {
				headerView.setVisibility(View.INVISIBLE);
			}
		}

		if (shadowEnabled) {
			final int clip = Math.max(0, Math.min(p, d));
			shadowPaint.setAlpha(d == 0 ? 0 : (clip * 110) / d);
		}

		// Keeps onLayout in step with drags and animations, which move the view without a layout
		// pass.
		savedSlidingTop = slidingView.getTop();
		notifySlideUpdate();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Only the locked flag survives; the anchor and position are rebuilt from layout.
		final SavedState savedState = new SavedState(super.onSaveInstanceState());
		savedState.locked = locked;
		return savedState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Assumes the state came from onSaveInstanceState, so it is always a SavedState.
		final SavedState savedSate = (SavedState) state;
		super.onRestoreInstanceState(savedSate.getSuperState());
		locked = savedSate.locked;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams();
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	/**
	 * The sliding view and later children draw normally; earlier children are clipped to the
	 * shadow region plus shadowHeight toward the sliding view, so anything hidden behind it is not
	 * drawn.
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result;
		if (slidingView == child || isAboveSlidingView(child)) {
			return super.drawChild(canvas, child, drawingTime);
		} else {
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			switch (gravity) {
			case 0:
				canvas.clipRect(shadowRect.left, shadowRect.top, shadowRect.right, 
						shadowRect.bottom + shadowHeight);
				break;
			case 1:
				canvas.clipRect(shadowRect.left, shadowRect.top - shadowHeight, shadowRect.right, 
						shadowRect.bottom);
				break;
			default:
				canvas.clipRect(shadowRect);
			}
			result = super.drawChild(canvas, child, drawingTime);
			canvas.restore();
		}
		return result;
	}

	/**
	 * Compares child indices, memoized until the next changed layout; a higher index means the
	 * child was added after the sliding view.
	 */
	private boolean isAboveSlidingView(View child) {		
		int childIndex = childIndexCache.containsKey(child) ? childIndexCache.get(child) : 
			indexOfChild(child);
			if (!childIndexCache.containsKey(child)) childIndexCache.put(child, childIndex);
			int slidingIndex = childIndexCache.containsKey(slidingView) ? 
					childIndexCache.get(slidingView) : indexOfChild(slidingView);
					if (!childIndexCache.containsKey(slidingView)) childIndexCache.put(slidingView, slidingIndex);
					return childIndex > slidingIndex;
	}

	/**
	 * Decides whether a drag should scroll the content instead of moving the panel, which is
	 * possible only when the sliding view is fully open. For gravity 0 that requires the content's
	 * visible rect to start below its top or a finger moving up or not at all. For gravity 1 it is
	 * refused only when the finger moves up and the first child is shown down to its bottom or
	 * there is none.
	 */
	private boolean canContentScroll(int yDiff) {
		boolean v = false;
		if (contentView != null) {
			contentView.getLocalVisibleRect(localRect);
			switch (gravity) {
			case 0:
				v = slidingView.getTop() <= getPaddingTop() && (localRect.top > 0 || yDiff <= 0);
				break;
			case 1:
				if (slidingView.getBottom() >= getHeight() - getPaddingBottom()) {
					final View child = contentView.getChildAt(0);
					v = !((child == null || localRect.bottom >= child.getHeight()) && yDiff < 0);
				}
				break;
			default:
				FileLogger.logWarn("View", "Unvalid gravity for slide view specified.");
			}
		}
		return v;
	}

	private class SlidingCallback extends ViewDragHelper.Callback {
		private final View slidingView;

		private SlidingCallback(View slidingView) {
			this.slidingView = slidingView;
		}

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Only the sliding view can be captured, and only while it and its ancestors are
			// visible.
			return slidingView == child && slidingView.isShown();
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			FileLogger.logDebug("View", "Trying to clamp SlidingView vertical: " + "(current=" +
					+child.getTop() + ", top=" + top + ", dy=" + dy + ")");			
			int clamped = child.getTop();
			// The panel stays put while a content drag can scroll; here canContentScroll gets the
			// per-step dy, not the total movement.
			if (contentView == null || (dragging && !canContentScroll(dy))) {
				switch (gravity) {
				case 0:
					clamped = Math.min(Math.max(top, getPaddingTop()), getHeight());
					break;
				case 1:
					clamped = Math.min(Math.max(top, -slidingView.getHeight()), 
							getHeight() - getPaddingBottom() - slidingView.getHeight());
					break;
				default:
					FileLogger.logWarn("View", "Un-valid gravity for slide view specified.");
				}
			}
			return clamped;
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			super.onViewPositionChanged(changedView, left, top, dx, dy);
			updateShadow();
			// Repaints only the dimmed region that changed.
			invalidate(shadowRect.left, shadowRect.top, shadowRect.right, shadowRect.bottom);
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			animator.cancel();
			// A release without velocity snaps to the nearest of the previous, current and next
			// anchors: current is weighed against previous, then the winner against next.
			if (yvel == 0) {
				final int lastAnchor = nearestAnchor(currentAnchor, currentAnchor - 1);
				final int nextAnchor = nearestAnchor(lastAnchor, currentAnchor + 1);
				slideToAnchor(nextAnchor, true).execute();
			}
			else {
				final boolean next;
				switch (gravity) {
				case 1:
					// With gravity 1 an upward fling moves toward the previous anchor; with
					// gravity 0 a downward fling does.
					next = yvel < 0;
					break;
				default:
					next = yvel > 0;
				}

				final float av = Math.abs(yvel);
				// Below the fling threshold the nearest candidate is chosen; above it the slide
				// always steps one anchor.
				if (next) {
					slidePrevious(av < flingThreshold, true).execute();
				}
				else {
					slideNext(av < flingThreshold, true).execute();
				}
			}
		}

		@Override
		public void onViewCaptured(View capturedChild, int activePointerId) {
			super.onViewCaptured(capturedChild, activePointerId);
			// Grabbing the panel stops any snap animation so the drag and the animator never both
			// move it.
			animator.cancel();
			if (headerView != null) {
				switch (gravity) {
				case 0:
					// A fully open panel shows the header at the start of the drag, because
					// updateShadow hides it only once the panel reaches the full layout height.
					if (slidingView.getTop() == getPaddingTop()) {
						headerView.setVisibility(View.VISIBLE);
					}
					break;
				case 1:
					if (slidingView.getBottom() == getHeight() - getPaddingBottom()) {
						headerView.setVisibility(View.VISIBLE);
					}
					break;
				default:
					FileLogger.logWarn("View", "Unvalid gravity specified for slide view.");
				}
			}
			notifySlideStart();
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			// A nonzero range lets the helper treat vertical drags as drags of the captured view.
			return getHeight();
		}
	}

	/**
	 * Parcelable to save/restore the locked state.
	 */
	static class SavedState extends BaseSavedState {

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		boolean locked;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			// Read in the same order it is written, after the superclass state.
			locked = in.readInt() > 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(locked ? 1 : 0);
		}
	}

	/**
	 * Special layout parameters for this view. It grants us to determine on
	 * which side a view should be put.
	 */
	public static class LayoutParams extends MarginLayoutParams {

		/**
		 * The gravity to apply with the View to which these layout parameters are associated.
		 * This applies the gravity to these items, not to their children.
		 *
		 * @see android.view.Gravity
		 */
		int gravity;

		/**
		 * layout_gravity is the only extra attribute read from XML.
		 */
		private static final int[] ATTRS = new int[] {
			android.R.attr.layout_gravity
		};

		public LayoutParams() {
			// Code-created params fill the parent and keep gravity 0.
			super(MATCH_PARENT, MATCH_PARENT);
		}

		public <T extends ViewGroup.LayoutParams> LayoutParams(T source) {
			super(source);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			final TypedArray a = c.obtainStyledAttributes(attrs, ATTRS);
			try {
				// -1 when layout_gravity is absent; onLayout then places the child at the top-left
				// padding and ignores margins.
				gravity = a.getInt(0, -1);
			}
			finally {
				a.recycle();
			}
		}
	}

	
}
