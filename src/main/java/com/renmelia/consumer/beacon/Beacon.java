package com.renmelia.consumer.beacon;

import android.bluetooth.BluetoothDevice;

public class Beacon {
  /**
   * Last start index to try when searching for the iBeacon prefix.
   */
  private static final int  BEACON_TYPE_A = 5;


  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
  protected Integer proximity;
  protected Double accuracy;
  protected String uuid;
  protected int major;
  protected int minor;
  protected int txPower;
  protected int rssi;
  protected String address;
  protected Double distance = null;

  protected Beacon() { }

  /**
   * Cached after the first call. Uses distance when set, otherwise rssi.
   */
  public double getAccuracy() {
    if (accuracy == null) {
      double bluetoothDistance = rssi;
      if (distance != null) {
        bluetoothDistance = distance;
      }
      accuracy = calculateAccuracy(txPower, bluetoothDistance);
    }
    return accuracy;
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public int getProximity() {
    if (proximity == null) {
      proximity = proximityLevel(getAccuracy());
    }
    return proximity;
  }

  public String getUuid() {
    return uuid;
  }

  /**
   * Uses only minor. This stays consistent with equals, since equal beacons share minor.
   */
  @Override
  public int hashCode() {
    return minor;
  }

  @Override
  public boolean equals(Object o) {
    boolean result = false;
    // Compares uuid, major and minor only. rssi, txPower and address are ignored.
    if (o != null && o instanceof Beacon) {
      Beacon b1 = (Beacon) o;
      if (b1.getMajor() == this.getMajor() && b1.getMinor() == this.getMinor()
          && b1.getUuid().equals(this.getUuid())) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Construct an iBeacon from an advertising packet's bytes
   *
   * BluetoothDevice used to fetch bluetooth address
   */
  public static Beacon parse(byte[] scanData, int rssi, BluetoothDevice device) {

    if (scanData == null) {
      return null;
    }

    // just the manufacturer data, not the length or the type.
    int beaconStartIndex = 0;
    boolean patternFound = false;
    // Try each possible start index of the iBeacon data
    for (int i = 2; i <= BEACON_TYPE_A && i + 3 < scanData.length; i++) {
      if ((scanData[i + 2] & 0xff) == 0x02 && //Identifies an iBeacon
          (scanData[i + 3] & 0xff) == 0x15) { //Identifies correct data length
        patternFound = true;
        beaconStartIndex = i;
        break;
      // These byte patterns get a placeholder beacon
      } else if ((scanData[i] & 0xff) == 0x2d &&
          (scanData[i +1] & 0xff) == 0x24 && (scanData[i + 2] & 0xff) == 0xbf &&
          (scanData[i + 3] & 0xff) == 0x16) {
        // Placeholders keep rssi 0, so getAccuracy returns -1 and proximity is UNKNOWN.
        Beacon beacon = new Beacon();
        beacon.major = 0;
        beacon.minor = 0;
        beacon.uuid = "00000000-0000-0000-0000-000000000000";
        beacon.txPower = -55;
        return beacon;
      } else if ((scanData[i] & 0xff) == 0xad &&
              (scanData[i +1] & 0xff) == 0x77 && (scanData[i + 2] & 0xff) == 0x00 &&
              (scanData[i + 3] & 0xff) == 0xc6) {
          Beacon beacon = new Beacon();
          beacon.major = 0;
          beacon.minor = 0;
          beacon.uuid = "00000000-0000-0000-0000-000000000000";
          beacon.txPower = -55;
          return beacon;
      }
    }


    // Ensures index start+24, the Tx power byte, exists before any read.
    if (!patternFound || scanData.length < beaconStartIndex + 25) {
      // This is not an iBeacon
      return null;
    }
    Beacon beacon = new Beacon();

    // Big-endian 16-bit values from 0 to 65535. For example, bytes 0x01 0x02 give 258.
    beacon.major = (scanData[beaconStartIndex + 20] & 0xff) * 0x100 + (scanData[beaconStartIndex + 21] & 0xff);
    beacon.minor = (scanData[beaconStartIndex + 22] & 0xff) * 0x100 + (scanData[beaconStartIndex + 23] & 0xff);
    // Sign-extended, so byte 0xC5 gives -59.
    beacon.txPower = (int) scanData[beaconStartIndex + 24]; // this one is signed

    beacon.rssi = rssi;

    // From the start index: 4 prefix bytes, 16 bytes uuid, 2 bytes major, 2 bytes minor, 1 byte Tx power
    byte[] proximityUuidBytes = new byte[16];
    System.arraycopy(scanData, beaconStartIndex + 4, proximityUuidBytes, 0, 16);
    String hexString = toHex(proximityUuidBytes);
    StringBuilder sb = new StringBuilder();
    // Lays out the 32 lowercase hex digits as 8-4-4-4-12.
    sb.append(hexString.substring(0, 8));
    sb.append("-");
    sb.append(hexString.substring(8, 12));
    sb.append("-");
    sb.append(hexString.substring(12, 16));
    sb.append("-");
    sb.append(hexString.substring(16, 20));
    sb.append("-");
    sb.append(hexString.substring(20, 32));
    beacon.uuid = sb.toString();
    if (device != null) {
      beacon.address = device.getAddress();
    }
    return beacon;
  }

  /**
   * Calculates a distance estimation based on the RSSI value and the TX power from the iBeacon scanData.
   *
   * @param txPower       Calibrated Tx power
   * @param bluetoothRssi Measured RSSI value
   * @return A double, representing the distance estimated from the RSSI and TX power.
   */
  protected static double calculateAccuracy(int txPower, double bluetoothRssi) {
    // Zero signal means no reading and maps to -1, which proximityLevel reports as UNKNOWN.
    if (bluetoothRssi == 0) {
      return -1.0;
    }

    // Example: rssi -59 with txPower -59 gives ratio 1.0 and about 1.01 m. rssi -50 gives ratio
    // about 0.85 and about 0.19 m.
    double ratio = bluetoothRssi * 1.0 / txPower;
    if (ratio < 1.0) {
      return Math.pow(ratio, 10);
    } else {
      double accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
      return accuracy;
    }
  }

  /**
   * Proximity levels returned by {@link #proximityLevel(double)}.
   */
  public static final int PROXIMITY_IMMEDIATE = 1, PROXIMITY_NEAR = 2, PROXIMITY_FAR = 3, PROXIMITY_UNKNOWN = 0;

  /**
   * Classifies a distance (in meters) into a degree of proximity.
   *
   * @param accuracy estimated distance, negative if unknown
   * @return one of [PROXIMITY_IMMEDIATE,PROXIMITY_NEAR,PROXIMITY_FAR,PROXIMITY_UNKNOWN]
   */
  protected static int proximityLevel(double accuracy) {
    // Below 0.5 is IMMEDIATE, 0.5 up to and including 4.0 is NEAR, and anything above is FAR.
    if (accuracy < 0) {
      return Beacon.PROXIMITY_UNKNOWN;
    } else if (accuracy < 0.5) {
      return Beacon.PROXIMITY_IMMEDIATE;
    } else if (accuracy <= 4.0) {
      return Beacon.PROXIMITY_NEAR;
    } else {
      return Beacon.PROXIMITY_FAR;
    }
  }

  private static String toHex(byte[] in) {
    char[] out = new char[in.length * 2];
    for (int i = 0; i < in.length; i++) {
      // Masking to 0..255 keeps both nibble indexes within 0..15.
      final int b = in[i] & 0xff;
      out[i * 2] = HEX_DIGITS[b >>> 4];
      out[i * 2 + 1] = HEX_DIGITS[b & 0x0f];
    }
    return new String(out);
  }
}
