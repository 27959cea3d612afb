/*
 * Scans for Bluetooth LE advertisements, parses each one as an iBeacon and raises an alert when a
 * beacon with the expected UUID stays within near range long enough. The constructor checks the
 * API level, the LE feature and an enabled adapter, and throws UnsupportedOperationException when
 * any of them fails. It then picks the pre-21 adapter callback or the BluetoothLeScanner path.
 * Both callbacks feed handleSighting, which applies the UUID and proximity filter, a ten-second
 * dwell rule and a thirty-minute per-beacon cooldown before calling the listener and stopping the
 * scan.
 */
package com.renmelia.consumer.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.utils.WeakHandler;
import com.renmelia.utils.FileLogger;

import java.util.HashMap;

/**
 * Generic iBeacon scanner for Android.
 */
public class BeaconScanner {

  private static final String TAG = BeaconScanner.class.getSimpleName();

  /**
   * Keyed by Beacon equality, which compares uuid, major and minor, so repeated packets from one
   * beacon share a single entry.
   */
  private HashMap<Beacon, Sighting> sightings = new HashMap<Beacon, Sighting>();
  private HashMap<Beacon, Long> lastAlertTimes = new HashMap<Beacon, Long>();
  private BluetoothManager bluetoothManager;
  private BluetoothAdapter adapter;
  private BeaconListener listener;
  private Handler handler;
  private HailoApplication app;
  private BluetoothLeScanner leScanner;
  private BluetoothAdapter.LeScanCallback leCallback;
  private ScanCallback scanCallback;

  interface BeaconListener {
    void onBeacon(Beacon beacon);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public BeaconScanner(HailoApplication app) {

    if (Build.VERSION.SDK_INT < 18) {
      FileLogger.logWarn(TAG, "Not supported prior to API 18.");
      throw new UnsupportedOperationException("Not supported prior to API 18.");
    } else if (!app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      FileLogger.logWarn(TAG, "BLE not supported");
      throw new UnsupportedOperationException("BLE not supported");
    }

    this.app = app;

    try {
      bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
      adapter = bluetoothManager.getAdapter();
    } catch (Exception e) {
      throw new UnsupportedOperationException(e);
    }
    // A disabled adapter also fails construction, so any scanner that was built saw Bluetooth
    // enabled at that moment.
    if (bluetoothManager == null || adapter == null || !adapter.isEnabled()) {
      FileLogger.logWarn(TAG, "BLE not enabled");
      throw new UnsupportedOperationException("BLE not enabled");
    }
    handler = new ScanHandler(this, Looper.getMainLooper());

    leCallback = new BluetoothAdapter.LeScanCallback() {
      @Override
      public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // parse returns null for non-iBeacon data and a zero-UUID beacon for some other patterns;
        // handleSighting drops both through its null and UUID checks.
        Beacon b = Beacon.parse(scanRecord, rssi, device);
        handleSighting(b);
      }
    };

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      leScanner = adapter.getBluetoothLeScanner();

