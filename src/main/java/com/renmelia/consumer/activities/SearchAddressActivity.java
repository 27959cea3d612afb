/*
 * Hosts a lone address search. The intent extras written by SearchIntentBuilder are read back
 * under the same keys in onCreate. They set the screen title and, on first creation only, become
 * the arguments of a DestinationsSearchFragment. Text typed in the field goes to whichever
 * SearchQueryListener the fragment last registered through onSearch. Text typed before that
 * registration is dropped.
 */
package com.renmelia.consumer.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.renmelia.consumer.R;
import com.renmelia.consumer.callbacks.SearchCallback;
import com.renmelia.consumer.callbacks.SearchQueryListener;
import com.renmelia.consumer.entities.BookingDetails;
import com.renmelia.consumer.fragments.BaseDestinationsFragment;
import com.renmelia.consumer.fragments.DestinationsSearchFragment;

/**
 * Typed address search on its own, used to set the home (search type 23) or work (24) address.
 * The search fragment returns the chosen address itself: RESULT_OK with extra_key_location and
 * extra_key_needs_geocoding. Leaving without a choice returns RESULT_CANCELED.
 */
public class SearchAddressActivity extends BaseActivity implements SearchCallback {

    /**
     * These keys are written by SearchIntentBuilder.build and read in onCreate, so a key changed
     * on one side only makes its extra read as the default.
     */
    private static final String EXTRA_KEY_SEARCH_TYPE = "extra_key_search_type";
    private static final String EXTRA_KEY_BOOKING_DETAILS = "extra_key_booking_details";
    private static final String EXTRA_KEY_IS_BEFORE_BOOKING = "extra_key_is_before_booking";

    private EditText searchField;
    /**
     * Null until the search fragment calls onSearch. Text typed before then reaches no listener.
     */
    private SearchQueryListener queryListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_address);

        final Intent intent = getIntent();
        // A missing extra reads as 22, the same value the builder starts from, so both ways in
        // agree.
        final int searchType = intent.getIntExtra(EXTRA_KEY_SEARCH_TYPE, 22);
        // 23 gives set_home, 24 gives set_work, and any other value, 22 included, gives the
        // generic search title.
        getSupportActionBar().setTitle(searchType == 23 ? R.string.set_home
                : searchType == 24 ? R.string.set_work : R.string.title_search_address);

        searchField = findView(R.id.edittext_search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override public void afterTextChanged(Editable s) {
                // Guards against edits made before the fragment has attached and registered.
                if (queryListener != null) {
                    queryListener.onQuery(s.toString());
                }
            }
        });

        // On recreation the fragment manager restores the search fragment, which registers itself
        // again through onSearch when it attaches.
        if (savedInstanceState == null) {
            // The booking-details cast reads null when the builder was never given any, since
            // build always writes the extra.
            final Bundle args = BaseDestinationsFragment.Builder.newBuilder()
                    .withBookingDetails((BookingDetails) intent.getParcelableExtra(EXTRA_KEY_BOOKING_DETAILS))
                    .withBeforeBooking(intent.getBooleanExtra(EXTRA_KEY_IS_BEFORE_BOOKING, false))
                    .withSearchType(searchType)
                    .build();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.search_container, new DestinationsSearchFragment().withArguments(args))
                    .commit();
        }
    }

    /**
     * Called by the search fragment when it attaches. Queries typed from then on go to listener.
     */
    @Override
    public void onSearch(SearchQueryListener listener, boolean isSearchView) {
        // Each call replaces the previous listener, so only the latest registration receives
        // queries.
        queryListener = listener;
    }

    /**
     * The private constructor means instances come only from newBuilder.
     */
    public static final class SearchIntentBuilder {

        /**
         * Starts at 22, matching the default that onCreate reads.
         */
        private int searchType = 22;
        private BookingDetails bookingDetails;
        private boolean beforeBooking;

        private SearchIntentBuilder() {
        }

        public static SearchIntentBuilder newBuilder() {
            return new SearchIntentBuilder();
        }

        /**
         * 23 sets home, 24 sets work; the callers use the same number as their request code.
         */
        public SearchIntentBuilder setSearchType(final int searchType) {
            this.searchType = searchType;
            return this;
        }

        public SearchIntentBuilder setBookingDetails(final BookingDetails bookingDetails) {
            this.bookingDetails = bookingDetails;
            return this;
        }

        public SearchIntentBuilder setBeforeBooking(final boolean beforeBooking) {
            this.beforeBooking = beforeBooking;
            return this;
        }

        /**
         * Each call makes a new Intent from the current field values. All three extras are always
         * written, even when the booking details are null.
         */
        public Intent build(final Context context) {
            return new Intent(context, SearchAddressActivity.class)
                    .putExtra(EXTRA_KEY_SEARCH_TYPE, searchType)
                    .putExtra(EXTRA_KEY_BOOKING_DETAILS, bookingDetails)
                    .putExtra(EXTRA_KEY_IS_BEFORE_BOOKING, beforeBooking);
        }
    }
}
