/*
 * Runs a booking from quote request through acceptance to waiting for a driver, as a started
 * service with at most one QuoteRequestTask at a time. onStartCommand copies the booking extras
 * into fields and starts the task, whose loop sends a quote request, then an accept, then
 * job-state checks, choosing each step from the state machine's state and whether StateData holds
 * an order. Results come back as local broadcasts on three action strings generated per service
 * instance. The task's receivers register for them in onPreExecute and unregister in cleanUp, and
 * they move the state machine and store the order that the loop then observes. A foreground
 * notification shows while the state is 64 or 128, and cleanUp ends the run by optionally opening
 * HomeActivity and stopping the service.
 */
package com.renmelia.consumer.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.Map;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.CancellationHelper.CancellationState;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.OrderStateMachine;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.BookingDetails;
import com.renmelia.consumer.entities.FareDetails;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.ServiceTypeSpec;
import com.renmelia.consumer.entities.responses.HailoRequestQuoteResponse;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.requests.AcceptQuoteTask;
import com.renmelia.consumer.services.requests.CancelOrderTask;
import com.renmelia.consumer.services.requests.JobStateCheckTask;
import com.renmelia.consumer.services.requests.QuoteRequest;
import com.renmelia.consumer.util.ErrorCodesUtils;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.utils.CardUtils;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.async.task.BackgroundTask;
import com.renmelia.utils.FileLogger;

public class BookingService extends Service {
	
	private static final String logTag = BookingService.class.getSimpleName(); 
	
	/**
	 * Milliseconds counted by the task's waiting loop in 200 ms steps; reset at each task start,
	 * written on the background thread and read by getRemainingWait.
	 */
	private int elapsedMillis = 0;
	
	/**
	 * Optional callback; onPreExecute sends it 0 and onProgressUpdate sends each published
	 * percentage, and both skip it when null.
	 */
	private ProgressListener progressListener;
	public static interface ProgressListener {
		void onProgress(int elapsedMillis);
	}
	
	private HailoApplication app;
	private OrderStateMachine stateManager;
	private CustomerPreferences persistence;
	/**
	 * Booking parameters taken from the starting intent; they feed the QuoteRequest and the
	 * OrderDetails built from a successful quote.
	 */
	private int indicativeEta;
	private int numNearDrivers;
	private int autoRetrySeq;
	private String originalOrderId;
	private BookingDetails bookingDetails;
	
	/**
	 * Non-null while their step is in flight; requestQuote and acceptQuote use this to send each
	 * request only once, and cleanUp sets all three back to null.
	 */
	private QuoteRequest quoteRequest = null;
	private AcceptQuoteTask acceptQuoteTask = null;
	private QuoteRequestTask requestTask = null;

	private final IBinder binder = new LocalBinder();

	/** Unique action for the accept quote result.*/
	private final String cancelAction = UniqueIdGenerator.generateId();
	/** Unique action for the cancel result.*/
	private final String refreshAction = UniqueIdGenerator.generateId();
	/** Unique action for the quote result. */
	private final String quoteResultAction = UniqueIdGenerator.generateId();
	
	/**
	 * Hands in-process clients that bind the running service instance itself.
	 */
	public class LocalBinder extends Binder {
		public BookingService getService() {
			return BookingService.this;
		}
	}

