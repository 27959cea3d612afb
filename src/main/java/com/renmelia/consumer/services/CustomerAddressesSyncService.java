/*
 * Uploads unsynced customer address changes with CustomerAddressesTask, with at most one task in
 * flight. A start that arrives while a task runs only sets syncPending. When that task reports
 * success on this instance's syncAction broadcast, maybeStartSync runs one more task if changes
 * remain. A failed call or nothing left to do stops the service.
 */
package com.renmelia.consumer.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.requests.CustomerAddressesTask;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.utils.FileLogger;

/**
 * Service that keeps the customer's addresses up to date.
 *
 */
public class CustomerAddressesSyncService extends Service {
	
	private static final String logTag = CustomerAddressesSyncService.class.getSimpleName(); 
	
	private CustomerPreferences persistence;
	private LocalBroadcastManager localBroadcast;
	private HailoApplication app;
	
	/**
	 * Generated per instance, so only this service's receiver gets its task results.
	 */
	private final String syncAction = UniqueIdGenerator.generateId();
	private CustomerAddressesTask syncTask;
	/**
	 * Records that a start came in during a running task, so a follow-up sync is needed once that
	 * task finishes.
	 */
	private boolean syncPending = false;

	@Override
	public void onCreate() {
		super.onCreate();
		app = (HailoApplication) getApplication();
		persistence = app.getSettings();
		localBroadcast = app.getBroadcastManager();
		
		localBroadcast.registerReceiver(syncReceiver, new IntentFilter(syncAction));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		localBroadcast.unregisterReceiver(syncReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		FileLogger.logInfo(logTag, "starting service " + logTag);
		
		if (persistence.isLoggedIn() &&
			persistence.getAccountDetails().getCustomerAddresses().hasUnsyncedChanges()) {
			
			// Recomputed on every start: true only when a task is already in flight.
			syncPending = syncTask != null; // avoid task collisions
			if (syncTask == null) {
				syncTask = new CustomerAddressesTask(app, syncAction);
				syncTask.execute();
			}
		} else if (syncTask == null) {
			FileLogger.logInfo(logTag, "shutting down service " + logTag + " (nothing to do)");
			stopSelf();
		}
		
		// Not restarted by the system if killed; the next explicit start checks hasUnsyncedChanges again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent paramIntent) {
		return null;
	}
	
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cleared first so that maybeStartSync may start the next task.
			syncTask = null;
			int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
			if (errorCode == 0) {
				maybeStartSync();
			} else {
				FileLogger.logInfo(logTag, "shutting down service " + logTag + " (call failed)");
				stopSelf();
			}
		}
	};

	private void maybeStartSync() {
		// Runs a follow-up only when one was requested during the last task and the user is still
		// logged in with unsynced changes; otherwise the service stops.
		if (syncPending && persistence.isLoggedIn() && 
			persistence.getAccountDetails().getCustomerAddresses().hasUnsyncedChanges() &&
			syncTask == null) {
			syncTask = new CustomerAddressesTask(app, syncAction);
			syncTask.execute();
			syncPending = false;
		} else if (syncTask == null) {
			FileLogger.logInfo(logTag, "shutting down service " + logTag + " (nothing to do)");
			stopSelf();
		}
	}
	

}
