/*
 * Routes app-wide session events to fixed housekeeping and then to registered listeners. Each
 * event first clears or refreshes stored preferences and state data, starts background tasks, or
 * runs version migrations. Listeners are then called with the same event and data. resetSession
 * clears per-request choices only while the session state is NONE, so setSessionState can hold off
 * resets during a launch. On COLD_START an app upgrade is detected first and dispatched as a
 * nested APP_UPGRADE event, so listeners see APP_UPGRADE before COLD_START.
 */
package com.renmelia.consumer.control;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.banner.BannerUtil;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.requests.PayPalPaymentMethodTask;
import com.renmelia.consumer.services.requests.PrebookingsTask;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {

	private static final String logTag = SessionManager.class.getSimpleName();

	public static enum SessionEvent {
		COLD_START, ALLOCATION_FAILED, DRIVER_ACCEPTED, JOB_COMPLETED, REGION_CHANGE, LOGIN, PREBOOK_BOOKED, APP_UPGRADE
	}

  /**
   * The session can only be reset while in NONE state.
   */
  public static enum SessionState {
    /**
     * NONE is the only state in which resetSession does its work; the other two make it return
     * early.
     */
    NONE, LAUNCHING, LAUNCHING_NO_PICKUP
  }

	private HailoApplication app;

	private CustomerPreferences preferences;
	private FeaturesFlagsManager featureFlags;
	private StateData stateData;

	private List<SessionListener> listeners;
	private SessionState sessionState;

	public SessionManager(HailoApplication app) {
		this.listeners = new ArrayList<SessionListener>(16);
		this.sessionState = SessionState.NONE;
		this.app = app;
		this.preferences = app.getSettings();
		this.featureFlags = app.getFeatureFlags();
		this.stateData = app.getStateManager().getStateData();
	}

	public void addListener(SessionListener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(SessionListener listener) {
		this.listeners.remove(listener);
	}

  public SessionState getSessionState() {
    return sessionState;
  }

  public void setSessionState(SessionState sessionState) {
    this.sessionState = sessionState;
  }

  public void onSessionEvent(SessionEvent event) {
        onSessionEvent(event, null);
    }

	/**
	 * data is read only for APP_UPGRADE, where it must be an Integer holding the previous version
	 * code. A null there fails when it is unboxed for handleAppUpgrade.
	 */
	public void onSessionEvent(SessionEvent event, Object data) {
		FileLogger.logInfo(logTag, "Session event = " + event + ", extra data = " + data);
		switch (event) {
			case COLD_START:
                // Runs before resetSession, so a detected upgrade's migrations and its listener
                // callbacks finish before COLD_START's own housekeeping.
                checkAppUpgrade();
				resetSession();
				preferences.clearCrossSellAllocFailedOfferSeen();
				preferences.resetAirportMessages(getCityConfig());
				preferences.clearMigrationSeen();
				// Prebook cleaners, the watcher and Google Now scheduling start only for a
				// logged-in user.
				if (preferences.isLoggedIn()) {
					app.startPreBooksCleaner();
					app.startPreBooksWatcher();
					app.scheduleGoogleNow();
				}
				if (featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PAYPAL_PAYMENT)) {
					new PayPalPaymentMethodTask(app, "").execute();
				}
				break;
			case ALLOCATION_FAILED:
				break;
			case DRIVER_ACCEPTED:
				break;
			case JOB_COMPLETED:
				resetSession();
				preferences.clearCrossSellAllocFailedOfferSeen();
				preferences.resetAirportMessages(getCityConfig());
				break;
			case REGION_CHANGE:
				resetSession();
				preferences.clearCrossSellAllocFailedOfferSeen();
				preferences.resetAirportMessages(getCityConfig());
				preferences.getAccountDetails().clearReferral();
				break;
			case LOGIN:
				if (featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PREBOOKING)) {
					new PrebookingsTask(app, null).execute();
				}
				app.scheduleGoogleNow();
				break;
			case PREBOOK_BOOKED:
				resetSession();
				break;
			case APP_UPGRADE:
				handleAppUpgrade((Integer) data);
				break;
			default:
				// Create an IllegalStateException to remind programmer to deal with new SessionEvent type that has been added.
				throw new IllegalStateException("Probably new session event added but not handled!");
		}
        // Iterating from the end means a listener that removes itself during its callback does not
        // cause the next listener to be skipped.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            listeners.get(i).onSessionEvent(event, data);
        }
	}

  /**
   * Resets the session, so it is ready for a new service request.
   */
  public void resetSession() {
  	FileLogger.logDebug(logTag, "resetSession()");
    // A reset requested while LAUNCHING or LAUNCHING_NO_PICKUP is logged and dropped, not
    // deferred, so nothing is cleared once the state returns to NONE.
    if (sessionState != SessionState.NONE) {
    	FileLogger.logInfo(logTag, "resetSession() blocked due to : externalApiState = " + sessionState);
      return;
    }
    preferences.clearSunnydPaymentType();
    preferences.clearBlockingUISeen();
    getCityConfig().resetVehicleType(preferences);
    stateData.resetDestination(preferences.getEditor());
    stateData.resetPickupTime();
    stateData.clearFlightNo(preferences.getEditor());
    stateData.clearBraintreeDeviceData(preferences.getEditor());

    BannerUtil.reset(app);
  }

  private void checkAppUpgrade() {
  	try {
	  	int prevVer = preferences.getAppVersionCode();
	  	PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
	  	// Fires only when the stored code is lower. For example, a stored 800 and an installed
	  	// 1500 save 1500 and dispatch APP_UPGRADE with 800. An equal or higher stored code does
	  	// nothing.
	  	if (prevVer < packageInfo.versionCode) {
	  		preferences.setAppVersionCode(packageInfo.versionCode);
	  		onSessionEvent(SessionEvent.APP_UPGRADE, prevVer);
	  	}
    } catch (PackageManager.NameNotFoundException e) {
    	FileLogger.logErrorException(logTag, "Cannot obtain PackageInfo for PackageName = " + app.getPackageName(), e);
    }
  }

  /**
   * Each threshold is checked on its own, so a large jump runs every migration it passed. A
   * previous code of 800 runs all three branches, while 1300 runs only the home/work reload flag.
   */
  private void handleAppUpgrade(int prevVer) {
  	if (prevVer < 801 && preferences.isLoggedIn() && featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PREBOOKING)) {
  		new PrebookingsTask(app, null).execute();
  	}
    // account details per city migration
    if (prevVer < 1211) {
    	FileLogger.logInfo(logTag, "onAppUpgrade(), need to migrate Home/Work : global -> per-city & save them on server");
    	AccountDetails account = preferences.getAccountDetails();
    	// The migrated account is saved locally before the server sync is started.
    	account.migrateHomeWorkToPerCity();
    	preferences.setAccountDetails(account);
    	// trigger account details update on server
    	app.syncCustomerAddresses();
    }
    if (prevVer < 1421) {
      preferences.setNeedsHomeWorkReload(true);
    }
  }

  private CityConfig getCityConfig() {
      return CityRegistry.getInstance(app);
  }

  public interface SessionListener {
		void onSessionEvent(SessionEvent event, Object data);
	}

}
