/*
 * Runs the bottom confirm panel shown before a ride is booked, where the user picks a service
 * type, pickup, destination, payment, seats and an optional pre-book time, and then triggers the
 * booking action. All choices go into one working BookingDetails copy; each setter writes to it
 * and, when useGlobalState is set, pushes it to the app through applyToApplication. Fare
 * estimates, quote context and booking requests run as tasks that report back through local
 * broadcasts; receivers registered in onCreateView drop stale results by comparing task counters.
 * Child activities return through onActivityResult by request code, and almost every path ends in
 * refreshBookingUi, which redraws the primary button, destination, pickup and seats from the state
 * that featureFlags.buildBookingState computes.
 */
package com.renmelia.consumer.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.activities.BraintreeHandlerActivity;
import com.renmelia.consumer.activities.CarOptionsActivity;
import com.renmelia.consumer.activities.CardSettingsActivity;
import com.renmelia.consumer.activities.SelectLocationActivity;
import com.renmelia.consumer.activities.WalletActivity;
import com.renmelia.consumer.adapters.ConfirmSlidingPanelPagerAdapter;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.RequestController;
import com.renmelia.consumer.control.SessionManager;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.dialogs.EnterFlightNoDialogFragment;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.AirportFromFares;
import com.renmelia.consumer.entities.BookingDetails;
import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.entities.Credits;
import com.renmelia.consumer.entities.FareDetails;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.PickupTime;
import com.renmelia.consumer.entities.PickupZone;
import com.renmelia.consumer.entities.Places;
import com.renmelia.consumer.entities.QuoteContextData;
import com.renmelia.consumer.entities.ServiceTypeSpec;
import com.renmelia.consumer.entities.SnapTo;
import com.renmelia.consumer.entities.responses.FareDetailsResponse;
import com.renmelia.consumer.entities.responses.HailoRequestQuoteResponse;
import com.renmelia.consumer.services.requests.FareEstimateTask;
import com.renmelia.consumer.services.requests.QuoteContextTask;
import com.renmelia.consumer.services.requests.QuoteRequest;
import com.renmelia.consumer.services.requests.ReverseGeocodePickupAddressTask;
import com.renmelia.consumer.services.requests.UpdateQuoteTask;
import com.renmelia.consumer.trips.PreBookingConfig;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.consumer.util.ErrorCodesUtils;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.AnimationEndListener;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.BasicPickupTimeConfig;
import com.renmelia.consumer.utils.BlackoutDatesFilter;
import com.renmelia.consumer.utils.CardUtils;
import com.renmelia.consumer.utils.DebugUtils;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.PickupTimeConfig;
import com.renmelia.consumer.utils.TimestampFormatter;
import com.renmelia.consumer.utils.ViewAnimations;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.utils.time.DurationFormatter;
import com.renmelia.consumer.wallet.ConfirmCostCentreActivity;
import com.renmelia.consumer.wallet.CostCentre;
import com.renmelia.consumer.widgets.PickupTimePicker;
import com.renmelia.consumer.widgets.SeatsLayout;
import com.renmelia.consumer.widgets.SlidingLayout;
import com.renmelia.consumer.widgets.ViewPagerWrappingHeight;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.ui.ShapeProgressBar;
import com.renmelia.utils.DateTimeUtils;
import com.renmelia.utils.FileLogger;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sliding confirm panel fragment; create it with ConfirmFragmentBuilder so its arguments bundle
 * carries FragmentArgs. The panel pops itself off the back stack when it slides fully closed,
 * after a successful booking, or before handing a booking to the host.
 */
public class Home2BottomConfirmFragment extends HomeBaseFragment {

    private static final String TAG = Home2BottomConfirmFragment.class.getSimpleName();

    private View scrollableView;
    private Button hailoNowButton;
    private View prebookButtonsGroup;
    private View prebookGroup;
    private TextView prebookSubtitle;
    private PickupTimePicker prebookPicker;
    private Button prebookSetButton;
    private Button prebookCancelButton;
    private View paymentGroup;
    private View optionsGroup;
    private SeatsLayout seatsLayout;
    private TextView paymentChangeText;
    private TextView optionsChangeText;
    private TextView paymentText;
    private ImageView paymentImage;
    private ImageView destinationImage;
    private ImageView pickupImage;
    private TextView pickupAddressText;
    private ShapeProgressBar pickupGeocodingProgress;
    private ImageView creditsImage;
    private TextView optionsText;
    private View destinationGroup;
    private TextView destinationAddressText;
    private TextView setDestinationText;
    /**
     * Pages one vehicle panel per entry of serviceTypes, in the same order, so a page index is
     * also an index into that list.
     */
    private ViewPagerWrappingHeight multiVehiclePager;
    private PagerSlidingTabStrip serviceTabStrip;
    /**
     * Built in onCreateView. refreshFareDetails returns early while it is still null, and it
     * receives fare quotes, minimum fares and pre-book ETAs for the pages.
     */
    private ConfirmSlidingPanelPagerAdapter serviceAdapter;
    /**
     * Panel container whose anchors set how far it is open; anchor 0 is fully collapsed, which
     * pops this fragment, and a negative current anchor means it has not been placed yet.
     */
    private SlidingLayout slidingLayout;
    /**
     * Spinner under the primary button, shown only while the booking state reports isHidden.
     */
    private ShapeProgressBar hailoNowProgress;
    private View clearDestinationImage;
    private View swapAddressesView;

    /**
     * Receives slide start and end; the wrapper installed on slidingLayout calls it only while the
     * fragment is added and the listener is non-null.
     */
    private SlidingLayout.OnSlideListener slideListener;
    private SlidingLayout.OnSlideUpdateListener slideUpdateListener;

    /**
     * Each screen gets its own action strings, so results of this fragment's tasks reach only its
     * own receivers. The booking action is kept across recreation.
     */
    private final String fareDetailsAction = UniqueIdGenerator.generateId();
    /**
     * Non-null exactly while a fare estimate is in flight; getButtonState passes that as a loading
     * flag. It is cleared by fareDetailsReceiver, clearDestination, refreshFareState and
     * refreshFareDetails.
     */
    private FareEstimateTask fareDetailsTask;
    private final String quoteContextAction = UniqueIdGenerator.generateId();
    /**
     * Non-null while a quote-context request is pending; quoteContextReceiver clears it, and
     * isQuoteUnavailable reads it.
     */
    private QuoteContextTask quoteContextTask;
    /**
     * Not final because onCreateView may replace it with the saved value. That happens before
     * bookingReceiver is registered, so after recreation the receiver listens on the action that
     * an earlier QuoteRequest was given.
     */
    private String bookingAction = UniqueIdGenerator.generateId();