	/**
	 * Extras are read only when no task is running, so a second start during a booking only logs;
	 * missing int extras default to 0.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.app = (HailoApplication) getApplication();
		this.stateManager = app.getStateManager();
		this.persistence = app.getSettings();
		FileLogger.logInfo(logTag,  "onStartCommand(), startId = " + startId + 
				(intent != null ? ", indicativeEta = " + intent.getIntExtra("extra_indicative_eta", 0): "") +
				(intent != null ? ", numNearDrivers = " + intent.getIntExtra("extra_num_near_drivers", 0): "") + 
				(intent != null ? ", autoRetrySeq = " + intent.getIntExtra("extra_auto_retry_seq", 0): "") +
				(intent != null ? ", originalOrderId = " + intent.getStringExtra("extra_original_order_id"): "") +
				(intent != null ? ", bookingDetails = " + intent.getParcelableExtra("extra_booking_details"): "") +
				", requestBabysitterTask = " + requestTask);
		if (intent != null) {
			if (requestTask == null) {
				FileLogger.logInfo(logTag, "starting in state = " + stateManager.getStateData());
				this.indicativeEta = intent.getIntExtra("extra_indicative_eta", 0);
				this.numNearDrivers = intent.getIntExtra("extra_num_near_drivers", 0);
				this.autoRetrySeq = intent.getIntExtra("extra_auto_retry_seq", 0);
				this.originalOrderId = intent.getStringExtra("extra_original_order_id");
				this.bookingDetails = intent.getParcelableExtra("extra_booking_details");
				
				// Assigned before execute so that a repeated start already sees a running task.
				this.requestTask = new QuoteRequestTask();
				requestTask.execute();
			}
		}

		// A sticky restart delivers a null intent, which the check above turns into a no-op.
		return Service.START_STICKY; 
	}

	/**
	 * Background task that runs requestQuote->acceptQuote and waits
	 * until the app leaves the quoting/waiting states.
	 * 
	 * <p>The task itself shows progress and acts as a local broadcast
	 * receiver. Just start it and be done with it.
	 * 
	 * <p>If waiting takes too long while an order is known, the task
	 * tries to cancel it.
	 */
	private class QuoteRequestTask extends BackgroundTask<Void, Integer, Void> {
		/**
		 * Cleared for error codes 201 and 1007 so that cleanUp does not open HomeActivity.
		 */
		private boolean showHomeOnFinish = true;
		/**
		 * Set by quoteResultReceiver on the main thread and read by the loops on the background
		 * thread, hence volatile; when true it ends both loops.
		 */
		private volatile boolean connectivityError = false;
		
		/** Unregisters receivers, catches unwanted states and stops service.*/
		private void cleanUp() {
			app.getBroadcastManager().unregisterReceiver(cancelReceiver);
			app.getBroadcastManager().unregisterReceiver(refreshReceiver);
			app.getBroadcastManager().unregisterReceiver(quoteResultReceiver);
			
			// State 64 or 128 without an order has nothing left to wait on, so the app is reset
			// and moved to state 4.
			if (stateManager.isInState(64, 128)) {
				StateData stateData = stateManager.getStateData();
				if (stateData.getOrderDetails() == null) {
					app.forceStateReset();
					stateManager.transitionTo(4, null);
				}
			}

			// Clearing requestTask lets the next onStartCommand start a new task.
			requestTask = null;
			quoteRequest = null;
			acceptQuoteTask = null;

			if (showHomeOnFinish) {
				// start default activity to display statuses after the quote has finished
				if (persistence.isLoggedIn()) {
					Intent nextIntent = new Intent(app, HomeActivity.class);
					// A service is not an activity context, so the launch needs
					// FLAG_ACTIVITY_NEW_TASK.
					nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (connectivityError) {
						nextIntent.putExtra(BOOKING_CONNECTIVITY_ERROR, true);
					}
					BookingService.this.startActivity(nextIntent);
				}
			}
			hideNotification();
			stopSelf();
		}

		/**
		 * True when an order exists but the state is still 64 or 128; after the loop this triggers
		 * a cancel, and onPostExecute then leaves cleanUp to refreshReceiver.
		 */
		private boolean shouldCancelQuote() {
			return stateManager.isInState(64, 128)
				&& stateManager.getStateData().getOrderDetails() != null;
		}
		
