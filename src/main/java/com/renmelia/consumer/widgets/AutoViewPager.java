/*
 * Pages automatically every 4 seconds and rescales the duration of the page-change scroll. A
 * Handler message with what == 1 drives the paging: startAutoScroll posts the first one, and
 * scrollToNext advances a page and posts the next, wrapping from the last page back to page 0. The
 * scroll speed is changed by reflecting into ViewPager's private fields to swap in a
 * ScaledScroller.
 */
package com.renmelia.consumer.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.renmelia.consumer.R;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class AutoViewPager extends ViewPager {

	/**
	 * The delay between automatic page changes after the first one.
	 */
	private static final long SCROLL_INTERVAL = TimeUnit.SECONDS.toMillis(4);
	private ScaledScroller scroller = null;
	private Handler handler;

	public AutoViewPager(Context context) {
		this(context, null);
	}

	public AutoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.AutoViewPager);

		float scrollDurationFactor = 1;
		try {
			scrollDurationFactor = ta.getFloat(R.styleable.AutoViewPager_scrollDurationFactor, 1f);
		} finally {
			ta.recycle();
		}

		// The Handler is bound to the constructing thread's looper, so scrollToNext runs on that
		// thread.
		handler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					scrollToNext();
				}
			}
		};

		setCustomScroller(scrollDurationFactor);
	}

	public void startAutoScroll(long interval) {
		// An adapter must already be set. With fewer than two pages, no timer is posted and page 0
		// is shown.
		if (getAdapter().getCount() < 2) {
			setCurrentItem(0);
		} else {
			// Clearing before posting keeps at most one message pending, and each call restarts
			// the delay.
			stopAutoScroll();
			if (!handler.hasMessages(1)) {
				handler.sendEmptyMessageDelayed(1, interval);
			}
		}
	}

	public void stopAutoScroll() {
		handler.removeMessages(1);
	}

	private void scrollToNext() {

		// Skips this tick if another message is already queued, so two paging chains cannot run at
		// once.
		if (!handler.hasMessages(1)) {
			int count = getAdapter().getCount();
			int currentItem = getCurrentItem();
			// Example with 3 pages: 0 → 1 → 2, then the else branch returns to 0, with each step
			// 4s apart.
			if (currentItem + 1 < count) {
				int nextItem = currentItem + 1;
				setCurrentItem(nextItem);
				if (nextItem > 0) {
					handler.sendEmptyMessageDelayed(1, SCROLL_INTERVAL);
				} else {
					startAutoScroll(SCROLL_INTERVAL);
				}
			} else {
				setCurrentItem(0);
				handler.sendEmptyMessageDelayed(1, SCROLL_INTERVAL);
			}
		}
	}

	private void setCustomScroller(float scrollDurationFactor) {
		try {
			// Any reflection failure is swallowed, leaving ViewPager's own scroller in place and
			// scroller null.
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
			interpolatorField.setAccessible(true);

			scroller = new ScaledScroller(getContext(), // context
					(Interpolator) interpolatorField.get(null), scrollDurationFactor);
			scrollerField.set(this, scroller);

		} catch (Throwable e) {
		}
	}

	public class ScaledScroller extends Scroller {

		private float durationFactor;

		public ScaledScroller(Context context, Interpolator interpolator, float durationFactor) {
			super(context, interpolator);
			this.durationFactor = durationFactor;
		}

		/**
		 * Starts the scroll with its duration scaled by the duration factor.
		 */
		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// Example: with a factor of 2, a 200ms scroll requested by ViewPager takes 400ms.
			super.startScroll(startX, startY, dx, dy, (int) (duration * durationFactor));
		}
	}

}
