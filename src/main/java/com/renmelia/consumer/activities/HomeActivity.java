package com.renmelia.consumer.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.renmelia.async.task.BackgroundTask;
import com.renmelia.consumer.R;
import com.renmelia.consumer.control.CancellationHelper;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.RequestController;
import com.renmelia.consumer.control.SessionManager;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.BookingDetails;
import com.renmelia.consumer.entities.Charges;
import com.renmelia.consumer.entities.DriverDetails;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.PickupTime;
import com.renmelia.consumer.entities.Places;
import com.renmelia.consumer.entities.PickupZone;
import com.renmelia.consumer.entities.responses.CancelOrderResponse;
import com.renmelia.consumer.entities.ServiceTypeSpec;
import com.renmelia.consumer.entities.SnapTo;
import com.renmelia.consumer.entities.responses.NearestDriversResponse;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.fragments.BaseFragment;
import com.renmelia.consumer.fragments.Home2BottomCab2CustomerArrivedFragment;
import com.renmelia.consumer.fragments.Home2BottomConfirmFragment;
import com.renmelia.consumer.fragments.Home2BottomJobPropertiesFragment;
import com.renmelia.consumer.fragments.Home2BottomJobRunningFragment;
import com.renmelia.consumer.fragments.Home2BottomJobRunningVisibleTipFragment;
import com.renmelia.consumer.fragments.Home2BottomNoJobFragment;
import com.renmelia.consumer.fragments.Home2BottomSignInFragment;
import com.renmelia.consumer.fragments.Home2CenterFragment;
import com.renmelia.consumer.fragments.Home2ReceiptFragment;
import com.renmelia.consumer.fragments.Home2TopBookingSwipeyFragment;
import com.renmelia.consumer.fragments.Home2TopJobRunningFragment;
import com.renmelia.consumer.fragments.Home2TopNoJobFragment;
import com.renmelia.consumer.fragments.HomeBaseFragment;
import com.renmelia.consumer.fragments.HomeNavigationDrawerFragment;
import com.renmelia.consumer.location.HailoMapV2Fragment;
import com.renmelia.consumer.location.MapCallbacks;
import com.renmelia.consumer.location.MapController;
import com.renmelia.consumer.paywithhailo.activity.PayWithHailoActivity;
import com.renmelia.consumer.paywithhailo.strategy.CheckInType;
import com.renmelia.consumer.persistence.RecentLocation;
import com.renmelia.consumer.services.BookingService;
import com.renmelia.consumer.services.DriverTrackingService;
import com.renmelia.consumer.services.MessageReceiverService;
import com.renmelia.consumer.services.requests.CancelOrderTask;
import com.renmelia.consumer.services.requests.JobStateCheckTask;
import com.renmelia.consumer.services.requests.RateOrderTask;
import com.renmelia.consumer.services.requests.SetTipTask;
import com.renmelia.consumer.trips.PreBookedTrip;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.trips.views.TripNoteActivity;
import com.renmelia.consumer.trips.views.TripsActivity;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.ComponentUtils;
import com.renmelia.consumer.utils.DeepLink;
import com.renmelia.consumer.utils.DeepLinkRouter;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.PhoneHelper;
import com.renmelia.consumer.utils.ShareUtils;
import com.renmelia.consumer.utils.WebviewLauncher;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The main screen: a map under three fragment slots (top, center, bottom) whose fragments follow
 * the order state, an overlay slot for the panels opened over them (confirm, sign-in, job options,
 * urgent prebook), and the side menu. The fragments never navigate themselves; they report clicks
 * through {@link BaseFragment#reportClick(int)} and this screen decides what opens.
 */
public class HomeActivity extends BaseActivity {

    private static final String TAG = HomeActivity.class.getSimpleName();

    /** Slots of the state fragments, the last one holding the back-stacked panels. */
    private static final int[] FRAGMENT_CONTAINERS = new int[] {
            R.id.top_fragment_container,
            R.id.center_fragment_container,
            R.id.bottom_fragment_container,
            R.id.bottom_confirm_fragment_container
    };

    /** Order states grouped by the fragments they show. */
    private static final int GROUP_NO_JOB = 0;
    private static final int GROUP_REQUESTING = 1;
    private static final int GROUP_DRIVER_ON_WAY = 2;
    private static final int GROUP_IN_RIDE = 3;
    private static final int GROUP_RECEIPT = 4;

    private static final int REQUEST_HELP = 101;
    private static final int REQUEST_TRIPS = 102;
    private static final int REQUEST_REFINE_PICKUP = 103;
    private static final int REQUEST_RETURN_PREBOOK = 104;

    private static final String SAVE_KEY_STATE_GROUP = "save_key_state_group";

    private static final String BROADCAST_ERROR_KEY = "com.renmelia.consumer.broadcast.broadcast_error_key";
    private static final String ACTION_STATE_CHANGE = "com.renmelia.consumer.broadcast.state_change";
    private static final String ACTION_NEAREST_DRIVER = "com.renmelia.consumer.broadcast.nearest_driver";
    private static final String ACTION_TRACK_DRIVER = "com.renmelia.consumer.broadcast.track_driver";
    private static final String ACTION_ORDER_INFO = "com.renmelia.consumer.broadcast.order_info";
    private static final String ACTION_CANCEL_ORDER = "com.renmelia.consumer.broadcast.cancel_order";
    private static final String ACTION_PREBOOK_URGENT = "com.renmelia.consumer.broadcast.prebook_urgent";
    private static final String ACTION_PLACES_LOADED = "com.renmelia.consumer.broadcast.db_recents_favs_data_ready";

    private DrawerLayout drawerLayout;
    private MapController mapController;
    private RequestController requestController;

    /** -1 until the first update, so the first state always installs its fragments. */
    private int stateGroup = -1;
    private boolean confirmPanelShown;
    private boolean jobOptionsShown;
    /** The panel open is the return trip's: backing out of it drops the return's destination. */
    private boolean returnPanelShown;
    /** Set by onCreate and onNewIntent; the intent's extras and link are read on the next resume. */
    private boolean intentPending;
    /** Completed-cancellation text, worked out before the order is cleared by the cancel task. */
    private String pendingCancelMessage;
    /** A pickup chosen elsewhere; the map settling there must not geocode it again. */
    private LatLng skipGeocodeAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first home screen of a start opens the session: it resets what the last one chose
        // and starts the signed-in housekeeping.
        if (savedInstanceState == null) {
            application.getSessionManager().onSessionEvent(SessionManager.SessionEvent.COLD_START);
        }
        setContentView(R.layout.activity_home);

        requestController = application.getRequestController();
        drawerLayout = findView(R.id.drawer_layout);
        intentPending = savedInstanceState == null;
        if (savedInstanceState != null) {
            stateGroup = savedInstanceState.getInt(SAVE_KEY_STATE_GROUP, -1);
        }

        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.map_container) == null) {
            fm.beginTransaction().replace(R.id.map_container, new HailoMapV2Fragment()).commitNow();
        }
        HomeNavigationDrawerFragment drawer = (HomeNavigationDrawerFragment) fm
                .findFragmentById(R.id.navigation_drawer_container);
        if (drawer == null) {
            drawer = new HomeNavigationDrawerFragment();
            fm.beginTransaction().replace(R.id.navigation_drawer_container, drawer).commitNow();
        }
        drawer.setUp(drawerLayout, GravityCompat.START, null);

        fm.addOnBackStackChangedListener(backStackListener);
        updateFragments();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The map view exists only once the fragments have seen the activity created, which
        // super.onStart dispatches.
        if (mapController == null) {
            HailoMapV2Fragment mapFragment = (HailoMapV2Fragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map_container);
            mapController = MapController.create(application, mapFragment, mapCallbacks);
            mapController.setMyLocationEnabled(true);
            // Without a job the map starts on the user; job states fit their own camera.
            Location location = application.getCurrentLocation();
            if (location != null && stateGroup == GROUP_NO_JOB) {
                mapController.centerOn(toLatLng(location));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        intentPending = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While home is in front the ride services run without the 15 minute background limit.
        stateData.setBgStartTime(-1);
        stateMachine.publishStateSnapshot();
        // A/B variants downloaded meanwhile take effect now, between rides.
        application.refreshLocationIfEnabled();

        IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGE);
        filter.addAction(ACTION_NEAREST_DRIVER);
        filter.addAction(ACTION_TRACK_DRIVER);
        filter.addAction(ACTION_ORDER_INFO);
        filter.addAction(ACTION_CANCEL_ORDER);
        filter.addAction(ACTION_PREBOOK_URGENT);
        filter.addAction(ACTION_PLACES_LOADED);
        broadcastManager.registerReceiver(homeReceiver, filter);
        showSavedPlaces();

        onStateChanged(true);
        startRideServices();
        // Taxi beacons are looked for while the pay-in-taxi flags and the user's setting allow.
        application.startBeaconService();

        // A new session re-checks a running order with the server.
        if (restoreNeeded) {
            restoreNeeded = false;
            OrderDetails order = stateData.getOrderDetails();
            if (order != null) {
                new JobStateCheckTask(application, ACTION_ORDER_INFO, order.getJobId()).execute();
            }
        }

        if (intentPending) {
            intentPending = false;
            handleExtras(getIntent());
            handleDeepLink(getIntent());
        }
        if (preferences.isLoggedIn()) {
            // A redirect or a link kept while signed out is followed once the user has signed in.
            // The sign-in screens keep a link's redirect; the link itself is then done with.
            DeepLink deepLink = DeepLink.fromUri(null);
            if (resumePendingIntent()) {
                deepLink.clearPersisted(this);
            } else if (deepLink.restore(this)) {
                openDeepLink(deepLink);
            }
        }
        loadNextUpcomingTrip();
    }

    @Override
    protected void onPause() {
        super.onPause();
        broadcastManager.unregisterReceiver(homeReceiver);
        stateData.setBgStartTime(System.currentTimeMillis());
        stateMachine.publishStateSnapshot();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_KEY_STATE_GROUP, stateGroup);
    }

    @Override
    protected void onDestroy() {
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }

    /**
     * New and restored fragments alike get the click listener; a restored fragment has lost it.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).setClickListener(fragmentListener);
        }
    }

    @Override
    public void onLocation(Location location) {
        super.onLocation(location);
        if (mapController != null) {
            mapController.onLocationChanged(location);
            // The first fix moves the map there; settling then asks for drivers and an address.
            if (stateGroup == GROUP_NO_JOB && mapController.isAtDefaultPosition()) {
                mapController.centerOn(toLatLng(location));
            }
        }
        dispatchEvent(R.id.on_location_changed, location);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        // The panel on top gets the key first, then the bottom and top slots.
        for (int i = FRAGMENT_CONTAINERS.length - 1; i >= 0; i--) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(FRAGMENT_CONTAINERS[i]);
            if (fragment instanceof HomeBaseFragment && fragment.isResumed()
                    && ((HomeBaseFragment) fragment).onKey(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Results of requests made by the fragments themselves go back to them through super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
        case REQUEST_HELP: {
            // HelpActivity does not cancel; it hands the cancel code back to be sent from here.
            int cancelCode = data.getIntExtra("extra_key_cancel_code", 0);
            if (cancelCode != 0) {
                cancelOrder(String.valueOf(cancelCode));
            }
        } break;
        case REQUEST_TRIPS:
            if (data.getBooleanExtra("extra_key_create_prebook", false)) {
                showConfirmPanel(true);
            }
            break;
        case REQUEST_RETURN_PREBOOK: {
            // The way back: the airport is the pickup, home the destination, and the picker
            // starts at the outbound pickup time.
            HailoGeocodeAddress pickup = data.getParcelableExtra(
                    "com.renmelia.consumer.activities.prebook.airport.return.KEY_PICKUP");
            HailoGeocodeAddress destination = data.getParcelableExtra(
                    "com.renmelia.consumer.activities.prebook.airport.return.KEY_DESTINATION");
            long time = data.getLongExtra("com.renmelia.consumer.activities.prebook.airport.return.KEY_PICKUP_TIME", 0);
            if (pickup != null && pickup.getLatLng() != null) {
                stateData.setPickupAddress(pickup);
                stateData.setDestination(destination);
                Calendar outbound = Calendar.getInstance();
                outbound.setTimeInMillis(time);
                stateData.setPickupTime(PickupTime.fromCalendar(outbound));
                stateData.setReturnTrip(true);
                returnPanelShown = true;
                if (mapController != null) {
                    skipGeocodeAt = pickup.getLatLng();
                    mapController.moveCamera(pickup.getLatLng(), false, false, false);
                }
                showConfirmPanel(true);
            }
        } break;
        case REQUEST_REFINE_PICKUP: {
            // The refine screen edits the pickup address in place; the state and the views pick
            // up the new refinement here.
            HailoGeocodeAddress pickup = stateData.getPickupAddress();
            if (pickup != null) {
                stateData.setPlaceAround(
                        data.getStringExtra("extra_key_result_pickup_address_refinement"),
                        pickup.getLatLng());
                stateMachine.publishStateSnapshot();
                broadcastManager.sendBroadcast(
                        new Intent("com.renmelia.consumer.broadcast.force_adress_refresh"));
            }
        } break;
        }
    }

    private final BaseFragment.ClickListener fragmentListener = new BaseFragment.ClickListener() {
        @Override
        public void onClick(int id, Object data) {
            FileLogger.logDebug(TAG, "onClick, id = " + id + ", data = " + data);
            switch (id) {
            case R.id.burger_button:
                drawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.button_my_location: {
                Location location = application.getCurrentLocation();
                if (location != null && mapController != null) {
                    // In a job the route fit then leaves the camera where the user put it.
                    mapController.setZoomAdjustedByUser(stateGroup != GROUP_NO_JOB);
                    mapController.centerOn(toLatLng(location));
                }
            } break;
            case R.id.button_pick_me_up:
                showConfirmPanel(false);
                break;
            case R.id.button_prebook:
                showConfirmPanel(true);
                break;
            case R.id.button_try_again:
                // The same button reads "settle payments" while outstanding charges block booking.
                if (featureFlagsManager.isPaymentBlocked()) {
                    startActivity(new Intent(HomeActivity.this, PendingChargesSummaryActivity.class));
                } else {
                    refreshNearestDrivers(true);
                }
                break;
            case R.id.selected_service_type_changed:
                // The booking is built with the chosen type (BookingDetails reads it from here).
                preferences.setMultiVehicleServiceType(CityRegistry.getCityConfig(application),
                        cache.getSelectedVehicleType());
                dispatchEvent(id, data);
                updateMap();
                refreshNearestDrivers(false);
                break;
            case R.id.refresh_nearest_drivers:
                refreshNearestDrivers(false);
                break;
            case R.id.pickup_location_changed:
            case R.id.pickup_location_changed_needs_geocoding: {
                // The map follows the new pickup; settling there asks for drivers, and for an
                // address only when the panel says it needs one.
                HailoGeocodeAddress address = (HailoGeocodeAddress) data;
                if (address != null && address.getLatLng() != null && mapController != null) {
                    skipGeocodeAt = id == R.id.pickup_location_changed ? address.getLatLng() : null;
                    mapController.moveCamera(address.getLatLng(), false, false, false);
                }
            } break;
            case R.id.place_info_container:
                if (stateData.getPickupAddress() != null) {
                    startActivityForResult(new Intent(HomeActivity.this, RefineLocationActivity.class),
                            REQUEST_REFINE_PICKUP);
                }
                break;
            case R.id.start_booking:
                startBooking();
                break;
            case R.id.text_eta_prebook:
                // The panel has already asked for drivers at the new pickup time.
                break;
            case R.id.confirm_pre_booking:
                // A new prebook may be the next upcoming trip, which the banners show.
                loadNextUpcomingTrip();
                // A trip to the airport is followed by the offer to prebook the way back. The
                // destination is still in the state: the session resets it after this report.
                if (data instanceof PreBookedTrip && featureFlagsManager.isEnabled(
                        FeaturesFlagsManager.FlagId.ENABLE_PREBOOK_AIRPORT_RETURN_PROMPT)
                        && stateData.getDestinationCategory() == Places.Place.PlaceCategory.AIRPORT) {
                    startActivityForResult(ReturnAirportPrebookActivity.createIntent(HomeActivity.this,
                            (PreBookedTrip) data), REQUEST_RETURN_PREBOOK);
                }
                break;
            case R.id.cancel_booking:
                cancelOrder(null);
                break;
            case R.id.update_home_views:
            case R.id.ui_navigation_flow_unlocked:
                // The allocation screen can report this while it is being added, so the fragment
                // changes wait for that transaction to finish.
                drawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resumed) {
                            dismissUrgentPrebook();
                            updateFragments();
                        }
                    }
                });
                break;
            case R.id.call_driver:
                callDriver();
                break;
            case R.id.more:
                showPanel(new Home2BottomJobPropertiesFragment(), "job_options");
                break;
            case R.id.change_ride_type:
                toggleRideType();
                break;
            case R.id.button_note: {
                OrderDetails order = getRideOrder();
                if (order != null) {
                    startActivity(new Intent(HomeActivity.this, TripNoteActivity.class)
                            .putExtra("extra_key_reference", order.getJobId())
                            .putExtra("extra_key_can_change_cost_centre", order.getCostCentreId() != null));
                }
            } break;
            case R.id.button_send_feedback:
                startActivity(MessageComposerActivity.Builder.create(HomeActivity.this)
                        .setTitle(R.string.send_feedback)
                        .setMessageHint(R.string.android_enter_your_feedback_here)
                        .build());
                break;
            case R.id.tips_layout: {
                OrderDetails order = stateData.getOrderDetails();
                if (order != null && data != null) {
                    new SetTipTask(application, "com.renmelia.consumer.broadcast.set_tip_in_ride",
                            order.getJobId(), (Integer) data).execute();
                }
            } break;
            case R.id.done_receipt_button: {
                // 0 means no star was chosen, and nothing is rated.
                int rating = data == null ? 0 : (Integer) data;
                OrderDetails order = stateData.getOrderDetails();
                if (order != null && rating > 0) {
                    new RateOrderTask(application, "com.renmelia.consumer.broadcast.rate_order",
                            order.getJobId(), rating, System.currentTimeMillis()).execute();
                    // A rated ride in a private car (any type but the metered "regular" taxi) is
                    // followed by its survey.
                    String serviceType = AppUtils.getOrderServiceType(application, order);
                    if (!"regular".equalsIgnoreCase(serviceType)) {
                        startActivity(new Intent(HomeActivity.this, SurveyPrivateCarRideCompletedActivity.class)
                                .putExtra("extra_key_rating", rating)
                                .putExtra("extra_key_job_id", order.getJobId())
                                .putExtra("extra_key_service_type", serviceType));
                    }
                }
                // The ride is over: back to the map in the acquiring state.
                application.forceStateReset();
            } break;
            case R.id.raf_anchor:
            case R.id.refer_friend_panel:
                ShareUtils.shareReferral(HomeActivity.this);
                break;
            case R.id.settle_payments:
            case R.id.textview_settle_payments:
                startActivity(new Intent(HomeActivity.this, PendingChargesSummaryActivity.class));
                break;
            case R.id.pwh_animation:
            case R.id.textview_pwh:
                startActivity(PayWithHailoActivity.createIntent(HomeActivity.this, CheckInType.MANUAL));
                break;
            case R.id.button_help:
                // The ride's help button and the signed-out menu's help item share this id; only
                // a ride has an order to get help with.
                if (stateGroup == GROUP_DRIVER_ON_WAY || stateGroup == GROUP_IN_RIDE) {
                    startActivityForResult(new Intent(HomeActivity.this, HelpActivity.class), REQUEST_HELP);
                } else {
                    startActivity(new Intent(HomeActivity.this, ContactHailoActivity.class));
                }
                break;
            case R.id.button_tour:
                startActivity(TourActivity2.IntentBuilder.create(HomeActivity.this).build());
                break;
            case R.id.textview_wallet:
                startActivity(new WalletActivity.Builder(HomeActivity.this).build());
                break;
            case R.id.textview_history:
                // The trips screen can ask for a new prebook in its result.
                startActivityForResult(new Intent(HomeActivity.this, TripsActivity.class), REQUEST_TRIPS);
                break;
            case R.id.textview_profile:
                startActivity(new Intent(HomeActivity.this, ProfileActivity.class));
                break;
            case R.id.textview_inbox:
                startActivity(new Intent(HomeActivity.this, NewsFeedActivity.class));
                break;
            case R.id.textview_service_info:
                WebviewLauncher.openPricingWebview(HomeActivity.this, getCityConfig());
                break;
            case R.id.textview_contact_hailo:
                startActivity(new Intent(HomeActivity.this, ContactHailoActivity.class));
                break;
            case R.id.textview_debug:
                if (DebugFlags.isEnabled()) {
                    startActivity(new Intent(HomeActivity.this, DebugActivity.class));
                }
                break;
            default:
                FileLogger.logWarn(TAG, "Click not handled, id = " + id);
                break;
            }
        }
    };

    private final MapCallbacks mapCallbacks = new MapCallbacks() {
        @Override
        public void onCenterChanged(LatLng center) {
            dispatchEvent(R.id.map_move_finished, center);
            // Only without a job does the map centre pick the pickup.
            if (stateGroup == GROUP_NO_JOB) {
                boolean needsGeocoding = skipGeocodeAt == null
                        || !mapController.isWithinView(center, skipGeocodeAt);
                skipGeocodeAt = null;
                requestNearestDrivers(center, needsGeocoding, true, false);
            }
        }

        @Override
        public void onMoveStarted() {
            if (stateGroup == GROUP_NO_JOB) {
                requestController.cancelPendingRequests();
            }
            dispatchEvent(R.id.map_move_started, null);
        }

        @Override
        public void onDragging() {
            // Once the user looks around during a job, the route fit stops taking the camera back.
            if (stateGroup != GROUP_NO_JOB && mapController != null) {
                mapController.setZoomAdjustedByUser(true);
            }
        }
    };

    private final BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_STATE_CHANGE.equals(action)) {
                onStateChanged(false);
            } else if (ACTION_NEAREST_DRIVER.equals(action)) {
                if (stateGroup == GROUP_NO_JOB) {
                    updateMap();
                    selectPickupLocation();
                }
            } else if (ACTION_TRACK_DRIVER.equals(action) || ACTION_ORDER_INFO.equals(action)) {
                updateMap();
            } else if (ACTION_CANCEL_ORDER.equals(action)) {
                int errorCode = intent.getIntExtra(BROADCAST_ERROR_KEY, -1);
                // 4013 counts as cancelled, as it does in CancelOrderTask.
                if (errorCode == 0 || errorCode == 4013) {
                    if (!TextUtils.isEmpty(pendingCancelMessage)) {
                        DialogUtils.showDialog(HomeActivity.this, GenericDialogFragment.newInstance(
                                getString(R.string.cancelled), pendingCancelMessage, null));
                    }
                    // A cancel the server answers with a survey asks why.
                    CancelOrderResponse response = intent.getParcelableExtra(
                            "com.renmelia.consumer.broadcast.broadcast_object_key");
                    if (response != null && response.getSurvey() != null) {
                        startActivity(new Intent(HomeActivity.this, SurveyCustomerCancelActivity.class)
                                .putExtra("EXTRA_KEY_SURVEY_SPEC", response.getSurvey()));
                    }
                } else {
                    showErrorDialog(errorCode);
                }
                pendingCancelMessage = null;
            } else if (ACTION_PREBOOK_URGENT.equals(action)) {
                showUrgentPrebook();
            } else if (ACTION_PLACES_LOADED.equals(action)) {
                showSavedPlaces();
            }
        }
    };

    /**
     * Saved places are marked on the map. Asking for them also loads the places store, which the
     * refine screen and the state machine write to; it broadcasts when loaded, and this runs again.
     */
    private void showSavedPlaces() {
        List<RecentLocation> favorites = application.getLocationStore().getFavorites(
                preferences.getAccountIdOrDefault(), getCityConfig().getCityCode());
        if (mapController != null) {
            mapController.showFavorites(favorites);
        }
    }

    private final FragmentManager.OnBackStackChangedListener backStackListener =
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    Fragment panel = getSupportFragmentManager()
                            .findFragmentById(R.id.bottom_confirm_fragment_container);
                    boolean confirmShown = panel instanceof Home2BottomConfirmFragment
                            || panel instanceof Home2BottomSignInFragment;
                    boolean optionsShown = panel instanceof Home2BottomJobPropertiesFragment;
                    if (confirmShown != confirmPanelShown) {
                        confirmPanelShown = confirmShown;
                        if (!confirmShown && returnPanelShown && getStateGroup(stateData.getState()) == GROUP_NO_JOB) {
                            stateData.resetDestination(preferences.getEditor());
                        }
                        returnPanelShown &= confirmShown;
                        dispatchEvent(confirmShown ? R.id.confirm_panel_displayed
                                : R.id.confirm_panel_dismissed, null);
                    }
                    if (optionsShown != jobOptionsShown) {
                        jobOptionsShown = optionsShown;
                        dispatchEvent(optionsShown ? R.id.job_options_displayed
                                : R.id.job_options_dismissed, null);
                    }
                }
            };

    /**
     * Idle again, or back on the idle screen when refreshDrivers is set, the nearby drivers are
     * asked for anew.
     */
    private void onStateChanged(boolean refreshDrivers) {
        // A driver's scrub ends the job; the notification has told the user.
        if (stateMachine.isInState(16384)) {
            application.forceStateReset();
            return;
        }
        int previousGroup = stateGroup;
        updateFragments();
        if (stateGroup != previousGroup && mapController != null) {
            mapController.setZoomAdjustedByUser(false);
        }
        // A request refused for the card or the account ends in state 4 with the customer's
        // status; back on the idle screen it is shown once.
        String status = stateData.getCustStatusChange();
        if (status != null && stateGroup == GROUP_NO_JOB) {
            stateData.setCustStatusChange(null);
            if (AccountDetails.CUSTOMER_STATUS_CARD_PREAUTH_FAILED.equals(status)) {
                showConfirmPanel(false);
                getSupportFragmentManager().executePendingTransactions();
                Fragment panel = getSupportFragmentManager().findFragmentById(R.id.bottom_confirm_fragment_container);
                if (panel instanceof Home2BottomConfirmFragment) {
                    ((Home2BottomConfirmFragment) panel).showPaymentProblemDialog();
                }
            }
            for (int code : new int[] {1151, 1152, 1156, 1157}) {
                if (status.equals(AccountDetails.getCustomerStatus(code, false))) {
                    showErrorDialog(code);
                }
            }
        }
        if (stateGroup == GROUP_NO_JOB && (refreshDrivers || stateGroup != previousGroup)) {
            refreshNearestDrivers(false);
        }
        updateMap();
    }

    private static int getStateGroup(int state) {
        switch (state) {
        case 64:
        case 128:
            return GROUP_REQUESTING;
        case 256:
        case 512:
        case 32768:
            return GROUP_DRIVER_ON_WAY;
        case 1024:
        case 2048:
            return GROUP_IN_RIDE;
        case 4096:
        case 8192:
            return GROUP_RECEIPT;
        default:
            return GROUP_NO_JOB;
        }
    }

    /**
     * Puts the fragments of the current state group in the top, center and bottom slots. A slot
     * already holding the right fragment keeps it. Entering another group drops any open panel.
     */
    private void updateFragments() {
        FragmentManager fm = getSupportFragmentManager();
        int group = getStateGroup(stateData.getState());
        if (group != stateGroup && stateGroup != -1 && fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        stateGroup = group;

        Class<? extends HomeBaseFragment> top = null;
        Class<? extends HomeBaseFragment> center = null;
        Class<? extends HomeBaseFragment> bottom = null;
        switch (group) {
        case GROUP_NO_JOB:
            top = Home2TopNoJobFragment.class;
            center = Home2CenterFragment.class;
            bottom = Home2BottomNoJobFragment.class;
            break;
        case GROUP_REQUESTING:
            top = Home2TopBookingSwipeyFragment.class;
            center = Home2CenterFragment.class;
            bottom = Home2BottomCab2CustomerArrivedFragment.class;
            break;
        case GROUP_DRIVER_ON_WAY:
            top = Home2TopJobRunningFragment.class;
            bottom = Home2BottomCab2CustomerArrivedFragment.class;
            break;
        case GROUP_IN_RIDE:
            top = Home2TopJobRunningFragment.class;
            bottom = featureFlagsManager.isEnabled(FeaturesFlagsManager.FlagId.PROEMINENT_TIP)
                    ? Home2BottomJobRunningVisibleTipFragment.class
                    : Home2BottomJobRunningFragment.class;
            break;
        case GROUP_RECEIPT:
            bottom = Home2ReceiptFragment.class;
            break;
        }

        FragmentTransaction ft = fm.beginTransaction();
        setSlot(fm, ft, R.id.top_fragment_container, top);
        setSlot(fm, ft, R.id.center_fragment_container, center);
        setSlot(fm, ft, R.id.bottom_fragment_container, bottom);
        ft.commitNow();

        updateDrawerLock();
    }

    private void setSlot(FragmentManager fm, FragmentTransaction ft, int containerId,
            Class<? extends HomeBaseFragment> type) {
        Fragment current = fm.findFragmentById(containerId);
        if (type == null) {
            if (current != null) {
                ft.remove(current);
            }
        } else if (current == null || current.getClass() != type) {
            ft.replace(containerId, Fragment.instantiate(this, type.getName()));
        }
    }

    /**
     * The side menu opens only under a top bar with a burger, and never over the urgent prebook
     * screen.
     */
    private void updateDrawerLock() {
        boolean locked = isUrgentPrebookShown()
                || stateGroup == GROUP_REQUESTING || stateGroup == GROUP_RECEIPT;
        drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    private void dispatchEvent(int eventId, Object data) {
        for (int containerId : FRAGMENT_CONTAINERS) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(containerId);
            if (fragment instanceof HomeBaseFragment && fragment.getView() != null) {
                ((HomeBaseFragment) fragment).handleEvent(eventId, data);
            }
        }
    }

    /**
     * Opens a panel in the overlay slot on the back stack, unless one is open already.
     */
    private void showPanel(HomeBaseFragment panel, String name) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0 && !isUrgentPrebookShown()) {
            fm.beginTransaction()
                    .replace(R.id.bottom_confirm_fragment_container, panel, name)
                    .addToBackStack(name)
                    .commit();
        }
    }

    /**
     * Signed-out users get the sign-up panel instead of the booking panel.
     */
    private void showConfirmPanel(boolean prebook) {
        if (stateGroup != GROUP_NO_JOB) {
            return;
        }
        if (!preferences.isLoggedIn()) {
            showPanel(new Home2BottomSignInFragment(), "signin_panel");
        } else if (!prebook || AppUtils.isPrebookingEnabled(application)) {
            showPanel(new Home2BottomConfirmFragment.ConfirmFragmentBuilder()
                    .setBookingDetails(BookingDetails.createFromState(application))
                    .setPrebook(prebook)
                    .setDelegateGeoRequests(true)
                    .setUseGlobalState(true)
                    .build(), "confirm_panel");
        }
    }

    /**
     * The confirm panel has put its choices into the application state. Entering state 64 makes
     * the booking service send the quote request.
     */
    private void startBooking() {
        BookingDetails bookingDetails = BookingDetails.createFromState(application);
        stateData.setOrderDetails(null);
        if (stateMachine.transitionTo(64, null)) {
            stateMachine.publishStateSnapshot();
            startService(new Intent(this, BookingService.class)
                    .putExtra("extra_indicative_eta", cache.getServiceType())
                    .putExtra("extra_num_near_drivers", cache.getDriverCount())
                    .putExtra("extra_auto_retry_seq", 0)
                    .putExtra("extra_booking_details", bookingDetails));
        } else {
            FileLogger.logWarn(TAG, "Booking not started in state " + stateData.getState());
            refreshNearestDrivers(true);
        }
    }

    /**
     * Without an order yet, resetting the state ends the booking service's quote request. With
     * one, the cancel is sent; while a driver is assigned it carries the cancellation phase and
     * charge, and the completed message is shown once it succeeds.
     */
    private void cancelOrder(String code) {
        OrderDetails order = stateData.getOrderDetails();
        if (order == null) {
            application.forceStateReset();
            return;
        }
        Charges charges = pricingManager.getCharges();
        CancellationHelper.CancellationState phase = CancellationHelper.CancellationState.NONE;
        pendingCancelMessage = null;
        if (stateMachine.isDriverAssigned() && !stateMachine.isInState(64, 128, 32768)) {
            boolean hasCard = order.getPaymentType() != StateData.PaymentType.CASH;
            long now = System.currentTimeMillis();
            phase = CancellationHelper.getCancellationState(charges, now, order, stateMachine, hasCard);
            pendingCancelMessage = CancellationHelper.getCompletedMessage(application, charges, now,
                    order, stateMachine, hasCard, getCityConfig(), preferences);
        }
        if (phase == CancellationHelper.CancellationState.NONE) {
            new CancelOrderTask(application, ACTION_CANCEL_ORDER, order.getJobId(), code, phase).execute();
        } else {
            new CancelOrderTask(application, ACTION_CANCEL_ORDER, order.getJobId(), code, phase,
                    CancellationHelper.getCharge(charges, phase)).execute();
        }
    }

    private void callDriver() {
        OrderDetails order = stateData.getOrderDetails();
        DriverDetails driver = order == null ? null : order.getDriverDetails();
        if (driver != null && !TextUtils.isEmpty(driver.getDriverPhone())) {
            PhoneHelper.placeCall(this, driver.getDriverPhone(), order.getJobId(),
                    AppUtils.getOrderServiceType(application, order));
        }
    }

    /**
     * Before a driver takes the job the pending order is the one edited, as in the job options.
     */
    private OrderDetails getRideOrder() {
        return stateMachine.isInState(64, 128) ? stateData.getOrderDetails()
                : stateData.getOrderDetails();
    }

    /**
     * Switches between personal and business. The options panel redraws its ticks from the order
     * right after reporting, so the change is made at once; the trip store syncs it.
     */
    private void toggleRideType() {
        OrderDetails order = getRideOrder();
        if (order != null) {
            Trip.RideType rideType = order.getRideType() == Trip.RideType.BUSINESS
                    ? Trip.RideType.PERSONAL : Trip.RideType.BUSINESS;
            order.setRideType(rideType);
            if (order.getJobId() != null) {
                application.getTripStore().updateRideType(order.getJobId(), order.getJobId(),
                        getCityConfig().getCityCode(), rideType);
            }
            stateMachine.publishStateSnapshot();
        }
    }

    private boolean isUrgentPrebookShown() {
        return getSupportFragmentManager().findFragmentById(R.id.bottom_confirm_fragment_container)
                instanceof Home2TopBookingSwipeyFragment;
    }

    /**
     * Covers the idle home screen with the allocation screen of a prebook that is urgent, until
     * that screen reports the home views may come back.
     */
    private void showUrgentPrebook() {
        if (stateGroup != GROUP_NO_JOB || isUrgentPrebookShown()) {
            return;
        }
        OrderDetails prebook = preBookManager.getCurrentDetails();
        if (prebook != null) {
            preferences.setSeenUrgentPrebookBlockingUi(prebook.getJobId(), true);
        }
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.bottom_confirm_fragment_container,
                new Home2TopBookingSwipeyFragment()).commitNow();
        updateDrawerLock();
        dispatchEvent(R.id.urgent_prebook_blocking_ui_displayed, null);
    }

    private void dismissUrgentPrebook() {
        if (isUrgentPrebookShown()) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(fm.findFragmentById(R.id.bottom_confirm_fragment_container))
                    .commitNow();
            updateDrawerLock();
            dispatchEvent(R.id.urgent_prebook_blocking_ui_dismissed, null);
        }
    }

    /**
     * Reads each extra once; the intent is kept by the activity and must not act again.
     */
    private void handleExtras(Intent intent) {
        if (intent.getBooleanExtra("extra_reset_fired", false)) {
            // Panels opened for the old account close.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showLoggedOutDialog();
        }
        if (BookingService.hasConnectivityError(intent)) {
            showErrorDialog(-1);
        }
        if (intent.getBooleanExtra("extra_urgent_prebook", false)) {
            showUrgentPrebook();
        }
        if (intent.getBooleanExtra("extra_show_prebook", false)) {
            showConfirmPanel(true);
        }
        intent.removeExtra("extra_reset_fired");
        intent.removeExtra("BOOKING_CONNECTIVITY_ERROR");
        intent.removeExtra("extra_urgent_prebook");
        intent.removeExtra("extra_show_prebook");
    }

    /**
     * A supported link is kept until a signed-in user has followed it, so a signed-out user can
     * sign up first and still land where the link points.
     */
    private void handleDeepLink(Intent intent) {
        DeepLink deepLink = DeepLink.fromIntent(intent);
        if (deepLink.isSupported()) {
            deepLink.persist(this);
            intent.setData(null);
            openDeepLink(deepLink);
        }
    }

    private void openDeepLink(DeepLink deepLink) {
        Intent target = DeepLinkRouter.resolveIntent(application, deepLink);
        if (preferences.isLoggedIn()) {
            deepLink.clearPersisted(this);
        }
        if (target == null) {
            return;
        }
        if (ComponentUtils.isComponentOf(target, HomeActivity.class)) {
            // A link to this screen only carries extras.
            handleExtras(target);
        } else {
            try {
                startActivity(target);
            } catch (ActivityNotFoundException e) {
                FileLogger.logError(TAG, "No activity for deep link " + deepLink);
            }
        }
    }

    /**
     * Restarts the ride services that a state transition would start; they may have stopped while
     * home was in the background.
     */
    private void startRideServices() {
        if (stateMachine.isDriverAssigned()) {
            startService(new Intent(this, MessageReceiverService.class));
        }
        if (stateMachine.shouldRunDriverTracking()) {
            startService(new Intent(this, DriverTrackingService.class));
        }
    }

    private void loadNextUpcomingTrip() {
        if (preferences.isLoggedIn()
                && featureFlagsManager.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PREBOOKING)) {
            final String userId = preferences.getAccountIdOrDefault();
            new BackgroundTask<Void, Void, Trip>() {
                @Override
                protected Trip doInBackground(Void... params) {
                    return application.getTripStore().getNextTrip(userId);
                }

                @Override
                protected void onPostExecute(Trip trip) {
                    if (!isFinishing()) {
                        dispatchEvent(R.id.next_upcoming_trip, trip);
                    }
                }
            }.execute();
        }
    }

    /**
     * Asks for drivers at the pickup, or at the map centre before there is one.
     */
    private void refreshNearestDrivers(boolean forceRefresh) {
        LatLng at = stateData.getPickupLatLng();
        if (at == null && mapController != null && !mapController.isAtDefaultPosition()) {
            at = mapController.getCenter();
        }
        if (at != null) {
            requestNearestDrivers(at, false, false, forceRefresh);
        }
    }

    private void requestNearestDrivers(LatLng at, boolean geocode, boolean preferDelay,
            boolean forceRefresh) {
        RequestController.NearestDriverRequest driverRequest = requestController
                .newNearestDriverRequestBuilder()
                .setLocation(at.latitude, at.longitude)
                .setPassengersFromProfile()
                .setPickupTime(stateData.getPickupTime())
                .setUseCache(!forceRefresh)
                .build();
        RequestController.GeocodeRequest geocodeRequest = !geocode ? null : requestController
                .newGeocodeRequestBuilder()
                .setLocation(at.latitude, at.longitude)
                .setFallbackGeocoderEnabled(featureFlagsManager
                        .isEnabled(FeaturesFlagsManager.FlagId.FALLBACK_GEOCODER_ENABLED))
                .build();
        requestController.executeRequests(driverRequest, geocodeRequest, preferDelay);
    }

    /**
     * After a drivers result the pickup zone's first snap point, if any, becomes the pickup
     * point, and the fragments hear that the pickup is settled.
     */
    private void selectPickupLocation() {
        PickupZone zone = cache.getNearestPickupZone();
        SnapTo snapTo = zone == null ? null : zone.getFirstSnapTo();
        if (snapTo != null && snapTo.isEnabled() && snapTo.hasLatLng()) {
            stateData.setSnapTo(snapTo);
            if (mapController != null) {
                mapController.showSnapMarker(snapTo, true);
            }
        } else {
            stateData.clearSnapTo();
            snapTo = null;
        }
        dispatchEvent(R.id.pickup_location_selected, snapTo);
    }

    /**
     * Idle: nearby cars. Requesting and driver on the way: pickup, destination and driver, with
     * the camera fitted between the top and bottom panels. In the ride: car and destination.
     */
    private void updateMap() {
        if (mapController == null) {
            return;
        }
        OrderDetails order = stateData.getOrderDetails();
        LatLng driverLatLng = stateData.isDriverLocationSet() ? stateData.getDriverLocation() : null;
        Map<String, ServiceTypeSpec> specs = getCityConfig().getServiceTypes();
        ServiceTypeSpec orderSpec = specs.get(AppUtils.getOrderServiceType(application, order));
        switch (stateGroup) {
        case GROUP_NO_JOB: {
            mapController.clearMarkers();
            List<NearestDriversResponse.Payload.Driver> drivers = cache.getNearestDrivers();
            if (drivers != null) {
                for (NearestDriversResponse.Payload.Driver driver : drivers) {
                    ServiceTypeSpec spec = specs.get(driver.getServiceType());
                    if (spec != null) {
                        mapController.showDriverMarker(driver.getLatLng(),
                                spec.getMapNoJobSunnyDIconId(), 0.5f);
                    }
                }
            }
        } break;
        case GROUP_REQUESTING:
        case GROUP_DRIVER_ON_WAY: {
            LatLng pickupLatLng = stateData.getPickupLatLng();
            mapController.showBookingState(driverLatLng, stateData.getDestinationAddress(),
                    orderSpec == null ? -1 : orderSpec.getMapJobSunnyDIconId(), false, getCityConfig(),
                    BitmapDescriptorFactory.fromResource(R.drawable.mapicon_new_barty_arm_down),
                    AppUtils.getOrderServiceType(application, order), stateData.getPickupAddress(), 1f);
            if (driverLatLng != null && pickupLatLng != null && !mapController.isZoomAdjustedByUser()) {
                mapController.showRoute(driverLatLng, pickupLatLng, true,
                        getContentOffset(R.id.top_fragment_container),
                        getContentOffset(R.id.bottom_fragment_container));
            }
        } break;
        case GROUP_IN_RIDE: {
            BitmapDescriptor carIcon = orderSpec == null ? null
                    : BitmapDescriptorFactory.fromResource(orderSpec.getMapJobSunnyDIconId());
            mapController.showRideState(driverLatLng, stateData.getDestinationAddress(), carIcon, 0.5f);
        } break;
        default:
            mapController.clearMarkers();
            break;
        }
    }

    private int getContentOffset(int containerId) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(containerId);
        return fragment instanceof HomeBaseFragment ? ((HomeBaseFragment) fragment).getContentOffset() : 0;
    }

    private static LatLng toLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }
}
