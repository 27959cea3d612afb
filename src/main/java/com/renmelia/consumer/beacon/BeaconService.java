/*
 * Runs beacon scanning in the background and turns a confirmed beacon into a driver lookup and, on
 * a good answer, a notification and an activity start. onStartCommand registers a local broadcast
 * receiver and queues a scan message; each scan message starts a thirty-second scan and
 * reschedules itself with a doubling delay. The scanner's listener posts the beacon to the same
 * main-looper handler, which starts the lookup request, and the result comes back as a broadcast
 * to LookupReceiver. When the scanner cannot be built, scanning reports disabled and the service
 * stops itself on the next start command.
 */
package com.renmelia.consumer.beacon;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.AnalyticsTracker;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.entities.responses.LookupDriverByIBeaconResponse;
import com.renmelia.consumer.paywithhailo.activity.PayWithHailoActivity;
import com.renmelia.consumer.paywithhailo.strategy.CheckInType;
import com.renmelia.consumer.services.requests.LookupDriverByBeaconRequest;
import com.renmelia.consumer.utils.WeakHandler;
import com.renmelia.utils.FileLogger;

/**
 * Safe controlled background service for iBeacons.
 */
public class BeaconService extends Service {

  private static final String TAG = BeaconService.class.getSimpleName();

  private BeaconScanner scanner;
  private Handler handler;
  private HailoApplication app;
  private LocalBroadcastManager broadcastManager;
  private LookupReceiver receiver;
  /**
   * Set while a lookup is outstanding and cleared when its broadcast arrives; canShowPrompt
   * requires it to be null.
   */
  private LookupDriverByBeaconRequest lookupTask;

  @Override
  public void onCreate() {
    super.onCreate();

    app = (HailoApplication) getApplication();
    broadcastManager = app.getBroadcastManager();
    try {
      scanner = new BeaconScanner(app);
      // The listener is called from the scanner's BLE callback, so it only posts the beacon as
      // MSG_TRIGGER_LOOKUP to the main-looper handler created after this block.
      scanner.setListener(new BeaconScanner.BeaconListener() {
        @Override
        public void onBeacon(Beacon beacon) {
          // Post to our thread's message queue
          Message.obtain(handler, BeaconServiceHandler.MSG_TRIGGER_LOOKUP, beacon).sendToTarget();
        }
      });
    }  catch (Exception e) {
      FileLogger.logWarnException(TAG, "BLE is not supported", e);
      // Returning here also leaves handler null, and every later use of handler is reached only
      // when scanner is non-null.
      return;
    }
    handler = new BeaconServiceHandler(this, Looper.getMainLooper());
  }

