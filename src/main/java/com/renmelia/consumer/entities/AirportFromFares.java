/*
 * Holds one departure airport with its fares keyed by destination code, built from a JSON object
 * by fromJson or rebuilt from a parcel. fromJson reads the name and code, then turns each element
 * of the fares array into a Fare and passes it through addFare, which files fares without a code
 * under the shared default key. Lookups go through getFare, and getDefaultFareAmount reads the
 * default entry. The nested Fare is itself Parcelable, so the outer parcel format writes the map
 * as a count followed by pairs of key and Fare.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renmelia.utils.GsonSerializable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Representation of from airport details including destination code and fare.
 *
 */
public class AirportFromFares implements Parcelable, GsonSerializable {
  // Response keys
  private static final String JSON_KEY_AIRPORT_NAME = "name";
  private static final String JSON_KEY_AIRPORT_CODE = "code";
  private static final String JSON_KEY_FARES = "fares";

  private String airportName;

  private String airportCode;

  private Map<String, Fare> mapFares;

  public AirportFromFares() {
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them: name, code, entry count, then key
   * and Fare pairs. A parcel written from a null map carries a count of 0 and comes back as an
   * empty map rather than null.
   */
  public AirportFromFares(final Parcel in) {
    airportName = in.readString();
    airportCode = in.readString();
    int numberOfFares = in.readInt();
    mapFares = new HashMap<String, Fare>(numberOfFares);
    while (numberOfFares-- > 0) {
      // Fare's own class loader is passed so the nested Parcelable class can be resolved when the
      // parcel is read.
      mapFares.put(in.readString(), in.<Fare> readParcelable(Fare.class.getClassLoader()));
    }
  }

  /* (non-Javadoc)
   * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
   */
  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    dest.writeString(airportName);
    dest.writeString(airportCode);
    // The count is written even for a null map, so the reader always finds an int before the
    // entries.
    dest.writeInt(mapFares == null ? 0 : mapFares.size());
    if (mapFares != null) {
      for (Map.Entry<String, Fare> entry : mapFares.entrySet()) {
        dest.writeString(entry.getKey());
        dest.writeParcelable(entry.getValue(), flags);
      }
    }
  }

  /* (non-Javadoc)
   * @see android.os.Parcelable#describeContents()
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * @return the airportName
   */
  public String getAirportName() {
    return airportName;
  }

  /**
   * @return the airportCode
   */
  public String getAirportCode() {
    return airportCode;
  }

  /**
   * @return The fare for the given destination code if available, null otherwise.
   * @param destinationCode
   */
  public Fare getFare(final String destinationCode) {
    return mapFares == null ? null : mapFares.get(destinationCode);
  }

  public double getDefaultFareAmount() {
    Fare fare = getFare(Fare.DESTINATION_CODE_DEFAULT);
    // Returns 0 when no fare without a code was stored, which callers cannot tell apart from a
    // real fare of 0.
    return fare == null ? 0 : fare.getFareAmount();
  }

  public void addFare(final Fare fare) {
    if (fare != null) {
      if (mapFares == null) {
        mapFares = new HashMap<String, Fare>();
      }
      // Example: two fares with no code, 12.5 then 15, keep 12.5 under the default key, while two
      // fares coded LHR, 40 then 45, leave 45, since put replaces the earlier entry.
      if (!fare.hasDestinationCode()) {
        // Store default fare (only the first one) if there is no code.
        if (!mapFares.containsKey(Fare.DESTINATION_CODE_DEFAULT)) {
          mapFares.put(Fare.DESTINATION_CODE_DEFAULT, fare);
        }
      } else {
        // Store every fare with the exact same destination code.
        mapFares.put(fare.getDestinationCode(), fare);
      }
    }
  }

  public static AirportFromFares fromJson(final JSONObject json) {
    AirportFromFares airportFromFares = new AirportFromFares();

    // optString gives an empty string for a missing key, so absent fields become empty rather than
    // null.
    airportFromFares.airportName = json.optString(JSON_KEY_AIRPORT_NAME);
    airportFromFares.airportCode = json.optString(JSON_KEY_AIRPORT_CODE);

    JSONArray fares = json.optJSONArray(JSON_KEY_FARES);
    if (fares != null) {
      for (int i = 0; i < fares.length(); i++) {
        Fare fare = Fare.fromJson(fares.optJSONObject(i));
        airportFromFares.addFare(fare);
      }
    }

    return airportFromFares;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // The map prints through HashMap.toString, which in turn uses Fare.toString for each value.
    sb.append("airportName: ").append(airportName).append(" airportCode: ").append(airportCode)
        .append(" mapFares: ").append(mapFares);
    return sb.toString();
  }

  /**
   * Fare for a given airport
   *
   */
  public static class Fare implements Parcelable, GsonSerializable {
    private static final String JSON_KEY_DESTINATION_CODE = "code";
    private static final String JSON_KEY_FARE = "fare";

    /** No code for default fare */
    protected static final String DESTINATION_CODE_DEFAULT = "default";

    private String destinationCode;
    private double fare;

    public Fare() {

    }

    public Fare(final Parcel in) {
      // Must mirror the order in writeToParcel: code string first, then the amount as a double.
      destinationCode = in.readString();
      fare = in.readDouble();
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
      dest.writeString(destinationCode);
      dest.writeDouble(fare);
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
      return 0;
    }

    /**
     * @return true if destination code is present, false otherwise
     */
    public boolean hasDestinationCode() {
      return !TextUtils.isEmpty(getDestinationCode());
    }

    /**
     * @return the destinationCode. In case of null, it should be considered as default code.
     */
    public String getDestinationCode() {
      return destinationCode;
    }

    /**
     * @return the fareAmount
     */
    public double getFareAmount() {
      return fare;
    }

    public static Fare fromJson(final JSONObject json) {
      Fare fare = new Fare();

      // A missing code becomes an empty string, which hasDestinationCode treats like null, so
      // addFare stores this fare as the default.
      fare.destinationCode = json.optString(JSON_KEY_DESTINATION_CODE);
      // A missing or non-numeric fare falls back to 0.
      fare.fare = json.optDouble(JSON_KEY_FARE, 0);

      return fare;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("destinationCode: ").append(destinationCode).append(" fare: ").append(fare);
      return sb.toString();
    }

    public static final Parcelable.Creator<Fare> CREATOR = new Parcelable.Creator<Fare>() {
      public Fare createFromParcel(final Parcel in) {
        return new Fare(in);
      }

      public Fare[] newArray(final int size) {
        return new Fare[size];
      }
    };
  }

  public static final Parcelable.Creator<AirportFromFares> CREATOR = new Parcelable.Creator<AirportFromFares>() {
    public AirportFromFares createFromParcel(final Parcel in) {
      return new AirportFromFares(in);
    }

    public AirportFromFares[] newArray(final int size) {
      return new AirportFromFares[size];
    }
  };
}
