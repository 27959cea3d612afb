/*
 * Keeps a home address and a work address for each pid key, with an integer sync status on each
 * SyncHolder that tracks which entries still have to be sent. fromJson loads addresses from a JSON
 * object keyed by pid, keeps only those with a valid location and address data, and gives them
 * status 2. buildSyncJson writes every status-0 entry into a pid-to-{home, work} object and moves
 * it to 1; setSyncSuspended later moves status-1 entries to 2 or back to 0. hasUnsyncedChanges
 * reports whether any entry is at a status other than 2.
 */
package com.renmelia.consumer.entities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renmelia.consumer.utils.SyncHolder;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.GsonSerializable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerAddresses implements GsonSerializable {
    private static final String TAG = CustomerAddresses.class.getSimpleName();

    /**
     * Both maps are created lazily by their private getters, so code should go through those
     * getters; the fields stay null until first accessed.
     */
    private Map<String, SyncHolder<HailoGeocodeAddress>> workAddresses;
    private Map<String, SyncHolder<HailoGeocodeAddress>> homeAddresses;

    @NonNull
    private Map<String, SyncHolder<HailoGeocodeAddress>> getHomeAddresses() {
        if (homeAddresses == null) {
            homeAddresses = new HashMap<>();
        }
        return homeAddresses;
    }

    @NonNull
    private Map<String, SyncHolder<HailoGeocodeAddress>> getWorkAddresses() {
        if (workAddresses == null) {
            workAddresses = new HashMap<>();
        }
        return workAddresses;
    }

    /**
     * Replaces any earlier holder for this pid, and its sync status with it; the new status is
     * whatever the one-argument SyncHolder constructor sets.
     */
    public void setWorkAddress(@NonNull String pid, @NonNull HailoGeocodeAddress address) {
        getWorkAddresses().put(pid, new SyncHolder<>(address));
    }

    public void setWorkAddressWithState(@NonNull String pid,
                                        @NonNull HailoGeocodeAddress address,
                                        int state) {
        getWorkAddresses().put(pid, new SyncHolder<>(address, state));
    }

    @Nullable
    public SyncHolder<HailoGeocodeAddress> getWorkAddressHolder(@NonNull String pid) {
        return getWorkAddresses().get(pid);
    }

    @Nullable
    public HailoGeocodeAddress getWorkAddress(@NonNull String pid) {
        SyncHolder<HailoGeocodeAddress> holder = getWorkAddressHolder(pid);
        return holder == null ? null : holder.getData();
    }

    /**
     * Stores a holder built without an address, replacing any earlier one; addressToJson turns a
     * null address into an empty JSON object when it is sent.
     */
    public void markWorkAddressEmpty(@NonNull String pid) {
        getWorkAddresses().put(pid, new SyncHolder<HailoGeocodeAddress>());
    }

    public void setHomeAddress(@NonNull String pid, @NonNull HailoGeocodeAddress address) {
        getHomeAddresses().put(pid, new SyncHolder<>(address));
    }

    public void setHomeAddressWithState(@NonNull String pid,
                                        @NonNull HailoGeocodeAddress address,
                                        int state) {
        getHomeAddresses().put(pid, new SyncHolder<>(address, state));
    }

    @Nullable
    public SyncHolder<HailoGeocodeAddress> getHomeAddressHolder(@NonNull String pid) {
        return getHomeAddresses().get(pid);
    }

    @Nullable
    public HailoGeocodeAddress getHomeAddress(@NonNull String pid) {
        SyncHolder<HailoGeocodeAddress> holder = getHomeAddressHolder(pid);
        return holder == null ? null : holder.getData();
    }

    public void markHomeAddressEmpty(@NonNull String pid) {
        getHomeAddresses().put(pid, new SyncHolder<HailoGeocodeAddress>());
    }

    /**
     * Stops at the first non-null holder whose status is anything but 2, so statuses {2, 1} give
     * true. Null holders and an empty map count as synced.
     */
    private boolean hasUnsyncedEntries(@NonNull
                                       Map<String, SyncHolder<HailoGeocodeAddress>> entries) {
        boolean res = false;

        for (String key : entries.keySet()) {
            SyncHolder<HailoGeocodeAddress> holder = entries.get(key);
            // sync status 2 marks an entry that is in sync
            if ((holder != null) && (holder.getSyncStatus() != 2)) {
                res = true;
                break;
            }
        }

        return res;
    }

    /**
     * Checks home first and skips the work map once home has an unsynced entry.
     */
    public boolean hasUnsyncedChanges() {
        return hasUnsyncedEntries(getHomeAddresses())
                || hasUnsyncedEntries(getWorkAddresses());
    }

    /**
     * Logs and returns null when toHailoJson throws. writeAddressesToJson then leaves that entry
     * out and at status 0, so the next build tries it again.
     */
    private JSONObject addressToJson(@Nullable HailoGeocodeAddress address) {
        JSONObject res = null;

        try {
            res = (address == null) ? new JSONObject() : address.toHailoJson();
        } catch (JSONException ex) {
            FileLogger.logErrorException(TAG, "initSync(), failed to convert to Hailo JSON, address = " + address, ex);
        }

        return res;
    }

    /**
     * Writes only status-0 entries. Each pid gets one nested object shared by home and work and
     * created on first use, so a "home" pass followed by a "work" pass yields {pid: {home: ...,
     * work: ...}}. Each written entry moves to status 1.
     */
    private void writeAddressesToJson(@NonNull JSONObject jsonAddresses, @NonNull
            Map<String, SyncHolder<HailoGeocodeAddress>> entries, @NonNull String type)
            throws JSONException {

        for (String key : entries.keySet()) {
            SyncHolder<HailoGeocodeAddress> holder = entries.get(key);
            if ((holder != null) && (holder.getSyncStatus() == 0)) {
                JSONObject jsonAddress = addressToJson(holder.getData());
                if (jsonAddress != null) {
                    // Reuses the object that an earlier pass may already have put under this pid.
                    JSONObject jsonPaymentAddresses = jsonAddresses.optJSONObject(key);
                    if (jsonPaymentAddresses == null) {
                        jsonPaymentAddresses = new JSONObject();
                        jsonAddresses.put(key, jsonPaymentAddresses);
                    }
                    jsonPaymentAddresses.put(type, jsonAddress);
                    holder.setSyncStatus(1);
                }
            }
        }
    }

    /**
     * A JSONException while writing is only logged, so the returned object may hold some pids and
     * not others, and entries written before the failure stay at status 1.
     */
    public
    @NonNull
    JSONObject buildSyncJson() {
        JSONObject res = new JSONObject();
        Map<String, SyncHolder<HailoGeocodeAddress>> homeAddresses = getHomeAddresses();
        Map<String, SyncHolder<HailoGeocodeAddress>> workAddresses = getWorkAddresses();

        // Entries still in status 1 are reset to 0 so that they are sent again
        updateSyncState(homeAddresses, 1, 0);
        updateSyncState(workAddresses, 1, 0);

        try {
            writeAddressesToJson(res, homeAddresses, "home");
            writeAddressesToJson(res, workAddresses, "work");
        } catch (JSONException ex) {
            FileLogger.logErrorException(TAG, "initSync(), failed to prepare Sync JSON object", ex);
        }

        return res;
    }

    /**
     * Moves only holders that are currently at fromSyncState; all others keep their status.
     */
    private void updateSyncState(@NonNull
                                 Map<String, SyncHolder<HailoGeocodeAddress>> entries,
                                 int fromSyncState,
                                 int toSyncState) {
        for (String key : entries.keySet()) {
            SyncHolder<HailoGeocodeAddress> holder = entries.get(key);
            if ((holder != null) && (holder.getSyncStatus() == fromSyncState)) {
                holder.setSyncStatus(toSyncState);
            }
        }
    }

    /**
     * Settles entries left at status 1 by the last buildSyncJson: true moves them to 2, and false
     * moves them back to 0 so the next build sends them again. Entries at 0 or 2 are not changed.
     */
    public void setSyncSuspended(boolean suspended) {
        int newState = suspended ? 2 : 0;
        updateSyncState(getHomeAddresses(), 1, newState);
        updateSyncState(getWorkAddresses(), 1, newState);
    }

    /**
     * Returns null for null input, and also when no pid has a valid home or work address, so
     * callers get either null or an object with at least one entry. Pids whose value is not a JSON
     * object are skipped.
     */
    public static CustomerAddresses fromJson(JSONObject jsonObject) {
        CustomerAddresses res = null;

        if (jsonObject != null) {
            Iterator<String> it = jsonObject.keys();

            while (it.hasNext()) {
                String pid = it.next();
                JSONObject jsonAddressesObject = jsonObject.optJSONObject(pid);
                if (jsonAddressesObject != null) {
                    HailoGeocodeAddress homeAddress = HailoGeocodeAddress.fromHailoJson(
                            jsonAddressesObject.optJSONObject("home"));
                    HailoGeocodeAddress workAddress = HailoGeocodeAddress.fromHailoJson(
                            jsonAddressesObject.optJSONObject("work"));

                    boolean validHomeAddress = ((homeAddress != null)
                            && (homeAddress.hasValidLocation())
                            && (homeAddress.hasAddressData()));

                    boolean validWorkAddress = ((workAddress != null)
                            && (workAddress.hasValidLocation())
                            && (workAddress.hasAddressData()));

                    if (validHomeAddress || validWorkAddress) {
                        if (res == null) {
                            res = new CustomerAddresses();
                        }

                        if (validHomeAddress) {
                            // Status 2 marks loaded addresses as already in sync, so buildSyncJson
                            // does not send them back.
                            res.setHomeAddressWithState(pid, homeAddress, 2);
                        }
                        if (validWorkAddress) {
                            res.setWorkAddressWithState(pid, workAddress, 2);
                        }
                    }
                }
            }
        }

        return res;
    }
}