      scanCallback = new ScanCallback() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onScanResult(int callbackType, ScanResult result) {
          Beacon b = Beacon.parse(result.getScanRecord().getBytes(), result.getRssi(), result.getDevice());
          handleSighting(b);
        }
      };
    }
  }

  void setListener(BeaconListener listener) {
    this.listener = listener;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  boolean startScan() {
    if (isBluetoothReady()) {
      try {
        if (Build.VERSION.SDK_INT < 21) {
          // A null UUID filter reports every LE device, which leaves all filtering to
          // handleSighting.
          adapter.startLeScan(null, leCallback);
        } else {
          leScanner.startScan(null, new ScanSettings.Builder()
              .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), scanCallback);
        }
        // Stop scan after 30 seconds
        handler.removeMessages(ScanHandler.MSG_STOP_SCAN);
        // Together with the removal just above, this restarts the thirty-second window from the
        // latest start rather than an earlier one.
        handler.sendEmptyMessageDelayed(ScanHandler.MSG_STOP_SCAN, 30000);
        return true;
      } catch (Exception e) {
        FileLogger.logErrorException(TAG, "Error while starting BLE scan", e);
      }
    }
    return false;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  boolean stopScan() {
    boolean stopSuccess = false;
    // The pending automatic stop is dropped whether or not the stop below succeeds.
    handler.removeMessages(ScanHandler.MSG_STOP_SCAN);

    if (bluetoothManager == null || adapter == null || !adapter.isEnabled()) {
      FileLogger.logWarn(TAG, "BLE not supported");
    } else {
      try {
        if (Build.VERSION.SDK_INT < 21) {
          adapter.stopLeScan(leCallback);
        } else {
          leScanner.stopScan(scanCallback);
        }
        stopSuccess = true;
      } catch (Exception e) {
        FileLogger.logErrorException(TAG, "Error while stopping BLE scan", e);
      }
    }
    return stopSuccess;
  }

  private void handleSighting(Beacon b) {
    // Only packets carrying the UUID chosen by getUuid and an estimated distance of at most 4.0
    // count; far and unknown readings are ignored.
    if (b != null && getUuid().equals(b.getUuid())
        && (b.getProximity() == Beacon.PROXIMITY_NEAR || b.getProximity() == Beacon.PROXIMITY_IMMEDIATE)) {
      // We can see a known beacon at a distance of at most 4m

      final long now = System.currentTimeMillis();
      final Long lastAlertTime = lastAlertTimes.get(b);
      // Cooldown: a beacon already alerted on within the last 30 minutes is skipped entirely, and
      // its sighting is not updated.
      if (lastAlertTime == null || (now - lastAlertTime) >= (30 * 60 * 1000)) {
        // we haven't alerted for this beacon in at least 30 minutes

        // Hysteresis to avoid false-positives
        Sighting s = sightings.get(b);
        // A gap of more than one minute since the last packet starts a new sighting, which resets
        // firstSeen to now.
        if (s == null || s.lastSeen < now - (1 * 60 * 1000)) {
          s = new Sighting(now);
          sightings.put(b, s);
        }
        s.lastSeen = now;

        // Trigger alert only if we have seen this beacon for at least 10 seconds
        if ((s.lastSeen - s.firstSeen) >= (10 * 1000)) {
          // Example: packets at 0 s, 6 s and 11 s give lastSeen minus firstSeen of 11000 ms, so
          // the alert fires at 11 s; a packet at 75 s after one at 11 s would instead restart the
          // count.
          FileLogger.logInfo(TAG, "Got iBeacon with high confidence. Triggering alert for:" + b);
          if (listener != null) {
            listener.onBeacon(b);
          }
          lastAlertTimes.put(b, now);
          stopScan();
        }
      }
    }
  }

  private String getUuid() {
    // Release type 2 selects a different beacon UUID, and only beacons with the selected UUID are
    // acted on.
    return app.getSettings().getReleaseType() == 2 ? "fe162917-c595-42ee-91ea-b745b7f5b09d"
        : "73dc19c0-c9c9-437b-851b-085f251c041c";
  }

  /**
   * Tracks one continuous run of packets from a beacon; firstSeen is fixed at creation, while
   * lastSeen moves with every packet.
   */
  private static class Sighting {
    long firstSeen;
    long lastSeen;

    Sighting(long t) {
      this.firstSeen = t;
    }
  }

  /**
   * Receives the delayed MSG_STOP_SCAN posted by startScan, and does nothing when getTarget
   * returns null.
   */
  private static final class ScanHandler extends WeakHandler<BeaconScanner> {

    public static final int MSG_STOP_SCAN = 1;

    public ScanHandler(BeaconScanner target, Looper looper) {
      super(target, looper);
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_STOP_SCAN:
          BeaconScanner target = getTarget();
          if (target != null) {
            target.stopScan();
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Scanning is allowed only for a logged-in user with no job in progress, no driver assigned and
   * the ENABLE_PWH flag on.
   */
  private boolean isBluetoothReady() {
    return (app.getSettings().isLoggedIn() && !app.getStateManager().isJobInProgress() &&
        !app.getStateManager().isDriverAssigned() && app.getFeatureFlags().isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PWH));
  }
}
