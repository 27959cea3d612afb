/*
 * Lets the rider choose seating options for a booking: a wheelchair-accessible switch, a list of
 * car sizes by passenger count, and a cross-sell opt-in switch. The booking arrives as an intent
 * extra and is cloned, so edits never touch the original; the untouched copy and the edited one
 * both survive restarts through the saved-instance bundle. onResume lays out the sections, and the
 * accessible switch re-runs the car-size and cross-sell updates with a fade. Every exit path goes
 * through closeWithResult, which returns the edited booking and reports whether it differs from
 * the starting one.
 */
package com.renmelia.consumer.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.entities.BookingDetails;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.widgets.AdapterLinearLayout;
import com.renmelia.consumer.widgets.SeatsLayout;

import java.util.List;

import org.json.JSONObject;

public class CarOptionsActivity extends BaseActivity {

	/**
	 * Unedited snapshot of the incoming booking; hasChanges compares bookingDetails against it to
	 * choose the result code.
	 */
	private BookingDetails initialBookingDetails;
	/**
	 * Working copy that every switch and list click edits, and that is returned to the caller.
	 */
	private BookingDetails bookingDetails;
	/**
	 * True only when the activity started without saved state, so onResume scrolls the car sizes
	 * into view just on that first resume.
	 */
	private boolean freshStart;

	private ScrollView scrollView;

	private View dividerAboveAccessibility;
	private View accessibleGroup;
	private View dividerBelowAccessibility;

	private SeatsLayout seatsAccessibleView;
	private TextView accessibleText;
	private SwitchCompat switchAccessible;

	private View spaceAboveCarOptions;
	private View howManySeatsText;
	private View dividerAboveOptionsList;
	private AdapterLinearLayout carSizesLayout;
	private View dividerBelowOptionsList;

	/**
	 * Built lazily on the first updateCarSizes call that reaches the list branch, and reused after
	 * that.
	 */
	private CarSizeAdapter carSizeAdapter = null;

	private SwitchCompat switchCrossSell;
	private View dividerAboveCrossSell;
	private View crossSellGroup;
	private View dividerBelowCrossSell;
	private TextView crossSellInfo;

	private boolean isGlobal;

