package com.renmelia.consumer.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * The target may be collected at any time, so subclasses must call getTarget for each message and
 * handle null.
 */
public abstract class WeakHandler<T> extends Handler {

	private final WeakReference<T> target;

	/**
	 * Define a Handler that holds its target only through a weak reference
	 */
	public WeakHandler(final T target) {
		this.target = new WeakReference<>(target);
	}

	public WeakHandler(final T target, final Looper looper) {
		super(looper);
		this.target = new WeakReference<>(target);
	}

	protected T getTarget() {
		return this.target.get();
	}
}