		@Override
		protected Void doInBackground(Void... unused) {
			connectivityError = false;
			showHomeOnFinish = true;
			elapsedMillis = 0;
			
			// Its response timeout bounds the whole run; quoteResultReceiver can replace it with
			// the server's timeout.
			StateData stateData = stateManager.getStateData();

			// repeat as many times as necessary and wait the appropriate stage
			while (!isCancelled() && // while not cancelled
				 elapsedMillis < stateData.getRespTimeout() && !connectivityError) 
			{
				
				// initial request (in QUOTING and no order set)
				if (stateManager.isInState(64) && stateData.getOrderDetails() == null) {
					// Guarded inside requestQuote, so later passes in state 64 without an order
					// only wait.
					requestQuote();
				} else 
				// accept (in QUOTING and an order is set)
				if (stateManager.isInState(64) && stateData.getOrderDetails() != null) {
					// Guarded inside acceptQuote; cancelReceiver clears acceptQuoteTask on error
					// -1 so this pass can resend it.
					acceptQuote(stateData.getOrderDetails().getJobId());
				} else
				// waiting for a driver, check the job state
				if (stateManager.isInState(128)) {
					FileLogger.logInfo(logTag, "Waiting for driver, checking state manually");
					if (stateData.getOrderDetails() != null) {
						// The result goes to the shared order_info action rather than to one of
						// this service's actions.
						new JobStateCheckTask(app, "com.renmelia.consumer.broadcast.order_info",
								stateData.getOrderDetails().getJobId()).execute();
					}
				}

				if (stateManager.isInState(64, 128)) {
					showNotification();
				} else {
					hideNotification();
				}
				
				int localSleep = 0;

				// wait a while, give it a chance to upgrade the stage
				while (localSleep < 11000 &&
					stateManager.isInState(64, 128) &&
					!connectivityError)
				{
					// update elapsed time and report progress
					double progress = 100.0 * (double) elapsedMillis / (double) stateData.getRespTimeout();
					publishProgress(Math.max((int) progress, 1));
					// sleep a little and update counters
					localSleep += 200;
					elapsedMillis = elapsedMillis + 200;
					SystemClock.sleep(200);
				}

				// cancelled, or the stage has been left
				if (isCancelled() || !stateManager.isInState(64, 128)) {
					return null;
				}
			}

			// Reached on timeout, connectivity error or cancellation; an order still pending is
			// cancelled, and refreshReceiver cleans up when that answer arrives.
			if (shouldCancelQuote()) {
				FileLogger.logInfo(logTag, "Waiting for too long, trying to cancel... ");
				new CancelOrderTask(app, refreshAction, stateData.getOrderDetails().getJobId(), null, CancellationState.NONE).execute();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (!shouldCancelQuote()) {
				cleanUp();
			}
		}
		
		/** Receiver for the quote result broadcast.*/
		private BroadcastReceiver quoteResultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				StateData stateData = stateManager.getStateData();
				// A result arriving after the state has left 64 is ignored apart from logging and
				// analytics.
				if (stateData.getState() != 64) {
					FileLogger.logInfo(logTag, "Ignoring having RequestQuote terminated in state:" + stateData.getState());
					MixpanelTracker.trackCancelBeforeAllocation(app, stateData);
					return;
				}
				int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
				
				HailoRequestQuoteResponse response = intent.getParcelableExtra("com.renmelia.consumer.broadcast.broadcast_object_key");
				
				// Success: a no-drivers response moves to state 4; otherwise the order is built
				// from bookingDetails plus the response, stored, and accepted at once instead of
				// waiting for the next loop pass.
				if(errorCode == 0) {
					if (response.getNoDrivers()) {
						stateManager.transitionTo(4, null);
					} else {
						OrderDetails order = OrderDetails.fromBookingDetails(app, bookingDetails);
						order.copyFrom(app, response.getInfo(), 63);
						order.setJobId(response.getId());
						order.setQuoteToken(response.getQuoteToken());
						order.setQuoteSignature(response.getQuoteSignature());
						order.setCardTipPercentage(persistence.getAccountDetails().getTipAmount());
						order.setIndicativeEtaMinutes(indicativeEta);
						order.setCurrentEtaMinutes(indicativeEta);
						order.setAutoRetrySeq(autoRetrySeq);
						order.setOriginalOrderId(originalOrderId);
						
						FileLogger.logVerbose(logTag, "order created : " + order);
						// Replacing the timeout lengthens or shortens the outer loop for the rest
						// of the run.
						stateData.setRespTimeout(response.getCurrentTimeout());
						stateData.setOrderDetails(order);
						stateManager.publishStateSnapshot();
						acceptQuote(response.getId());
					}
				} else if (errorCode == 20) {
					stateData.setSuspended(true);
					stateManager.transitionTo(4, null);
					stateManager.publishStateSnapshot();
					
				} else if (errorCode == 1151 ||
						errorCode == 1152 ||
						errorCode == 1156 ||
						errorCode == 1157) {
					String accountStatus = AccountDetails.getCustomerStatus(errorCode, 
						response != null && response.isPending());
					stateData.setCustStatusChange(accountStatus);
					stateManager.transitionTo(4, null);
					stateManager.publishStateSnapshot();
				} else if (errorCode == 201 
					|| errorCode == 1007) {
					showHomeOnFinish = false;
					stateManager.transitionTo(4, null);
					stateManager.publishStateSnapshot();
				} else if (ErrorCodesUtils.isPreauthError(errorCode)) {
					// store error status
					CardUtils.reportPreauthError(app, stateData.getCardId());
					stateData.setCustStatusChange(AccountDetails.CUSTOMER_STATUS_CARD_PREAUTH_FAILED);
					stateManager.transitionTo(4, null);
					stateManager.publishStateSnapshot();
				} else if (errorCode == -1){
					// No state change here; the loops end on their next check, and cleanUp tells
					// HomeActivity through the BOOKING_CONNECTIVITY_ERROR extra.
					connectivityError = true;
				} else {
					stateManager.transitionTo(4, null);
					FileLogger.logInfo(logTag, "RequestQuote failed, error code:" +errorCode);
					stateManager.publishStateSnapshot();
				}
			}
		};

