/*
 * Base for destination screens. The nested Builder packs booking details, flags and a search type
 * into a Bundle. withArguments attaches that Bundle, and onCreate reads it back into protected
 * fields for subclasses. The keys written by the Builder and read by onCreate must match.
 */
package com.renmelia.consumer.fragments;

import android.os.Bundle;

import com.renmelia.consumer.entities.BookingDetails;

public class BaseDestinationsFragment extends BaseFragment {

    public static final String EXTRA_TYPE_SEARCH = "com.renmelia.consumer.fragments.DestinationsSearchFragment.EXTRA_TYPE_SEARCH";

    protected BookingDetails bookingDetails;
    protected boolean beforeBooking;
    protected boolean pickup;
    protected BooleanListener listener;
    protected int searchType;

    /**
     * Returns this so the call can be chained after construction.
     */
    public BaseDestinationsFragment setListener(final BooleanListener listener){
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must already be set, for example through withArguments, because the getBoolean
        // calls below dereference the Bundle without a null check.
        final Bundle totalArgs = getArguments();
        bookingDetails = totalArgs.getParcelable("extra_key_booking_details");
        if (bookingDetails == null) {
            // Falls back to booking details built from app, which super.onCreate has just
            // assigned; moving this above that call would pass null.
            bookingDetails = BookingDetails.createFromState(app);
        }
        beforeBooking = totalArgs.getBoolean("extra_key_arg_is_before_booking");
        pickup = totalArgs.getBoolean("extra_key_arg_is_pickup");
        // Falls back to 22 when no search type was put into the arguments.
        searchType = totalArgs.getInt(EXTRA_TYPE_SEARCH, 22);
    }

    /**
     * The cast is unchecked, so the caller's T must match the real subclass or a
     * ClassCastException surfaces at the call site.
     */
    public <T extends BaseDestinationsFragment> T withArguments(final Bundle args){
        setArguments(args);
        return (T) this;
    }

    /**
     * Empty here; subclasses may override it.
     */
    public void reset(){}

    public interface BooleanListener {
        void onToggled(final boolean flag);
    }

    public static final class Builder {

        private final Bundle mBundle;

        private Builder(){
            mBundle = new Bundle();
        }

        public static Builder newBuilder(){
            return new Builder();
        }

        public Builder withBookingDetails(final BookingDetails bookingDetails){
            mBundle.putParcelable("extra_key_booking_details", bookingDetails);
            return this;
        }

        public Builder withBeforeBooking(final boolean beforeBooking){
            mBundle.putBoolean("extra_key_arg_is_before_booking", beforeBooking);
            return this;
        }

        public Builder withPickup(final boolean pickup){
            mBundle.putBoolean("extra_key_arg_is_pickup", pickup);
            return this;
        }

        public Builder withSearchType(final int type){
            mBundle.putInt(EXTRA_TYPE_SEARCH, type);
            return this;
        }

        /**
         * Returns the same Bundle the builder keeps filling, so later with* calls still change a
         * Bundle already handed out.
         */
        public Bundle build(){
            return mBundle;
        }
    }
}
