/*
 * Builds a destination picker list with up to six sections: home and work rows, a header with
 * saved and recent places, and optionally a header with nearby places or a loading row. Recents
 * are read from the location store, filtered and sorted on a background task, and capped at 20
 * visible rows. Nearby places arrive by broadcast from a fetcher started in onCreateView. The
 * fragment owns the lists and the adapter only reads them, so every change must mutate a list
 * first and then call a notify method, which rebuilds the section table. Choosing a row returns
 * its address as the activity result; popup menus edit, favourite, save or delete entries.
 */
package com.renmelia.consumer.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.async.task.BackgroundTask;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.SearchAddressActivity;
import com.renmelia.consumer.adapters.holders.HeaderNearByPlacesViewHolder;
import com.renmelia.consumer.adapters.holders.HeaderSavedPlacesViewHolder;
import com.renmelia.consumer.adapters.holders.HomeViewHolder;
import com.renmelia.consumer.adapters.holders.LoadingPlacesViewHolder;
import com.renmelia.consumer.adapters.holders.NearByPlaceViewHolder;
import com.renmelia.consumer.adapters.holders.PlacesViewHolder;
import com.renmelia.consumer.adapters.holders.SavedPlaceViewHolder;
import com.renmelia.consumer.adapters.holders.WorkViewHolder;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.responses.GooglePlacesResponse;
import com.renmelia.consumer.persistence.HailoPlaceItem;
import com.renmelia.consumer.persistence.PlaceItem;
import com.renmelia.consumer.persistence.RecentLocation;
import com.renmelia.consumer.services.requests.NearbyPlacesFetcher;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This fragment shows several categories of places: 1. Home and Work 2. Saved and
 * recent places 3. Nearby
 */
public class DestinationsPlacesFragment extends BaseDestinationsFragment {

    /**
     * Builder over the fragment's argument Bundle for the two flags that onCreateView and the
     * background load read. Each setter returns this so calls can be chained. onCreateView calls
     * getArguments().getBoolean without a null check, so arguments must always be set on this
     * fragment.
     */
    public static class PlacesArguments {
        private final Bundle bundle;

        /**
         * A given bundle is written to directly rather than copied, so the setters change the
         * caller's bundle too.
         */
        public PlacesArguments(Bundle bundle) {
            // Set this to a new (empty) bundle if given null
            this.bundle = null == bundle ? new Bundle() : bundle;
        }
        /**
         * Same as the constructor, shaped for chained calls such as
         * of(bundle).setShowNearbyPlaces(true).getBundle().
         */
        public static PlacesArguments of(Bundle bundle) {
            return new PlacesArguments(bundle);
        }
        /**
         * Indicates whether places close to the pickup location are removed.
         */
        public PlacesArguments setRemovePlacesCloseToPickup(boolean removePlaces) {
            // Read inside the background load. It only takes effect when a pickup location is also
            // known; an unset key reads as false.
            bundle.putBoolean(REMOVE_PLACES_CLOSE_TO_PICKUP, removePlaces);
            return this;
        }
        /**
         * Indicates whether to show nearby places.
         */
        public PlacesArguments setShowNearbyPlaces(boolean show) {
            // onCreateView also needs a pickup location before it starts the nearby fetch; an
            // unset key reads as false.
            bundle.putBoolean(SHOW_NEARBY_PLACES, show);
            return this;
        }
        /**
         * Returns the same bundle the setters wrote to, ready to pass as the fragment's arguments.
         */
        public Bundle getBundle() {
            return bundle;
        }
    }

    /**
     * Both argument keys carry the full class path as a prefix, which keeps them apart from other
     * keys in the same bundle.
     */
    private static final String SHOW_NEARBY_PLACES =
            "com.renmelia.consumer.fragments.DestinationsPlacesFragment.SHOW_NEARBY_PLACES";
    private static final String REMOVE_PLACES_CLOSE_TO_PICKUP =
            "com.renmelia.consumer.fragments.DestinationsPlacesFragment.REMOVE_PLACES_CLOSE_TO_PICKUP";

    /**
     * When a broadcast with this action arrives while the fragment is resumed, the recents and
     * favourites are reloaded.
     */
    private static final String ACTION_RECENTS_FAVS_DATA_READY =
            "com.renmelia.consumer.broadcast.db_recents_favs_data_ready";
    /**
     * The nearby receiver reads the parcelable places response from the incoming intent under this
     * key.
     */
    private static final String BROADCAST_OBJECT_KEY = "com.renmelia.consumer.broadcast.broadcast_object_key";
    /**
     * Key for the chosen address in the result intent built by finishWithAddress. onActivityResult
     * reads the search activity's reply under the same key.
     */
    private static final String EXTRA_KEY_LOCATION = "extra_key_location";
    /**
     * Boolean result extra telling the caller whether the returned address still has to be
     * geocoded.
     */
    private static final String EXTRA_KEY_NEEDS_GEOCODING = "extra_key_needs_geocoding";