    /**
     * Order matters here: fragmentArgs and serviceTypeSpecs are read by almost everything below,
     * booking details and mode must exist before any view is bound, and receivers are registered
     * last, once bookingAction holds its final value.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home2_bottom_confirm_fragment_layout, container, false);
        AccountDetails accountDetails = store.getAccountDetails();

        fragmentArgs = FragmentArgs.fromBundle(getArguments());
        serviceTypeSpecs = getCityConfig().getServiceTypes();

        // Restored instance: the pre-book config goes back into the app's pre-book manager, and
        // mode is parsed by valueOf from the name onSaveInstanceState wrote. The payment defaults
        // below are skipped, so a restored choice is not overridden.
        if (savedInstanceState != null) {
            app.getPreBookManager().setConfig((PreBookingConfig) savedInstanceState.getParcelable(SAVE_KEY_PREBOOK_CONFIG));
            bookingDetails = savedInstanceState.getParcelable(SAVE_KEY_BOOKING_DETAILS);
            mode = ConfirmMode.valueOf(savedInstanceState.getString(SAVE_KEY_MODE));
            // If the key is absent, the freshly generated action id is kept.
            bookingAction = savedInstanceState.getString(SAVE_KEY_BOOKING_ACTION, bookingAction);
        } else {
            // A fresh panel drops any cached fare details, so refreshFareDetails starts a new
            // estimate instead of binding quotes left from an earlier screen.
            stateData.setFareDetails((FareDetails) null);
            // A clone is edited so that fragmentArgs.bookingDetails stays as the untouched
            // original that hasBookingChanged compares against. The next lines call methods on the
            // result, so the builder must have been given booking details.
            bookingDetails = fragmentArgs.bookingDetails == null ? null : (BookingDetails) fragmentArgs.bookingDetails.clone();
            mode = fragmentArgs.mode;

            FileLogger.logVerbose(TAG, "Confirm panel launched with: options = " + fragmentArgs);
            
            final boolean wantsGlobalState = fragmentArgs.useGlobalState;
            final boolean hasCard = bookingDetails.getCard(accountDetails) != null;
            
            // First matching rule wins. For example, global state with stored CASH and card not
            // required gives cash; cash forced gives cash; global or no card with cards on file
            // gives the default card (its argument is true when the PayPal flag is off); global or
            // no card otherwise gives cash. A non-global booking that already has a card matches
            // no rule and keeps it.
            if (wantsGlobalState && store.getSunnydPaymentType() == StateData.PaymentType.CASH && !isCardRequired()) {
                applyPaymentSelection(StateData.PaymentType.CASH, null);
            } else if (isCashForced()) {
                applyPaymentSelection(StateData.PaymentType.CASH, null);
            } else if ((wantsGlobalState || !hasCard) && accountDetails.hasCards()) {
                applyPaymentSelection(StateData.PaymentType.CARD, accountDetails.getDefaultCard(!featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PAYPAL_PAYMENT)));
            } else if (wantsGlobalState || !hasCard) {
                applyPaymentSelection(StateData.PaymentType.CASH, null);
            }
        }

        // Device data is cleared on every creation, so a card whose isPaypal is true goes through
        // the device-data activity (request 9) again before the next booking attempt in
        // performPrimaryAction.
        bookingDetails.clearBraintreeDeviceData();

        // With the home-screen service type flag on, the pager holds only the current type.
        // Otherwise it holds the flag manager's full list, which the pager, tab strip and
        // pagerPosition all index.
        if (featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_SERVICE_TYPE_ON_HOME_SCREEN)) {
            serviceTypes = new LinkedList<String>();
            serviceTypes.add(getServiceType());
        } else {
            serviceTypes = featureFlags.getServiceTypes();
        }

        scrollableView = findView(view, R.id.scrollable_view);

        paymentGroup = findView(view, R.id.group_payment);
        paymentImage = (ImageView) findView(view, R.id.image_payment);
        paymentText = (TextView) findView(view, R.id.text_payment);
        creditsImage = (ImageView) findView(view, R.id.image_credits);
        paymentChangeText = (TextView) findView(view, R.id.text_payment_change);

        paymentGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPaymentOptions();
            }
        });

        optionsGroup = findView(view, R.id.group_options);
        optionsGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSeatingOptions();
            }
        });

        seatsLayout = (SeatsLayout) findView(view, R.id.view_seats);
        optionsText = (TextView) findView(view, R.id.text_options);
        optionsChangeText = (TextView) findView(view, R.id.text_options_change);
        
        // The seats row and its divider are hidden unless a service-type flag applies; otherwise
        // the seat summary is drawn now.
        if (!featureFlags.isForServiceTypes() && !featureFlags.hasServiceTypeIds()) {
            optionsGroup.setVisibility(View.GONE);
            findView(view, R.id.divider).setVisibility(View.GONE);
        } else {
            updateSeatsView();
        }

        destinationImage = (ImageView) findView(view, R.id.image_dest);
        pickupImage = (ImageView) findView(view, R.id.image_pickup);
        pickupGeocodingProgress = (ShapeProgressBar) findView(view, R.id.progress_pickup_geocoding);
        pickupAddressText = (TextView) findView(view, R.id.textview_pickup_address);
        pickupAddressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPickupSelection();
            }
        });

        View.OnClickListener destinationClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openDestinationSelection();
            }
        };

        setDestinationText = (TextView) findView(view, R.id.textview_set_destination);
        destinationGroup = findView(view, R.id.group_destination_address_and_clear);
        destinationAddressText = (TextView) findView(view, R.id.textview_destination_address);
        clearDestinationImage = findView(view, R.id.image_clear_destination);
        swapAddressesView = findView(view, R.id.image_swap_addresses);

        // When a pre-book is being edited the destination is locked, so the clear icon is hidden
        // and openPaymentOptions hides cash.
        clearDestinationImage.setVisibility(isDestinationLocked() ? View.GONE : View.VISIBLE);
        clearDestinationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDestination();
            }
        });

        setDestinationText.setOnClickListener(destinationClickListener);
        destinationAddressText.setOnClickListener(destinationClickListener);

        swapAddressesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapAddresses();
            }
        });


        prebookGroup = findView(view, R.id.group_prebook);
        prebookSubtitle = (TextView) findView(view, R.id.prebook_subtitle);
        prebookPicker = (PickupTimePicker) findView(view, R.id.prebook_date_and_time_picker);
        prebookButtonsGroup = findView(view, R.id.group_buttons_prebook_time);
        prebookCancelButton = (Button) findView(view, R.id.button_prebook_time_cancel);
        prebookSetButton = (Button) findView(view, R.id.button_prebook_time_set);
        prebookCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelPrebookTime();
            }
        });
        prebookSetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirmPrebookTime();
            }
        });

        slidingLayout = (SlidingLayout) findView(view, R.id.group_sliding_container);
        slidingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapsePanel();
            }
        });
        // Level 0 means the panel slid fully closed. The pop happens only while resumed and only
        // when there is a back stack entry, keeping the transaction out of the window after state
        // is saved.
        slidingLayout.setOnLevelChangedListener(new SlidingLayout.OnLevelChangedListener() {
            public void onLevelChanged(int newLevel) {
                if (newLevel == 0) {
                    if (isResumed()) {
                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
                            // The panel was fully closed, so leave this fragment
                            fragmentManager.popBackStack();
                        }
                    }
                }
            }
        });

        slidingLayout.setOnSlideListener(new SlidingLayout.OnSlideListener() {
            @Override
            public void onSlideStart(Rect rect) {
                if (isAdded() && slideListener != null) {
                    slideListener.onSlideStart(rect);
                }
            }

            @Override
            public void onSlideEnd(Rect rect) {
                if (isAdded() && slideListener != null) {
                    slideListener.onSlideEnd(rect);
                }
            }
        });

        // Updates are forwarded on each slide frame with only a null check, unlike start and end,
        // which also require isAdded.
        slidingLayout.setOnSlideUpdateListener(new SlidingLayout.OnSlideUpdateListener() {
            @Override
            public void onSlideUpdate(Rect rect) {
                if (slideUpdateListener != null) {
                    slideUpdateListener.onSlideUpdate(rect);
                }
            }
        });
        hailoNowButton = (Button) findView(view, R.id.button_hailo_now);
        hailoNowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performPrimaryAction();
            }
        });

        hailoNowProgress = (ShapeProgressBar) findView(view, R.id.progress_bar_hailo_now);

        // indexOf returns -1 when the booking's service type is not in the list; the panel then
        // falls back to the first page. For example, list [a, b] and current type c gives position
        // 0, and setServiceType(a) below. The list must not be empty, or get(0) throws.
        int pagerPosition = serviceTypes.indexOf(getServiceType());
        if(pagerPosition < 0) {
            FileLogger.logWarn(TAG, "service type \"" + getServiceType() + "\" not found in the list: " + serviceTypes);
            pagerPosition = 0;
        }

        multiVehiclePager = (ViewPagerWrappingHeight) findView(view, R.id.viewpager_multi_vehicle_selector);
        multiVehiclePager.setCanScrollDisabled(true);
        multiVehiclePager.setAdapter(serviceAdapter = new ConfirmSlidingPanelPagerAdapter(inflater.getContext(), bookingDetails, serviceTypeSpecs, serviceTypes, multiVehiclePager));
        // A limit equal to the page count keeps every service page's view retained by the pager
        // instead of destroying and recreating it while swiping.
        multiVehiclePager.setOffscreenPageLimit(serviceTypes.size());
        // Only the pre-book ETA view is handled; tapping it opens the time picker with animation
        // and tracks an analytics event.
        serviceAdapter.setListener(new ConfirmSlidingPanelPagerAdapter.OnEtaClickListener() {
            @Override
            public void onEtaClicked(int viewId) {
                switch (viewId) {
                    case R.id.text_eta_prebook:
                        showPrebookPicker();
                        MixpanelTracker.track(app, "Prebook Time Confirm Button Clicked", null);
                        break;
                }
            }
        });
        // The booking's service type is set before the page is shown so both agree. The
        // page-change listener is attached later, so this initial selection is not tracked as a
        // swipe.
        setServiceType(serviceTypes.get(pagerPosition));
        multiVehiclePager.setCurrentItem(pagerPosition, false);
        reportNoVehicles(serviceTypes.get(pagerPosition));

        serviceTabStrip = (PagerSlidingTabStrip) findView(view, R.id.tabs_service_types);
        serviceTabStrip.setViewPager(multiVehiclePager);
        // With fewer than two service types there is nothing to switch between, so the strip is
        // hidden and its indicator made transparent; setPanelVisibility later leaves it hidden.
        if (serviceTypes.size() < 2) {
            serviceTabStrip.setIndicatorColorResource(android.R.color.transparent);
            serviceTabStrip.setVisibility(View.GONE);
        }
        // A swipe changes the service type, which can change card-only rules and the booking
        // state, so the payment row and button are redrawn before tracking and the no-vehicle
        // report.
        serviceTabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                String selectedServiceType = serviceTypes.get(position);
                setServiceType(selectedServiceType);

                updatePaymentView();
                refreshBookingUi();

                JSONObject properties = MixpanelTracker.buildProperties("Service Type", selectedServiceType);
                MixpanelTracker.track(app,"Swiped To Service Type",properties);

                reportNoVehicles(selectedServiceType);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Once the swipe settles, the parent may intercept touches again, so the main
                // panel can scroll.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    multiVehiclePager.getParent().requestDisallowInterceptTouchEvent(false); // Allows us to scroll main view
                }
            }

            // An offset inside 0.01 to 0.99 means a page is mid-swipe; for example 0.5 blocks the
            // parent, while 0.005 or 0.995 leaves it as is until the idle state re-enables it.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Blocks scrolling main view whilst vehicle types are scrolling.
                if (positionOffset >= 0.01f && positionOffset <= 0.99f) {
                    multiVehiclePager.getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        });

        
        // Decides whether the posted runnable requests nearby drivers: true when restoring, when
        // isUnassigned is false for the current seats and wheelchair need, or when geo requests
        // are not delegated. For example, a fresh panel with isUnassigned true and delegation on
        // skips that request.
        final boolean shouldAnimate = savedInstanceState != null
                || !featureFlags.isUnassigned(isWheelchairRequired(), getSeatCount())
                || !fragmentArgs.delegateGeoRequests;

        // Posted so that it runs after the pager is attached and laid out. The isAdded check
        // covers the fragment being removed before the runnable runs.
        multiVehiclePager.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    if (shouldAnimate) {
                        requestNearbyDrivers(false);
                    }
                    refreshFareDetails();
                    refreshBookingUi();
                }
            }
        });
        // These run at once so the panel shows payment and button state on first draw; fares and
        // the button are refreshed again in the posted runnable.
        refreshQuoteContext();
        updatePaymentView();
        refreshBookingUi();
        // Both pre-book modes open the picker without animation; setPrebookMode leaves
        // PREBOOK_INITIAL unchanged, so cancelling from that mode collapses the panel.
        if (mode == ConfirmMode.PREBOOK_INITIAL) {
            setPrebookMode(false);
        } else if (mode == ConfirmMode.PREBOOK) {
            setPrebookMode(false);
        }

        // Registration happens after any restore, so bookingReceiver uses the final bookingAction.
        // onDestroyView unregisters the same receiver instances.
        broadcastManager.registerReceiver(fareDetailsReceiver, new IntentFilter(fareDetailsAction));
        broadcastManager.registerReceiver(quoteContextReceiver, new IntentFilter(quoteContextAction));
        broadcastManager.registerReceiver(stateChangeReceiver, new IntentFilter("com.renmelia.consumer.broadcast.state_change"));
        broadcastManager.registerReceiver(bookingReceiver, new IntentFilter(bookingAction));
        broadcastManager.registerReceiver(reverseGeocodeReceiver, new IntentFilter("com.renmelia.consumer.broadcast.reverse_geocode_pickup_address"));
        broadcastManager.registerReceiver(addressRefreshReceiver, new IntentFilter("com.renmelia.consumer.broadcast.force_adress_refresh"));
        broadcastManager.registerReceiver(prebookEditReceiver, new IntentFilter("com.renmelia.consumer.broadcast.update_quote"));
        
        return view;
    }

    /**
     * Mirrors the seven registrations in onCreateView, so no broadcast reaches views that have
     * been torn down.
     */
    public void onDestroyView() {
        super.onDestroyView();
        broadcastManager.unregisterReceiver(fareDetailsReceiver);
        broadcastManager.unregisterReceiver(quoteContextReceiver);
        broadcastManager.unregisterReceiver(stateChangeReceiver);
        broadcastManager.unregisterReceiver(bookingReceiver);
        broadcastManager.unregisterReceiver(reverseGeocodeReceiver);
        broadcastManager.unregisterReceiver(addressRefreshReceiver);
        broadcastManager.unregisterReceiver(prebookEditReceiver);
    }

