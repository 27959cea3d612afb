/*
 * Keeps polling TrackDriverTask for the current order. A repeating message on the main looper
 * drives the polling, and it stops the service once the state machine no longer allows tracking or
 * no order exists. Results come back on the track_driver broadcast, where driverReceiver compares
 * the order's current ETA minutes with the last value seen. It shows the nearby notification when
 * the ETA crosses to 1 or below, but not for prebooked jobs.
 */
package com.renmelia.consumer.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.OrderStateMachine;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.requests.TrackDriverTask;
import com.renmelia.consumer.utils.WeakHandler;
import com.renmelia.utils.FileLogger;

/**
 * Polls driver tracking every 10000 ms while the state machine allows it. Shows the
 * driver-nearby notification when the driver's ETA drops to 1 minute or below.
 */
public class DriverTrackingService extends Service {
	
	private LocalBroadcastManager localBroadcast;
	private FeaturesFlagsManager featureFlags;
	private OrderStateMachine stateManager;
	private StateData stateData;
	private HailoApplication app;

	private CustomerPreferences persistence;

	/** 
	 * Last status received, used with thresholds so that after reconnecting to a lost job
	 * the notification is only sent when the status has crossed the threshold.
	 */
	private int lastOrderStatus;

	private Handler trackingHandler;
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.app = (HailoApplication) getApplication();
		this.persistence = app.getSettings();
		this.stateManager = app.getStateManager();
		// Cached once; later reads assume the state machine keeps returning this same StateData.
		this.stateData = stateManager.getStateData();
		this.featureFlags = app.getFeatureFlags();
		
		this.localBroadcast = app.getBroadcastManager();
		localBroadcast.registerReceiver(driverReceiver, new IntentFilter("com.renmelia.consumer.broadcast.track_driver"));
		// Messages run on the main thread; WeakHandler's getTarget can return null once the
		// service is gone, which handleMessage checks.
		trackingHandler = new TrackingHandler(this, Looper.getMainLooper());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		localBroadcast.unregisterReceiver(driverReceiver);
		// Removes the pending poll so no task is started after destruction.
		trackingHandler.removeMessages(1);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		FileLogger.logInfo("DriverTrackingService", "starting service DriverTrackingService");
		// A poll already queued means tracking is running, so repeated starts neither double the
		// polling nor reset lastOrderStatus.
		if (!trackingHandler.hasMessages(1)) {
			// init
			this.lastOrderStatus = 0;
			trackingHandler.sendEmptyMessage(1);
		}
		
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent paramIntent) {
		return null;
	}
	
	private BroadcastReceiver driverReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key",
					-1);
			if (errorCode == 0) {
				OrderDetails orderDetails = stateData.getOrderDetails();
				// ETA changes are used only while a job is in progress and an order exists.
				if (stateManager.isJobInProgress() && orderDetails != null) {
					int currentStatus = orderDetails.getCurrentEtaMinutes();
					if (orderDetails.getJobOrigin() != OrderDetails.JobOrigin.PREBOOK && 
						isWithinStage(1, currentStatus, lastOrderStatus)) {
						app.getNotifications().showNearbyNotification(
								featureFlags.isEnabled(FeaturesFlagsManager.FlagId.USE_CAR_STRINGS));
					}
					// Updated whether or not a notification was shown, so a later value at or
					// below 1 does not notify again.
					lastOrderStatus = currentStatus;
				}
			}
		}
	};
	
	/**
	 * For requested 1: last 3 and current 1 gives true; last 1 and current 0 gives false, since it
	 * was already crossed; last 0 and current 1 gives true, the first value after a fresh start.
	 */
	private boolean isWithinStage(int requestedStatus, int currentStatus, int lastOrderStatus) {
		if ((currentStatus <= requestedStatus && lastOrderStatus > requestedStatus) ||
			(currentStatus <= requestedStatus && lastOrderStatus == 0)) {// first received after reconnection
			return true;
		} else {
			return false;
		}
	}
	
	private static final class TrackingHandler extends WeakHandler<DriverTrackingService> {

		public TrackingHandler(DriverTrackingService owner, Looper looper) {
			super(owner, looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				DriverTrackingService service = getTarget();
				if (service != null) {
					if (service.stateManager.shouldRunDriverTracking() && service.stateData.getOrderDetails() != null) {
						// initiating tracking is delegated to task
						new TrackDriverTask(service.app, "com.renmelia.consumer.broadcast.track_driver",
								service.stateData.getOrderDetails().getJobId(), service.persistence).execute();
						// Scheduled right after launching the task, not after its result, so polls
						// go out every 10000 ms however long responses take.
						sendEmptyMessageDelayed(1, 10000);
					} else {
						// Stopping leads to onDestroy, which also drops any queued poll.
						service.stopSelf();
					}
				}
			}
		}
	}

}
