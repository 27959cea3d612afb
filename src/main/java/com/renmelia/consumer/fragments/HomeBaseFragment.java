/*
 * Base for home-screen fragments. handleEvent stores the location, pickup, trip and map-center
 * values carried by each event. It also keeps the isMapMoving and isBlockingUiShown flags that
 * subclasses read before deciding what to show.
 */
package com.renmelia.consumer.fragments;

import android.location.Location;
import android.view.KeyEvent;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.R;
import com.renmelia.consumer.entities.SnapTo;
import com.renmelia.consumer.trips.Trip;

public class HomeBaseFragment extends BaseFragment {

    protected boolean isMapMoving      = false;
    protected boolean isBlockingUiShown = false;

    protected Location lastLocation;
    protected SnapTo   pickupLocation;
    protected Trip     nextTrip;
    protected LatLng   mapCenter;

    public int getContentOffset() {
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming always starts with the map treated as still, whatever move events came before.
        isMapMoving = false;
    }

    /**
     * Casts the payload to the type each id expects, so a mismatched object throws
     * ClassCastException. Unknown ids are ignored.
     */
    public void handleEvent(int eventId, Object object) {
        switch (eventId) {
            case R.id.pickup_location_selected:
                pickupLocation = (SnapTo) object;
                break;
            case R.id.on_location_changed:
                lastLocation = (Location) object;
                break;
            case R.id.next_upcoming_trip:
                nextTrip = (Trip) object;
                break;
            case R.id.map_move_started:
                isMapMoving = true;
                // A moving map drops the selected pickup until a new pickup_location_selected
                // event sets it.
                pickupLocation = null;
                break;
            case R.id.map_move_finished:
                isMapMoving = false;
                mapCenter = (LatLng) object;
                break;
            case R.id.urgent_prebook_blocking_ui_displayed:
                isBlockingUiShown = true;
                break;
            case R.id.urgent_prebook_blocking_ui_dismissed:
                isBlockingUiShown = false;
                break;
        }

    }

    /**
     * By default no key is consumed; subclasses may return true to handle one.
     */
    public boolean onKey(int code, KeyEvent event) {
        return false;
    }

}
