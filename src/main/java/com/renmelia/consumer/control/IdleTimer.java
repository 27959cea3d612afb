/*
 * Calls a listener's onIdle on the main thread once the app has gone a set delay without any
 * activity resuming. The constructor registers activity lifecycle callbacks: a pause starts a
 * delayed message and a resume cancels it, so moving between activities within the delay never
 * fires it. The message goes to IdleHandler, which skips the call when getTarget returns null.
 */
package com.renmelia.consumer.control;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renmelia.consumer.utils.WeakHandler;
import com.renmelia.utils.FileLogger;

public class IdleTimer {
	private static final String TAG = IdleTimer.class.getSimpleName();

	private static final int IDLE_MSG = 1;

	public static interface IdleListener {
		public void onIdle();
	}

	private static final class IdleHandler extends WeakHandler<IdleListener> {

		public IdleHandler(IdleListener target, Looper looper) {
			super(target, looper);
		}

		@Override
		public void handleMessage(Message msg) {
			IdleListener target = getTarget();
			if (target != null) {
				target.onIdle();
			}
		}

	}

	private final Application application;
	private final long idleDelayMs;
	private final IdleListener listener;
	private final Handler handler;

	private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityResumed(Activity activity) {
			FileLogger.logDebug(TAG + "(" + listener + ")", "onActivityResumed(), activity = " + activity);
			// Cancelling the pending message here means onIdle fires only if no activity resumes
			// during the whole delay.
			handler.removeMessages(IDLE_MSG);
		}

		@Override
		public void onActivityPaused(Activity activity) {
			FileLogger.logDebug(TAG + "(" + listener + ")", "onActivityPaused(), activity = " + activity);
			// Keeps the first pause's deadline: with a 5000 ms delay and pauses at 0 and 2000 ms
			// without a resume, onIdle fires at 5000 ms, not 7000.
			if (!handler.hasMessages(IDLE_MSG)) {
				handler.sendEmptyMessageDelayed(IDLE_MSG, idleDelayMs);
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}
	};

	public IdleTimer(Application application, long idleDelayMs, IdleListener listener) {
		super();
		this.application = application;
		this.idleDelayMs = idleDelayMs;
		this.listener = listener;
		// The main looper makes onIdle run on the UI thread, whichever thread builds the timer.
		this.handler = new IdleHandler(listener, Looper.getMainLooper());

		this.application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
	}

}
