/*
 * Draws an indeterminate progress bar: one filled, round-cornered bar whose left and right edges
 * are driven by two animator sets that take turns. The forward set pushes the right edge out with
 * the left edge following it, and the reverse set pulls the left edge back with the right edge
 * following it. Each set's end listener starts the other set while running is true. The animation
 * starts in the constructor, stops on detach and restarts on reattach, and onDraw maps both edge
 * values, from 0 to 100, onto the view width.
 */
package com.renmelia.consumer.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import com.renmelia.consumer.R;

public class SpringProgressBar extends View {

	private int color;

	private int width;
	private int height;

	private int segmentSize;

	private Paint paint;

	private float leftProgress;
	private float rightProgress;

	private AnimatorSet forwardSet;
	private AnimatorSet reverseSet;
	/**
	 * Starts true because the constructor already starts the animation; it gates both end
	 * listeners so that cancelling on detach does not start the opposite set.
	 */
	private boolean running = true;

	public SpringProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public SpringProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpringProgressBar, defStyle,
					0);
			try {
				color = a.getColor(0, context.getResources()
						.getColor(R.color.accent));
			} finally {
				a.recycle();
			}
		} else {
			color = context.getResources().getColor(R.color.accent);
		}

		startAnimations();
	}

	private void startAnimations() {
		// Forward phase: the right edge runs from 0 to 100 over 950 ms, and the left edge waits
		// 150 ms and then runs for 800 ms. Both edges reach 100 together at 950 ms, and the right
		// edge stays ahead the whole way.
		ValueAnimator stretchRight = ValueAnimator.ofFloat(0, 100);
		Interpolator interpolator = new LinearOutSlowInInterpolator();
		stretchRight.setInterpolator(interpolator);
		stretchRight.setDuration(950);
		stretchRight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				rightProgress = (float) animation.getAnimatedValue();
				invalidate();
			}
		});

		ValueAnimator stretchLeft = ValueAnimator.ofFloat(0, 100);
		stretchLeft.setInterpolator(interpolator);
		stretchLeft.setDuration(800);
		stretchLeft.setStartDelay(150);
		stretchLeft.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				leftProgress = (float) animation.getAnimatedValue();
				invalidate();
			}
		});

		// The reverse phase mirrors this: the left edge leads back to 0, the right edge follows
		// after 150 ms, and both finish at 950 ms.
		ValueAnimator retractLeft = ValueAnimator.ofFloat(100, 0);
		retractLeft.setInterpolator(interpolator);
		retractLeft.setDuration(950);
		retractLeft.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				leftProgress = (float) animation.getAnimatedValue();
				invalidate();
			}
		});

		ValueAnimator retractRight = ValueAnimator.ofFloat(100, 0);
		retractRight.setInterpolator(interpolator);
		retractRight.setDuration(800);
		retractRight.setStartDelay(150);
		retractRight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				rightProgress = (float) animation.getAnimatedValue();
				invalidate();
			}
		});

		reverseSet = new AnimatorSet();

		forwardSet = new AnimatorSet();

		forwardSet.playTogether(stretchRight, stretchLeft);
		forwardSet.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				if (running) {
					reverseSet.start();
				}
			};
		});
		// reverseSet is configured below, after this start call; this works because the end
		// listener can only fire on a later frame, after this method has returned.
		forwardSet.start();

		reverseSet.playTogether(retractLeft, retractRight);
		reverseSet.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				if (running) {
					forwardSet.start();
				}
			};
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// running is false only after a detach, so the first attach leaves the constructor's
		// animation alone and a reattach restarts from the forward phase.
		if (!running) {
			running = true;
			forwardSet.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// This is cleared before cancelling because cancel() reports onAnimationEnd, and the
		// listeners would otherwise start the other set again.
		running = false;
		forwardSet.cancel();
		reverseSet.cancel();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			width = right - left;
			height = bottom - top;

			initPaint();
		}
	}

	/**
	 * Derives the size-dependent drawing values: a 200 px width gives a 20 px segment, and a 12 px
	 * height gives an 8 px corner radius.
	 */
	private void initPaint() {
		segmentSize = width / 10;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);

		// Creates rounded corners
		paint.setPathEffect(new CornerPathEffect(height / 1.5f));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draw left and right positions
		int drawWidth = width - segmentSize;
		// Example: width 200 gives segment 20 and drawWidth 180. With leftProgress 0 and
		// rightProgress 50 the bar spans 0 to 110, and with both at 100 it spans 180 to 200.
		float left = (leftProgress / 100) * drawWidth;
		float right = segmentSize + (drawWidth * (rightProgress / 100));
		canvas.drawRect(left, 0, right, height, paint);
	}

	/**
	 * The new color reaches the paint only when initPaint next runs, which happens on a layout
	 * whose bounds changed.
	 */
	public void setColor(int color) {
		this.color = color;
	}
}
