/*
 * Lets the user pick a pickup or a destination. One argument bundle is built from the intent and
 * the booking, and each tab and the search fragment get their own copy of it. Tabs are recorded as
 * parallel title and argument lists, which PagesAdapter reads by position, and feature flags
 * decide whether the airport and station tabs are added. The text watcher switches between the tab
 * layout and the search container, and forwards each query to the listener that the search
 * fragment registers through onSearch. Every attached BaseFragment gets a click listener that can
 * show the airport discount banner. When there is a pickup and a flagged tab, a fares task is
 * posted to run once the pager has laid out.
 */
package com.renmelia.consumer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.R;
import com.renmelia.consumer.callbacks.SearchCallback;
import com.renmelia.consumer.callbacks.SearchQueryListener;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.entities.BookingDetails;
import com.renmelia.consumer.fragments.BaseDestinationsFragment;
import com.renmelia.consumer.fragments.BaseFragment;
import com.renmelia.consumer.fragments.DestinationsAirportsFragment;
import com.renmelia.consumer.fragments.DestinationsPlacesFragment;
import com.renmelia.consumer.fragments.DestinationsSearchFragment;
import com.renmelia.consumer.fragments.DestinationsTrainStationsFragment;
import com.renmelia.consumer.services.requests.PlacesFaresTask;
import com.renmelia.entities.HailoGeocodeAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the pickup (extra_key_is_pickup) or the destination of a booking. A search field sits
 * over tabs of places and, where the city has them, airports and train stations; while text is
 * typed the search results replace the tabs. The fragments return the choice themselves:
 * RESULT_OK with extra_key_location, extra_key_needs_geocoding and, for airports and stations,
 * extra_key_place_category. Leaving without a choice returns RESULT_CANCELED.
 */
public class SelectLocationActivity extends BaseActivity implements SearchCallback {

    /**
     * Comes from the intent or, failing that, from the application state. The posted fares task
     * reads it again when it runs.
     */
    private BookingDetails bookingDetails;
    private boolean isPickup;
    /**
     * Read once in onCreate. It picks both the slide-in on entry and the matching slide-out in
     * finish.
     */
    private boolean animateFromBottom;

    private EditText searchField;
    private View tabsLayout;
    private View searchContainer;
    private TextView discountBanner;
    private SearchQueryListener queryListener;

    /**
     * Parallel to tabArguments: index i of both describes page i. The title also decides which
     * fragment class getItem creates. The capacity of 3 covers places, airports and stations.
     */
    private final List<Integer> tabTitles = new ArrayList<Integer>(3);
    /**
     * Filled only through addTab, so it always has the same length as tabTitles.
     */
    private final List<Bundle> tabArguments = new ArrayList<Bundle>(3);

