/*
 * Runs the geocoders off the main thread and hands the outcome to onPostExecute, which broadcasts
 * it. All settings are fixed in the constructor. doInBackground builds three geocoders for the
 * current city and queries each available one in array order. It stops at the first non-empty
 * list; if none is non-empty, the result is the last non-null list seen, or null. onPostExecute
 * turns that value into an error code, the list and the taskId in one broadcast.
 */
package com.renmelia.consumer.services.requests;

import android.content.Intent;

import com.renmelia.async.task.BackgroundTask;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.services.geocode.AddressGeocoder;
import com.renmelia.consumer.services.geocode.GoogleGeocoder;
import com.renmelia.consumer.services.geocode.HailoGeocoder;
import com.renmelia.consumer.services.geocode.OsmGeocoder;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Forward-geocodes a typed address. Geocoders are tried in turn (own service, Google, then OSM
 * when the fallback is enabled) until one finds something. The addresses are broadcast with the
 * given taskId; -4 means no geocoder answered.
 */
public class AddressSearchTask extends BackgroundTask<Void, Void, ArrayList<HailoGeocodeAddress>> {

    private static final String TAG = AddressSearchTask.class.getSimpleName();

    private final HailoApplication application;
    private final String query;
    private final int taskId;
    private final boolean fallbackEnabled;
    private final boolean useCity;
    private final int limit;

    public AddressSearchTask(HailoApplication application, String query, int taskId, boolean fallbackEnabled,
            boolean useCity, int limit) {
        this.application = application;
        this.query = query;
        this.taskId = taskId;
        this.fallbackEnabled = fallbackEnabled;
        this.useCity = useCity;
        this.limit = limit;
    }

    @Override
    protected ArrayList<HailoGeocodeAddress> doInBackground(Void... params) {
        CityConfig city = CityRegistry.getCityConfig(application);
        // Array order is the order of trial. Only the OSM geocoder receives fallbackEnabled and
        // limit.
        AddressGeocoder[] geocoders = {
                new HailoGeocoder.Factory(application).getGeocoder(),
                new GoogleGeocoder.Factory(application).getGeocoder(),
                new OsmGeocoder.Factory(application).setEnabled(fallbackEnabled).setLimit(limit).getGeocoder()
        };

        // null until some geocoder answers; an empty answer still lets the next one try
        ArrayList<HailoGeocodeAddress> addresses = null;
        for (AddressGeocoder geocoder : geocoders) {
            // An unavailable geocoder is skipped and leaves addresses as it was.
            if (geocoder.isAvailable()) {
                try {
                    ArrayList<HailoGeocodeAddress> found = geocoder.geocode(query, city, useCity);
                    // A null answer does not overwrite a list an earlier geocoder returned.
                    if (found != null) {
                        addresses = found;
                    }
                } catch (IOException e) {
                    // The failure is logged and the loop goes on to the next geocoder, keeping any
                    // earlier list.
                    FileLogger.logErrorException(TAG, "Geocoding failed for uniqueTaskId = " + taskId, e);
                }
                // Example: the own service returns an empty list, Google throws, and OSM returns
                // two addresses; the result is OSM's two. If every geocoder returns empty, the
                // last empty list is returned and broadcast with code 0.
                if (addresses != null && !addresses.isEmpty()) {
                    break;
                }
            }
        }
        return addresses;
    }

    @Override
    protected void onPostExecute(ArrayList<HailoGeocodeAddress> addresses) {
        Intent broadcast = new Intent("com.renmelia.consumer.broadcast.search_address");
        // Only a null result gives -4; an empty list is still a success (0) with an empty list
        // attached.
        broadcast.putExtra("com.renmelia.consumer.broadcast.broadcast_error_key", addresses == null ? -4 : 0);
        broadcast.putParcelableArrayListExtra("com.renmelia.consumer.broadcast.broadcast_object_key", addresses);
        // Listeners compare this id with the one they started the task with, to ignore answers to
        // older searches.
        broadcast.putExtra("com.renmelia.consumer.broadcast.broadcast_task_id_key", taskId);
        application.getBroadcastManager().sendBroadcast(broadcast);
    }
}
