/*
 * Process-wide application object that builds and holds the app's shared services: preferences,
 * the order state machine, stores, analytics clients, managers and caches. It hands them out
 * through getters to any component that reaches it with from(context). onCreate builds them in an
 * order where each one's inputs already exist, restores a saved order state, and starts background
 * work such as push registration and an idle-time address sync. The other methods start services,
 * feed analytics properties, reset the session state and route accepted orders into the state
 * machine on the main thread.
 */
package com.renmelia.consumer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.renmelia.consumer.analytics.FacebookEventLogger;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.beacon.BeaconService;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.AbTestManager;
import com.renmelia.consumer.control.AppboyManager;
import com.renmelia.consumer.control.CityChangeHandler;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.GeocodingUsageTracker;
import com.renmelia.consumer.control.HailoNotifications;
import com.renmelia.consumer.control.IdleTimer;
import com.renmelia.consumer.control.OrderDetailsCache;
import com.renmelia.consumer.control.OrderStateMachine;
import com.renmelia.consumer.control.PricingManager;
import com.renmelia.consumer.control.RequestController;
import com.renmelia.consumer.control.SessionManager;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.control.a.ObservableFlag;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Cache;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.googlenow.GoogleNowService;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.persistence.DbThread;
import com.renmelia.consumer.persistence.LocationStore;
import com.renmelia.consumer.persistence.TripStore;
import com.renmelia.consumer.persistence.TripStore2;
import com.renmelia.consumer.services.CustomerAddressesSyncService;
import com.renmelia.consumer.services.requests.AdvertisingIdRequest;
import com.renmelia.consumer.services.requests.FetchAccountTask;
import com.renmelia.consumer.services.image.CarImageTask;
import com.renmelia.consumer.services.image.DriverImageTask;
import com.renmelia.consumer.trips.PreBookManager;
import com.renmelia.consumer.trips.PreBooksCleanerService;
import com.renmelia.consumer.trips.PreBooksWatcherService;
import com.renmelia.consumer.trips.StartJobFlowService;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.trips.TripSyncService;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.BundleCache;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.consumer.utils.LocationUtils;
import com.renmelia.consumer.utils.factory.BartyMarkerFactory;
import com.renmelia.consumer.utils.factory.MarkerFactory;
import com.renmelia.location.LocationProvider;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.GeocodeRequest;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HailoApplication extends HailoBaseApplication {
	private static final String TAG = HailoApplication.class.getSimpleName();

	private CustomerPreferences settings;
	private Cache cache;

	/**
	 * Order state machine; onCreate restores its state data from preferences when a saved state
	 * exists.
	 */
	private OrderStateMachine stateManager;

	private TripStore customerStore;
	private TripStore2 tripStore;
	private LocationStore locationStore;
	private GeocodeRequest geocodeRequest;

	private MixpanelAPI mixpanel;
	private FacebookEventLogger facebookEventLogger;

	private DbThread dbThread;
	private LocalBroadcastManager broadcastManager;
	private CityChangeHandler cityChangeHandler;

	private AbTestManager abTestManager;
	private FeaturesFlagsManager featureFlags;
	private PricingManager pricingManager;
	/**
	 * Cache of marker results built by the marker factory; onLowMemory clears it.
	 */
	private BundleCache<MarkerFactory.MarkerResult> resourceCache;

    private AppboyManager appboyManager;
	private SessionManager sessionManager;
	private GeocodingUsageTracker geocodingUsageTracker;
	private PreBookManager preBookManager;
	private RequestController requestController;

	private OrderDetailsCache orderDetailsCache;
	/**
	 * Held only in memory, so it is lost when the process dies.
	 */
	private Intent pendingIntent = null;

	private LocationProvider locationProvider;
	private HailoNotifications notifications;

	/**
	 * Casts the context's application object, so it only works in a process whose Application
	 * class is this one.
	 */
	public static HailoApplication from(Context context) {
		return (HailoApplication) context.getApplicationContext();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// The null check covers a call made before onCreate has assigned the cache.
		if (resourceCache != null) {
			resourceCache.clear();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A failure while setting up the crash reporter is logged as a warning, so the rest of
		// startup still runs.
		try {
			io.a.a.a.c.a(this, new com.b.a.a_2.a_3()
					.a(new com.b.a.c.f.a_2()
							.a(false)
							.a())
					.a());
		} catch (Exception e) {
			FileLogger.logWarnException(TAG, "Crashlytics crashed on init", e);
		}

		// Preferences are built first because the logger, the city registry, the state machine and
		// most later services take them.
		settings = new CustomerPreferences(this);

		FileLogger.setEnabled(DebugFlags.isEnabled());
		FileLogger.setVerbose(false);
		FileLogger.setContext(this);
		FileLogger.setStore(settings);

		FileLogger.logInfo(TAG, "HailoApplication.onCreate()");

		// Sets the system property that HttpURLConnection reads for its keep-alive pool size,
		// before any request runs.
		System.setProperty("http.maxConnections", "10");

		CityRegistry.init(this, settings);

		notifications = new HailoNotifications(this);

		broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		stateManager = new OrderStateMachine(this, settings);

		pricingManager = PricingManager.getInstance(this);
		featureFlags = FeaturesFlagsManager.getInstance(this);
		cityChangeHandler = new CityChangeHandler(this);

		cache = new Cache(this);
		// The database thread is started before the trip store that receives it is built.
		dbThread = new DbThread();
		dbThread.start();

		locationStore = new LocationStore(this);
		customerStore = new TripStore(this, dbThread);
		tripStore = new TripStore2(this);
		geocodeRequest = new GeocodeRequest(settings);

		locationProvider = LocationProvider.getInstance(this);
		// The fake location supplier is installed at startup only in debug builds that have a
		// stored debug location or city override.
		if (DebugFlags.isEnabled() && (settings.hasDebugPhysicalLocation() || settings.hasDebugCityOverride())) {
			startLocationTracking();
		}

		mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
		facebookEventLogger = new FacebookEventLogger(this, settings);
		Adjust.onCreate(new AdjustConfig(this, getString(R.string.adjust_token),
                getResources().getBoolean(R.bool.adjust_production_environment) ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX));

		abTestManager = new AbTestManager(this);

		BartyMarkerFactory markerFactory = new BartyMarkerFactory(this);
		resourceCache = new BundleCache<>(this, markerFactory);

		appboyManager = new AppboyManager(this);
		sessionManager = new SessionManager(this);
		// A region change clears the account's referral; the account read again brings the new city's.
		sessionManager.addListener(new CityChangeHandler.LocationChangeListener() {
			@Override
			public void onRegionChanged(Location currentLocation) {
				if (settings.isLoggedIn()) {
					// The task is given no callback.
					new FetchAccountTask(HailoApplication.this, null).execute();
				}
			}
		});
		geocodingUsageTracker = new GeocodingUsageTracker(this);
		requestController = new RequestController(this);
		orderDetailsCache = new OrderDetailsCache(this);
		// A saved order state is copied back into the state machine, and both its current and
		// original order details are seeded into the order-details cache.
		if (settings.isStateSaved()) {
			stateManager.getStateData().copyFrom(StateData.restoreState(settings));
			orderDetailsCache.put(stateManager.getStateData().getOrderDetails());
			orderDetailsCache.put(stateManager.getStateData().getOriginalOrderDetails());
		}

		if (settings.isLoggedIn()) {
            // For logged-in users, saved locations are requested for the account and the current
            // city.
            locationStore.getAllLocations(settings.getAccountIdOrDefault(),
                    CityRegistry.getInstance(this).getCityCode());
		}

		featureFlags.refresh();

		preBookManager = new PreBookManager(this);

		registerGcm();

		updateLocationAnalytics();
		// Runs after the saved state is restored, so the crash reporter's state key reflects the
		// restored order state.
		updateAnalyticsProperties();

		// After 5 seconds of idleness, as IdleTimer measures it, pending address changes are
		// pushed.
		new IdleTimer(this, TimeUnit.SECONDS.toMillis(5), new IdleTimer.IdleListener() {
			@Override
			public void onIdle() {
				syncCustomerAddresses();
			}
		});

		sendRemarketing();
	}

	public void updateAnalyticsProperties() {
		// Any exception from the crash reporter is logged and swallowed so callers never see it.
		try {
			// The account id is passed once on its own and once under a key, followed by the
			// device, city, release and order-state keys.
			final com.b.a.c.f crashReporter = com.b.a.a_2.e().c_3;
			if (crashReporter != null) {
				crashReporter.a(settings.getAccountIdOrDefault());
				crashReporter.a("hailo_customer_id", settings.getAccountIdOrDefault());
				crashReporter.a("hailo_device_id", settings.getDeviceId());
				crashReporter.a("hailo_current_city", CityRegistry.getInstance(this).getCityCode());
				crashReporter.a("hailo_release_type", AppUtils.getVersionWithEnvironment(this, settings.getReleaseType()));
				// stateManager is null only if this runs before onCreate builds it; the state key
				// then reads "no state".
				if (stateManager != null) {
					crashReporter.a("hailo_state", stateManager.getStateName());
				} else {
					crashReporter.a("hailo_state", "no state");
				}
			}
		} catch (Exception e) {
			// never trust 3rd party libraries.
			FileLogger.logErrorException(TAG, "Never trust 3rd party libraries", e);
		}
	}

	/**
	 * Registers for push messages again, e.g. after the user turned them back on.
	 */
	public void refreshPushRegistration() {
		registerGcm();
	}

	/**
	 * Registration runs on a new thread so the caller never waits on it; any exception is logged
	 * rather than thrown, and there is no retry.
	 */
	private void registerGcm() {
		// register to google cloud messages.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					com.google.android.gms.gcm.a_2 googleCloudMessaging = com.google.android.gms.gcm.a_2.a(HailoApplication.this);
					if (googleCloudMessaging != null) {
						googleCloudMessaging.a(getString(R.string.com_appboy_push_gcm_sender_id));
					}

					FileLogger.logInfo(TAG, "Registered to gcm");
				} catch (Exception e) {
					FileLogger.logErrorException(TAG, "Unable to register for gcm", e);
				}
			}
		}).start();
	}

	public CustomerPreferences getSettings() {
		return settings;
	}

	public Cache getCache() {
		return cache;
	}

	public OrderStateMachine getStateManager() {
		return stateManager;
	}

	public TripStore2 getTripStore() {
		return tripStore;
	}

	public LocationStore getLocationStore() {
		return locationStore;
	}

	public TripStore getCustomerStore() {
		return customerStore;
	}

	public GeocodeRequest getGeocodeRequest() {
		return geocodeRequest;
	}

	public MixpanelAPI getMixpanel() {
		return mixpanel;
	}

	public FacebookEventLogger getFacebookEventLogger() {
		return facebookEventLogger;
	}

	public DbThread getDbThread() {
		return dbThread;
	}

	/**
	 * Clears the account details, resets the state and restarts the home screen
	 */
	public void resetState() {
		// Account details and the API token are cleared before the reset, so the state saved
		// during the reset has no account and the user is signed out.
		settings.clearAccountDetails();
		clearUserSession();
		forceStateReset();
		// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the application
		// context, and CLEAR_TOP drops any activities above an existing home screen; the extra
		// marks the launch as coming from a reset.
		startActivity(new Intent(this, HomeActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("extra_reset_fired", true));
	}

	/**
	 * Signs the user out by dropping the API token. A task that already read the token, such as
	 * the logout request, still sends it.
	 */
	public void clearUserSession() {
		settings.setApiToken(null);
	}

	/**
	 * Resets the current state, caches and notifications
	 */
	public void forceStateReset() {
		// Leaves the account untouched; resetState clears the account first and then calls this.
		FileLogger.logInfo(getClass().getSimpleName(), "forceStateReset");

		ObservableFlag.getInstance().setEnabled(false);
		stateManager.saveState();
		stateManager.publishStateSnapshot();
		cache.clearNearestDrivers();
		notifications.cancelMainNotification();
		getFeatureFlags().refresh();
		// clear the cached images
		DriverImageTask.clearInstance();
		CarImageTask.clearInstance();
	}

	public void updateLocationAnalytics() {
		// Tracks the live or last saved location after applyStoredLocation has adjusted it.
		trackLocation(LocationUtils.applyStoredLocation(this, getCurrentLocation()));
	}

	public void trackLocation(Location currentLocation) {
		final JSONObject properties = MixpanelTracker.buildSuperProperties(this, settings, currentLocation);
		// All super properties are cleared before the new set is registered, which also removes
		// those added by registerAccount, registerCity and registerFlag until they are registered
		// again.
		mixpanel.clearSuperProperties();
		mixpanel.registerSuperProperties(properties);
	}

	public void registerAccount(AccountDetails details) {
		final JSONObject properties = MixpanelTracker.buildAccountProperties(details);
		// Adds to the existing super properties without clearing them.
		mixpanel.registerSuperProperties(properties);
	}

	public void registerCity(int tip) {
		// Registers super properties built from the given tip value.
		final JSONObject properties = MixpanelTracker.buildTipProperties(tip);
		mixpanel.registerSuperProperties(properties);
	}

	public void registerFlag(boolean flag) {
		final JSONObject properties = MixpanelTracker.buildWheelchairProperties(flag);
		mixpanel.registerSuperProperties(properties);
	}

	public HailoNotifications getNotifications() {
		return notifications;
	}

	public LocationProvider getLocationProvider() {
		return locationProvider;
	}

	public Location getCurrentLocation() {
		final Location liveLocation = locationProvider.getLocation();
		// Falls back to the last location stored in preferences when the provider returns none,
		// which includes every time its client is not connected.
		return liveLocation == null ? settings.getLastLocation() : liveLocation;
	}

	public void saveLocation(Location location) {
		settings.setLastLocation(location);
	}

	public LocalBroadcastManager getBroadcastManager() {
		return broadcastManager;
	}

	public AbTestManager getAbTestManager() {
		return abTestManager;
	}

	/**
	 * Remote feature flags
	 */
	public FeaturesFlagsManager getFeatureFlags() {
		return featureFlags;
	}

	public PricingManager getPricingManager() {
		return pricingManager;
	}

	public BundleCache<MarkerFactory.MarkerResult> getResourceCache() {
		return resourceCache;
	}

	public AppboyManager getAppboyManager() {
		return appboyManager;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	/**
	 * A utility for tracking city changes
	 */
	public CityChangeHandler getCityChangeHandler() {
		return cityChangeHandler;
	}


	public GeocodingUsageTracker getGeocodingUsageTracker() {
		return geocodingUsageTracker;
	}

	/**
	 * Saves a pending intent to be handled later
	 */
	public void setPendingIntent(Intent pendingIntent) {
		// The intent is kept until it is replaced; reading it does not clear it.
		this.pendingIntent = pendingIntent;
	}

	/**
	 * @return the pending intent as it was saved
	 */
	public Intent getPendingIntent() {
		return pendingIntent;
	}

	/**
	 * Starts the prebook cleaner service if prebooking is enabled
	 */
	public void startPreBooksCleaner() {
		if (featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PREBOOKING)) {
			startService(new Intent(this, PreBooksCleanerService.class));
		}
	}

	/**
	 * Starts the prebook watcher service if prebooking is enabled
	 */
	public void startPreBooksWatcher() {
		if (featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PREBOOKING)) {
			startService(new Intent(this, PreBooksWatcherService.class));
		}
	}

	/**
	 * Schedules a daily google now service alarm if it is not set yet
	 */
	public void scheduleGoogleNow() {
		final Intent serviceIntent = buildGoogleNowIntent();
		// With FLAG_NO_CREATE, getService returns null instead of creating a pending intent when
		// none matches, so a non-null result means the alarm's intent already exists; request code
		// 1 must match the one used below for this check to find it.
		final boolean isAlarmUp = PendingIntent.getService(this,
				1, serviceIntent, PendingIntent.FLAG_NO_CREATE) != null;

		if (!isAlarmUp) {
			FileLogger.logDebug(TAG, "Setting new  google now service alarm.");
			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// A trigger time of 0 lies in the past on the elapsed-realtime clock, so the first run
			// comes right away and later runs come roughly once a day.
			alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0,
					AlarmManager.INTERVAL_DAY, PendingIntent.getService(this, 1, serviceIntent, 0));
		} else {
			FileLogger.logDebug(TAG, "Google now service alarm already set.");
		}
	}

	/**
	 * Starts the google now service immediately
	 */
	public void startGoogleNow() {
		startService(buildGoogleNowIntent());
	}

	private Intent buildGoogleNowIntent() {
		return new Intent(this, GoogleNowService.class);
	}

	/**
	 * Starts the trip sync service
	 */
	public void startTripSync() {
		startService(new Intent(this, TripSyncService.class));
	}

	/**
	 * @return the prebook manager
	 */
	public PreBookManager getPreBookManager() {
		return preBookManager;
	}

	public RequestController getRequestController() {
		return requestController;
	}

	public OrderDetailsCache getOrderDetailsCache() {
		return orderDetailsCache;
	}

	/**
	 * Handles the order details of an accepted job. If the job id belongs to a stored trip,
	 * the trip is updated as well. Must be called off the main thread; the state is
	 * updated on the main thread.
	 */
	@WorkerThread
	public void onOrderAccepted(final int jobState, final OrderDetails details) {
		// The trip lookup runs on the calling worker thread; a stored trip with this job id marks
		// the order as a prebook.
		final Trip trip = getTripStore().loadTrip(details.getJobId());
		if (trip != null) {
			details.setJobOrigin(OrderDetails.JobOrigin.PREBOOK);

			scheduleTrip(trip);
		} else {
			details.setJobOrigin(OrderDetails.JobOrigin.REGULAR);
		}

		// update the state on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// make sure card tip is set
				if (!details.hasCardTipPercentage()) {
					details.setCardTipPercentage(settings.getAccountDetails().getTipAmount());
				}

				stateManager.getStateData().setOrderDetails(details);
				stateManager.forceJobFlowState(jobState);
				// The home screen is started only when the forced state has a driver assigned;
				// otherwise the current screen stays.
				if (stateManager.isDriverAssigned()) {
					// return the user to home
					AppUtils.startHome(HailoApplication.this);
				}
			}
		});
	}

	private void scheduleTrip(Trip trip) {
		// The stored prebook is marked cancelled and saved, and then the watcher service starts if
		// prebooking is enabled.
		trip.markCancelled();
		getTripStore().saveTrips(new Trip[]{trip});
		startPreBooksWatcher();
	}

	/**
	 * Starts the job flow service for a job id
	 *
	 * @param jobId
	 */
	public void startJobFlow(String jobId) {
		// The job id is passed as the "job_id" extra.
		startService(new Intent(this, StartJobFlowService.class)
				.putExtra("job_id", jobId));
	}

	/**
	 * Start beacon service if its enabled
	 */
	public void startBeaconService() {
		if (BeaconService.isEnabled(HailoApplication.this)) {
			startService(new Intent(HailoApplication.this, BeaconService.class));
		}
	}

	/**
	 * Refreshes the feature flags and the tracked location when the experiments are refreshed
	 */
	public void refreshLocationIfEnabled() {
		if (getAbTestManager().refreshExperiments()) {
			featureFlags.refresh();

			// lets refresh the mixpanel location as well
			trackLocation(getCurrentLocation());
		}
	}

	/**
	 * A debug location supplier returning a fake location
	 */
	private LocationProvider.LocationSupplier fallbackLocation = new LocationProvider.LocationSupplier() {
		@Override
		public Location getLocation() {
			// Built at 0,0 with zero accuracy, the current time and provider "fake", then passed
			// through applyStoredLocation; LocationProvider returns it in place of real fixes, but
			// only while its client is connected.
			Location fakeLocation = LocationUtils.createLocation(0, 0);
			fakeLocation.setAccuracy(0);
			fakeLocation.setTime(System.currentTimeMillis());
			fakeLocation.setProvider("fake");
			return LocationUtils.applyStoredLocation(HailoApplication.this, fakeLocation);
		}

		;
	};

	/**
	 * installs the debug location supplier
	 */
	public void startLocationTracking() {
		// onCreate also calls this for debug builds that have a stored debug location.
		locationProvider.setLocationSupplier(fallbackLocation);
	}

	/**
	 * removes any installed location supplier
	 */
	public void stopLocationTracking() {
		locationProvider.setLocationSupplier((LocationProvider.LocationSupplier) null);
	}

	/**
	 * Sync customer addresses
	 */
	public void syncCustomerAddresses() {
		// only for logged in users
		if (settings.isLoggedIn() && settings.getAccountDetails().getCustomerAddresses().hasUnsyncedChanges()) {
			// Reached only for logged-in users whose stored addresses report unsynced changes; the
			// login check runs first, so account details are not read when the user is logged out.
			startService(new Intent(this, CustomerAddressesSyncService.class));
		}
	}

	/**
	 * Sends the remarketing request if it has not been sent yet
	 */
	public void sendRemarketing() {
		if (!settings.hasSentGoogleAdWordsRemarketRequest()) {
			// Runs whenever the stored flag says the request has not been sent; this method does
			// not set that flag itself.
			new AdvertisingIdRequest(this, "remarket").execute(new Void[]{});
		}
	}
}