	/**
	 * Kept between calls so updateCarSizes can cancel a fade still running before it starts the
	 * next one.
	 */
	private ObjectAnimator howManySeatsAnimator = null;
    private ObjectAnimator dividerAboveOptionsAnimator = null;
    private ObjectAnimator dividerBelowOptionsAnimator = null;
    private ObjectAnimator carSizesAnimator = null;
    /**
     * The cross-sell fades are kept for the same reason, for updateCrossSell.
     */
    private ObjectAnimator dividerAboveCrossSellAnimator = null;
    private ObjectAnimator crossSellGroupAnimator = null;
    private ObjectAnimator dividerBelowCrossSellAnimator = null;
    private ObjectAnimator crossSellInfoAnimator = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_options_layout);
		
		// Read before any state is restored, because the saved bundle's presence is the only
		// signal of a restart.
		freshStart = (savedInstanceState == null);

		isGlobal = getIntent().getBooleanExtra(
				"extra_key_is_global", false);
		
		if (savedInstanceState == null) {
			initialBookingDetails = getIntent().getParcelableExtra(
					"extra_key_booking_details");
			// Cloned so the working copy can change while initialBookingDetails keeps the values
			// the caller sent.
			bookingDetails = (BookingDetails) initialBookingDetails.clone();
		} else {
			initialBookingDetails = savedInstanceState
					.getParcelable("save_key_initial_booking_details");
			bookingDetails = savedInstanceState
					.getParcelable("save_key_booking_details");
		}

		getSupportActionBar().setTitle(R.string.seating_options);

		scrollView = (ScrollView) findView(R.id.scrollview_root);

		dividerAboveAccessibility = findView(R.id.view_divider_above_accessibility);
		accessibleGroup = findView(R.id.viewgroup_accessible);
		dividerBelowAccessibility = findView(R.id.view_divider_below_accessibility);

		spaceAboveCarOptions = findView(R.id.view_space_above_car_options);
		howManySeatsText = findView(R.id.textview_how_many_seats);
		dividerAboveOptionsList = findView(R.id.view_divider_above_options_list);
		dividerBelowOptionsList = findView(R.id.view_divider_below_options_list);
		carSizesLayout = (AdapterLinearLayout) findView(R.id.car_sizes_layout);
		carSizesLayout
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Choosing a size always clears the accessible flag, because a row counts
						// as selected only when the booking is not accessible.
						int passengerCount = carSizeAdapter.getItem(position);
						bookingDetails.setPassengersNumber(passengerCount);
						bookingDetails.setAccessible(false);
						// Redraws the tick before the screen closes.
						carSizeAdapter.notifyDataSetChanged();

						closeWithResult();
					}
				});

		seatsAccessibleView = (SeatsLayout) findView(R.id.view_seats_accessible);
		accessibleText = (TextView) findView(R.id.text_accessible);

		switchAccessible = (SwitchCompat) findView(R.id.switch_accessible);
		switchAccessible.setChecked(bookingDetails.isAccessible());
		switchAccessible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				bookingDetails.setAccessible(isChecked);
				
				// Scrolls and animates here because this is a live user change. Turning accessible
				// on with the city allowed fades the car sizes and cross-sell out; turning it off
				// fades them back in.
				updateCarSizes(true, true);
				updateCrossSell(true);
			}
		});

		accessibleGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping anywhere on the row flips the switch, which runs the listener above, so
				// the row and the switch stay in step.
				switchAccessible.toggle();
			}
		});

		switchCrossSell = (SwitchCompat) findView(R.id.switch_cross_sell);
		switchCrossSell.setChecked(bookingDetails.isCrossSellOptIn());
		switchCrossSell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				bookingDetails.setCrossSellOptIn(isChecked);

				// Only global bookings send the opt-in change to Mixpanel, with the new value as
				// the "Value" property.
				if (isGlobal) {
					JSONObject params = MixpanelTracker
							.buildProperties("Value", isChecked);
					
					MixpanelTracker.track(application,
							"Cross-Sell Optin Changed",
							params);
				}
			}
		});

		dividerAboveCrossSell = findView(R.id.view_divider_above_cross_sell);
		crossSellGroup = findView(R.id.viewgroup_cross_sell);
		dividerBelowCrossSell = findView(R.id.view_divider_below_cross_sell);
		crossSellInfo = (TextView) findView(R.id.textview_cross_sell_info);

		crossSellGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchCrossSell.toggle();
			}
		});
		
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("save_key_initial_booking_details",
                initialBookingDetails);
        outState.putParcelable("save_key_booking_details", bookingDetails);
    }

	@Override
	protected void onResume() {
		super.onResume();

        // Order matters: sections are shown or hidden first, then the car sizes may scroll on the
        // first resume only, since freshStart is cleared right after.
        updateAccessibilityVisibility();
        updateCarSizes(freshStart, false);
        freshStart = false;
        updateCrossSell(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			closeWithResult();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	public void onBackPressed() {
		closeWithResult();
	}

	/**
	 * The edited booking is returned whatever the result code, so the caller gets it even on
	 * RESULT_CANCELED.
	 */
	private void closeWithResult() {
		setResult(hasChanges() ? RESULT_OK : RESULT_CANCELED, 
				new Intent().putExtra("extra_key_booking_details", bookingDetails));
		finish();
	}

	private boolean hasChanges() {
		// Relies on BookingDetails.equals: if equals compares fields, editing a value and setting
		// it back counts as no change.
		return !initialBookingDetails.equals(bookingDetails);
	}

    private void updateAccessibilityVisibility() {
        // When this flag is off, the accessibility row, its dividers and the spacer above the car
        // options are all hidden.
        boolean accessibilityEnabled = featureFlagsManager
                .isForServiceTypes();
        dividerAboveAccessibility
                .setVisibility(accessibilityEnabled ? View.VISIBLE : View.GONE);
        accessibleGroup
                .setVisibility(accessibilityEnabled ? View.VISIBLE : View.GONE);
        dividerBelowAccessibility
                .setVisibility(accessibilityEnabled ? View.VISIBLE : View.GONE);

        spaceAboveCarOptions
                .setVisibility(accessibilityEnabled ? View.VISIBLE : View.GONE);

        // The row stays visible but is disabled when the city flag is off for this service type,
        // and the seats graphic gets a different background to match.
        boolean accessibleAllowed = featureFlagsManager
                .isCityEnabled(bookingDetails.getServiceType());
        accessibleGroup.setEnabled(accessibleAllowed);
        switchAccessible.setEnabled(accessibleAllowed);
        seatsAccessibleView
                .setBackground(accessibleAllowed ? 1 : 3);
    }

    /**
     * isScroll asks for a scroll to the top once the list is drawn; isAnimate picks a 200 ms fade
     * instead of an instant change.
     */
    private void updateCarSizes(boolean isScroll, boolean isAnimate) {
        // With no service type ids the whole car-size section is hidden at once, with no animation
        // and no adapter.
        if (!featureFlagsManager.hasServiceTypeIds()) {
            howManySeatsText.setVisibility(View.GONE);
            dividerAboveOptionsList.setVisibility(View.GONE);
            dividerBelowOptionsList.setVisibility(View.GONE);
            carSizesLayout.setVisibility(View.GONE);
		} else {
            boolean accessibleAllowed = featureFlagsManager
                    .isCityEnabled(bookingDetails.getServiceType());
            // The list is hidden only when accessible is chosen and the city allows it. For
            // example, accessible on with the city off still shows the sizes.
            boolean carSizesAvailable = !(bookingDetails.isAccessible() && accessibleAllowed);
            // Views are made visible before the fade-in starts so the alpha change can be seen.
            // Hiding waits for the listener below.
            if (carSizesAvailable) {
				howManySeatsText.setVisibility(View.VISIBLE);
				dividerAboveOptionsList.setVisibility(View.VISIBLE);
				dividerBelowOptionsList.setVisibility(View.VISIBLE);
				carSizesLayout.setVisibility(View.VISIBLE);
			}

            // A duration of 0 makes each animator jump straight to its end value, so the same path
            // serves both cases.
            long duration = isAnimate ? 200 : 0;
            // The listener is removed before cancel because cancelling fires onAnimationEnd.
            // Without this, an earlier fade-out could set GONE on views this call has just made
            // visible.
            if (carSizesAnimator != null) {
                carSizesAnimator.removeAllListeners();
                howManySeatsAnimator.cancel();
                dividerAboveOptionsAnimator.cancel();
                dividerBelowOptionsAnimator.cancel();
                carSizesAnimator.cancel();
            }
            // Captured as a final copy so the listener judges the state of this call, not a later
            // one.
            final boolean visible = carSizesAvailable;
            howManySeatsAnimator = ObjectAnimator
                    .ofFloat(howManySeatsText, "alpha", carSizesAvailable ? 1.0f
                            : 0.0f).setDuration(duration);
            dividerAboveOptionsAnimator = ObjectAnimator
                    .ofFloat(dividerAboveOptionsList, "alpha",
                            carSizesAvailable ? 1.0f : 0.0f).setDuration(
                            duration);
            dividerBelowOptionsAnimator = ObjectAnimator
                    .ofFloat(dividerBelowOptionsList, "alpha",
                            carSizesAvailable ? 1.0f : 0.0f).setDuration(
                            duration);
            carSizesAnimator = ObjectAnimator
                    .ofFloat(carSizesLayout, "alpha",
                            carSizesAvailable ? 1.0f : 0.0f)
                    .setDuration(duration);
            // Only carSizesAnimator carries the end listener, which hides all four views once the
            // fade to 0 ends.
            carSizesAnimator
                    .addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!visible) {
                                howManySeatsText.setVisibility(View.GONE);
                                dividerAboveOptionsList
                                        .setVisibility(View.GONE);
                                dividerBelowOptionsList
                                        .setVisibility(View.GONE);
                                carSizesLayout.setVisibility(View.GONE);
                            }
                        }
                    });
            howManySeatsAnimator.start();
            dividerAboveOptionsAnimator.start();
            dividerBelowOptionsAnimator.start();
            carSizesAnimator.start();
            // CarSizeAdapter reads this enabled state to enable each row, so the notify below has
            // to follow it.
            carSizesLayout.setEnabled(carSizesAvailable);

            if (carSizeAdapter == null) {
                carSizeAdapter = new CarSizeAdapter(this,
                        featureFlagsManager.getServiceTypeIds());
                carSizesLayout.setAdapter(carSizeAdapter);
            }
            carSizeAdapter.notifyDataSetChanged();

            // The scroll waits for the next pre-draw, when layout after the visibility change is
            // done; the listener removes itself so it runs just once.
            if (carSizesAvailable && isScroll) {
                if (scrollView.getViewTreeObserver().isAlive()) {
                    scrollView.getViewTreeObserver().addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    if (scrollView.getViewTreeObserver()
                                            .isAlive()) {
                                        scrollView.getViewTreeObserver()
                                                .removeOnPreDrawListener(this);
                                    }

                                    scrollView.fullScroll(View.FOCUS_UP);
                                    return true;
                                }
                            });
                }
			}
		}
	}

    /**
     * Mirrors updateCarSizes for the cross-sell row: the same hide rule, and the same
     * cancel-then-fade order with the end listener on crossSellGroupAnimator.
     */
    private void updateCrossSell(boolean isAnimate) {
        if (!featureFlagsManager.isCrossSellEnabled()) {
            dividerAboveCrossSell.setVisibility(View.GONE);
            crossSellGroup.setVisibility(View.GONE);
            dividerBelowCrossSell.setVisibility(View.GONE);
            crossSellInfo.setVisibility(View.GONE);
        } else {
            boolean accessibleAllowed = featureFlagsManager
                    .isCityEnabled(bookingDetails.getServiceType());
            // Same rule as the car sizes: hidden only when accessible is chosen and the city
            // allows it.
            boolean crossSellAvailable = !(bookingDetails.isAccessible() && accessibleAllowed);
            if (crossSellAvailable) {
                dividerAboveCrossSell.setVisibility(View.VISIBLE);
                crossSellGroup.setVisibility(View.VISIBLE);
                dividerBelowCrossSell.setVisibility(View.VISIBLE);
                crossSellInfo.setVisibility(View.VISIBLE);
            }

            long duration = isAnimate ? 200 : 0;
            if (crossSellGroupAnimator != null) {
                // The listener is detached before the cancel so that the cancelled fade-out cannot
                // hide views that were just shown again.
                crossSellGroupAnimator.removeAllListeners();
                crossSellGroupAnimator.cancel();
                dividerAboveCrossSellAnimator.cancel();
                dividerBelowCrossSellAnimator.cancel();
                crossSellInfoAnimator.cancel();
            }
            final boolean visible = crossSellAvailable;
            dividerAboveCrossSellAnimator = ObjectAnimator
                    .ofFloat(dividerAboveCrossSell, "alpha",
                            crossSellAvailable ? 1.0f : 0.0f).setDuration(
                            duration);
            dividerBelowCrossSellAnimator = ObjectAnimator
                    .ofFloat(dividerBelowCrossSell, "alpha",
                            crossSellAvailable ? 1.0f : 0.0f).setDuration(
                            duration);
            crossSellInfoAnimator = ObjectAnimator
                    .ofFloat(crossSellInfo, "alpha",
                            crossSellAvailable ? 1.0f : 0.0f)
                    .setDuration(duration);
            crossSellGroupAnimator = ObjectAnimator
                    .ofFloat(crossSellGroup, "alpha",
                            crossSellAvailable ? 1.0f : 0.0f)
                    .setDuration(duration);
            crossSellGroupAnimator
                    .addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!visible) {
                                dividerAboveCrossSell.setVisibility(View.GONE);
                                crossSellGroup.setVisibility(View.GONE);
                                dividerBelowCrossSell
                                        .setVisibility(View.GONE);
                                crossSellInfo.setVisibility(View.GONE);
                            }
                        }
                    });
            dividerAboveCrossSellAnimator.start();
            dividerBelowCrossSellAnimator.start();
            crossSellInfoAnimator.start();
            crossSellGroupAnimator.start();
		}
	}

	/**
	 * Each item is a passenger count taken from the service type ids; 0 shows the "any available"
	 * label.
	 */
	private class CarSizeAdapter extends ArrayAdapter<Integer> {

		public CarSizeAdapter(Context context, List<Integer> carSizes) {
			// Passing 0 as the resource is harmless because getView inflates its own row layout
			// and never uses ArrayAdapter's default view.
			super(context, 0, carSizes);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int passengerCount = getItem(position);
			CarOptionViewHolder viewHolder = null;
			// Recycled rows keep their view lookups in the tag, so findViewIn runs only when a row
			// is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.car_options_list_item, parent, false);
				viewHolder = new CarOptionViewHolder();
				viewHolder.seatsLayout = (SeatsLayout) ViewUtils.findViewIn(convertView, R.id.view_seats);
				viewHolder.labelView = (TextView) ViewUtils.findViewIn(convertView,
						R.id.textview_car_option_label);
				viewHolder.tickView = (ImageView) ViewUtils.findViewIn(convertView,
						R.id.imageview_tick);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (CarOptionViewHolder) convertView.getTag();
			}

			// An accessible booking ticks no size row, even if its passenger count matches.
			boolean isSelected = bookingDetails.getPassengersNumber() == passengerCount
					&& !bookingDetails.isAccessible(); 
			
			String serviceType = bookingDetails.getServiceType();
			// Availability is checked per count for the current service type, so a row can be
			// listed but disabled.
			boolean isAvailable = featureFlagsManager.isServiceTypeIdForCity(
					passengerCount, serviceType);

			viewHolder.seatsLayout.setSeats(passengerCount, false);
			viewHolder.seatsLayout
					.setBackground(isAvailable ? 1 : 3);

			viewHolder.tickView.setVisibility(isSelected ? View.VISIBLE
					: View.GONE);

			viewHolder.labelView
					.setText(!isAvailable ? R.string.seats_unavailable
							: passengerCount == 0 ? R.string.any_available
									: R.string.seats_uc);
			
			// A row is clickable only if the whole list is enabled (not hidden by the accessible
			// choice) and this size is available.
			convertView.setEnabled(carSizesLayout.isEnabled() && isAvailable);

			return convertView;
		}

		private class CarOptionViewHolder {
			SeatsLayout seatsLayout;

			TextView labelView;
			ImageView tickView;
		}
	}
}