    /**
     * Saves exactly the four values onCreateView restores. mode must be non-null here.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SAVE_KEY_PREBOOK_CONFIG, app.getPreBookManager().getConfig());
        outState.putString(SAVE_KEY_MODE, mode.name());
        // Saving the working copy keeps unsent edits; a restored instance skips the fresh-start
        // payment rules.
        outState.putParcelable(SAVE_KEY_BOOKING_DETAILS, bookingDetails);
        outState.putString(SAVE_KEY_BOOKING_ACTION, bookingAction);
    }

    /**
     * Pickup is re-synced from stateData, and payment rules are enforced again because account
     * cards or flags may have changed while the panel was hidden. For example, CASH with cards
     * required and a card on file switches to the default card and re-fetches fares; CARD with
     * cash forced switches to cash.
     */
    public void onResume() {
        super.onResume();
        AccountDetails accountDetails = store.getAccountDetails();

        syncPickupFromState();

        if (getPaymentType() == StateData.PaymentType.CASH && isCardRequired() && accountDetails.hasCards()) {
            applyPaymentSelection(StateData.PaymentType.CARD, accountDetails.getDefaultCard(!featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PAYPAL_PAYMENT)));
            updatePaymentView();
            refreshFareState();
        } else if (getPaymentType() == StateData.PaymentType.CARD && isCashForced()) {
            applyPaymentSelection(StateData.PaymentType.CASH, null);
            updatePaymentView();
            refreshFareState();
        }

        // A negative anchor means the panel has not been placed yet. Anchor 1 is chosen when
        // isUnassigned holds, the confirm panel was seen before and the mode is DEFAULT or there
        // are two or more types; otherwise anchor 2. The value is computed when the posted
        // runnable runs, after the seen flag below has been stored.
        if (slidingLayout.getCurrentAnchor() < 0) {
            // Slide the panel out
            slidingLayout.post(new Runnable() {
                @Override
                public void run() {
                    final int anchor = featureFlags.isUnassigned(isWheelchairRequired(), getSeatCount())
                            && store.hasSeenSunnydConfirm()
                            && (mode == ConfirmMode.DEFAULT || serviceTypes.size() >= 2)
                            ? 1 : 2;
                    slidingLayout
                            .slideToAnchor(anchor, true)
                            .execute();
                }
            });
            store.setSeenSunnydConfirm(true);
        }

        // In stateMachine states 2 or 4, the pages' pre-book ETAs are refreshed on return.
        if (stateMachine.isInState(new int[]{2, 4})) {
            serviceAdapter.refreshPrebookEtas();
        }

