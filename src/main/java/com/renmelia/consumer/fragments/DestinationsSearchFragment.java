/*
 * Shows pickup or destination search results in three list sections: recent locations, addresses
 * and places. Each query from onQuery starts a places autocomplete task and, for longer queries,
 * an address search task. Both tasks answer by broadcasts through broadcastManager, and each reply
 * is checked against a per-kind request counter so that stale replies are dropped. The address and
 * place lists are merged into the sections by updateResults once the other kind of search is not
 * pending. Tapping an item either returns its address to the activity at once or, for a place,
 * first fetches place details.
 */
package com.renmelia.consumer.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.adapters.SectionedPairAdapter;
import com.renmelia.consumer.adapters.holders.DefaultSectionHolder;
import com.renmelia.consumer.adapters.holders.GoogleAutocompleteHolder;
import com.renmelia.consumer.adapters.holders.GoogleSectionHolder;
import com.renmelia.consumer.adapters.holders.SavedPlaceHolder;
import com.renmelia.consumer.adapters.holders.SearchResultViewHolder;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.callbacks.SearchCallback;
import com.renmelia.consumer.callbacks.SearchQueryListener;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.entities.responses.GoogleAutocompletePlacesResponse;
import com.renmelia.consumer.entities.responses.GooglePlaceDetailsResponse;
import com.renmelia.consumer.persistence.GoogleAutocompleteResult;
import com.renmelia.consumer.persistence.RecentLocation;
import com.renmelia.consumer.services.requests.AddressSearchTask;
import com.renmelia.consumer.services.requests.GooglePlaceDetailsTask;
import com.renmelia.consumer.services.requests.GooglePlacesAutocompleteTask;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.ViewUtils.AddressText;
import com.renmelia.consumer.utils.ViewUtils.AddressText.AddressKind;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.async.task.BackgroundTask;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class DestinationsSearchFragment extends BaseDestinationsFragment implements SearchQueryListener{

    /**
     * Key under which updateResults stores the query text in the extra bundle of every address
     * item.
     */
    private static final String SEARCH_TERM_KEY = "search_term";
    /**
     * Argument key holding the ordinal of the lowest location type that filterByLocationType
     * keeps; Builder.withLocationType writes it.
     */
    private static final String AUTOCOMPLETE_ADDRESS_LOCATION_TYPE_FILTER_ARG_KEY = "com.renmelia.consumer.fragments.DestinationsSearchFragment.ADDRESS_LOCATION_TYPE_FILTER";


    private PinnedHeaderListView listView;
    private ItemClickListener itemClickListener = new ItemClickListener();
    private SearchAdapter adapter;

    private GooglePlacesAutocompleteTask autocompleteTask = null;
    private AddressSearchTask addressTask = null;

    /**
     * A receiver acts only on a reply whose task id equals the current counter value, so bumping a
     * counter without starting a task makes any in-flight reply of that kind be ignored.
     */
    private int autocompleteRequestId = 0;
    private int addressRequestId = 0;
    private int placeDetailsRequestId = 0;
    private String searchText;
    private List<GoogleAutocompleteResult> autocompleteResults = null;
    private List<HailoGeocodeAddress> addressResults = null;

    /**
     * Action strings generated per instance, so autocomplete and place-details broadcasts reach
     * only this fragment's receivers; address search uses a fixed action and relies on its counter
     * alone.
     */
    private final String autocompleteAction = UniqueIdGenerator.generateId();
    private final String placeDetailsAction = UniqueIdGenerator.generateId();

    /**
     * The section lists are cleared and refilled in place, never replaced, because sections and
     * the adapter hold these same references.
     */
    private final List<SectionedPairAdapter.SectionItem<?>> recentItems = new ArrayList<SectionedPairAdapter.SectionItem<?>>();
    private final List<SectionedPairAdapter.SectionItem<?>> addressItems = new ArrayList<SectionedPairAdapter.SectionItem<?>>();
    private final List<SectionedPairAdapter.SectionItem<?>> placeItems = new ArrayList<SectionedPairAdapter.SectionItem<?>>();

    /**
     * Section index equals the item id passed to SectionItem.of and the view type in
     * SearchAdapter: 0 recents, 1 addresses, 2 places.
     */
    private final Pair<Integer, List<SectionedPairAdapter.SectionItem<?>>>[] sections = new Pair[3];

    {
        // Pairs each section's header string resource with its backing list.
        sections[0] = new Pair<Integer, List<SectionedPairAdapter.SectionItem<?>>>(R.string.recent_locations, recentItems);
        sections[1] = new Pair<Integer, List<SectionedPairAdapter.SectionItem<?>>>(R.string.addresses, addressItems);
        sections[2] = new Pair<Integer, List<SectionedPairAdapter.SectionItem<?>>>(R.string.places, placeItems);
    }

    private BroadcastReceiver autocompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }

            // A reply without a task id gets -1, which cannot equal the counter while the counter
            // is non-negative.
            final int uniqueId = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_task_id_key", -1);
            if (uniqueId != autocompleteRequestId) {
                FileLogger.logInfo(tag, "ignored irrelevant response in autocompleteReceiver, got:" + uniqueId + " expected:" + autocompleteRequestId);
                return;
            }

            // Clearing the task marks autocomplete as finished; addressSearchReceiver checks this
            // before refreshing.
            autocompleteTask = null;
            GoogleAutocompletePlacesResponse response = intent.getParcelableExtra("com.renmelia.consumer.broadcast.broadcast_object_key");
            // Quota use is tracked before the error check, so it is recorded even when the
            // broadcast also reports an error.
            if ((response != null) && (response.isOverQueryLimit()))
            {
                MixpanelTracker.track(app, "Search Autocomplete Quota Exceeded", null);
            }
            final int error = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
            // Any nonzero error code, including -1 when the extra is absent, discards the response
            // and leaves the places section empty.
            if (error != 0) {
                response = null;
            }
            autocompleteResults = response != null ? response.getResults() : null;
            // While an address search is still running the place results wait, and
            // addressSearchReceiver merges both lists when its reply arrives.
            if (addressTask == null) {
                updateResults(addressResults, autocompleteResults, searchText);
            }
        }
    };

    private BroadcastReceiver placeDetailsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }

            final int uniqueId = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_task_id_key", -1);
            if (uniqueId != placeDetailsRequestId) {
                FileLogger.logInfo(tag, "ignored irrelevant response in placeDetailsReceiver, got:" + uniqueId + " expected:" + placeDetailsRequestId);
                return;
            }

            // Error 0 ends the search through selectDestination with the resolved address; any
            // other code, including -1 for a missing extra, is passed to showErrorDialog.
            final int error = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
            final GooglePlaceDetailsResponse response = intent.getParcelableExtra("com.renmelia.consumer.broadcast.broadcast_object_key");
            if (error == 0) {
                HailoGeocodeAddress address = response.getAddress();
                selectDestination(address, false);

            }
            else {
                showErrorDialog(error);
            }
        }
    };

    private BroadcastReceiver addressSearchReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }

            int error = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
            int uniqueId = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_task_id_key", 0);
            // Matched against addressRequestId in the same way as the other receivers.
            if (uniqueId != addressRequestId) {
                FileLogger.logInfo(tag, "ignored irrelevant response in addressSearchReceiver, got:" + uniqueId + " expected:" + addressRequestId);
                return;
            }

            addressTask = null;

            if (error == 0) {
                List<HailoGeocodeAddress> results = intent.getParcelableArrayListExtra("com.renmelia.consumer.broadcast.broadcast_object_key");
                // The received list is filtered in place and then its first six survivors are
                // copied. For example, 10 results with 3 removed leaves 7, of which 6 are kept;
                // six is also the limit passed to AddressSearchTask.
                filterByLocationType(results);
                addressResults = new ArrayList<HailoGeocodeAddress>(results.subList(0, Math.min(6, results.size())));
            }
            else{
                addressResults = null;
            }
            // refresh only once the autocomplete search has finished too
            if (autocompleteTask == null) {
                updateResults(addressResults, autocompleteResults, searchText);
            }
        }
    };

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        // Hands this fragment to a host activity that implements SearchCallback; other hosts are
        // not told about it here.
        if (activity instanceof SearchCallback) {
            ((SearchCallback) activity).onSearch(this, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.destinations_search_fragment_layout, container, false);

        listView = findView(view, R.id.listview_destinations_search);
        listView.setAdapter(adapter = new SearchAdapter(getActivity(), sections));
        listView.setOnItemClickListener(itemClickListener);

        // Receivers are registered only after the list view and adapter exist, because their
        // callbacks update both; onDestroyView unregisters all three.
        broadcastManager.registerReceiver(autocompleteReceiver, new IntentFilter(autocompleteAction));
        broadcastManager.registerReceiver(addressSearchReceiver, new IntentFilter("com.renmelia.consumer.broadcast.search_address"));
        broadcastManager.registerReceiver(placeDetailsReceiver, new IntentFilter(placeDetailsAction));

        return view;
    }

    @Override
    public void onActivityCreated(final @Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hides the keyboard on any press in the list and returns false so that scrolling and item
        // clicks still go ahead.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_DOWN:
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        break;
                }

                return false;
            }
        });

        // Recents are loaded only for search types 23 and 24 and are read for the current account
        // and city code; for other types the recents section stays empty.
        if (searchType == 23 || searchType == 24) {
            final List<RecentLocation> recents = app.getLocationStore().getRecents(store.getAccountIdOrDefault(), getCityConfig().getCityCode());

            if (recents != null) {
                // Filtering and sorting run off the main thread, and the section list and adapter
                // are touched only in onPostExecute.
                new BackgroundTask<Void, Void, List<RecentLocation>>() {

                    @Override
                    protected List<RecentLocation> doInBackground(Void... params) {
                        //First, filter out non-geocoded recent locations
                        List<RecentLocation> geocoded = new ArrayList<RecentLocation>();
                        for(RecentLocation location: recents) {
                            if (location.isGeocoded()) {
                                geocoded.add(location);
                            }
                        }
                        //Second, sort items by frequency, most frequent first
                        Collections.sort(geocoded, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareByFrequency((RecentLocation) o1, (RecentLocation) o2);
                            }

                            public int compareByFrequency(RecentLocation lhs, RecentLocation rhs) {
                                // Gives a descending order: lhs frequency 3 and rhs frequency 7
                                // return 4, which is positive, so rhs sorts first.
                                return rhs.getFrequency() - lhs.getFrequency();
                            }
                        });
                        return geocoded;
                    }

                    @Override
                    protected void onPostExecute(List<RecentLocation> result)
                    {
                        super.onPostExecute(result);
                        // Skips the update if the fragment has lost its activity while the sort
                        // ran.
                        if (getActivity() == null) return;
                        recentItems.clear();
                        if (result != null) {
                            for (int i=0; i<result.size(); i++) {
                                // Recent items use id 0 and carry no extra bundle.
                                recentItems.add(SectionedPairAdapter.SectionItem.of(0, result.get(i)));
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // Scrolls back to the top after each refill.
                        listView.setSelection(0);
                    }

                }.execute();
            }

        }
    }

    @Override public void onDestroyView() {
        broadcastManager.unregisterReceiver(autocompleteReceiver);
        broadcastManager.unregisterReceiver(addressSearchReceiver);
        broadcastManager.unregisterReceiver(placeDetailsReceiver);
        super.onDestroyView();
    }

    /**
     * Rebuilds the address and place sections from the given lists, and a null list leaves its
     * section empty. Because isSectionVisible hides recents whenever either section has items,
     * this refresh also switches the display between recents and results. Every address item
     * shares the same bundle, which holds the search term.
     */
    private void updateResults(final List<HailoGeocodeAddress> addresses, final List<GoogleAutocompleteResult> places, final String searchTerm) {
        addressItems.clear();
        if (addresses != null) {
            Bundle data = new Bundle();
            data.putString(SEARCH_TERM_KEY, searchTerm);
            for (int i = 0; i < addresses.size(); i++) {
                HailoGeocodeAddress address = addresses.get(i);
                addressItems.add(SectionedPairAdapter.SectionItem.of(1, address, data));
            }
        }

        placeItems.clear();
        if (places != null) {
            for (int i = 0; i < places.size(); i++) {
                placeItems.add(SectionedPairAdapter.SectionItem.of(2, places.get(i)));
            }
        }
        adapter.notifyDataSetChanged();
        listView.setSelection(0);
    }

    @Override
    public void onQuery(String searchText) {
        // Kept so that receivers can pass the query to updateResults when replies arrive later.
        this.searchText = searchText;
        findDestination(searchText);
    }

    private void findDestination(final String address) {

        FileLogger.logVerbose(tag, "findDestination(), address = " + address);
        // For search type 22 the term is saved to stateData as the pickup or destination term
        // before the empty check, so an empty term is saved too.
        if (searchType == 22) {
            if (pickup) {
                stateData.setPickupSearchTerm(address);
            }
            else {
                stateData.setDestinationSearchTerm(address);
            }
        }
        //Skip this task if address string is null or empty.
        if (address == null || address.trim().length() < 1) {
            autocompleteResults = null;
            addressResults = null;

            placeItems.clear();
            addressItems.clear();
            adapter.notifyDataSetChanged();
            listView.setSelection(0);

            autocompleteRequestId++;
            addressRequestId++;
            return;
        }
        // Autocomplete is centred on the city centroid with a fixed radius of 30000.
        final Location loc = getCityConfig().getCentroid();
        final int reqRadius = 30000;

        // Pre-increment, so the task carries the counter value that autocompleteReceiver will now
        // expect.
        autocompleteTask = new GooglePlacesAutocompleteTask(app, autocompleteAction, address, loc.getLatitude(), loc.getLongitude(), reqRadius, ++autocompleteRequestId);
        autocompleteTask.execute();

        // Address search needs at least four characters after trimming; "  abc  " trims to 3, so
        // only autocomplete runs. The extra arguments are the fallback-geocoder flag, whether the
        // city's region type is not COUNTRY, and a limit of six results.
        if (address.trim().length() >= 4) {
            addressTask = new AddressSearchTask(app, address, ++addressRequestId, featureFlags.isEnabled(FeaturesFlagsManager.FlagId.FALLBACK_GEOCODER_ENABLED), getCityConfig().getRegionType() != CityConfig.RegionType.COUNTRY, 6);
            addressTask.execute();
        }
        else{
            // A null addressTask lets autocompleteReceiver refresh as soon as its reply arrives,
            // and the bumped counter drops any earlier address reply.
            addressTask = null;
            addressResults = null;
            addressRequestId++;
        }
    }

    /**
     * Dispatches a tapped row by the item id, which matches its section.
     */
    private class ItemClickListener extends PinnedHeaderListView.OnItemClickListener
    {

        @Override
        public void onSectionClick(AdapterView<?> adapterView, View view, int section, long id) {
            //Currently no action on header click or press
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int section, int pos, long id) {
            final SectionedPairAdapter.SectionItem<?> item = (SectionedPairAdapter.SectionItem<?>) adapter.getItem(section, pos);

            switch (item.id) {
                case 0: {
                    final RecentLocation location = (RecentLocation) item.value;
                    // Recents pass needsGeocoding as the negation of isGeocoded.
                    selectDestination(location.getAddress(), !location.isGeocoded());
                    break;
                }
                case 1: {
                    final HailoGeocodeAddress address = (HailoGeocodeAddress) item.value;
                    selectDestination(address, false);
                    break;
                }
                case 2: {
                    final GoogleAutocompleteResult place = (GoogleAutocompleteResult) item.value;
                    // A place item holds only an id, so its details are fetched first and
                    // placeDetailsReceiver finishes the selection. The pre-incremented counter
                    // means only the reply for the most recently tapped place is acted on.
                    new GooglePlaceDetailsTask(app, placeDetailsAction,
                            place.getPlaceId(), ++placeDetailsRequestId).execute();
                    break;
                }
            }
        }
    }

    /**
     * Adapter over the shared sections array that picks a view holder for each section and hides
     * recents while results exist.
     */
    private class SearchAdapter extends SectionedPairAdapter<Integer ,SectionedPairAdapter.SectionItem<?>> {

        private final LayoutInflater inflater;

        private SearchAdapter(Context context, Pair<Integer, List<SectionedPairAdapter.SectionItem<?>>>[] data) {
            super(data);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int itemViewType(int i, int j) {
            // The view type is the item id, so each section always uses one holder class.
            return itemAt(i, j).id;
        }

        @Override public int getSectionHeaderViewTypeCount() {
            // Three header types and three item types, one for each section.
            return sections.length;
        }

        @Override public int getItemViewTypeCount() {
            return sections.length;
        }

        @Override
        public SectionViewHolder newItemView(int i, int j, ViewGroup container) {
            switch(itemViewType(i, j)) {
                case 0:
                    return new SavedPlaceHolder(inflater, container);
                case 1:
                    return new SearchResultViewHolder(inflater, container);
                case 2:
                    return new GoogleAutocompleteHolder(inflater, container);
                default:
                    // Ids outside 0 to 2 get no holder.
                    return null;
            }
        }

        @Override
        public SectionViewHolder newSectionHeaderView(int i, ViewGroup container) {
            switch (sectionHeaderType(i)) {
                case 0:
                case 1:
                    return new DefaultSectionHolder(inflater, container);
                case 2:
                    return new GoogleSectionHolder(inflater, container);
                default:
                    return null;

            }

        }

        @Override
        public int sectionHeaderType(int i) {
            // Header type equals the section index; any index outside 0 to 2 throws.
            switch ( i ) {
                case 0:
                    return 0;
                case 1:
                    return 1;
                case 2:
                    return 2;
                default:
                    throw new IllegalArgumentException("getViewType(" + i + ")");
            }
        }

        @Override
        public boolean isSectionVisible(int section) {
            switch (sectionHeaderType(section)) {
                // The recent-locations section is shown only while there are no address or place
                // results.
                case 0: return addressItems.isEmpty() && placeItems.isEmpty();
                default: return true;
            }
        }
    }

    /**
     * Removes null entries and entries whose location type ordinal is below the filter type's, but
     * always keeps UNKNOWN. For example, a filter ordinal of 2 drops ordinals 0 and 1. It iterates
     * backwards so that each removal does not shift entries not yet visited. A null list is left
     * as is.
     */
    private void filterByLocationType(List<HailoGeocodeAddress> results) {

        int val;
        HailoGeocodeAddress.LocationType[] vals = HailoGeocodeAddress.LocationType.values();
        //If there's no arguments set, the filter falls back to GEOMETRIC_CENTER
        if (getArguments() == null) {
            // Integer.MAX_VALUE is at least the number of enum values, so it selects
            // GEOMETRIC_CENTER. If arguments exist but the key is absent, getInt returns 0 and
            // selects the first enum value.
            val = Integer.MAX_VALUE;
        }
        else {
            val = getArguments().getInt(AUTOCOMPLETE_ADDRESS_LOCATION_TYPE_FILTER_ARG_KEY);
        }
        final HailoGeocodeAddress.LocationType filterType = val >= vals.length ? HailoGeocodeAddress.LocationType.GEOMETRIC_CENTER : vals[val];
        final int resultCount = results == null ? 0 : results.size();
        for(int i = resultCount - 1; i >= 0 ; i--) {
            final HailoGeocodeAddress result = results.get(i);
            // Parsed as null || (below filter && not UNKNOWN), so a null entry is removed before
            // its location type is read.
            if (result == null || (result.getLocationType().ordinal() < filterType.ordinal()) && result.getLocationType() != HailoGeocodeAddress.LocationType.UNKNOWN) {
                results.remove(i);
            }
        }
    }

    private void selectDestination(final HailoGeocodeAddress address, boolean needsGeocoding)
    {
        // Returns the address and the geocoding flag to the activity as RESULT_OK and finishes it.
        // The tracking below still runs, because finish only schedules the activity to close.
        final Intent intent = new Intent().putExtra("extra_key_location", address);
        intent.putExtra("extra_key_needs_geocoding", needsGeocoding);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();

        JSONObject props = MixpanelTracker.buildProperties("Mode", "Search");
        MixpanelTracker.track(app, "Destination Result Selected", props);
        AddressText addressText = new AddressText(address, AddressKind.DESTINATION, getCityConfig(), true, false);
        // Before booking, the event records "required" or "optional" depending on the DBA-required
        // flag for the booking's service type; after booking that property is null.
        if(beforeBooking) {
            MixpanelTracker.track(app,"Selected Dest before Booking",
                MixpanelTracker.buildAddressProperties(
                    featureFlags.isServiceTypeFlagEnabled(FeaturesFlagsManager.FlagId.SERVICE_TYPE_DBA_REQUIRED, bookingDetails.getServiceType()) ? "required" : "optional",
                    addressText.getPrimaryText(), "Search Result", null));
        } else {
            MixpanelTracker.track(app, "Selected Dest after Booking",
                MixpanelTracker.buildAddressProperties(null, addressText.getPrimaryText(), "Search Result", null));
        }

    }

    /**
     * Fills a fragment arguments bundle. The bundle passed in is written to directly, and null
     * gets a new empty bundle.
     */
    public static class Builder {

        private final Bundle bundle;

        public Builder(Bundle arguments) {
            this.bundle = arguments == null ? new Bundle() : arguments;
        }

        public static DestinationsSearchFragment.Builder create(final Bundle arguments) {
            return new DestinationsSearchFragment.Builder(arguments);
        }

        public DestinationsSearchFragment.Builder withLocationType(final HailoGeocodeAddress.LocationType type) {
            // A null type is stored as Integer.MAX_VALUE, which filterByLocationType maps to
            // GEOMETRIC_CENTER.
            bundle.putInt(AUTOCOMPLETE_ADDRESS_LOCATION_TYPE_FILTER_ARG_KEY, type == null ? Integer.MAX_VALUE : type.ordinal());
            return this;
        }

        public Bundle getBundle() {
            return bundle;
        }

    }

}