    /**
     * Every BaseFragment gets this listener in onAttachFragment. A page asks for the banner by
     * sending the show_airport_discount_banner id.
     */
    private final BaseFragment.ClickListener pageClickListener = new BaseFragment.ClickListener() {
        @Override
        public void onClick(int id, Object data) {
            if (id == R.id.show_airport_discount_banner) {
                // Shown for drop-offs only, as the airports list shows discounted fares only then.
                final double discount = cache.getPickupZoneValue();
                if (!isPickup && discount > 0) {
                    // The value is truncated, not rounded: a zone value of 12.7 shows as "12".
                    discountBanner.setText(getString(R.string.airport_discount_banner, Integer.toString((int) discount)));
                    discountBanner.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Read before setContentView so the entry transition is set at the very start of creation.
        animateFromBottom = intent.getBooleanExtra("extra_key_anim_in_out_bottom", false);
        if (animateFromBottom) {
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
        }
        setContentView(R.layout.activity_select_location);
        // The title extra is a string resource id. Without it the destination title is used.
        getSupportActionBar().setTitle(intent.getIntExtra("title", R.string.title_select_destination));

        bookingDetails = intent.getParcelableExtra("extra_key_booking_details");
        if (bookingDetails == null) {
            bookingDetails = BookingDetails.createFromState(application);
        }
        isPickup = intent.getBooleanExtra("extra_key_is_pickup", false);

        // The search type is fixed at 22 here. Each consumer receives new Bundle(args), so the
        // places-only settings and the search location type do not leak into other bundles.
        final Bundle args = BaseDestinationsFragment.Builder.newBuilder()
                .withBookingDetails(bookingDetails)
                .withBeforeBooking(intent.getBooleanExtra("extra_key_is_before_booking", false))
                .withPickup(isPickup)
                .withSearchType(22)
                .build();

        searchField = findView(R.id.edittext_search);
        tabsLayout = findView(R.id.layout_tabs);
        searchContainer = findView(R.id.search_container);
        discountBanner = findView(R.id.textview_discount_banner);

        // Nearby places are offered around the pickup, so only when choosing the pickup.
        addTab(R.string.places, DestinationsPlacesFragment.PlacesArguments.of(new Bundle(args))
                .setRemovePlacesCloseToPickup(intent.getBooleanExtra("extra_key_remove_places_close_to_pickup", false))
                .setShowNearbyPlaces(isPickup)
                .getBundle());
        // Together with hasStations, this sets the page count and decides whether the fares task
        // can start at all.
        final boolean hasAirports = featureFlagsManager.isEnabled(FeaturesFlagsManager.FlagId.HAS_AIRPORTS);
        final boolean hasStations = featureFlagsManager.isEnabled(FeaturesFlagsManager.FlagId.HAS_TRAIN_STATIONS);
        if (hasAirports) {
            addTab(R.string.airports, new Bundle(args));
        }
        if (hasStations) {
            addTab(R.string.train_stations, new Bundle(args));
        }

        final ViewPager pager = findView(R.id.view_pager);
        final PagerSlidingTabStrip tabStrip = findView(R.id.tabs_strip);
        // Every page is kept alive: the airport and station lists get their fares only from the
        // one broadcast of the task started below.
        pager.setOffscreenPageLimit(Math.max(1, tabTitles.size() - 1));
        // Because of the limit set above, three tabs give a limit of 2 and one or two tabs give 1,
        // so no page is ever destroyed while paging.
        pager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
        tabStrip.setViewPager(pager);
        // With only the places tab there is nothing to switch between, so the strip is hidden.
        tabStrip.setVisibility(tabTitles.size() > 1 ? View.VISIBLE : View.GONE);
        tabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The banner is hidden on every page change, and a page must request it again to
                // bring it back.
                discountBanner.setVisibility(View.GONE);
                // The tag follows FragmentPagerAdapter's "android:switcher:<pager id>:<item id>"
                // scheme, where the item id defaults to the position. A page not yet created gives
                // null and is skipped.
                final Fragment page = getSupportFragmentManager().findFragmentByTag(
                        "android:switcher:" + R.id.view_pager + ":" + position);
                if (page instanceof BaseDestinationsFragment) {
                    ((BaseDestinationsFragment) page).reset();
                }
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override public void afterTextChanged(Editable s) {
                // Any text swaps the tabs for the search results; clearing it brings them back.
                final boolean searching = s.toString().trim().length() > 0;
                searchContainer.setVisibility(searching ? View.VISIBLE : View.GONE);
                tabsLayout.setVisibility(searching ? View.GONE : View.VISIBLE);
                if (queryListener != null) {
                    queryListener.onQuery(s.toString());
                }
            }
        });

        // Only on first creation. After recreation the fragment manager restores the search
        // fragment, which registers again through onSearch.
        if (savedInstanceState == null) {
            // Approximate locations are allowed only when the extra is set. Otherwise null is
            // passed as the minimum type.
            final HailoGeocodeAddress.LocationType minimumType = intent.getBooleanExtra("extra_key_enable_approximate_location", false)
                    ? HailoGeocodeAddress.LocationType.APPROXIMATE : null;
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.search_container, new DestinationsSearchFragment().withArguments(
                            DestinationsSearchFragment.Builder.create(new Bundle(args)).withLocationType(minimumType).getBundle()))
                    .commit();
        }

        // Airport and station fares come from the pickup; the lists pick them up by broadcast, so
        // the task starts once the pager has laid out (and created) its pages.
        final LatLng pickup = bookingDetails.getPickupLatLng();
        // With no pickup the task never starts, so the airport and station lists receive no fares.
        if ((hasAirports || hasStations) && pickup != null) {
            pager.post(new Runnable() {
                @Override
                public void run() {
                    // Payment type, card, pickup time and accessibility are read from
                    // bookingDetails when the runnable executes, not when it is posted.
                    new PlacesFaresTask(application, "com.renmelia.consumer.broadcast.get_places_fares",
                            bookingDetails.getPaymentType(), bookingDetails.getCardId(), pickup,
                            featureFlagsManager.getServiceTypeDisplayName(), bookingDetails.getPickupTime(),
                            bookingDetails.isAccessible()).execute();
                }
            });
        }
    }

    /**
     * Both lists grow together. Calls must come before the adapter is set, because getCount reads
     * the list size.
     */
    private void addTab(final int titleResId, final Bundle arguments) {
        tabTitles.add(titleResId);
        tabArguments.add(arguments);
    }

    /**
     * Covers pages made by the adapter and pages the fragment manager restores after recreation.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Runs for pages the adapter creates and for pages restored after recreation, so restored
        // pages also get the banner listener.
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).setClickListener(pageClickListener);
        }
    }

    /**
     * Called by the search fragment when it attaches. Queries typed from then on go to listener.
     */
    @Override
    public void onSearch(SearchQueryListener listener, boolean isSearchView) {
        // Each call replaces the previous listener, so typed text reaches only the latest search
        // fragment.
        queryListener = listener;
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the exit slide-out mirrors the slide-in chosen in onCreate.
        if (animateFromBottom) {
            overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
        }
    }

    /**
     * Reads the outer tabTitles and tabArguments lists, so its page count and order are exactly
     * what addTab recorded.
     */
    private class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter(final FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(final int position) {
            final int title = tabTitles.get(position);
            // Any title other than airports or train stations gives a places page. With only the
            // places tab, position 0 becomes a DestinationsPlacesFragment.
            final BaseDestinationsFragment page = title == R.string.airports ? new DestinationsAirportsFragment()
                    : title == R.string.train_stations ? new DestinationsTrainStationsFragment()
                    : new DestinationsPlacesFragment();
            // Each page receives the bundle stored at its own index, the copy made for that tab in
            // onCreate.
            return page.withArguments(tabArguments.get(position));
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return getString(tabTitles.get(position));
        }
    }
}