        refreshBookingUi();
    }

    public void onPause() {
        super.onPause();

        // Fare polling stops while paused; the fare path restarts it via refreshFareState or
        // stateChangeReceiver.
        stateMachine.stopFareUpdates();
    }

    /**
     * Request codes: 1 destination, 2 payment options, 8 payment after a payment problem, 3
     * seating, 4 and 5 cost centre before an immediate or pre-booked booking, 6 pickup, 7 card
     * settings, 9 device data. Every path ends with refreshBookingUi.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // With RESULT_OK the destination picker is expected to return data;
                    // destination changes invalidate both quote context and fares.
                    HailoGeocodeAddress hailoGeocodeAddress = (HailoGeocodeAddress)data.getParcelableExtra("extra_key_location");
                    setDestination(hailoGeocodeAddress, (Places.Place.PlaceCategory) data.getSerializableExtra("extra_key_place_category"));
                    FileLogger.logDebug(TAG, "ACTIVITY_RESULT_REQUEST_SET_DESTINATION: address=" + hailoGeocodeAddress);
                    refreshQuoteContext();
                    refreshFareState();
                }
                break;

            case 2:
            case 8:
                if (data != null) {
                    // Booking details from the wallet are applied even when it was cancelled, as
                    // long as data came back; only RESULT_OK changes the payment choice.
                    applyBookingDetails((BookingDetails)data.getParcelableExtra("extra_key_booking_details"));
                    if (resultCode == Activity.RESULT_OK) {
                        // A missing type id defaults to cash. findCard may return null, and
                        // applyPaymentSelection then stores CASH whatever type was asked for.
                        final StateData.PaymentType paymentType = StateData.PaymentType.fromId(data.getIntExtra("selected_payment_type_id", StateData.PaymentType.CASH.getId()));
                        final Card card = CardUtils.findCard(data.getStringExtra("selected_card_id"), store.getAccountDetails());
                        
                        applyPaymentSelection(paymentType, card);
                        
                        // For global state a cash choice is remembered; any card choice clears it,
                        // so the next fresh panel follows the card rules in onCreateView.
                        if (fragmentArgs.useGlobalState) {
                            if (paymentType == StateData.PaymentType.CASH) {
                                store.setSunnydPaymentType(StateData.PaymentType.CASH);
                            } else {
                                store.clearSunnydPaymentType();
                            }
                        }
                        
                        // When coming from the payment-problem dialog with a card chosen, the
                        // booking is retried at once; otherwise fares are fetched again for the
                        // new payment, if a destination is set.
                        if (requestCode == 8
                                && paymentType == StateData.PaymentType.CARD
                                && card != null) {
                            // Booking can proceed now
                            performPrimaryAction();
                        } else if (hasDestination()) {
                            refreshFareState();
                        }
                    }
                    updatePaymentView();
                }
                break;

            // Seat count and wheelchair need feed the nearest-driver request, so drivers are
            // requested again after the seats row is redrawn.
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    applyBookingDetails((BookingDetails) data.getParcelableExtra("extra_key_booking_details"));
                    updateSeatsView();
                    requestNearbyDrivers(false);
                }
                break;

            // The chosen cost centre and reference are stored first; request 4 then starts an
            // immediate booking and request 5 continues the pre-book path through the
            // flight-number step.
            case 4:
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    setCostCentre((CostCentre) data.getParcelableExtra("cost_centre"),
                            data.getStringExtra("reference"));
                    if (requestCode == 4) {
                        startBooking();
                    } else if (requestCode == 5) {
                        confirmBooking();
                    }
                }
                break;

            case 6:
                if (resultCode == Activity.RESULT_OK) {
                    // The pickup picker may flag that its address needs geocoding;
                    // setPickupAddress turns that into a geocode request or a delegated event.
                    setPickupAddress((HailoGeocodeAddress) data.getParcelableExtra("extra_key_location"), data.getBooleanExtra("extra_key_needs_geocoding", false));
                    refreshFareState();
                }
                break;

            case 7:
                if (resultCode == Activity.RESULT_OK) {
                    // Only a non-empty id of a card the account still has is applied, and then the
                    // booking is retried; the payment row is redrawn whatever the result.
                    final String cardId = data.getStringExtra(CardSettingsActivity.EXTRA_CARD_INDEX_ID);
                    if (!TextUtils.isEmpty(cardId)) {
                        final Card selectedCard = CardUtils.findCard(cardId, store.getAccountDetails());
                        if (selectedCard != null) {
                            applyPaymentSelection(StateData.PaymentType.CARD, selectedCard);
                            performPrimaryAction();
                        }
                    }
                }
                updatePaymentView();
                break;

            case 9:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The returned device data is stored and, if empty, padded;
                    // performPrimaryAction then sees hasDeviceData true and moves past this step.
                    setDeviceData(data.getStringExtra("extra_key_device_data"));

                    if (!hasDeviceData()) {
                        // Fall back to whitespace so the device data counts as collected
                        setDeviceData(" ");
                    }

                    performPrimaryAction();
                }
                break;
        }

        refreshBookingUi();
    }

    /**
     * Collects FragmentArgs and packs them into the arguments bundle; its defaults are DEFAULT
     * mode, delegated geo requests and global state on.
     */
    public static class ConfirmFragmentBuilder {

        private FragmentArgs fragmentArgs = new FragmentArgs();
        
        public ConfirmFragmentBuilder setBookingDetails(BookingDetails bookingDetails) {
            fragmentArgs.bookingDetails = bookingDetails;
            return this;
        }
        
        /**
         * true opens the panel straight into the time picker (PREBOOK_INITIAL); cancelling there
         * collapses the panel instead of returning to default mode.
         */
        public ConfirmFragmentBuilder setPrebook(boolean prebooking) {
            fragmentArgs.mode = prebooking ? ConfirmMode.PREBOOK_INITIAL : ConfirmMode.DEFAULT;
            return this;
        }
        
        /**
         * @param delegate enabled if nearest driver and pickup geocoding requests are delegated to the host.
         */
        public ConfirmFragmentBuilder setDelegateGeoRequests(boolean delegate) {
            fragmentArgs.delegateGeoRequests = delegate;
            return this;
        }
        
        public ConfirmFragmentBuilder setUseGlobalState(boolean useGlobalState) {
            fragmentArgs.useGlobalState = useGlobalState;
            return this;
        }

        /**
         * Marks the panel as editing an existing pre-book: destination locked, cash hidden in
         * payment options, and submitBooking sends an UpdateQuoteTask for this job id instead of a
         * new QuoteRequest.
         */
        public ConfirmFragmentBuilder setEditingTrip(@NonNull Trip trip, @NonNull OrderDetails order) {
            fragmentArgs.isPrebookEdit = true;
            fragmentArgs.editingJobId = order.getJobId();
            return this;
        }

        public Home2BottomConfirmFragment build() {
            Home2BottomConfirmFragment fragment = new Home2BottomConfirmFragment();
            fragment.setArguments(fragmentArgs.toBundle());
            return fragment;
        }
    }
    
    /**
     * DEFAULT shows the main panel; PREBOOK is the picker opened from the panel; PREBOOK_INITIAL
     * is a panel opened straight into the picker.
     */
    public enum ConfirmMode { DEFAULT, PREBOOK, PREBOOK_INITIAL }
    
    /**
     * Typed view of the arguments bundle; field defaults apply when no bundle is given.
     */
    private static class FragmentArgs {
        
        private static final String ARG_INITIAL_BOOKING_DETAILS = "extra_key_initial_booking_details";
        private static final String ARG_INITIAL_MODE = "extra_key_initial_mode";
        private static final String ARG_DELEGATE_NEAREST_DRIVER_GEO_REQUESTS = "extra_key_delegate_nd_geo_requests";
        private static final String ARG_USE_GLOBAL_STATE = "extra_key_use_global_state";
        private static final String ARG_IS_PREBOOK_EDIT = "extra_key_is_prebook_edit";
        private static final String ARG_EDITING_PREBOOK_JOB_ID = "extra_key_editing_prebook_job_id";

        private BookingDetails bookingDetails;
        private ConfirmMode mode = ConfirmMode.DEFAULT;
        private boolean delegateGeoRequests = true;
        private boolean useGlobalState = true;
        private boolean isPrebookEdit = false;
        private String editingJobId;

        /**
         * With a bundle, missing boolean keys read as false, unlike the field defaults of true;
         * builder bundles always carry every key. valueOf throws if the stored mode name is not a
         * ConfirmMode.
         */
        private static FragmentArgs fromBundle(@Nullable Bundle bundle) { 
            FragmentArgs args = new FragmentArgs();
            if (bundle != null) {
                args.bookingDetails = bundle.getParcelable(ARG_INITIAL_BOOKING_DETAILS);
                args.mode = ConfirmMode.valueOf(bundle.getString(ARG_INITIAL_MODE, ConfirmMode.DEFAULT.name()));
                args.delegateGeoRequests = bundle.getBoolean(ARG_DELEGATE_NEAREST_DRIVER_GEO_REQUESTS);
                args.useGlobalState = bundle.getBoolean(ARG_USE_GLOBAL_STATE);
                args.isPrebookEdit = bundle.getBoolean(ARG_IS_PREBOOK_EDIT);
                args.editingJobId = bundle.getString(ARG_EDITING_PREBOOK_JOB_ID);
            }
            return args;
        }
        
        private Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putParcelable(ARG_INITIAL_BOOKING_DETAILS, this.bookingDetails);
            bundle.putString(ARG_INITIAL_MODE, this.mode.name());
            bundle.putBoolean(ARG_DELEGATE_NEAREST_DRIVER_GEO_REQUESTS, this.delegateGeoRequests);
            bundle.putBoolean(ARG_USE_GLOBAL_STATE, this.useGlobalState);
            bundle.putBoolean(ARG_IS_PREBOOK_EDIT, this.isPrebookEdit);
            bundle.putString(ARG_EDITING_PREBOOK_JOB_ID, this.editingJobId);
            return bundle;
        }

        /**
         * Only the four launch options are logged; the edit flag and job id are left out.
         */
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("initialMode: ").append(this.mode);
            builder.append(" delegateNDGeoRequests: ").append(this.delegateGeoRequests);
            builder.append(" useGlobalState: ").append(this.useGlobalState);
            builder.append(" initialBookingDetails: ").append(this.bookingDetails);
            return builder.toString();
        }
    }
    
    private static final String SAVE_KEY_PREBOOK_CONFIG = "save_key_prebook_config";
    private static final String SAVE_KEY_BOOKING_DETAILS = "save_key_booking_details";
    private static final String SAVE_KEY_MODE = "save_key_mode";
    private static final String SAVE_KEY_BOOKING_ACTION = "save_key_booking_action";

    /**
     * fragmentArgs keeps the original booking details from launch, while bookingDetails below is
     * the copy being edited.
     */
    private FragmentArgs fragmentArgs;
    private BookingDetails bookingDetails;
    private ConfirmMode mode = ConfirmMode.DEFAULT;

    private Map<String, ServiceTypeSpec> serviceTypeSpecs;
    private List<String> serviceTypes;

    /**
     * Sliding to anchor 0 closes the panel, and the level-changed listener then pops this fragment
     * if it is resumed.
     */
    public void collapsePanel() {
        slidingLayout
                .slideToAnchor(0, true)
                .execute();
    }

    public void setSlideUpdateListener(SlidingLayout.OnSlideUpdateListener slideUpdateListener) {
        this.slideUpdateListener = slideUpdateListener;
    }

    /**
     * When delegated, the host is only told to refresh. Otherwise a nearest-driver request is
     * built from stateData's pickup point, with passengers from the profile under global state or
     * from this booking, plus a geocode request when needsGeocoding is set. stateData must hold a
     * pickup position here. After geocoding is started, pickup is re-read from stateData.
     */
    private void requestNearbyDrivers(boolean needsGeocoding) {
        if(fragmentArgs.delegateGeoRequests) {
            reportClick(R.id.refresh_nearest_drivers);
        } else {
            LatLng pickupLatLng = stateData.getPickupLatLng();
            double latitude = pickupLatLng.latitude;
            double longitude = pickupLatLng.longitude;

            RequestController requestController = app.getRequestController();
            RequestController.GeocodeRequest geocodeRequest = null;
            if (needsGeocoding) {
                RequestController.GeocodeRequest.GeocodeRequestBuilder geoReqBuilder = requestController.newGeocodeRequestBuilder().setLocation(latitude, longitude);
                geoReqBuilder.setFallbackGeocoderEnabled(featureFlags.isEnabled(FeaturesFlagsManager.FlagId.FALLBACK_GEOCODER_ENABLED));
                geoReqBuilder.setRefinementOverride(stateData.getPlaceAround());

                geocodeRequest = geoReqBuilder.build();
            }

            RequestController.NearestDriverRequest.NearestDriverRequestBuilder builder = requestController.newNearestDriverRequestBuilder();
            builder.setLocation(latitude, longitude)
                    .setPickupTime(getPickupTime())
                    .setUseCache(true)
                    .setCrossSellOptIn(isShortNotice());
            if (fragmentArgs.useGlobalState) {
                builder.setPassengersFromProfile();
            } else {
                builder.setPassengers(getSeatCount(), isWheelchairRequired());
            }
            requestController.executeRequests(builder.build(), geocodeRequest, false);

            if (needsGeocoding) {
                syncPickupFromState();
            }
        }
    }
    
    /**
     * Tracks an analytics event only when the cache holds no drivers of the selected type; a null
     * type is skipped.
     */
    private void reportNoVehicles(String selectedServiceType) {
        if(selectedServiceType != null && cache.countDriversOfType(selectedServiceType) == 0) {
            JSONObject properties = MixpanelTracker.buildProperties("Service Type", selectedServiceType);
            MixpanelTracker.track(app, "No Vehicles of Service Type Available", properties);
        }
    }

    private void showPrebookPicker() {
        setPrebookMode(true);
    }

    /**
     * Opens the wallet in selection mode with the current choice ticked; cash is hidden while a
     * pre-book is being edited. The result arrives as request 2.
     */
    public void openPaymentOptions() {
        MixpanelTracker.track(app, "View Payment Options", null);
        Intent paymentIntent = new WalletActivity.Builder(getActivity())
                .setTitleResId(R.string.pay_with_title)
                .setPaymentSelectionMode(true)
                .setShowSelectionTick(true)
                .setPaymentType(getPaymentType(), getCard())
                .setGlobal(fragmentArgs.useGlobalState)
                .setBookingDetails(bookingDetails)
                .setHideCash(isDestinationLocked())
                .build();
        startActivityForResult(paymentIntent, 2);
    }

    public void openSeatingOptions() {
        MixpanelTracker.track(app, "View Seating Options", null);
        startActivityForResult(new Intent(getActivity(), CarOptionsActivity.class)
                .putExtra("extra_key_booking_details", bookingDetails)
                .putExtra("extra_key_is_global", fragmentArgs.useGlobalState),
                3);
    }

    /**
     * Editing a pre-book is what locks the destination.
     */
    private boolean isDestinationLocked() {
        return fragmentArgs.isPrebookEdit;
    }

    private String getEditingJobId() {
        return fragmentArgs.editingJobId;
    }

    /**
     * True once the working copy no longer equals the launch copy; getButtonState uses it, for
     * example to tell whether a pre-book edit has anything to save.
     */
    private boolean hasBookingChanged() {
        return !bookingDetails.equals(fragmentArgs.bookingDetails);
    }

    /**
     * Fields are copied into the existing object instead of replacing it, so the same instance
     * that was handed to the pager adapter stays current.
     */
    private void applyBookingDetails(@NonNull BookingDetails bookingDetails) {
        this.bookingDetails.copyFrom(bookingDetails);
        if (fragmentArgs.useGlobalState) {
            this.bookingDetails.applyToApplication(app);
        }
    }

    public void openDestinationSelection() {
        startActivityForResult(new Intent(getActivity(), SelectLocationActivity.class)
                        .putExtra("extra_key_booking_details", bookingDetails)
                        .putExtra("extra_key_anim_in_out_bottom", true)
                        .putExtra("extra_key_is_before_booking", true)
                        .putExtra("extra_key_enable_approximate_location", true)
                        .putExtra("extra_key_remove_places_close_to_pickup", true),
                1);
    }

    /**
     * Cached fares are dropped and any in-flight estimate is invalidated and cancelled.
     * refreshFareDetails then sees no destination and shows minimum fares, while the quote context
     * is requested again without a destination.
     */
    private void clearDestination() {
        bookingDetails.setDestinationAddress((HailoGeocodeAddress) null);
        stateData.setFareDetails((FareDetails) null);
        if (fragmentArgs.useGlobalState) {
            bookingDetails.applyToApplication(app);
        } else {
            stateMachine.stopFareUpdates();
        }
        if (fareDetailsTask != null) {
            FareEstimateTask.invalidatePendingRequests();
            fareDetailsTask.cancel(true);
            fareDetailsTask = null;
        }
        refreshQuoteContext();
        refreshFareDetails();
        refreshBookingUi();
    }

    /**
     * Pickup and destination trade places; the new destination gets category UNKNOWN. The new
     * pickup needs geocoding unless the old destination was an airport, a train station or a
     * places address; for example, swapping from an airport destination passes false.
     */
    private void swapAddresses() {
        final HailoGeocodeAddress destinationAddress = bookingDetails.getDestinationAddress();
        final Places.Place.PlaceCategory destinationPlaceCategory = bookingDetails.getDestinationCategory();
        final HailoGeocodeAddress pickupAddress = bookingDetails.getPickupAddress();
        final boolean pickupNeedsGeocoding = destinationPlaceCategory != Places.Place.PlaceCategory.AIRPORT
                && destinationPlaceCategory != Places.Place.PlaceCategory.TRAIN_STATION
                && !AppUtils.isPlacesAddress(destinationAddress);

        setDestination(pickupAddress, Places.Place.PlaceCategory.UNKNOWN);
        setPickupAddress(destinationAddress, pickupNeedsGeocoding);
        refreshFareState();
        refreshBookingUi();
    }

    /**
     * A destination is also shown as required whenever none is set in either pre-book mode. The
     * prompt reads where_are_you_going only in DEFAULT mode with no pre-book time set; for
     * example, DEFAULT with a time set shows the pre-book prompt instead.
     */
    private void updateDestinationView(boolean destinationRequired) {
        destinationRequired = destinationRequired | (!hasDestination() && (mode == ConfirmMode.PREBOOK || mode == ConfirmMode.PREBOOK_INITIAL));
        final boolean prebookTimeSet = app.getFeatureFlags().isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PREBOOKING) && getPickupTime().isSet();

        setDestinationText.setText(!prebookTimeSet && mode == ConfirmMode.DEFAULT ? R.string.where_are_you_going : R.string.destination_required_for_prebook_short);
        setDestinationText.setVisibility(hasDestination() ? View.GONE : View.VISIBLE);

        destinationGroup.setVisibility(hasDestination() ? View.VISIBLE : View.GONE);
        
        final boolean swapEnabled = DebugFlags.isEnabled() && store.isDebugEnableSwapAddresses() && hasDestination();
        swapAddressesView.setVisibility(swapEnabled ? View.VISIBLE : View.GONE);

        // Home and work addresses show a fixed label and icon; any other address shows its primary
        // text, colour-coded only under the debug setting.
        if (hasDestination()) {
            HailoGeocodeAddress address = getDestinationAddress();
            AppUtils.AddressType addressType = AppUtils.getAddressType(app, address);

            int addressTextColorRes = R.color.white;
            if (addressType != AppUtils.AddressType.GENERIC) {
                destinationImage.setImageResource(addressType == AppUtils.AddressType.HOME ? R.drawable.ic_small_home : R.drawable.ic_small_work);
                destinationAddressText.setText(addressType == AppUtils.AddressType.HOME ? R.string.home : R.string.work);
            } else {
                destinationImage.setImageResource(R.drawable.ic_small_dest);
                ViewUtils.AddressText addressText = new ViewUtils.AddressText(address,
                        ViewUtils.AddressText.AddressKind.DESTINATION,
                        getCityConfig(),
                        true,
                        true);
                destinationAddressText.setText(addressText.getPrimaryText());

                if (DebugFlags.isEnabled() && store.isDebugColorCodeAddresses()) {
                    addressTextColorRes = DebugUtils.colorForAddress(address, R.color.white);
                } else {
                    addressTextColorRes = R.color.white;
                }
            }
            destinationAddressText.setTextColor(getResources().getColor(addressTextColorRes));

        } else {
            destinationImage.setImageResource(destinationRequired ? R.drawable.ic_small_dest_req : R.drawable.ic_small_dest);
            destinationAddressText.setText(null);
        }
    }

    /**
     * Cash is forced only under global state when isCardRequiredForSettle is on; onResume and
     * onCreateView switch card payments to cash in that case.
     */
    private boolean isCashForced() {
        return fragmentArgs.useGlobalState && featureFlags.isCardRequiredForSettle();
    }

    private boolean isCardRequired() {
        return featureFlags.isCardPaymentDefault();
    }

    /**
     * Card-only if cards are required, if a pre-book time is set and the pre-book card-only flag
     * is on, or if the current service type has the card-only flag. It decides the payment icon
     * and whether the problem dialog offers cash.
     */
    private boolean isCardOnly() {
        return isCardRequired()
                || (getPickupTime().isSet() && featureFlags.isEnabled(FeaturesFlagsManager.FlagId.PREBOOK_CARD_ONLY))
                || featureFlags.isServiceTypeFlagEnabled(FeaturesFlagsManager.FlagId.SERVICE_TYPE_CARD_ONLY, getServiceType());
    }

    /**
     * The seats row is highlighted, with background 2 and an orange change text, when the booking
     * action is SHOW_SEATING_OPTIONS. Label rule: wheelchair wins, then 0 seats shows any,
     * otherwise seats.
     */
    private void updateSeatsView() {
        final boolean highlighted = getButtonState().getAction() == FeaturesFlagsManager.BookingState.BookingAction.SHOW_SEATING_OPTIONS;

        seatsLayout.setSeats(getSeatCount(), isWheelchairRequired());
        seatsLayout.setBackground(highlighted ? 2 : 1);
        optionsChangeText.setTextColor(app.getResources().getColor(highlighted ? R.color.hailo_orange_a : R.color.hailo_grey_c));

        optionsText.setText(isWheelchairRequired() ? R.string.seating_wheelchair : getSeatCount() == 0 ? R.string.any : R.string.seats_uc);
    }

    /**
     * refreshBookingUi passes isBookingEnabled as needsGeocoding. Home and work get fixed labels;
     * an address with data is shown in full; no data shows this_location when no geocoding is
     * pending, or empty text with a spinner when it is.
     */
    private void updatePickupView(boolean needsGeocoding) {
        HailoGeocodeAddress address = getPickupAddress();

        final boolean hasAddressData = address != null && address.hasAddressData();
        AppUtils.AddressType addressType = AppUtils.getAddressType(app,address);
        final boolean noEtaAvailable = cache.getServiceType() == -1;
        final boolean prebookEnabled = featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PREBOOKING);
        final boolean prebookingNow = AppUtils.isPrebookingEnabled(app);
        final boolean prebookingSelected = prebookEnabled && getPickupTime().isSet();

        int addressTextColorRes = R.color.white;

        if (addressType != AppUtils.AddressType.GENERIC) {
            pickupAddressText.setText(addressType == AppUtils.AddressType.HOME ? R.string.home : R.string.work);
            pickupImage.setImageResource(addressType == AppUtils.AddressType.HOME ? R.drawable.ic_small_home : R.drawable.ic_small_work);
        } else {
            if (hasAddressData) {
                ViewUtils.showAddress(address,
                        ViewUtils.AddressText.AddressKind.PICKUP,
                        getCityConfig(),
                        pickupAddressText, null);

                if (DebugFlags.isEnabled() && store.isDebugColorCodeAddresses()) {
                    addressTextColorRes = DebugUtils.colorForAddress(address, R.color.white);
                } else {
                    addressTextColorRes = R.color.white;
                }

            } else if (!needsGeocoding) {
                pickupAddressText.setText(R.string.this_location);
                addressTextColorRes = R.color.white;

            } else {
                pickupAddressText.setText("");
                addressTextColorRes = R.color.white;
            }
            pickupImage.setImageResource(R.drawable.ic_small_pickup);
        }
        
        // The pickup icon is tinted only when an ETA exists (cache service type not -1), a
        // pre-book time is set with pre-booking enabled, and AppUtils.isPrebookingEnabled is
        // false.
        pickupImage.setColorFilter(getResources().getColor(
                noEtaAvailable || !prebookingSelected || prebookingNow ? android.R.color.transparent : R.color.hailo_candy_a));
        pickupAddressText.setTextColor(getResources().getColor(addressTextColorRes));

        if (needsGeocoding) {
            pickupGeocodingProgress.setVisibility(View.VISIBLE);
            pickupGeocodingProgress.startAnimation();

        } else {
            pickupGeocodingProgress.setVisibility(View.GONE);
            pickupGeocodingProgress.stopAnimation();
        }
    }

    private void openPickupSelection() {
        startActivityForResult(new Intent(getActivity(), SelectLocationActivity.class)
                        .putExtra("extra_key_booking_details", bookingDetails)
                        .putExtra("extra_key_anim_in_out_bottom", true)
                        .putExtra("extra_key_is_before_booking", true)
                        .putExtra("title", R.string.pickup_location)
                        .putExtra("extra_key_is_pickup", true),
                6);
        MixpanelTracker.track(app, "PB Change Pickup", null);
    }

    /**
     * True when the booking has no pickup address and the reverse-geocode task reports its pickup
     * as stale.
     */
    private boolean isBookingEnabled() {
        return !isPendingQuote() && ReverseGeocodePickupAddressTask.isPickupStale();
    }

    /**
     * All inputs of the booking state are gathered here: the booking, whether a fare estimate is
     * in flight, whether the state machine is in state 1, isBookingEnabled, the edit lock and
     * whether the booking changed.
     */
    private FeaturesFlagsManager.BookingState getButtonState() {
        return featureFlags.buildBookingState(
                bookingDetails,
                fareDetailsTask != null, 
                stateMachine.isInState(new int[] { 1 }),
                isBookingEnabled(),
                isDestinationLocked(),
                hasBookingChanged());
    }

    /**
     * Disabled states get the white-bordered style; enabled states are blue or yellow as the state
     * says. The button stays clickable when merely visible, so performPrimaryAction can still act.
     */
    private void refreshBookingUi() {
        final FeaturesFlagsManager.BookingState buttonState = getButtonState();
        if (!buttonState.isEnabled()) {
            hailoNowButton.setBackgroundResource(R.drawable.button_white_border_full_width);
            hailoNowButton.setTextColor(getResources().getColorStateList(R.color.button_white_text_color_blue));
        } else {
            hailoNowButton.setBackgroundResource(buttonState.getColor() == FeaturesFlagsManager.BookingState.ButtonColor.BLUE ? R.drawable.button_blue_full_width : R.drawable.button_yellow_full_width);
            hailoNowButton.setTextColor(getResources().getColorStateList(buttonState.getColor() == FeaturesFlagsManager.BookingState.ButtonColor.BLUE ? R.color.button_blue_text_color : R.color.button_yellow_text_color));
        }
        hailoNowButton.setEnabled(buttonState.isEnabled() || buttonState.isVisible());

        // Padding is set again because setBackgroundResource replaces it with the new drawable's
        // padding.
        final int side = getResources().getDimensionPixelSize(R.dimen.padding_left_right_button_hailo_now);
        hailoNowButton.setPadding(side, 0, side, 0);

        hailoNowButton.setText(buttonState.getText());

        if (buttonState.isHidden()) {
            hailoNowProgress.setVisibility(View.VISIBLE);
            hailoNowProgress.startAnimation();
        } else {
            hailoNowProgress.setVisibility(View.GONE);
            hailoNowProgress.stopAnimation();
        }

        updateDestinationView(buttonState.isDestinationRequired());
        updatePickupView(isBookingEnabled());
        updateSeatsView();
    }

    /**
     * Dispatches on the booking state's action; nothing happens once the fragment is detached. For
     * booking actions the steps run in order, with each step re-entering here through
     * onActivityResult: device data for a PayPal card (request 9), then the cost centre for cards
     * that require an organisation (5 for pre-book, 4 for now), then confirmBooking or
     * startBooking.
     */
    private void performPrimaryAction() {
        if (getActivity() == null) {
            return;
        }

        final FeaturesFlagsManager.BookingState buttonState = getButtonState();
        switch (buttonState.getAction()) {
            case RETRY_ND:
                requestNearbyDrivers(false);
                break;

            case DISMISS:
                collapsePanel();
                break;

            case PICK_CARD:
                openPaymentOptions();
                break;

            case SETTLE_PAYMENTS:
                settlePayments();
                break;

            case SET_DESTINATION:
                openDestinationSelection();
                break;

            case SHOW_SEATING_OPTIONS:
                openSeatingOptions();
                break;

            case HAIL:
            case PREBOOK:
            case UPDATE_PREBOOK:
                // A booking counts as a pre-book only if pre-booking is enabled now and a pickup
                // time is set. For example, a set time with pre-booking off goes the immediate
                // path.
                final boolean prebooking = AppUtils.isPrebookingEnabled(app) && getPickupTime().isSet();
                final Card card = getCard();

                if (getPaymentType() == StateData.PaymentType.CARD && card != null && card.isPaypal() && !hasDeviceData()) {
                    startActivityForResult(new BraintreeHandlerActivity.ModeIntentBuilder(getActivity(), 2).build(), 9);
                } else if (prebooking) {
                    if (getPaymentType() == StateData.PaymentType.CARD && card != null && card.isOrganizationMandatory()) {
                        startActivityForResult(new Intent(getActivity(), ConfirmCostCentreActivity.class)
                                        .putExtra("card_id", card.getId())
                                        .putExtra("reference", getReference())
                                        .putExtra("cost_centre_id", getCostCentreId())
                                        .putExtra("is_prebook", true),
                                5);
                    } else {
                        confirmBooking();
                    }
                } else {
                    if (getPaymentType() == StateData.PaymentType.CARD && card != null && card.isOrganizationMandatory()) {
                        startActivityForResult(new Intent(getActivity(), ConfirmCostCentreActivity.class)
                                        .putExtra("card_id", card.getId())
                                        .putExtra("reference", getReference())
                                        .putExtra("cost_centre_id", getCostCentreId()),
                                4);
                    } else {
                        startBooking();
                    }
                }
                break;

        }
    }

    /**
     * A null card always stores CASH with a null card id; for example, (CARD, null) is saved as
     * cash.
     */
    private void applyPaymentSelection(StateData.PaymentType paymentType, Card card) {
        bookingDetails.setPaymentType(card == null ? StateData.PaymentType.CASH : paymentType);
        bookingDetails.setCardId(card != null ? card.getId() : null, store.getAccountDetails());
        if (fragmentArgs.useGlobalState) {
            bookingDetails.applyToApplication(app);
        }
    }

    private StateData.PaymentType getPaymentType() {
        return bookingDetails.getPaymentType();
    }

    private String getPaymentId() {
        return bookingDetails.getCardId();
    }

    private Card getCard() {
        return bookingDetails.getCard(store.getAccountDetails());
    }

    /**
     * The second parameter marks an address that needs geocoding. When delegated, it picks which
     * event the host receives. Otherwise it is set to true for any non-places address, pickup and
     * place-around go to stateData, and drivers are requested. The address must not be null.
     */
    private void setPickupAddress(HailoGeocodeAddress hailoGeocodeAddress, boolean nearbyDrivers) {
        bookingDetails.setPickupAddress(hailoGeocodeAddress);
        if (fragmentArgs.useGlobalState) {
            bookingDetails.applyToApplication(app);
        }

        if (fragmentArgs.delegateGeoRequests) {
            reportClickWithData(nearbyDrivers
                    ? R.id.pickup_location_changed_needs_geocoding
                    : R.id.pickup_location_changed, hailoGeocodeAddress);
        } else {
            if (!nearbyDrivers) {
                nearbyDrivers = !AppUtils.isPlacesAddress(hailoGeocodeAddress);
            }
            String refinement = hailoGeocodeAddress.getField("refinement");
            stateData.setPickupAddress(hailoGeocodeAddress);
            stateData.setPlaceAround(refinement, hailoGeocodeAddress.getLatLng());
            requestNearbyDrivers(nearbyDrivers);
        }
    }

    /**
     * True whenever the booking holds a pickup address.
     */
    public boolean isPendingQuote() {
        return bookingDetails.hasPickupAddress();
    }

    private HailoGeocodeAddress getPickupAddress() {
        return bookingDetails.getPickupAddress();
    }

    /**
     * stateData's pickup is copied over this booking's pickup; map moves, reverse geocoding and
     * resume all use it.
     */
    private void syncPickupFromState() {
        bookingDetails.setPickupAddress(stateData.getPickupAddress());
    }

    private void setDestination(HailoGeocodeAddress destinationAddress, Places.Place.PlaceCategory placeCategory) {
        bookingDetails.setDestination(destinationAddress, placeCategory);
        if (fragmentArgs.useGlobalState) {
            bookingDetails.applyToApplication(app);
        }
    }

    private boolean hasDestination() {
        return bookingDetails.hasDestinationAddress();
    }

    private HailoGeocodeAddress getDestinationAddress() {
        return bookingDetails.getDestinationAddress();
    }

    public void setPickupTime(@NonNull PickupTime pickupTime) {
        bookingDetails.setPickupTime(pickupTime);
        if (fragmentArgs.useGlobalState) {
            bookingDetails.applyToApplication(app);
        }
    }

    @NonNull
    public PickupTime getPickupTime() {
        return bookingDetails.getPickupTime();
    }

    private void setCostCentre(CostCentre costCentre, String reference) {
        bookingDetails.setCostCentreId(costCentre != null ? costCentre.getId() : null);
        bookingDetails.setReference(reference);
        if (fragmentArgs.useGlobalState) {
            bookingDetails.applyToApplication(app);
        }
    }

    private String getCostCentreId() {
        return bookingDetails.getCostCentreId();
    }

    private String getReference() {
        return bookingDetails.getReference();
    }

    private String getNote() {
        return bookingDetails.getNote();
    }

    public int getSeatCount() {
        return bookingDetails.getPassengersNumber();
    }

    public boolean isWheelchairRequired() {
        return bookingDetails.isAccessible();
    }

    public boolean isUseCredits() {
        return bookingDetails.isUseCredits();
    }

    public boolean isShortNotice() {
        return bookingDetails.isCrossSellOptIn();
    }

    private void setFlightNumber(String flightNumber) {
        bookingDetails.setFlightNo(flightNumber);
        if (fragmentArgs.useGlobalState) {
            bookingDetails.applyToApplication(app);
        }
    }

    private String getFlightNumber() {
        return bookingDetails.getFlightNo();
    }

    public void setServiceType(@NonNull String serviceType) {
        bookingDetails.setServiceType(serviceType);
        if (fragmentArgs.useGlobalState) {
            bookingDetails.applyToApplication(app);
        }
    }

    public String getServiceType() {
        return bookingDetails.getServiceType();
    }

    /**
     * Unlike the other setters, the snap point is not pushed to the app.
     */
    public void setSnapTo(@Nullable SnapTo snapTo) {
        bookingDetails.setPickupLocation(snapTo);
    }
    
    private void setDeviceData(String dataCollector) {
        bookingDetails.setBraintreeDeviceData(dataCollector);
        if (fragmentArgs.useGlobalState) {
            bookingDetails.applyToApplication(app);
        }
    }

    private boolean hasDeviceData() {
        return bookingDetails.hasBraintreeDeviceData();
    }
    
    private boolean isOnline() {
        return !AppUtils.isOffline(getActivity());
    }

    /**
     * Runs only when online. Starting a new task replaces the reference; quoteContextReceiver
     * drops results whose task counter is not the latest.
     */
    private void refreshQuoteContext() {
        if (isOnline()) {
            quoteContextTask = new QuoteContextTask(
                    app,
                    quoteContextAction,
                    getPaymentType(),
                    getPaymentId(),
                    getPickupAddress(),
                    getDestinationAddress(),
                    getPickupTime(),
                    isWheelchairRequired());
            quoteContextTask.execute();
            updatePaymentView();
        }
    }

    /**
     * True when offline, or when no quote-context request is pending and the stored quote data has
     * an applicable credit id.
     */
    private boolean isQuoteUnavailable() {
        final QuoteContextData quoteContextData = stateData.getQuoteContextData();

        return AppUtils.isOffline(getActivity())
                || (quoteContextTask == null
                    && quoteContextData != null
                    && quoteContextData.hasApplicableCreditId());
    }

    /**
     * Only the result of the latest fare request is accepted, by comparing its task id with
     * FareEstimateTask.getRequestCount. Any error code binds null quotes; either way the in-flight
     * marker is cleared so the button leaves its loading state.
     */
    private final BroadcastReceiver fareDetailsReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, final Intent intent) {
            if (getActivity() != null && intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_task_id_key", -1) == FareEstimateTask.getRequestCount()) {
                final int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
                FileLogger.logDebug(TAG, "fareDetailsTaskReceiver, got result status: " + errorCode);
                
                // The Runnable runs inline on the receiving thread, and isAdded is checked again
                // inside it.
                new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        FareDetails fareDetails = null;
                        if (errorCode == 0) {
                            FareDetailsResponse fareDetailsResponse = intent.getParcelableExtra("com.renmelia.consumer.broadcast.broadcast_object_key");
                            fareDetails = fareDetailsResponse == null ? null : fareDetailsResponse.getFareDetails();
                        }
                        
                        serviceAdapter.bindQuotes(fareDetails);
                        
                        fareDetailsTask = null;
                        refreshBookingUi();
                    }
                }.run();
            }
        }
    };

    /**
     * Stale or detached results are dropped; whatever the error code, clearing the task lets the
     * payment and credits views use the stored quote data.
     */
    private final BroadcastReceiver quoteContextReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (!isAdded() || intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_task_id_key", -1) != QuoteContextTask.getTaskCounter()) {
                return;
            }

            final int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
            FileLogger.logDebug(TAG, "quoteContextTaskReceiver, got result status: " + errorCode);

            quoteContextTask = null;
            updatePaymentView();
        }
    };

    /**
     * Four cases: a card in use shows its image and label; cards on file but cash chosen shows
     * cash; no cards with quotes available shows card or cash by isCardOnly with an add-card
     * prompt; otherwise an unknown card. The label is a PayPal card's email, a business card's
     * organisation name, or the card label plus last four digits.
     */
    public void updatePaymentView() {
        AccountDetails accountDetails = store.getAccountDetails();
        final Card response = getCard();

        paymentChangeText.setText(R.string.android_change);

        if (accountDetails.hasCards() && getPaymentType() == StateData.PaymentType.CARD && response != null) {
            CardUtils.setCardImage(paymentImage, response);
            String paymentLabel = getString(CardUtils.getCardLabelResId(response));
            if (response.isPaypal() && response.hasEmail()) {
                paymentLabel = response.getEmail();
            } else if (response.isBusinessCard() && !TextUtils.isEmpty(response.getOrganizationName())) {
                paymentLabel = response.getOrganizationName();
            } else if (!response.isBusinessCard() && response.hasLastFour()) {
                paymentLabel = paymentLabel + " " + getString(R.string.card_last_four, response.getLastFour());
            }
            paymentText.setText(paymentLabel);
            paymentText.setTextColor(getResources().getColor(R.color.hailo_grey_b));
            updateCreditsView(true);
        } else if (accountDetails.hasCards()) {
            paymentImage.setImageResource(R.drawable.icon_cash);
            paymentText.setText(R.string.cash);
            paymentText.setTextColor(getResources().getColor(R.color.hailo_grey_b));
            updateCreditsView(false);
        } else if (!accountDetails.hasCards() && !isQuoteUnavailable()) {
            paymentImage.setImageResource(isCardOnly() ? R.drawable.icon_card_unknown : R.drawable.icon_cash);
            paymentText.setText(isCardOnly() ? R.string.card : R.string.cash);
            paymentChangeText.setText(R.string.add_card);
            updateCreditsView(false);
        } else {
            paymentImage.setImageResource(R.drawable.icon_card_unknown);
            paymentText.setText(R.string.card);
            paymentChangeText.setText(R.string.add_card);
            updateCreditsView(true);
        }

        // With cash forced, the row is disabled and its change text hidden, so payment can't be
        // reopened from here.
        paymentChangeText.setVisibility(isCashForced() ? View.GONE : View.VISIBLE);
        paymentGroup.setEnabled(!isCashForced());
    }

    /**
     * The credits icon shows only when asked and the account has credits active in this city. It
     * is drawn off if credits are clear, cash is chosen, use-credits is off, or quotes are not
     * unavailable.
     */
    public void updateCreditsView(boolean updateView) {
        final AccountDetails accountDetails = store.getAccountDetails();
        final boolean useCredits = updateView
                && accountDetails.hasCredits(new Credits.CityActiveCreditFilter(this.getCityConfig().getCityCode()));
        creditsImage.setVisibility(useCredits ? View.VISIBLE : View.GONE);

        if (useCredits) {
            final boolean useCreditsDisabled = accountDetails.areCreditsClear()
                    || getPaymentType() == StateData.PaymentType.CASH
                    || !isUseCredits()
                    || !isQuoteUnavailable();
            creditsImage.setImageResource(useCreditsDisabled ? R.drawable.icon_credit_off : R.drawable.icon_credit_on);
        }
    }

    /**
     * With a destination, cached fares, fare polling and any in-flight estimate are cleared first,
     * so refreshFareDetails always starts a new task; without one it simply shows minimum fares.
     */
    private void refreshFareState() {
        if (hasDestination()) {
            stateData.setFareDetails((FareDetails) null);
            stateMachine.stopFareUpdates();
            if (fareDetailsTask != null) {
                FareEstimateTask.invalidatePendingRequests();
                fareDetailsTask.cancel(true);
                fareDetailsTask = null;
            }
        }
        refreshFareDetails();
    }

    /**
     * Three outcomes: no destination invalidates pending estimates and shows minimum fares;
     * missing fare details clear the quotes and start a task unless one is running; cached details
     * are bound at once.
     */
    private void refreshFareDetails() {
        if (serviceAdapter == null) {
            return;
        }

        if (!hasDestination()) {
            FareEstimateTask.invalidatePendingRequests();
            fareDetailsTask = null;
            serviceAdapter.refreshMinimumFares();
            return;
        }

        if (stateData.getFareDetails() == null) {
            serviceAdapter.clearQuotes();

            if (fareDetailsTask == null) {
                // We don't have fare details... fetch them.
                fareDetailsTask = new FareEstimateTask(
                        app,
                        fareDetailsAction,
                        getPaymentType(),
                        getPaymentId(),
                        getPickupAddress(),
                        getDestinationAddress(),
                        getPickupTime(),
                        isWheelchairRequired());
                fareDetailsTask.execute();

            }
        } else {
            // We've already got fare details. Just show those.
            serviceAdapter.bindQuotes(stateData.getFareDetails());
        }
    }

    /**
     * The booking is pushed to the app before the host is told, so the host acts on the current
     * choices, and then the panel is popped.
     */
    private void settlePayments() {
        bookingDetails.applyToApplication(app);
        reportClick(R.id.settle_payments);
        getFragmentManager().popBackStack();
    }

    private void startBooking() {
        bookingDetails.applyToApplication(app);
        reportClick(R.id.start_booking);
        getFragmentManager().popBackStack();
    }

    /**
     * A flight number is asked for only when its flag is on and the nearest pickup zone has an
     * airport name or code. Entering or skipping both submit; cancelling the dialog submits
     * nothing.
     */
    private void confirmBooking() {
        PickupZone pickupZone = cache.getNearestPickupZone();
        AirportFromFares fares = pickupZone == null ? null : pickupZone.getAirportFromFares();

        String airportName = fares == null ? null : fares.getAirportName();
        String airportCode = fares == null ? null : fares.getAirportCode();

        if (featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_FLIGHT_NO)
                && (!TextUtils.isEmpty(airportName) || !TextUtils.isEmpty(airportCode))
                ) {
            DialogUtils.showDialog(getActivity(),
                    EnterFlightNoDialogFragment.create(getFlightNumber(),
                            new EnterFlightNoDialogFragment.FlightNoListener() {
                                @Override
                                public void onFlightNoEntered(String flightNo) {
                                    // Input is trimmed, so a blank entry is stored as an empty
                                    // string.
                                    flightNo = flightNo.trim();
                                    if (!TextUtils.isEmpty(flightNo)) {
                                        setFlightNumber(flightNo);
                                    } else {
                                        setFlightNumber("");
                                    }
                                    submitBooking();
                                }

                                @Override
                                public void onSkipped() {
                                    setFlightNumber("");
                                    submitBooking();
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Let it close
                                }
                            }), "dialog_flight_no");
        } else {
            submitBooking();
        }
    }

    /**
     * An edit sends UpdateQuoteTask on the fixed update-quote action that prebookEditReceiver
     * listens on; a new booking sends QuoteRequest on this panel's bookingAction. The progress
     * dialog tag is dismissed by both receivers.
     */
    private void submitBooking() {
        final FareDetails fareDetails = stateData.getFareDetails();

        if (fragmentArgs.isPrebookEdit) {
            new UpdateQuoteTask(app,
                    "com.renmelia.consumer.broadcast.update_quote",
                    getEditingJobId(),
                    bookingDetails,
                    fareDetails).execute();

            MixpanelTracker.track(app, "Prebook Save Clicked", null);
        } else {
            new QuoteRequest(app,
                    bookingAction,
                    bookingDetails,
                    0,
                    0,
                    fareDetails,
                    0,
                    null).execute();
        }
        DialogUtils.showDialog(getActivity(),
                ProgressDialogFragment.newInstance(getString(R.string.booking_hailo), true, true, null),
                "dialog_booking_in_progress");
    }

    /**
     * On success the pre-booked trip is recorded in the trip store, the watcher is started, the
     * host receives the first element of the returned pair, and the panel pops if resumed.
     * Failures go to handleBookingError.
     */
    private final BroadcastReceiver bookingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogUtils.dismissDialog(getActivity(), "dialog_booking_in_progress");
            final int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
            if (errorCode == 0) {
                JSONObject properties = MixpanelTracker.buildProperties(
                        "Prebook Is Return Trip", Boolean.valueOf(stateData.isReturnTrip()),
                        "Flight No", getFlightNumber());
                MixpanelTracker.track(app, "Prebook booking Success", properties);

                final HailoRequestQuoteResponse response = intent
                        .getParcelableExtra("com.renmelia.consumer.broadcast.broadcast_object_key");

                final String serviceType = getServiceType();
                final CityConfig city = getCityConfig();
                final Card card = getCard();
                final Pair walletRequestTransactionTracking
                        = app.getTripStore().createPreBookedTrip(
                        store.getAccountIdOrDefault(),
                        city,
                        response.getId(),
                        getPaymentType(),
                        card,
                        getPickupAddress(),
                        getDestinationAddress(),
                        getPickupTime(),
                        serviceType,
                        getCostCentreId(),
                        getReference(),
                        getNote(),
                        getFlightNumber(),
                        featureFlags.getFixedFareOrZero(serviceType));
                app.startPreBooksWatcher();

                reportClickWithData(R.id.confirm_pre_booking, walletRequestTransactionTracking.first);

                app.getSessionManager().onSessionEvent(SessionManager.SessionEvent.PREBOOK_BOOKED);

                if (isResumed()) {
                    getFragmentManager().popBackStack();
                }
            } else {
                handleBookingError(errorCode);
                JSONObject failureProperties = MixpanelTracker.buildReasonProperties(errorCode);
                MixpanelTracker.track(app, "Prebook booking Failure", failureProperties);
            }
        }
    };

    /**
     * On success a confirmation dialog is shown and the panel pops if resumed; errors use the same
     * handling as new bookings.
     */
    private final BroadcastReceiver prebookEditReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogUtils.dismissDialog(getActivity(), "dialog_booking_in_progress");
            final int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
            if (errorCode == 0) {
                showPrebookSuccessDialog();
                if (isResumed()) {
                    getFragmentManager().popBackStack();
                }

                MixpanelTracker.track(app, "Prebook Edit Success", null);
            } else {
                handleBookingError(errorCode);

                MixpanelTracker.track(app,
                        "Prebook Edit Failure",
                        MixpanelTracker.buildReasonProperties(errorCode));
            }
        }
    };

    /**
     * A state change may make fares due again (states 2 or 4) and always refreshes pre-book ETAs
     * and the button.
     */
    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null) {
                return;
            }

            if (stateMachine.isInState(new int[] { 2, 4 })) {
                refreshFareDetails();
            }
            serviceAdapter.refreshPrebookEtas();
            refreshBookingUi();
        }
    };

    /**
     * Only the most recent reverse-geocode task is accepted; pickup is re-read from stateData.
     */
    private final BroadcastReceiver reverseGeocodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded() || intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_task_id_key", -1) != ReverseGeocodePickupAddressTask.getRecentTaskId()) {
                return;
            }

            syncPickupFromState();
            refreshBookingUi();
        }
    };



    /**
     * Forced refresh: pickup is re-read and fares rebound or fetched, since the fare request
     * depends on the pickup.
     */
    private final BroadcastReceiver addressRefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }

            syncPickupFromState();
            refreshFareDetails();
            refreshBookingUi();
        }
    };

    /**
     * The tab strip is only touched with two or more types, so a single-type strip stays hidden.
     */
    private void setPanelVisibility(int visibility) {
        if (serviceTypes.size() >= 2) {
            serviceTabStrip.setVisibility(visibility);
        }
        scrollableView.setVisibility(visibility);
        hailoNowButton.setVisibility(visibility);
    }

    /**
     * Does nothing unless the picker could be bound (pre-book config present and fragment added).
     * When animating, the main panel is hidden only after the fade-in ends. With a single service
     * type the panel is slid to anchor 2.
     */
    private void setPrebookMode(boolean animate) {
        if (bindPrebookPicker()) {
            
            if (animate) {
                ViewAnimations.fadeInFromStart(prebookGroup, 200, true, null);
                ViewAnimations.fadeInFromStart(prebookButtonsGroup, 200, true, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation_) {
                        setPanelVisibility(View.INVISIBLE);
                    }
                });

            } else {
                prebookGroup.setVisibility(View.VISIBLE);
                prebookButtonsGroup.setVisibility(View.VISIBLE);
                setPanelVisibility(View.INVISIBLE);
            }

            if (mode != ConfirmMode.PREBOOK_INITIAL) {
                mode = ConfirmMode.PREBOOK;
            }

            if (serviceTypes.size() < 2) {
                slidingLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        slidingLayout.slideToAnchor(2, true).execute();
                    }
                });
            }

            refreshBookingUi();
        }
    }

    /**
     * The main panel is shown at once while the picker fades or is hidden, then mode returns to
     * DEFAULT and the button is redrawn.
     */
    private void setDefaultMode(boolean animate) {
        setPanelVisibility(View.VISIBLE);

        if (animate) {
            ViewAnimations.slideUpFromTop(hailoNowButton, 200, true, null);
            ViewAnimations.slideUpFromTop(hailoNowProgress, 200, true, null);

            ViewAnimations.fadeOutFull(prebookGroup, 200, true, true, null);
            ViewAnimations.fadeOutFull(prebookButtonsGroup, 200, true, true, null);

        } else {
            prebookGroup.setVisibility(View.GONE);
            prebookButtonsGroup.setVisibility(View.GONE);
        }

        mode = ConfirmMode.DEFAULT;
        refreshBookingUi();
    }

    /**
     * Config times are in milliseconds and become whole minutes; for example 3600000 ms gives 60.
     * Blackout periods filter the picker, and the listener turns the set button into unavailable
     * for blocked times. The cancel button reads clear only when a time is set and the destination
     * isn't locked.
     */
    private boolean bindPrebookPicker() {
        PreBookingConfig preBookingConfig = app.getPreBookManager().getConfig();
        PickupTime pickupTime = getPickupTime();

        if (preBookingConfig != null && isAdded()) {
            String from = new DurationFormatter(getActivity(), preBookingConfig.getFrom())
                    .setMinutesRes(R.string.prebook_s_minutes_in_advance)
                    .setOneHourRes(R.string.prebook_one_hour_in_advance)
                    .setHoursRes(R.string.prebook_s_hours_in_advance)
                    .setOneHourMinutesRes(R.string.prebook_one_hour_s_minutes_in_advance)
                    .setHoursMinutesRes(R.string.prebook_s_hours_s_minutes_in_advance)
                    .format();

            prebookSubtitle.setText(from);

            prebookCancelButton.setText(pickupTime.isSet() && !isDestinationLocked() ? R.string.clear : R.string.cancel);

            long fromInMinutes = preBookingConfig.getFrom() / (1000 * 60);
            long toInMinutes = preBookingConfig.getTo() / (1000 * 60);
            final PickupTimeConfig filter = new BlackoutDatesFilter(
                    new BasicPickupTimeConfig(Calendar.getInstance(),
                            5,
                            (int) fromInMinutes,
                            (int) toInMinutes),
                    preBookingConfig.getBlackoutPeriods());

            prebookPicker.setConfig(filter);
            prebookPicker.setListener(new PickupTimePicker.TimeChangeListener() {
                @Override
                public void onChanged() {
                    boolean isDateAvailable = filter.isAvailableAt(prebookPicker.getDate());
                    prebookSetButton.setEnabled(isDateAvailable);
                    prebookSetButton.setText(isDateAvailable ? R.string.set : R.string.unavailable);
                }
            });

            if (pickupTime.isSet()) {
                prebookPicker.setTime(pickupTime.getTimeMillis());
            }

            return true;
        }

        return false;
    }

    /**
     * Default mode is restored before the time is stored, then drivers, quote context, ETAs and
     * fares are refreshed in turn, since each depends on pickup time.
     */
    private void confirmPrebookTime() {
        if (isAdded()) {
            setDefaultMode(true);

            setPickupTime(PickupTime.fromCalendar(prebookPicker.getDate()));
            requestNearbyDrivers(false);
            refreshQuoteContext();
            serviceAdapter.refreshPrebookEtas();
            refreshFareState();
            refreshBookingUi();

            reportClick(R.id.text_eta_prebook);
        }
    }

    /**
     * wasNotSet is read before any clearing. For example, with a time set and no edit lock the
     * time is cleared and everything refreshed; while editing, the time is kept and nothing is
     * refetched.
     */
    private void cancelPrebookTime() {
        if (isAdded()) {
            boolean wasNotSet = getPickupTime().isUnset();

            if (!isDestinationLocked()) {
                // Keep the previously selected prebook time in case we're editing a booking
                setPickupTime(PickupTime.createEmpty());
            }

            if (mode == ConfirmMode.PREBOOK_INITIAL) {
                collapsePanel();
            } else {
                setDefaultMode(true);

                if (!wasNotSet && !isDestinationLocked()) {
                    requestNearbyDrivers(false);
                    refreshQuoteContext();
                    serviceAdapter.refreshPrebookEtas();
                    refreshFareState();
                    refreshBookingUi();
                    reportClick(R.id.text_eta_prebook);
                }
            }
        }
    }

    /**
     * Use another card opens the wallet without cash or the credits switch (request 8, which
     * retries on a card). The cash option appears only when not card-only and retries as cash.
     * Cancel just closes.
     */
    public void showPaymentProblemDialog() {
        GenericDialogFragment.Builder dialogBuilder = new GenericDialogFragment.Builder()
                .setTitleRes(R.string.payment_problem)
                .setBodyRes(R.string.there_seems_to_be_problem_with_card)
                .setSmallCenterImage(R.drawable.icon_bui_failed_payment);

        dialogBuilder.addVerticalButton(new GenericDialogFragment.ButtonSpec.ButtonSpecBuilder()
                        .setTextRes(R.string.use_another_card)
                        .setClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (isAdded()) {
                                    Intent paymentIntent = new WalletActivity.Builder(getActivity())
                                            .setTitleResId(R.string.pay_with_title)
                                            .setPaymentSelectionMode(true)
                                            .setHideUseCreditsSwitch(true)
                                            .setHideCash(true)
                                            .setGlobal(fragmentArgs.useGlobalState)
                                            .setBookingDetails(bookingDetails)
                                            .build();
                                    startActivityForResult(paymentIntent, 8);
                                }
                            }
                        })
                        .build());

        if (!isCardOnly()) {
            dialogBuilder.addVerticalButton(
                    new GenericDialogFragment.ButtonSpec.ButtonSpecBuilder()
                        .setTextRes(R.string.pay_with_cash)
                        .setClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                applyPaymentSelection(StateData.PaymentType.CASH, null);
                                performPrimaryAction();
                            }
                        })
                    .build());
        }

        dialogBuilder.addVerticalButton(new GenericDialogFragment.ButtonSpec.ButtonSpecBuilder()
                        .setTextRes(R.string.cancel).build());

        DialogUtils.showDialog(getActivity(), dialogBuilder.build());
    }

    /**
     * The time is read from the booking's pickup time and formatted as time and short date.
     */
    private void showPrebookSuccessDialog() {
        long time = getPickupTime().getTimeMillis();
        DialogUtils.showDialog(getActivity(),
                new GenericDialogFragment.Builder()
                        .setTitleSpec(new GenericDialogFragment.TextSpec.TextSpecBuilder()
                                .setTextRes(R.string.all_set)
                                .setTextColorRes(R.color.hailo_leaf_a)
                                .build())
                        .setBody(getString(R.string.prebook_edit_we_ll_see_you_time_on_date,
                                DateTimeUtils.formatTime(app, time),
                                DateTimeUtils.formatShortDate(time)))
                        .setTopBackgroundColor(R.color.hailo_leaf_a)
                        .setSmallCenterImage(R.drawable.img_tick_in_circle_white)
                        .setPrimaryButton(new GenericDialogFragment.ButtonSpec.ButtonSpecBuilder()
                                .setTextRes(R.string.ok)
                                .build())
                        .build(),
                null);
    }

    /**
     * Code 5505 shows prebook_error_too_early with the current time rounded by roundToFiveMinutes;
     * pre-auth errors are reported for the current card and open the payment-problem dialog.
     * Everything else goes to the host activity, which must be a BaseActivity.
     */
    private void handleBookingError(int errorCode) {
        if (errorCode == 5505) {
            String errorMessage = getString(R.string.prebook_error_too_early,
                    TimestampFormatter.formatTimestamp(app,
                            app.getPreBookManager().roundToFiveMinutes(System.currentTimeMillis())));
            DialogUtils.showDialog(getActivity(),
                    GenericDialogFragment.newInstance(getString(R.string.oops_e),
                            errorMessage,
                            getString(R.string.ok),
                            null));
        } else if (ErrorCodesUtils.isPreauthError(errorCode)) {
            CardUtils.reportPreauthError(app, getPaymentId());
            showPaymentProblemDialog();

        } else {
            ((BaseActivity) getActivity()).showErrorDialog(errorCode);
        }
    }

    /**
     * The snap point follows the map on every move event; only the end of a move re-reads pickup
     * and requests the quote context again.
     */
    @Override
    public void handleEvent(int eventId, Object param) {
        super.handleEvent(eventId, param);
        switch (eventId) {
            case R.id.map_move_started:
            case R.id.pickup_location_selected:
                setSnapTo(stateData.getSnapTo());
                break;
            case R.id.map_move_finished:
                setSnapTo(stateData.getSnapTo());
                syncPickupFromState();
                refreshQuoteContext();
                refreshBookingUi();
                break;
        }
    }

    /**
     * Back collapses the panel and is consumed; the collapse then pops the fragment.
     */
    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            collapsePanel();
            return true;
        }

        return super.onKey(keyCode, event);
    }
}
