/*
 * Builds a list of trip summaries from a JSON array, with TripSummary.fromJson parsing each
 * element into an id, city, amount, currency, timestamp, cancelled flag and up to three addresses.
 * parseTrips logs and skips any element whose fields fail to parse, so one bad trip does not lose
 * the rest. The result is null when the array is null or empty or holds no parseable trip, so
 * callers must check for null before calling hasTrips.
 */
package com.renmelia.consumer.entities;

import android.text.TextUtils;

import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain data object holding trip summaries parsed from JSON.
 */
public final class TripSummaryList {

    private static final String TAG = TripSummaryList.class.getSimpleName();

    /**
     * Created lazily by addTrip; stays null until the first trip is added.
     */
    private List<TripSummary> trips;

    private TripSummaryList() {
    }

    /**
     * True only when at least one trip has been added.
     */
    public boolean hasTrips() {
        return trips != null && !trips.isEmpty();
    }

    public List<TripSummary> getTrips() {
        return trips;
    }

    public void addTrip(TripSummary trip) {
        if (trips == null) {
            trips = new ArrayList<TripSummary>();
        }
        trips.add(trip);
    }

    public static TripSummaryList parseTrips(JSONArray jsonTrips) throws JSONException {
        // Stays null unless at least one trip parses, so callers get null rather than an empty
        // list when nothing is usable.
        TripSummaryList list = null;

        int length = jsonTrips == null ? 0 : jsonTrips.length();
        for (int i = 0; i < length; ++i) {
            // getJSONObject sits outside the try, so an element that is not an object throws out
            // of parseTrips and discards the trips already parsed.
            JSONObject json = jsonTrips.getJSONObject(i);
            try {
                TripSummary trip = TripSummary.fromJson(json);
                if (list == null) {
                    list = new TripSummaryList();
                }
                list.addTrip(trip);
            } catch (JSONException e) {
                // In case of un-parseable trips, keep looking, trying to find parseable ones
                FileLogger.logWarn(TAG, "failed to parse Trip Summary from JSON : " + json);
            }
        }

        return list;
    }

    public static final class TripSummary {

        private String id;
        private String city;
        private double amount;
        private String currency;
        /**
         * Stored in seconds as received; getTimestampMillis converts on read.
         */
        private long timestamp;
        private boolean cancelled;
        private HailoGeocodeAddress pickup;
        private HailoGeocodeAddress dropoff;
        private HailoGeocodeAddress destination;

        private TripSummary() {
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public double getAmount() {
            return amount;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public long getTimestampMillis() {
            // For example, a stored 1500 seconds becomes 1500000 milliseconds.
            return TimeUnit.SECONDS.toMillis(timestamp);
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public HailoGeocodeAddress getPickup() {
            return pickup;
        }

        public void setPickup(HailoGeocodeAddress pickup) {
            this.pickup = pickup;
        }

        public boolean hasDropoff() {
            return this.dropoff != null;
        }

        public HailoGeocodeAddress getDropoff() {
            return dropoff;
        }

        public void setDropoff(HailoGeocodeAddress dropoff) {
            this.dropoff = dropoff;
        }

        public boolean hasDestination() {
            return this.destination != null;
        }

        public HailoGeocodeAddress getDestination() {
            return destination;
        }

        public void setDestination(HailoGeocodeAddress destination) {
            this.destination = destination;
        }

        /**
         * The required fields id, city, amount, currency, timestamp and pickup_address are read
         * with get calls, so any of them missing or of the wrong type throws JSONException and the
         * trip is rejected. is_cancelled defaults to false when absent.
         */
        public static TripSummary fromJson(JSONObject json) throws JSONException {
            TripSummary trip = new TripSummary();
            trip.setId(json.getString("id"));
            trip.setCity(json.getString("city"));
            trip.setAmount(json.getDouble("amount"));
            trip.setCurrency(json.getString("currency"));
            trip.setTimestamp(json.getLong("timestamp"));
            String pickupAddressString = json.getString("pickup_address");
            trip.setCancelled(json.optBoolean("is_cancelled"));

            // Drop-off and destination are optional and may exist in any combination;
            // missing coordinates default to Double.MIN_VALUE
            String dropoffAddressString = json.optString("dropoff_address");
            String destinationAddressString = json.optString("destination_address");
            // Double.MIN_VALUE is the smallest positive double, about 4.9e-324, so a missing
            // coordinate reads as effectively zero.
            double pLat = json.optDouble("pickup_latitude", Double.MIN_VALUE);
            double pLng = json.optDouble("pickup_longitude", Double.MIN_VALUE);
            double dLat = json.optDouble("dropoff_latitude", Double.MIN_VALUE);
            double dLng = json.optDouble("dropoff_longitude", Double.MIN_VALUE);
            double xLat = json.optDouble("destination_latitude", Double.MIN_VALUE);
            double xLng = json.optDouble("destination_longitude", Double.MIN_VALUE);

            // Pickup is always set, because its address text was required above.
            trip.setPickup(new HailoGeocodeAddress(pickupAddressString, pLat, pLng));
            // optString returns "" for a missing key, so drop-off is set only when the key holds
            // non-empty text. Its coordinates may still be the defaults if only the text was sent.
            if (!TextUtils.isEmpty(dropoffAddressString)) {
                trip.setDropoff(new HailoGeocodeAddress(dropoffAddressString, dLat, dLng));
            }

            // Same rule as drop-off: destination is set only when its address text is non-empty,
            // whatever its coordinates hold.
            if (!TextUtils.isEmpty(destinationAddressString)) {
                trip.setDestination(new HailoGeocodeAddress(destinationAddressString, xLat, xLng));
            }

            return trip;
        }

    }

}