    /**
     * Request code for showing the search address activity for editing home
     */
    private static final int REQUEST_CODE_EDIT_HOME = 1;
    /**
     * onActivityResult switches on this code and REQUEST_CODE_EDIT_HOME to decide whether the work
     * or the home address is replaced.
     */
    private static final int REQUEST_CODE_EDIT_WORK = 2;

    private RecyclerView recyclerView;
    /**
     * Created in onCreateView. Its nearby flag is fixed at construction and decides whether a
     * nearby or loading section can ever appear.
     */
    private PlacesAdapter adapter;

    /**
     * Broadcast action under which the nearby places result is delivered
     */
    private final String nearbyPlacesAction = UniqueIdGenerator.generateId();


    /**
     * Instance of listener
     */
    private PlacesActionListener actionListener = new PlacesActionListener();

    /**
     * Data holders
     */
    private AccountDetails accountDetails;
    /**
     * Holds the full filtered and sorted result of the last load. onResume treats an empty list as
     * not loaded yet, and the nearby filter compares against it.
     */
    private final List<RecentLocation> recentsAndFavourites = new ArrayList<>();
    /**
     * Holds the first 20 entries of recentsAndFavourites and is what the adapter binds. A delete
     * from the popup menu removes the entry only from this list.
     */
    private final List<RecentLocation> visiblePlaces = new ArrayList<>();


    /**
     * This holds all the nearby places, replaced wholesale when data changes
     */
    private final List<HailoPlaceItem> nearbyPlaces = new ArrayList<>();

    /**
     * Nearby places are enabled only when the argument flag is set and a pickup location exists.
     * In that case the adapter is put into loading state, so a loading row shows at once. The
     * receiver is registered before the fetch is executed, so the reply has a listener ready when
     * it is sent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.destinations_places_fragment_layout, container, false);
        // instantiate the adapter & the recycler view
        recyclerView = (RecyclerView) ViewUtils.findViewIn(view, R.id.listview_destinations_places);
        // Cached once per view. Edits to home and work later mutate this object and write it back
        // through store.setAccountDetails.
        accountDetails = store.getAccountDetails();
        LatLng latLng = stateData.getPickupLatLng();
        if (getArguments().getBoolean(SHOW_NEARBY_PLACES) && null != latLng) {
            adapter = new PlacesAdapter(app, true);
            adapter.setLoading(true);
            app.getBroadcastManager().registerReceiver(nearbyReceiver, new IntentFilter(nearbyPlacesAction));
            new NearbyPlacesFetcher(app, nearbyPlacesAction, latLng.latitude, latLng.longitude, 1).execute();
        } else {
            adapter = new PlacesAdapter(app, false);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        return view;
    }

    /**
     * Loads only when recentsAndFavourites is empty. Coming back to a fragment that has data does
     * not reload it, but a load that returned nothing is retried on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The recents receiver is registered only between onResume and onPause, so a broadcast
        // sent while paused is not received. The nearby receiver stays registered with the view.
        app.getBroadcastManager().registerReceiver(recentsFavsReceiver, new IntentFilter(ACTION_RECENTS_FAVS_DATA_READY));
        if (recentsAndFavourites.isEmpty()) {
            loadRecentsAndFavourites();
        }
    }

    /**
     * Pairs with the registration in onResume, so a recents broadcast sent while the fragment is
     * paused is not received.
     */
    @Override
    public void onPause() {
        super.onPause();
        app.getBroadcastManager().unregisterReceiver(recentsFavsReceiver);
    }

    /**
     * The nearby receiver is removed with the view, so a fetch reply that arrives afterwards finds
     * no receiver.
     */
    @Override
    public void onDestroyView() {
        app.getBroadcastManager().unregisterReceiver(nearbyReceiver);
        super.onDestroyView();
    }