		/** Receiver for the accept quote broadcast.*/
		private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
				if (errorCode == 0 || errorCode == 4007) {
					OrderStateMachine.StateAction transition = new OrderStateMachine.StateAction() {
						@Override
						public void execute() {
							app.getStateManager().publishStateSnapshot();
						}
					};
					stateManager.transitionTo(128, transition);
				} else {
					app.forceStateReset();
					if (errorCode == -1) {
						// Only error -1 keeps state 64, letting the loop resend the accept; other
						// errors end in state 4.
						acceptQuoteTask = null; // retry on next loop cycle
					} else {
						stateManager.transitionTo(4, null);
					}
					stateManager.publishStateSnapshot();
				}
			}
		};
		
		/** Receiver for the cancel broadcast (cleans up). */
		private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				cleanUp();
			}
		};

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (values.length > 0) {
				if (progressListener != null) {
					progressListener.onProgress(values[0]);
				}
				
				updateProgress(values[0]);
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			// Registered before doInBackground starts so that no result broadcast is missed.
			app.getBroadcastManager().registerReceiver(cancelReceiver, new IntentFilter(cancelAction));
			app.getBroadcastManager().registerReceiver(refreshReceiver, new IntentFilter(refreshAction));
			app.getBroadcastManager().registerReceiver(quoteResultReceiver, new IntentFilter(quoteResultAction));
			if (progressListener != null) {
				progressListener.onProgress(0);
			}
		}

		/**
		 * A non-null builder means the foreground notification is showing; showNotification then
		 * does nothing, so repeated loop passes do not rebuild it.
		 */
		private NotificationManager notificationManager = null;
		private NotificationCompat.Builder notificationBuilder = null;
		
		private void showNotification() {
			if (notificationBuilder == null) {
				String title = buildTitle();
				notificationManager = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
				notificationBuilder = new NotificationCompat.Builder(app);
				notificationBuilder.setSmallIcon(R.drawable.icon_notification);
				notificationBuilder.setTicker(title);
				notificationBuilder.setWhen(System.currentTimeMillis());
				notificationBuilder.setContentTitle(title);
				notificationBuilder.setContentIntent(PendingIntent.getActivity(app, 0, 
					new Intent(app, HomeActivity.class), 0));
				notificationBuilder.setColor(app.getResources().getColor(R.color.notification_accent));
				notificationBuilder.setUsesChronometer(true);
				// Promotes the service to foreground with notification id 3, showing a chronometer
				// and an indeterminate progress bar.
				startForeground(3, buildNotification(0));
			}
		}

		private void hideNotification() {
			// Clearing the builder lets the next showNotification build and post a fresh
			// notification; stopForeground(true) also removes the current one.
			notificationManager = null;
			notificationBuilder = null;
			stopForeground(true);
		}

		private Notification buildNotification(int progress) {
			notificationBuilder.setProgress(0, 0, true);
			Notification notification = notificationBuilder.build();
			// Ongoing and no-clear keep the user from swiping it away; defaults of 0 add no sound,
			// vibration or lights.
			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			notification.defaults = 0;
			return notification;
		}

		private void updateProgress(int progress) {
			if (notificationBuilder != null) {
			}
		}
		
		/**
		 * Looks up the current service type's spec in the city config, using "regular" when the
		 * flag value is empty or has no spec, and formats its label into the requesting string.
		 */
		private String buildTitle() {
			Resources r = getResources();
			FeaturesFlagsManager featuresFlags = BookingService.this.app.getFeatureFlags();
			String serviceType = featuresFlags.getServiceTypeDisplayName();
			if (TextUtils.isEmpty(serviceType)) {
				serviceType = "regular";
			}
			CityConfig config= CityRegistry.getCurrentConfig(BookingService.this.app);
			
			Map<String, ServiceTypeSpec> supportedTypes = config.getServiceTypes();
			ServiceTypeSpec spec = supportedTypes.get(serviceType);
			if (spec == null) {
				spec = supportedTypes.get("regular");
			}
			
			String formatted = r.getString(R.string.allocation_requesting, r.getString(spec.getSelectorLabelResId()));
			return formatted.trim();
		}
		
		/**
		 * Sends the quote request, once.
		 */
		private void requestQuote() {
			
			// don't execute more than once
			if (quoteRequest == null) {
				FileLogger.logInfo(logTag, "Making a quote request");

				StateData stateData = stateManager.getStateData();
				FeaturesFlagsManager featuresFlags = app.getFeatureFlags();
				FareDetails fareDetails = stateData.getFareDetails();
				
				// microstat
				HailoGeocodeAddress destAddress = bookingDetails.getDestinationAddress();
				// With a destination set, an analytics event records the address and whether the
				// service type marks the destination as required.
				if (destAddress != null) {
					CityConfig config = CityRegistry.getCurrentConfig(BookingService.this.app);
					ViewUtils.AddressText addressText = new ViewUtils.AddressText(destAddress, 
						ViewUtils.AddressText.AddressKind.DESTINATION, config, true, false);
					MixpanelTracker.track(BookingService.this.app, "Used Dest before Booking",
						MixpanelTracker.buildAddressProperties(featuresFlags.isServiceTypeFlagEnabled(FeaturesFlagsManager.FlagId.SERVICE_TYPE_DBA_REQUIRED,
						featuresFlags.getServiceTypeDisplayName()) ? "required"
						: "optional",
						addressText.getPrimaryText(), null, null));
				}
				
				quoteRequest = new QuoteRequest(app,
					quoteResultAction, bookingDetails, indicativeEta, numNearDrivers, 
					fareDetails, autoRetrySeq, originalOrderId);
				quoteRequest.execute();
			}
		}
		
		/** Accepts the quote, once. */
		private synchronized void acceptQuote(String quoteId) {
			if (acceptQuoteTask == null) {
				FileLogger.logInfo(logTag, "Accepting the quote");
				acceptQuoteTask = new AcceptQuoteTask(app, cancelAction, quoteId); 
				acceptQuoteTask.execute();
			}
		}
	}
	
	public BookingService() {
		
	}

	/**
	 * For example 1200 ms elapsed gives 1800; from 3000 ms on it returns 0.
	 */
	public int getRemainingWait() {
		// TODO get rid of magic number
		return Math.max(0, 3000 - elapsedMillis);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * Extra included in the intent if booking service detects a connectivity error.
	 */
	private static final String BOOKING_CONNECTIVITY_ERROR = "BOOKING_CONNECTIVITY_ERROR";
	
	/**
	 * @param intent intent to check
	 * @return true if booking service detected a connectivity error.
	 */
	public static boolean hasConnectivityError(Intent intent) {
		// Returns false when the extra is absent.
		return intent.hasExtra(BOOKING_CONNECTIVITY_ERROR) ? intent.getBooleanExtra(BOOKING_CONNECTIVITY_ERROR, false) : false;
	}
}
