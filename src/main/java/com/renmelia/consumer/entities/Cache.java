/*
 * Keeps the last nearest-drivers response together with its location, time and error code, stores
 * it through the settings store, and derives from it a per-service-type driver index, the nearest
 * pickup zone and average ETA values. The constructor restores the stored data and replays it
 * through updateNearestDrivers, which rebuilds the derived index and writes the data back. Each
 * updateNearestDrivers call overwrites the stored fields, rebuilds the pickup zone and index, then
 * persists. The vehicle and booking selection is held only in memory. autoSelectVehicleType fills
 * it unless setSelectedVehicleType made an explicit choice.
 */
package com.renmelia.consumer.entities;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.FeaturesFlagsManager.FlagId;
import com.renmelia.consumer.entities.responses.NearestDriversResponse;
import com.renmelia.consumer.entities.responses.NearestDriversResponse.Payload;
import com.renmelia.consumer.entities.responses.NearestDriversResponse.Payload.Driver;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.utils.LocationUtils;
import com.renmelia.utils.GsonSerializable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Cache {
    private static final String TAG = Cache.class.getSimpleName();

    private CustomerPreferences dataStore;

    /**
     * True after construction and after every automatic selection. Only setSelectedVehicleType
     * makes it false, so an explicit choice survives autoSelectVehicleType until it is cleared to
     * empty.
     */
    private boolean autoSelectPending;
    /**
     * Derived data rebuilt by indexDrivers from the stored response and never persisted itself, so
     * it must be regenerated after every restore or update.
     */
    private Map<String, List<Driver>> driversByType = new HashMap<>();
    /**
     * The same drivers as driversByType, kept in response order and filtered by the same
     * service-type list.
     */
    private List<Driver> nearestDriverList = new LinkedList<>();
    private PersistedData persistedData;
    private PickupZone nearestPickupZone;
    private FeaturesFlagsManager flagsManager;
    private String selectedBookingType;
    private String selectedVehicleType;

    /**
     * Comes from the easter-egg flag when the flags manager has flags, otherwise stays 0 until
     * setEasterEggValue overrides it.
     */
    private int easterEggValue = 0;

    public Cache(HailoApplication application) {
        autoSelectPending = true;
        dataStore = application.getSettings();
        flagsManager = application.getFeatureFlags();
        persistedData = new PersistedData();
        // Must run after dataStore and flagsManager are assigned, because restore reads the store
        // and, through updateNearestDrivers and indexDrivers, asks flagsManager for service types.
        restore();

        if (flagsManager.hasFlags()) {
            easterEggValue = flagsManager.getIntValue(FlagId.EASTER_EGG_ID);
        }
    }

    private void persist() {
        dataStore.setPersistedData(persistedData);
    }

    private void restore() {
        persistedData = dataStore.getPersistedData();
        if (persistedData == null) {
            persistedData = new PersistedData();
        } else {
            // Replaying the stored fields rebuilds the unpersisted pickup zone and driver index
            // and persists again. With no stored location getLocation returns null, the call does
            // nothing, and the index stays empty.
            updateNearestDrivers(persistedData.getLocation(), persistedData.responseNearestDrivers, persistedData.timestampNearestDriversResponse,
                    persistedData.errorCodeNearestDriversResponse);
        }
    }

    /**
     * A null latLng drops the whole update, including the error code and timestamp, so the
     * previous response stays current.
     */
    public void updateNearestDrivers(LatLng latLng, NearestDriversResponse response, long timestamp, int errorCode) {
        if (latLng != null) {
            persistedData.errorCodeNearestDriversResponse = errorCode;
            persistedData.timestampNearestDriversResponse = timestamp;
            persistedData.setLocation(latLng);
            persistedData.responseNearestDrivers = response;
            // Has to follow the field writes above, because indexDrivers reads the new error code
            // and response.
            updatePickupZone();

            persist();
        }
    }

    public LatLng getCachedLocation() {
        return persistedData.getLocation();
    }

    public void updatePickupZone() {
        // The zone is null when there is no response or the response has no payload.
        nearestPickupZone = (persistedData.responseNearestDrivers != null && persistedData.responseNearestDrivers.getPayload() != null) ? persistedData.responseNearestDrivers
                .getPayload().getPickupZone() : null;
        indexDrivers(persistedData.responseNearestDrivers);
    }

    /**
     * Clears only the stored location and response. The pickup zone and driver index keep their
     * previous contents until the next update. hasLocation becomes false, so needsRefresh returns
     * true.
     */
    public void clearNearestDrivers() {
        persistedData.setLocation(null);
        persistedData.responseNearestDrivers = null;
        persist();
    }

    public boolean hasNearestDriversResponse() {
        return persistedData.responseNearestDrivers != null;
    }

    public NearestDriversResponse getNearestDriversResponse() {
        return persistedData.responseNearestDrivers;
    }

    public boolean needsRefresh(LatLng gpsLatLng) {
        // True if any of these holds: no stored location, no response, a non-zero error code, a
        // GPS fix more than 50 m from the stored location (skipped for a null fix), or a response
        // older than 60000 ms. For example, timestamp 1,000,000 and clock 1,060,001 gives true.
        return (!persistedData.hasLocation() || persistedData.responseNearestDrivers == null || persistedData.errorCodeNearestDriversResponse != 0 || ((gpsLatLng != null) && (LocationUtils.distanceMeters(gpsLatLng,
                persistedData.getLocation()) > 50.0)) || (System.currentTimeMillis() > persistedData.timestampNearestDriversResponse
                + 60000L));
    }

    public List<Driver> getNearestDrivers() {
        return nearestDriverList;
    }

    public List<Driver> getDriversOfType(String serviceType) {
        List<Driver> ty = driversByType.get(serviceType);
        // Unknown types get a new empty list, so changing it leaves the cache alone. Known types
        // return the internal list itself.
        return ty == null ? (new LinkedList<Driver>()) : ty;
    }

    public int countDriversOfType(String serviceType) {
        List<Driver> list = driversByType.get(serviceType);
        return list != null ? list.size() : 0;
    }

    private int getServiceTypeValue(String selectedType) {
        int value = -1;
        Payload payload = persistedData.responseNearestDrivers == null ? null : persistedData.responseNearestDrivers.getPayload();
        // Average ETA for the given type from the payload, or -1 when there is no response, no
        // payload or no ETA for that type.
        return (payload != null) && payload.hasAverageEta(selectedType) ? payload.getAverageEta(selectedType) : value;
    }

    public int getServiceType() {
        // The flag switches between the selected vehicle type's ETA and the payload's overall
        // average ETA.
        return flagsManager.isEnabled(FlagId.ENABLE_SERVICE_TYPE_ON_HOME_SCREEN) ? getServiceTypeValue(selectedVehicleType) : getDefaultServiceType();
    }

    public int getDefaultServiceType() {
        final Payload payload = persistedData.responseNearestDrivers == null ? null : persistedData.responseNearestDrivers.getPayload();
        // -1 signals that no response or payload is available.
        return payload == null ? -1 : (int) payload.getAvgEta();
    }

    public int getErrorCode() {
        return persistedData.errorCodeNearestDriversResponse;
    }

    public void setEasterEggValue(int value) {
        easterEggValue = value;
    }

    public int getEasterEggValue() {
        return easterEggValue;
    }

    public void setCrossStreet(String crossStreet) {
        // Changes only the in-memory copy. It reaches storage on the next persist, from
        // resolveCrossStreet or any nearest-drivers update.
        persistedData.crossStreet = crossStreet;
    }

    public void clearCrossStreet() {
        persistedData.crossStreet = null;
    }

    public boolean hasCrossStreet() {
        return persistedData.crossStreet != null;
    }

    public boolean isCrossStreetInvalid() {
        // A missing cross street counts as invalid, as does the fixed marker string.
        return persistedData.crossStreet == null || persistedData.crossStreet.equals("** Invalid xstreet defined **");
    }

    public String getCrossStreet() {
        return persistedData.crossStreet;
    }

    /**
     * Keeps a valid cross street with the persisted data, which was written before the cross
     * street came, so it is restored together with the response it belongs to.
     */
    public void resolveCrossStreet() {
        persist();
    }

    public PickupZone getNearestPickupZone() {
        return nearestPickupZone;
    }

    public double getPickupZoneValue() {
        // 0 when no pickup zone has been derived from the current response.
        return nearestPickupZone == null ? 0 : nearestPickupZone.getAirportsDiscount();
    }

    public int getDriverCount() {
        return nearestDriverList.size();
    }

    public void setSelectedBookingType(String bookingType) {
        this.selectedBookingType = bookingType;
    }

    public void clearSelectedBookingType() {
        this.setSelectedBookingType(null);
    }

    public String getSelectedBookingType() {
        return selectedBookingType;
    }

    public boolean hasSelectedBookingType() {
        return !TextUtils.isEmpty(selectedBookingType);
    }

    public String getSelectedVehicleType() {
        return selectedVehicleType;
    }

    public void setSelectedVehicleType(String selected) {
        this.selectedVehicleType = selected;
        autoSelectPending = false;
    }

    public void clearSelectedVehicleType() {
        selectedVehicleType = null;
    }

    public void autoSelectVehicleType() {
        // If there is no vehicle explicitly selected by the user then choose an
        // available vehicle type automatically.
        if (TextUtils.isEmpty(selectedVehicleType) || autoSelectPending) {
            autoSelectPending = true;
            // Without a service-type list from the flags, the current selection is left unchanged.
            List<String> types = flagsManager.getServiceTypes();
            if (types == null) {
                return;
            }

            Payload payload = persistedData.responseNearestDrivers == null ? null : persistedData.responseNearestDrivers.getPayload();
            Map<String, Integer> etasMap = payload == null ? null : payload.getMapAverageETAs();

            // Fallback to the top most, if the payload is unusable.
            if (types.size() > 0 && etasMap == null) {
                // Used when no ETA map is available, even if a previous automatic selection
                // exists.
                selectedVehicleType = types.get(0);
            } else {
                // Choose a service type if there are either drivers of this type that are alive (shown on map),
                // or if there are drivers of this type coming to the user.
                if (etasMap != null) {
                    // The first type in flag order wins. For types [A, B], with no A drivers and B
                    // having ETA 4, B is chosen.
                    for (String type : types) {
                        int numDrivers = countDriversOfType(type);
                        Integer eta = etasMap.get(type);
                        if (numDrivers > 0 || (eta != null && eta > 0)) {
                            selectedVehicleType = type;
                            return;
                        }
                    }
                }

                // Fallback to the top most, if the selection is no longer valid, and nothing else matched.
                if (TextUtils.isEmpty(selectedVehicleType) && types.size() > 0) {
                    selectedVehicleType = types.get(0);
                }
            }
        }
    }

    /**
     * Clears both collections first, so an absent payload or a non-zero error code leaves them
     * empty. Otherwise each driver whose service type is in the flag list goes into both, and a
     * null list means no filtering.
     */
    private void indexDrivers(NearestDriversResponse nearestDriversResponse) {
        Payload payload = nearestDriversResponse == null ? null : nearestDriversResponse.getPayload();
        List<Driver> drivers = payload == null ? null : payload.getDrivers();

        driversByType.clear();
        nearestDriverList.clear();

        if ((drivers == null) || (persistedData.errorCodeNearestDriversResponse != 0)) {
            return;
        }

        List<String> types = flagsManager.getServiceTypes();

        for (Driver driver : drivers) {
            if ((types != null) && (types.indexOf(driver.getServiceType()) < 0)) {
                continue;
            }

            if (!driversByType.containsKey(driver.getServiceType())) {
                driversByType.put(driver.getServiceType(), new LinkedList<Driver>());
            }

            driversByType.get(driver.getServiceType()).add(driver);
            nearestDriverList.add(driver);
        }
    }

    /**
     * The serialized form written to the settings store. The location is kept as two doubles, with
     * Double.MIN_VALUE marking that no location is present.
     */
    public static class PersistedData implements GsonSerializable {
        public int errorCodeNearestDriversResponse;
        public long timestampNearestDriversResponse;
        public double latNearestDriversResponse;
        private double lngNearestDriversResponse;
        private String crossStreet;
        public NearestDriversResponse responseNearestDrivers;

        @Nullable
        public LatLng getLocation() {
            return hasLocation() ? new LatLng(latNearestDriversResponse, lngNearestDriversResponse) : null;
        }

        public void setLocation(@Nullable LatLng latLng) {
            // Double.MIN_VALUE is the smallest positive double, so a real coordinate of 0.0 still
            // counts as a valid location.
            latNearestDriversResponse = latLng != null ? latLng.latitude : Double.MIN_VALUE;
            lngNearestDriversResponse = latLng != null ? latLng.longitude : Double.MIN_VALUE;
        }

        public boolean hasLocation() {
            // Both coordinates must differ from the marker. If either equals it, getLocation
            // returns null.
            return latNearestDriversResponse != Double.MIN_VALUE && lngNearestDriversResponse != Double.MIN_VALUE;
        }
    }
}
