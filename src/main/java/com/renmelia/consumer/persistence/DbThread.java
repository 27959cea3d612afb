/*
 * Runs posted Runnables one at a time, in posting order, on a single background thread named
 * DbHandlerThread.
 */
package com.renmelia.consumer.persistence;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Active object SQLite database thread<br>
 * 
 */
public class DbThread {
	private static final String TAG = DbThread.class.getSimpleName();
	
	private HandlerThread thread;
	private Handler handler;
	
	public DbThread() {
		thread = new HandlerThread("DbHandlerThread");
	}
	
	public void start() {
		thread.start();
		// post only works after start, since the handler is created here.
		handler = new Handler(thread.getLooper());
	}
	
	public void post(Runnable r) {
		handler.post(r);
	}
	
}