  @Override
  public void onDestroy() {
    if (handler != null) {
      // Drops queued scans and lookups so that no message runs against a destroyed service.
      handler.removeCallbacksAndMessages(null);
    }
    if (receiver != null) {
      broadcastManager.unregisterReceiver(receiver);
      receiver = null;
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    int startResult = super.onStartCommand(intent, flags, startId);
    // The receiver is registered once and kept until stopScanning or onDestroy.
    if (isScanningEnabled()) {
      // register for broadcast
      if (receiver == null) {
        receiver = new LookupReceiver();
        // Registering only when receiver is null keeps repeated start commands from adding
        // duplicate receivers.
        broadcastManager.registerReceiver(receiver, new IntentFilter("com.renmelia.consumer.broadcast.lookup_driver_by_ibeacon"));
      }
      // Removing queued scan messages restarts the back-off chain at 60 seconds on every start
      // command.
      handler.removeMessages(BeaconServiceHandler.MSG_SCAN);
      // Both arg1 and arg2 carry the current delay; this first scan runs right away, and the
      // handler doubles arg1 for the next one.
      handler.sendMessage(Message.obtain(handler, BeaconServiceHandler.MSG_SCAN, 60 * 1000, 60 * 1000));
      startResult = START_STICKY;
    } else {
      stopScanning();
      startResult = START_NOT_STICKY;
    }
    return startResult;
  }

  private void stopScanning() {
    // unregister broadcast
    try {
      if (receiver != null) {
        broadcastManager.unregisterReceiver(receiver);
        receiver = null;
      }
    } catch (Exception e) {
      FileLogger.logDebugException(TAG, "Unregistering broadcasters failed", e);
    }

    stopSelf();
  }

  private boolean canShowPrompt() {
    return (app.getSettings().isLoggedIn() && !app.getStateManager().isJobInProgress() &&
        !app.getStateManager().isDriverAssigned() && app.getFeatureFlags().isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PWH) && lookupTask == null);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  private final IBinder binder = new LocalBinder();

  public class LocalBinder extends Binder {
  }

  public boolean isScanningEnabled() {
    // Scanning needs both the flag and setting checks in isEnabled and a scanner that was built
    // successfully.
    return isEnabled(app) && scanner != null;
  }

  public static boolean isEnabled(Context context) {
    HailoApplication hailoApplication = HailoApplication.from(context);
    FeaturesFlagsManager featuresFlagsManager = hailoApplication.getFeatureFlags();
    return featuresFlagsManager.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PWH)
        && featuresFlagsManager.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PWH_BEACONS)
        && hailoApplication.getSettings().isInAppPayPushNotifications();
  }

  private static final class BeaconServiceHandler extends WeakHandler<BeaconService> {

    public static final int MSG_SCAN = 1;
    public static final int MSG_TRIGGER_LOOKUP = 2;

    public BeaconServiceHandler(BeaconService target, Looper looper) {
      super(target, looper);
    }

    @Override
    public void handleMessage(Message msg) {
      BeaconService target = getTarget();
      if (target == null) return;
      switch (msg.what) {
        case MSG_SCAN:
          if (target.isScanningEnabled()) {
            target.scanner.startScan();

            // Do next scan with back-off, max 10 min
            final int backoff = Math.min(10 * 60 * 1000, msg.arg1 * 2);
            // Example: starting from 60000 ms, the next scans come 120000, 240000 and 480000 ms
            // apart, and then every 600000 ms once the cap is reached.
            sendMessageDelayed(Message.obtain(this, MSG_SCAN, backoff, backoff), backoff);
          } else {
            target.stopScanning();
          }
          break;
        case MSG_TRIGGER_LOOKUP:
          final Beacon beacon = (Beacon) msg.obj;

          // Trigger iBeacon lookup
          target.lookupTask = new LookupDriverByBeaconRequest(target.app,
              "com.renmelia.consumer.broadcast.lookup_driver_by_ibeacon",
              beacon.getUuid(), beacon.getMajor(), beacon.getMinor());
          // The action passed to the request matches the filter LookupReceiver listens on, which
          // is how the response returns here.
          target.lookupTask.execute(new Void[0]);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Broadcast receiver, that handles iBeacon lookup responses.
   */
  private class LookupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Cleared first so that a new lookup may start, whether or not this response succeeded.
      lookupTask = null;

      // A missing error extra reads as -1, so only an explicit 0 counts as success.
      final int error = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);

      final LookupDriverByIBeaconResponse drivers = intent.getParcelableExtra(
          "com.renmelia.consumer.broadcast.broadcast_object_key");

      // The prompt also requires the same user and job state checks to still hold when the
      // response arrives.
      if (error == 0 && drivers != null && canShowPrompt()) {
        Intent startPwHIntent = PayWithHailoActivity.createIntent(app, CheckInType.IBEACON).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("extra_lookup_response", drivers)
            .putExtra("extra_started_from_notification", true)
            .putExtra("extra_notification_time_millis", System.currentTimeMillis());
        app.getNotifications().showIntentNotification(startPwHIntent, R.string.looks_like_you_in_taxi, R.string.pay_with_hailo,
            R.string.looks_like_you_in_taxi);

        // Track PwH notification shown
        AnalyticsTracker.track(app, "PwH Notification Shown", AnalyticsTracker.buildProperties("AutoPay",
            app.getFeatureFlags().isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PWH_AUTOPAY)
                && app.getSettings().isInAppPayAutoCheckin()));

        // NEW_TASK is required to start an activity from the application context; the same intent
        // also backs the notification shown just above.
        app.startActivity(startPwHIntent);
      }
    }
  }
}