    /**
     * Load recent & favourite places
     */
    private void loadRecentsAndFavourites() {
        // The store query runs on the calling thread. Only the copying, filtering and sorting
        // below run in the background.
        List<RecentLocation> recents =
                app.getLocationStore().getAllLocations(store.getAccountIdOrDefault(), getCityConfig().getCityCode());
        // On null, only an error is logged. The lists and the adapter keep whatever they held
        // before.
        if (null == recents) {
            FileLogger.logError(tag, "unexpected got list of favorites & recents = null !");
        } else {
            FileLogger.logVerbose(tag, "locations loaded, count = " + recents.size());
            new BackgroundTask<Void, Void, List<RecentLocation>>() {
                @Override
                protected List<RecentLocation> doInBackground(Void... params) {
                    // Works on a copy, so the removals below change neither the store's list nor
                    // the shown lists until onPostExecute.
                    List<RecentLocation> list = new ArrayList<>();
                    list.addAll(recents);
                    LatLng latLng = stateData.getPickupLatLng();
                    // Filtering by distance applies only when there is a pickup location and the
                    // remove-close-to-pickup argument is set.
                    boolean isPostfix = null != latLng && null != getArguments() && getArguments().getBoolean(REMOVE_PLACES_CLOSE_TO_PICKUP);
                    // distanceBetween writes the distance in metres to index 0 and the bearings to
                    // indexes 1 and 2. Only index 0 is read here.
                    float[] distances = new float[3];
                    // Walks backwards so that remove(i) shifts only entries that have already been
                    // checked.
                    for (int i = list.size() - 1; 0 <= i; i--) {
                        RecentLocation location = list.get(i);
                        if (isPostfix) {
                            Location.distanceBetween(latLng.latitude, latLng.longitude, location.getLatitude(), location.getLongitude(), distances);
                        }
                        // keep only entries with a valid address and, if requested, drop those
                        // within 500m of the pickup
                        if (null != location.getAddress() && location.getAddress().hasValidLocation()) {
                            // For example, a recent 300 m from the pickup is dropped, while one
                            // 700 m away is kept.
                            if (isPostfix && 500 >= Math.abs(distances[0])) {
                                list.remove(i);
                            }
                        } else {
                            // this was an invalid 'recent' remove it
                            app.getLocationStore().markDeleted(location);
                            // The invalid entry is handed to the store's markDeleted and also left
                            // out of this load.
                            list.remove(i);
                        }
                    }
                    // sort them
                    // favorites & then by last 'used' / 'favorite-ed'
                    Collections.sort(list, new Comparator() {

                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareLocations((RecentLocation) lhs, (RecentLocation) rhs);
                        }

                        // Orders entries so that favourites come first and, within each group,
                        // higher frequency comes first. For example, a favourite with frequency 5
                        // sorts before a non-favourite with frequency 100.
                        public int compareLocations(RecentLocation lhs, RecentLocation rhs) {
                            // Favourites come first. Within each group the larger getFrequency
                            // value sorts first, e.g. 200 before 100.
                            if (lhs.isFavorite() != rhs.isFavorite()) {
                                return lhs.isFavorite() ? -1 : 1;
                            }
                            return rhs.getFrequency() - lhs.getFrequency();
                        }
                    });
                    return list;
                }

                @Override
                protected void onPostExecute(List<RecentLocation> list) {
                    // Runs on the main thread. If the fragment is no longer attached to an
                    // activity, the result is dropped and no view or listener is touched.
                    if (null != getActivity()) {
                        // clear list first, then add recents to it
                        recentsAndFavourites.clear();
                        recentsAndFavourites.addAll(list);
                        // only show a limited number of places
                        visiblePlaces.clear();
                        // With 35 loaded entries 20 are shown, and with 7 entries all 7 are.
                        // addAll copies the subList view into visiblePlaces.
                        visiblePlaces.addAll(recentsAndFavourites.subList(0, Math.min(20, recentsAndFavourites.size())));
                        // Fires the adapter's observer, which rebuilds the section table before
                        // the list is laid out again.
                        adapter.notifyDataSetChanged();
                        if (null != listener) {
                            // Reports true only when nothing can be listed: no recents, no home or
                            // work address for the city, and nearby places turned off.
                            listener.onToggled(recentsAndFavourites.isEmpty() && null == accountDetails.getHomeAddressForCity(getCityConfig().getCityCode()) &&
                                    null == accountDetails.getWorkAddressForCity(getCityConfig().getCityCode()) && !getArguments().getBoolean(SHOW_NEARBY_PLACES));
                        }
                    }
                }
            }.execute();
        }
    }

    private BroadcastReceiver recentsFavsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Recomputes from the store only for the recents action and ignores any other intent
            // that reaches this receiver.
            if (ACTION_RECENTS_FAVS_DATA_READY.equals(intent.getAction())) {
                loadRecentsAndFavourites();
            }
        }
    };

    /**
     * Receives the one nearby fetch started in onCreateView and replaces nearbyPlaces with its
     * filtered places, sorted by distance.
     */
    private BroadcastReceiver nearbyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            GooglePlacesResponse response = intent.getParcelableExtra(BROADCAST_OBJECT_KEY);
            // Clearing before filling makes each reply replace the list. A null response leaves
            // the list empty.
            nearbyPlaces.clear();
            if (null != response) {
                // The pickup is read again when the reply arrives, so the sort uses the current
                // pickup location.
                LatLng latLng = stateData.getPickupLatLng();
                // add the filteredPlaces ...
                nearbyPlaces.addAll(toFilteredPlaces(response.getPlaces()));
                // sort the nearby list by distance to the pickup location
                Collections.sort(nearbyPlaces, distanceComparator(latLng.latitude, latLng.longitude));
            }
            // setLoading notifies only if the state changes; after onCreateView it is true, so
            // this reply triggers a rebuild. If no places remain, the loading row stays in place
            // with loading false.
            adapter.setLoading(false);
            // The quota event is tracked only for a non-null response that reports
            // over-query-limit and is either available or left no places after filtering.
            if ((null == response || response.getAvailable() || nearbyPlaces.isEmpty())) {
                // track when the places quota was exceeded
                if (null != response && response.isOverQueryLimit()) {
                    MixpanelTracker.track(app, "Nearby Pickup Places Quota Exceeded", null);
                }
            }
        }

        /**
         * @param places the nearby places to filter
         * @return a List<HailoPlaceItem> whose elements don't match any of the
         *         recent or favourite locations.
         */
        private ArrayList<HailoPlaceItem> toFilteredPlaces(Collection<HailoPlaceItem> places) {
            // Always returns a new list. A null input gives an empty list, which leaves the
            // loading row in place.
            ArrayList<HailoPlaceItem> list = new ArrayList<>();
            if (null != places) {
                float[] dist = new float[3];
                for (HailoPlaceItem place : places) {
                    // One distance buffer is reused for every comparison to avoid allocating an
                    // array per place.
                    if (!isNearVisible(dist, place, recentsAndFavourites)) {
                        list.add(place);
                    }
                }
            }
            return list;
        }

        // A place counts as already listed only if some entry is within 1 m of it and has exactly
        // the same title. For example, a place with the same name 5 m away is kept. The varargs
        // form accepts several collections, and null collections are skipped.
        private boolean isNearVisible(float[] dist, HailoPlaceItem place, @SuppressWarnings("unchecked") Collection<RecentLocation>... hailoLocations) {
            String name = null != place ? place.getLocalizedName(app) : "";
            if (null != hailoLocations) {
                for (Collection<RecentLocation> locations : hailoLocations) {
                    if (null != locations) {
                        for (RecentLocation place2 : locations) {
                            Location.distanceBetween(place.getLatitude(), place.getLongitude(), place2.getLatitude(), place2.getLongitude(), dist);
                            if (1 >= Math.abs(dist[0]) && name.equals(place2.getTitle(app))) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }
    };

    /**
     * The Adapter
     */
    private class PlacesAdapter extends RecyclerView.Adapter<PlacesViewHolder> {

        /**
         * Each view type forms a section. sectionStarts holds the first position of each
         * section and sectionTypes its view type; the entries themselves are kept in the
         * lists of the enclosing fragment.
         */
        private int itemCount; // at a given moment, the current item count
        /**
         * Sections are added in a fixed order, home, work, saved header, saved, then nearby header
         * and nearby or loading, so at most six are used and six array slots suffice.
         */
        private int sectionCount; // at a given moment, the current section count
        /**
         * Start positions strictly increase, because each header and loading row takes one row and
         * item sections are added only when non-empty. This sorted order is what the binary
         * searches below rely on.
         */
        private final int[] sectionStarts = new int[6]; // at a given moment, the start-index of each section
        private final int[] sectionTypes = new int[6]; // at a given moment, the view type of each section

        /**
         * state indicator
         */
        private boolean loading; // true iff loading 'nearby' places
        private final boolean nearbyEnabled;
        private final LayoutInflater inflater;

        /**
         * The adapter observes its own changes, so every notify call rebuilds itemCount and the
         * section table synchronously, before the RecyclerView's deferred layout reads them. Until
         * the first notify, itemCount is zero and no rows show.
         */
        public PlacesAdapter(Context context, boolean nearby) {
            this.inflater = LayoutInflater.from(context);
            this.nearbyEnabled = nearby;
            registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    recomputeSections();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    recomputeSections();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    recomputeSections();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    recomputeSections();
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    recomputeSections();
                }

                private void recomputeSections() {
                    // Worked example: logged in, 3 visible places, nearby loaded with 4. The
                    // section starts become [0,1,2,3,6,7], the types [0,1,2,3,5,6], and itemCount
                    // is 11.
                    itemCount = sectionCount = 0;
                    // home and work entries
                    if (store.isLoggedIn()) {
                        sectionStarts[sectionCount] = itemCount++;
                        sectionTypes[sectionCount++] = 0; // home
                        sectionStarts[sectionCount] = itemCount++;
                        sectionTypes[sectionCount++] = 1; // work
                    }
                    // Headers and single rows advance itemCount by one, while item sections
                    // advance it by their list size.
                    if (!visiblePlaces.isEmpty()) {
                        sectionStarts[sectionCount] = itemCount++;
                        sectionTypes[sectionCount++] = 2; // saved places header
                        sectionStarts[sectionCount] = itemCount;
                        sectionTypes[sectionCount++] = 3; // saved places
                        itemCount += visiblePlaces.size();
                    }
                    // The nearby header and items appear only when loading is over and places
                    // remain. Otherwise a single loading row, type 4, holds the section.
                    if (nearbyEnabled) {
                        if (!loading && !nearbyPlaces.isEmpty()) {
                            sectionStarts[sectionCount] = itemCount++;
                            sectionTypes[sectionCount++] = 5; // nearby places header
                            sectionStarts[sectionCount] = itemCount;
                            sectionTypes[sectionCount++] = 6; // nearby places
                            itemCount += nearbyPlaces.size();
                        } else {
                            sectionStarts[sectionCount] = itemCount++;
                            sectionTypes[sectionCount++] = 4; // loading places
                        }
                    }
                }
            });
        }

        @Override
        public PlacesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PlacesViewHolder holder;
            switch (viewType) {
                case 0: // home
                    holder = new HomeViewHolder(inflater, parent, false, actionListener);
                    break;
                case 1: // work
                    holder = new WorkViewHolder(inflater, parent, false, actionListener);
                    break;
                case 2: // saved places header
                    holder = new HeaderSavedPlacesViewHolder(inflater, parent, false, actionListener);
                    break;
                case 3: // saved places
                    holder = new SavedPlaceViewHolder(inflater, parent, false, actionListener);
                    break;
                case 4: // loading places
                    holder = new LoadingPlacesViewHolder(inflater, parent, false, actionListener);
                    break;
                case 5: // nearby places header
                    holder = new HeaderNearByPlacesViewHolder(inflater, parent, false, actionListener);
                    break;
                case 6: // nearby places
                    NearByPlaceViewHolder nearbyHolder = new NearByPlaceViewHolder(inflater, parent, false, actionListener);
                    holder = nearbyHolder;
                    // Only nearby rows get the bookmark checker, so they can ask the adapter
                    // whether their place is saved.
                    nearbyHolder.setListener(clickListener);
                    break;
                default:
                    holder = null;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(PlacesViewHolder holder, int position) {
            switch (holder.getViewType()) {
                case 0: // home
                    // The home or work row receives null when no address is set for the current
                    // city.
                    holder.setItem(accountDetails.getHomeAddressForCity(getCityConfig().getCityCode()));
                    break;
                case 1: // work
                    holder.setItem(accountDetails.getWorkAddressForCity(getCityConfig().getCityCode()));
                    break;
                case 2: // saved places header
                    holder.setItem(null);
                    break;
                case 3: // saved places
                    holder.setItem(visiblePlaces.get(sectionOffset(position)));
                    break;
                case 4: // loading places
                    // The loading row receives the current flag, which is false after a nearby
                    // reply that left no places.
                    holder.setItem(loading);
                    break;
                case 5: // nearby places header
                    holder.setItem(null);
                    break;
                case 6: // nearby places
                    holder.setItem(nearbyPlaces.get(sectionOffset(position)));
                    break;
                default:
            }
        }

        @Override
        public int getItemViewType(int position) {
            // An exact hit means the position starts a section. Otherwise binarySearch returns
            // minus the insertion point minus one, and -index-2 gives the section before it. With
            // starts [0,1,2,3,6,7], position 5 returns -5, so index 3, which is the saved places
            // type.
            int index = Arrays.binarySearch(sectionStarts, 0, sectionCount, position);
            if (0 > index) {
                index = -index - 2;
            }
            return sectionTypes[index];
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        /**
         * Returns the position relative to its section's start. With starts [0,1,2,3,6,7],
         * position 9 maps to section 5, which starts at 7, so offset 2 gives nearbyPlaces.get(2).
         */
        private int sectionOffset(int position) {
            int index = Arrays.binarySearch(sectionStarts, 0, sectionCount, position);
            if (0 > index) {
                index = -index - 2;
            }
            return position - sectionStarts[index];
        }

        /**
         * Notifies only when the flag actually changes, so repeated calls do not rebuild the
         * sections.
         */
        public void setLoading(boolean loading) {
            if (this.loading != loading) {
                this.loading = loading;
                notifyDataSetChanged();
            }
        }

        /**
         * checks if the given place is saved , saved means its been saved as a 'personal recent place'
         *
         * @param place to check against
         * @return true iff the given place is already saved.
         */
        public boolean isSaved(@NonNull HailoPlaceItem place) {
            // Saved state lives only in this in-memory map, keyed by the place id, for as long as
            // the adapter exists.
            return savedNames.containsKey(place.getPlaceId());
        }

        /**
         * Returns the id of the saved location that the given place was saved as.
         *
         * @param place to check against
         * @return non-null iff the place was saved.
         */
        public String getSavedName(@NonNull HailoPlaceItem place) {
            return savedNames.get(place.getPlaceId());
        }

        /**
         * Saving a place that is already saved is ignored. Otherwise the change is notified, so
         * the nearby rows re-check their bookmark state.
         */
        public void saveName(@NonNull HailoPlaceItem place, @NonNull String name) {
            if (!isSaved(place)) {
                savedNames.put(place.getPlaceId(), name);
                notifyDataSetChanged();
            }
        }

        /**
         * Unsaving a place that is not saved is ignored, so the map and the rows only change when
         * there is something to remove.
         */
        public void unsave(@NonNull HailoPlaceItem place) {
            if (isSaved(place)) {
                savedNames.remove(place.getPlaceId());
                notifyDataSetChanged();
            }
        }

        /**
         * Maps a nearby place id to the id of the location stored when it was saved. unsave uses
         * that id to delete the location from the store.
         */
        private final Map<String, String> savedNames = new HashMap<>();
        /**
         * Tells the 'Nearby PlaceItem' views whether their place is saved
         */
        private final NearByPlaceViewHolder.BookmarkChecker clickListener = new NearByPlaceViewHolder.BookmarkChecker() {
            @Override
            public boolean isBookmarked(@NonNull HailoPlaceItem item) {
                return isSaved(item);
            }
        };

    }

    /**
     * Handles clicks on the list entries
     */
    private class PlacesActionListener implements PlacesViewHolder.PlaceActionListener {

        @Override
        public void onMoreClick(int type, @NonNull final View view, @NonNull Object object) {
            PopupMenu popup = new PopupMenu(getActivity(), view);
            MenuInflater inflater = popup.getMenuInflater();
            switch (type) {
                case 0: // home
                    inflater.inflate(R.menu.menu_personal_place_action, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.edit_place:
                                    // The search screen's reply comes back to onActivityResult
                                    // under REQUEST_CODE_EDIT_HOME, which stores the new home
                                    // address.
                                    startActivityForResult(SearchAddressActivity.SearchIntentBuilder.newBuilder()
                                            .setBookingDetails(bookingDetails)
                                            .setBeforeBooking(beforeBooking)
                                            .setSearchType(23)
                                            .build(view.getContext()), REQUEST_CODE_EDIT_HOME);
                                    return true;
                                case R.id.delete_place:
                                    // The steps run in order: mutate the cached account, persist
                                    // it, refresh the rows, then sync addresses.
                                    accountDetails.removeHomeAddressForCity(getCityConfig().getCityCode());
                                    store.setAccountDetails(accountDetails);
                                    adapter.notifyDataSetChanged();
                                    app.syncCustomerAddresses();
                                    return true;
                            }
                            return false;
                        }
                    });
                    popup.show();
                    break;
                case 1: // work
                    inflater.inflate(R.menu.menu_personal_place_action, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.edit_place:
                                    startActivityForResult(SearchAddressActivity.SearchIntentBuilder.newBuilder()
                                            .setBookingDetails(bookingDetails)
                                            .setBeforeBooking(beforeBooking)
                                            .setSearchType(24)
                                            .build(view.getContext()), REQUEST_CODE_EDIT_WORK);
                                    return true;
                                case R.id.delete_place:
                                    accountDetails.removeWorkAddressForCity(getCityConfig().getCityCode());
                                    store.setAccountDetails(accountDetails);
                                    adapter.notifyDataSetChanged();
                                    app.syncCustomerAddresses();
                                    return true;
                            }
                            return false;
                        }
                    });
                    popup.show();
                    break;
                case 3: // saved places
                    if (null != object) {
                        final RecentLocation location = (RecentLocation) object;
                        // Favourites get the saved-places menu and other entries get the
                        // recent-places menu.
                        int menuId = location.isFavorite() ? R.menu.menu_saved_places : R.menu.menu_recent_places;
                        inflater.inflate(menuId, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.save_place:
                                        // The change is made on the shared object that both lists
                                        // hold, then persisted. The sort order is not updated
                                        // until the next load.
                                        location.setFavorite(true);
                                        adapter.notifyDataSetChanged();
                                        app.getLocationStore().updateLocation(location);
                                        return true;
                                    case R.id.unsave_place:
                                        location.setFavorite(false);
                                        adapter.notifyDataSetChanged();
                                        app.getLocationStore().updateLocation(location);
                                        return true;
                                    case R.id.delete_place:
                                        // Only visiblePlaces loses the entry and no other entry
                                        // moves in to fill it. recentsAndFavourites keeps it until
                                        // the next reload.
                                        app.getLocationStore().markDeleted(location);
                                        visiblePlaces.remove(location);
                                        adapter.notifyDataSetChanged();
                                        return true;
                                }
                                return false;
                            }
                        });
                        popup.show();
                    }
                    break;
                case 6: // nearby places
                    if (null != object) {
                        final HailoPlaceItem place = (HailoPlaceItem) object;
                        final HailoGeocodeAddress address = place.getGeocodeAddress();
                        // A nearby place without a geocode address gets no popup menu at all.
                        if (null != address) {
                            int menuId = adapter.isSaved(place) ? R.menu.menu_nearby_saved_places : R.menu.menu_nearby_places;
                            inflater.inflate(menuId, popup.getMenu());
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.save_place:
                                            // set the name based on the 'named refinement' free from the place
                                            address.putField("refinement", place.getName());
                                            // The timestamp is in seconds since the epoch.
                                            RecentLocation location = RecentLocation.createFavorite(1, store.getAccountIdOrDefault(), getCityConfig().getCityCode(),
                                                    System.currentTimeMillis() / 1000L, false, address);
                                            app.getLocationStore().insertLocation(location);
                                            // The new location's id is remembered against the
                                            // place id, so a later unsave can delete the right
                                            // stored location.
                                            adapter.saveName(place, location.getId());
                                            return true;
                                        case R.id.unsave_place:
                                            // The stored location is deleted by the id recorded at
                                            // save time, and the place is then removed from the
                                            // saved map.
                                            app.getLocationStore().deleteLocation(adapter.getSavedName(place));
                                            adapter.unsave(place);
                                            return true;
                                    }
                                    return false;
                                }
                            });
                            popup.show();
                        }
                    }
                    break;
            }
        }

        @Override
        public void onItemClick(int type, @NonNull View view, @Nullable Object object) {
            final FragmentActivity activity = getActivity();
            switch (type) {
                case 0: // home
                    HailoGeocodeAddress home = accountDetails.getHomeAddressForCity(getCityConfig().getCityCode());
                    if (null == home) {
                        startActivityForResult(SearchAddressActivity.SearchIntentBuilder.newBuilder()
                                .setBookingDetails(bookingDetails)
                                .setBeforeBooking(beforeBooking)
                                .setSearchType(23).build(activity), REQUEST_CODE_EDIT_HOME);
                    } else {
                        String buildingName = home.getField("building_name");
                        String placeName = home.getField("place_name");
                        // A refinement is added only when the building name is empty and a place
                        // name exists. This changes the account's cached address object in place.
                        if (TextUtils.isEmpty(buildingName)) {
                            if (!TextUtils.isEmpty(placeName)) {
                                home.putField("refinement", placeName);
                            }
                        }
                        // Home and work addresses are returned without asking the caller to
                        // geocode them.
                        finishWithAddress(activity, home, false);
                    }
                    break;
                case 1: // work
                    HailoGeocodeAddress work = accountDetails.getWorkAddressForCity(getCityConfig().getCityCode());
                    if (null == work) {
                        startActivityForResult(SearchAddressActivity.SearchIntentBuilder.newBuilder()
                                .setBookingDetails(bookingDetails)
                                .setBeforeBooking(beforeBooking)
                                .setSearchType(24).build(activity), REQUEST_CODE_EDIT_WORK);
                    } else {
                        String buildingName = work.getField("building_name");
                        String placeName = work.getField("place_name");
                        if (TextUtils.isEmpty(buildingName)) {
                            if (!TextUtils.isEmpty(placeName)) {
                                work.putField("refinement", placeName);
                            }
                        }
                        finishWithAddress(activity, work, false);
                    }
                    break;
                case 3: // saved places
                    if (null != object) {
                        RecentLocation location = (RecentLocation) object;
                        HailoGeocodeAddress address = location.getAddress();
                        if (null != address) {
                            // Asks the caller to geocode only when the recent location is not
                            // geocoded yet. The analytics calls below still run after finish has
                            // been requested.
                            finishWithAddress(activity, address, !location.isGeocoded());
                            // track pressing 'recent'
                            JSONObject properties = MixpanelTracker.buildProperties(new Object[]{"Mode", "Recent Places"});
                            MixpanelTracker.track(app, "Destination Result Selected", properties);
                            ViewUtils.AddressText addressText = new ViewUtils.AddressText(address, ViewUtils.AddressText.AddressKind.DESTINATION, getCityConfig(), true, false);
                            if (beforeBooking) {
                                String serviceType = null;
                                // The service type property is "required" when the feature flag is
                                // on for the booking's service type, and "optional" otherwise.
                                if (featureFlags.isServiceTypeFlagEnabled(FeaturesFlagsManager.FlagId.SERVICE_TYPE_DBA_REQUIRED, bookingDetails.getServiceType())) {
                                    serviceType = "required";
                                } else {
                                    serviceType = "optional";
                                }
                                JSONObject analyticsProperties = MixpanelTracker.buildAddressProperties(
                                        serviceType,
                                        addressText.getPrimaryText(),
                                        location.isFavorite() ? "Favorite" : "Recent",
                                        null);
                                MixpanelTracker.track(app, "Selected Dest before Booking", analyticsProperties);
                            } else {
                                JSONObject analyticsProperties = MixpanelTracker.buildAddressProperties(null,
                                        addressText.getPrimaryText(),
                                        location.isFavorite() ? "Favorite" : "Recent",
                                        null);
                                MixpanelTracker.track(app, "Selected Dest after Booking", analyticsProperties);
                            }
                        }
                    }
                    break;
                case 6: // nearby places
                    if (null != object) {
                        HailoPlaceItem place = (HailoPlaceItem) object;
                        HailoGeocodeAddress address = place.getGeocodeAddress();
                        if (null != address) {
                            // Nearby places are always returned with the place name as refinement
                            // and always flagged for geocoding.
                            address.putField("refinement", place.getName());
                            finishWithAddress(activity, address, true);
                        }
                    }
                    break;
            }
        }
    }

    // returns the chosen address as the activity result and closes the activity.
    private void finishWithAddress(@NonNull Activity activity, @NonNull HailoGeocodeAddress address, boolean geocode) {
        // The caller reads the address and the geocoding flag from these two extras. finish then
        // closes the host activity together with this fragment.
        Intent data = new Intent();
        data.putExtra(EXTRA_KEY_LOCATION, address);
        data.putExtra(EXTRA_KEY_NEEDS_GEOCODING, geocode);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * Handles the reply from the search screen opened to set home or work. A cancelled result,
     * missing data or a missing address changes nothing. Otherwise the address is stored for the
     * current city, persisted, shown, tracked and synced, in that order.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_EDIT_HOME:
                if (Activity.RESULT_OK == resultCode && null != data) {
                    HailoGeocodeAddress location = data.getParcelableExtra(EXTRA_KEY_LOCATION);
                    if (null != location) {
                        accountDetails.setHomeAddressForCity(getCityConfig().getCityCode(), location);
                        store.setAccountDetails(accountDetails);
                        adapter.notifyDataSetChanged();
                        MixpanelTracker.track(app, "Home Location Set", null);
                        app.syncCustomerAddresses();
                    }
                }
                break;
            case REQUEST_CODE_EDIT_WORK:
                if (Activity.RESULT_OK == resultCode && null != data) {
                    HailoGeocodeAddress location = data.getParcelableExtra(EXTRA_KEY_LOCATION);
                    if (null != location) {
                        accountDetails.setWorkAddressForCity(getCityConfig().getCityCode(), location);
                        store.setAccountDetails(accountDetails);
                        adapter.notifyDataSetChanged();
                        MixpanelTracker.track(app, "Work Location Set", null);
                        app.syncCustomerAddresses();
                    }
                }
                break;
        }
    }

    /**
     * @param latitude  of the location to which we want to compare/sort
     * @param longitude of the location to which we want to compare/sort
     * @return Comparator<PlaceItem> compares the distance to the given lat/lng
     */
    private Comparator<PlaceItem> distanceComparator(final double latitude, final double longitude) {
        // Both buffers belong to the returned comparator and are overwritten on every compare, so
        // one comparator must serve only one sort at a time.
        final float[] dist1 = new float[3];
        final float[] dist2 = new float[3];

        return new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByDistance((PlaceItem) lhs, (PlaceItem) rhs);
            }

            public int compareByDistance(PlaceItem rhs, PlaceItem lhs) {
                Location.distanceBetween(latitude, longitude, rhs.getLatitude(), rhs.getLongitude(), dist1);
                Location.distanceBetween(latitude, longitude, lhs.getLatitude(), lhs.getLongitude(), dist2);
                // Sorts by ascending distance from the given point. For example, places 120 m and
                // 80 m away give dif 40 and return 1, so the 80 m place comes first.
                float dif = dist1[0] - dist2[0];
                return dif < 0 ? -1 : dif > 0 ? 1 : 0;
            }
        };
    }
}
