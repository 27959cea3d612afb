/*
 * A static helper that turns app and order state into Mixpanel events and their JSON property
 * sets. The track methods each check isEnabled, pick an event name, build properties and pass them
 * to track, which is the only method that calls application.getMixpanel(). Most builders create a
 * new JSONObject, put a few keys, and catch JSONException with a log, so they can return a partly
 * filled object. buildSuperProperties reads the current city, account settings, the last location
 * and the order state. buildMigrationProperties lets JSONException reach its caller.
 */
package com.renmelia.consumer.analytics;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.OrderStateMachine;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.utils.BluetoothState;
import com.renmelia.screen.ScreenSize;
import com.renmelia.utils.FileLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generate Mixpanel events
 */
public class MixpanelTracker {

	/**
	 * Used as the log tag for every FileLogger call in this class.
	 */
	public static final String TAG = MixpanelTracker.class.getSimpleName();

	/**
	 * Every tracking and track call checks this first. It ignores its argument and returns true,
	 * so nothing is filtered here.
	 */
	private static boolean isEnabled(HailoApplication application) {
		return true;
	}

	/**
	 * If the user cancels the order before it's allocated...
	 */
	public static void trackScrub(HailoApplication application, OrderStateMachine orderStateMachine, OrderDetails order,
			boolean isOrderCancelled) {

		if (isEnabled(application)) {
			// If there is no state machine or it has no state data, the method records no event at
			// all, even for a cancellation.
			StateData stateData = orderStateMachine == null ? null : orderStateMachine.getStateData();
			if (stateData != null) {
				// A cancellation is tracked without looking at order, and its service type comes
				// from the feature flags. Otherwise order must be non-null for any event to be
				// sent.
				if (isOrderCancelled) {
					// If the user cancels an order, we need to get the most
					// up-to-date service type
					trackCancelBeforeAllocation(application, stateData);
				} else if (order != null) {
					// Measure from when the driver accepted or the payment was
					// made, falling back to the current time
					String serviceName = order.getAllocatedServiceType();
					// The reference time is the driver-accepted timestamp, then the payment
					// timestamp, then now. When it falls back to now, the elapsed time is about
					// zero, so the event is always "Scrub Within 1 Minute".
					long orderTime;
					if (order.hasDriverAcceptedTimestamp()) {
						orderTime = order.getDriverAcceptedTimestamp();
					} else if (order.hasPaymentTimestamp()) {
						orderTime = order.getPaymentTimestamp();
					} else {
						orderTime = System.currentTimeMillis();
					}

					// This log reads the clock separately from the comparison below, so the
					// difference it prints can be a few milliseconds off from the one that is
					// tested.
					FileLogger.logDebug(TAG,
							"current time - order time = " + System.currentTimeMillis() + " - " + orderTime + " = "
									+ (System.currentTimeMillis() - orderTime));

					// Uses a strict 60000 ms threshold. For example, acceptance at 1,000,000 and
					// now 1,061,000 gives 61,000, which is "After". A gap of exactly 60,000 is
					// "Within". A null serviceName gives null properties.
					if ((System.currentTimeMillis() - orderTime) > 60000) {
						// Scrub happened after 1 minute
						track(application, "Scrub After 1 Minute", buildServiceTypeProperties(serviceName));
					} else {
						// Scrub happened within 1 minute
						track(application, "Scrub Within 1 Minute", buildServiceTypeProperties(serviceName));
					}
				}
			}
		}
	}

	/**
	 * If the user completed their order...
	 */
	public static void trackCompletedJourney(HailoApplication application, StateData stateData) {
		if (isEnabled(application)) {
			// Needs order details. stateData.getPaymentType() must also be non-null, because
			// buildFixedFareProperties calls getTypeName() on it and only catches JSONException.
			if (stateData != null && stateData.getOrderDetails() != null) {
				OrderDetails order = stateData.getOrderDetails();
				track(application, "Completed Journey", buildFixedFareProperties(order, stateData.getPaymentType()));
			}
		}
	}

	/**
	 * If the user cancelled their order before it was allocated...
	 */
	public static void trackCancelBeforeAllocation(HailoApplication application, StateData stateData) {
		if (isEnabled(application)) {
			if (stateData != null) {
				// stateData is only checked for null. The service type sent comes from the feature
				// flags' current display name.
				String serviceType = application.getFeatureFlags().getServiceTypeDisplayName();
				track(application, "Cancel Before Allocation", buildServiceTypeProperties(serviceType));
			}
		}
	}

	/**
	 * If the user added a trip note...
	 */
	public static void trackTripNoteAdded(HailoApplication application, Trip trip) {
		if (isEnabled(application)) {
			if (trip != null) {
				// Build event name
				String eventName;
				// getRideType() must be non-null, because switching on a null enum throws
				// NullPointerException. Any type other than BUSINESS or PERSONAL is logged, and
				// the method returns without tracking.
				switch (trip.getRideType()) {
				case BUSINESS:
					eventName = "Biz Trip Note Added";
					break;
				case PERSONAL:
					eventName = "Personal Trip Note Added";
					break;
				default:
					FileLogger.logError(TAG, "unrecognised ride type! " + trip.getRideType());
					return;
				}

				// This event carries no properties.
				track(application, eventName, null);
			}
		}
	}

	/**
	 * If the user reports a lost item...
	 */
	public static void trackLostItemReported(HailoApplication application, Trip trip) {
		if (isEnabled(application)) {
			if (trip != null) {
				// Build event name
				String eventName;
				// Uses the same ride-type mapping and early return as trackTripNoteAdded, with the
				// lost-item event names.
				switch (trip.getRideType()) {
				case BUSINESS:
					eventName = "Biz Trip Lost Item Reported";
					break;
				case PERSONAL:
					eventName = "Personal Trip Lost Item Reported";
					break;
				default:
					FileLogger.logError(TAG, "unrecognised ride type! " + trip.getRideType());
					return;
				}

				track(application, eventName, null);
			}
		}
	}

	/**
	 * props may be null, for example from buildServiceTypeProperties, and is passed to Mixpanel as
	 * it is.
	 */
	public static void track(HailoApplication application, String event, JSONObject props) {
		if (isEnabled(application)) {
			application.getMixpanel().track(event, props);
		}
	}

	public static JSONObject buildSuperProperties(Context context, CustomerPreferences settings, Location lastKnown) {
		JSONObject prop = new JSONObject();
		// This runs outside the try, so a failure here is not caught by the JSONException handler.
		String screenSize = ScreenSize.fromConfiguration(context.getResources().getConfiguration()).getLabel();
		try {
			// The application context must be a HailoApplication, or the cast throws
			// ClassCastException. settings.getAccountDetails() must also be non-null, since it is
			// dereferenced below.
			HailoApplication application = (HailoApplication) context.getApplicationContext();
			CityConfig cityConfig = CityRegistry.getCurrentCity(application);
			AccountDetails accountDetails = settings.getAccountDetails();
			prop.put("Registration Date", accountDetails.getAccountCreated());
			prop.put("Passenger ID", settings.getAccountIdOrDefault());
			prop.put("Registered or Unregistered", settings.isAccountCreated());
			prop.put("Number of Rides", settings.getTotalRides());
			prop.put("Value of Rides", settings.getCumulativeFare());
			// Reports 0 when hasCards() is false, without calling getCards().
			prop.put("Number of Cards", accountDetails.hasCards() ? accountDetails.getCards().size() : 0);
			prop.put("Hailo City", cityConfig.getEnglishName());
			prop.put("Screen Size", screenSize);
			prop.put("Auto Tip Value", accountDetails.getTipAmount());
			prop.put("Wheelchair Access", accountDetails.isWheelchairAccessible());
			prop.put("Download Source", "Play Store");
			prop.put("Tracking Version", "5.5");
			// With no location, Lat and Long are 0.0 and the region check is skipped, so "Really
			// in the Region" is false.
			prop.put("Lat", lastKnown == null ? 0.0 : lastKnown.getLatitude());
			prop.put("Long", lastKnown == null ? 0.0 : lastKnown.getLongitude());
			prop.put("Really in the Region", lastKnown == null ? false : CityRegistry.isInRegion(cityConfig, lastKnown));
			prop.put("AB Testing", application.getAbTestManager().getExperimentsSummary());
			// "PwH Job" is added only while the state manager holds order details.
			if (application.getStateManager().getStateData().getOrderDetails() != null) {
				prop.put("PwH Job", application.getStateManager().getStateData().getOrderDetails().getJobId());
			}
			// The inner catch takes any Exception from the package manager, so the Bluetooth
			// Status and later keys are still set.
			try {
				prop.put("Has Bluetooth", context.getPackageManager().hasSystemFeature("android.hardware.bluetooth"));
				prop.put("Has Bluetooth LE",
						context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"));
			} catch (Exception e) {
				FileLogger.logErrorException(TAG, "Bluetooth access failed", e);
			}
			prop.put("Bluetooth Status", BluetoothState.isBluetoothEnabled() ? "On" : "Off");
			prop.put("SunnyD", true);
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set the super properties", jsEx);
		}
		return prop;
	}

	public static JSONObject buildAccountProperties(AccountDetails accountDetails) {
		JSONObject prop = new JSONObject();
		try {
			// An account-created value of -1L means unregistered. Any other value, including 0,
			// counts as registered.
			boolean isRegistered = accountDetails.getAccountCreated() == -1L ? false
					: true;
			prop.put("Registration Date", accountDetails.getAccountCreated());
			prop.put("Passenger ID", accountDetails.getId());
			prop.put("Registered or Unregistered", isRegistered);
			// Calls getCards().size() without the hasCards() guard used in buildSuperProperties,
			// so getCards() must be non-null here.
			prop.put("Number of Cards", accountDetails.getCards().size());
			prop.put("Auto Tip Value", accountDetails.getTipAmount());
			prop.put("Wheelchair Access", accountDetails.isWheelchairAccessible());
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set the super properties", jsEx);
		}
		return prop;
	}

	public static JSONObject buildMethodProperties(String method) {
		// Goes through the varargs pair builder, so a null method leaves out the "Method" key.
		return buildProperties("Method", method);
	}

	public static JSONObject buildMethodReasonProperties(String method, int reason) {
		// The int reason is autoboxed, so it is never null and "Reason" is always present.
		return buildProperties("Method", method, "Reason", reason);
	}

	/**
	 * Like the other single-key builders below, this returns a new object each time. On
	 * JSONException it logs and returns the object without the key.
	 */
	public static JSONObject buildTipProperties(int tip) {
		JSONObject prop = new JSONObject();
		try {
			prop.put("Auto Tip Value", tip);
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set the tip properties", jsEx);
		}
		return prop;
	}

	public static JSONObject buildWheelchairProperties(boolean wheelchair) {
		JSONObject prop = new JSONObject();
		try {
			prop.put("Wheelchair Access", wheelchair);
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set the user options properties", jsEx);
		}
		return prop;
	}

	public static JSONObject buildReasonProperties(int reason) {
		JSONObject prop = new JSONObject();
		try {
			prop.put("Reason", reason);
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set the reason properties", jsEx);
		}
		return prop;
	}

	public static JSONObject buildCreditCodeProperties(int creditCode) {
		JSONObject prop = new JSONObject();
		try {
			prop.put("Credit Code", creditCode);
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set the creditcode properties", jsEx);
		}
		return prop;
	}

	/**
	 * "Service Type" is left out when serviceType is null, but "Value" is always set.
	 */
	public static JSONObject buildValueProperties(int value, String serviceType) {
		JSONObject prop = new JSONObject();
		try {
			prop.put("Value", value);
			if (serviceType != null) {
				prop.put("Service Type", serviceType);
			}
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set the value properties", jsEx);
		}
		return prop;
	}

	public static JSONObject buildPlaceProperties(String placeName, String serviceType) {
		JSONObject prop = new JSONObject();
		try {
			// A null place name becomes an empty string, so the "Place Name" key is always
			// present.
			prop.put("Place Name", placeName == null ? "" : placeName);
			if (serviceType != null) {
				prop.put("Service Type", serviceType);
			}
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set the place name, service type properties", jsEx);
		}
		return prop;
	}

	/**
	 * paymentType is dereferenced without a check and must be non-null. "Service Type" is added
	 * only when the order has an allocated service type.
	 */
	public static JSONObject buildFixedFareProperties(@NonNull OrderDetails order, StateData.PaymentType paymentType) {
		JSONObject prop = new JSONObject();
		try {
			prop.put("Fare Value", order.getFareAmount());
			prop.put("Total Value", order.getTotal());
			prop.put("Tip Value", order.getTipAmount());
			prop.put("Type", paymentType.getTypeName());
			String serviceType = order.getAllocatedServiceType();
			if (serviceType != null) {
				prop.put("Service Type", serviceType);
			}
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set the fixed fare", jsEx);
		}
		return prop;
	}

	/**
	 * Build payment properties for mixpanel
	 * 
	 * @param paymentType
	 *            Payment type
	 * @param serviceType
	 *            Selected service type
	 */
	public static JSONObject buildPaymentProperties(StateData.PaymentType paymentType, String serviceType, Card card) {
		// paymentType must be non-null. "Card Type" is added only when serviceType is non-null,
		// the payment is CARD, and the card has a non-empty type. The type is upper-cased with the
		// default locale, so "visa" becomes "VISA".
		JSONObject prop = new JSONObject();
		try {
			prop.put("Type", paymentType.getTypeName());
			if (serviceType != null) {
				prop.put("Service Type", serviceType);
				if (paymentType == StateData.PaymentType.CARD && card != null && !TextUtils.isEmpty(card.getType())) {
					prop.put("Card Type", card.getType().toUpperCase());
				}
			}
		} catch (JSONException jsEx) {
			FileLogger
					.logErrorException(
							TAG,
							"Unable to set the payment type, service type, isNewConfirmScreen, isMultiVehicleSelector",
							jsEx);
		}
		return prop;
	}

	public static JSONObject buildEstimateProperties(StateData.PaymentType paymentType, String serviceType, Card card,
			HailoApplication application) {
		// Starts from the payment properties and adds the estimate keys to the same object.
		JSONObject prop = buildPaymentProperties(paymentType, serviceType, card);

		try {
			FeaturesFlagsManager featureFlagsManager = application.getFeatureFlags();

			if (serviceType != null) {
				// The estimate keys are written only when a serviceType is given. application must
				// be non-null even when serviceType is null.
				boolean hasFixedFare = featureFlagsManager.isFixedFare(serviceType);
				boolean hasFareEstimate = featureFlagsManager.hasFareEstimate(serviceType);
				// The minimum fare is used as the value only when the service type has a fare
				// estimate; otherwise it is 0.
				double fareValue = hasFareEstimate ? featureFlagsManager.getFareMinimum(serviceType) : 0d;
				// With an estimate, a fixed fare gives "quote" and no fixed fare gives "estimate".
				// With no estimate the type is "", whatever the fixed-fare flag says.
				prop.put("Estimate Type", hasFareEstimate ? hasFixedFare ? "quote" : "estimate" : "");
				prop.put("Estimate Value", fareValue);
			}
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set the quote/estimate type/value", jsEx);
		}
		return prop;
	}

	public static JSONObject buildFirstOpenProperties(boolean isFirstOpen) {
		JSONObject prop = new JSONObject();
		try {
			prop.put("First Time", isFirstOpen);
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set first open", jsEx);
		}
		return prop;
	}

	public static JSONObject buildLoggedInProperties(boolean loggedIn) {
		JSONObject prop = new JSONObject();
		try {
			prop.put("LoggedIn", loggedIn);
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set logged in prop", jsEx);
		}
		return prop;
	}

	public static JSONObject buildReferralProperties(String userName) {
		JSONObject prop = new JSONObject();
		try {
			prop.put("Refered", userName);
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set referee", jsEx);
		}
		return prop;
	}

	public static JSONObject buildRefinementProperties(String typeIdentifier) {
		JSONObject prop = new JSONObject();
		try {
			prop.put("Refinement", typeIdentifier);
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set the Refinement property", jsEx);
		}
		return prop;
	}

	public static JSONObject buildFavoritesProperties(int favoritesCount) {
		JSONObject prop = new JSONObject();
		try {
			prop.put("Number of Favorites", favoritesCount);
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set the Number of Favorites property", jsEx);
		}
		return prop;
	}

	/**
	 * Each of the four keys is added only when its argument is non-null, so passing all nulls
	 * gives an empty object.
	 */
	public static JSONObject buildAddressProperties(String mode, String address, String origin, String serviceTypeName) {
		JSONObject prop = new JSONObject();
		try {
			if (mode != null) {
				prop.put("Mode", mode);
			}
			if (address != null) {
				prop.put("Address", address);
			}
			if (origin != null) {
				prop.put("Origin", origin);
			}
			if (serviceTypeName != null) {
				prop.put("Service Type", serviceTypeName);
			}
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set the Mode,Address,Origin properties", jsEx);
		}
		return prop;
	}

	public static JSONObject buildSurveyProperties(final String serviceType, final boolean carState,
			final boolean professionalism, final boolean timings, final boolean fare, final int rating,
			final String customerFeedback) {
		JSONObject prop = new JSONObject();
		try {
			// Put without a null check. With org.json, putting a null value leaves the key unset.
			prop.put("Service Type", serviceType);
			prop.put("Car Quality", carState);
			prop.put("Professionalism", professionalism);
			prop.put("Timings", timings);
			prop.put("Fare", fare);
			prop.put("Rating", rating);
			if (customerFeedback != null) {
				// The free-text feedback is sent under "Reason" and only when present.
				prop.put("Reason", customerFeedback);
			}
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set the Private Car Post-Ride Survey properties", jsEx);
		}
		return prop;
	}

	public static JSONObject buildCancelledSurveyProperties(String cancellationPhase) {
		JSONObject prop = new JSONObject();
		try {
			// A null phase gives an empty object, not null.
			if (cancellationPhase != null) {
				prop.put("Cancellation Phase", cancellationPhase);
			}
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set the Private Car Cancelled Survey cancellation phase properties", jsEx);
		}
		return prop;
	}

	/**
	 * Returns null, not an empty object, when serviceType is null; callers pass this straight to
	 * track.
	 */
	public static JSONObject buildServiceTypeProperties(String serviceType) {
		// Starting from null is what lets the null-in, null-out rule reach track.
		JSONObject prop = null;
		if (serviceType != null) {
			prop = new JSONObject();
			try {
				prop.put("Service Type", serviceType);
			} catch (JSONException jsEx) {
				FileLogger.logErrorException(TAG, "Unable to set the Private Car Service Type property", jsEx);
			}
		}
		return prop;
	}

	public static JSONObject buildProperties(Object... properties) {
		JSONObject prop = new JSONObject();
		// A null or odd-length array is logged and gives an empty object, so half-formed pairs are
		// never written.
		if (properties == null || properties.length % 2 == 1) {
			FileLogger.logError(TAG, "Invalid MixPanel parameters: " + properties);
			return prop;
		}
		try {
			// Reads key/value pairs two at a time. For example, ("Method", "sms", "Reason", 3)
			// visits i = 0 and i = 2. Keys must be Strings or null, since the cast is not guarded.
			// A pair with a null key or value is skipped.
			for (int i = 0; i < properties.length - 1; i = i + 2) {
				String key = (String) properties[i];
				Object value = properties[i + 1];
				if (key != null && value != null) {
					prop.put(key, value);
				}
			}
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to create generic JSON bundle", jsEx);
		}
		return prop;
	}

	public static String getDeletedTripEvent(Trip trip) {
		// trip must be non-null. Any trip that is not personal is reported as a business deletion.
		return trip.isPersonal() ? "Personal Trip Deleted" : "Biz Trip Deleted";
	}

	public static JSONObject buildDeletedTripProperties(Trip trip) {
		JSONObject prop = new JSONObject();
		try {
			// The "Cancelled" flag is taken from whether the trip is active.
			prop.put("Cancelled", trip.isActive());
		} catch (JSONException jsEx) {
			FileLogger.logErrorException(TAG, "Unable to set the deleted trip properties", jsEx);
		}
		return prop;
	}

	public static JSONObject buildDeepLinkProperties(Uri uri) {
		JSONObject prop = new JSONObject();
		// Catches any Exception, not only JSONException, so a failing URI accessor still returns
		// the keys added so far. A null uri gives an empty object.
		try {
			if (uri != null) {
				prop.put("URL", uri.toString());
				// "referrer" is added only when the query parameter is present and non-empty.
				// "action" is the URI host and is added even when it is null.
				String referrer = uri.getQueryParameter("referrer");
				if (!TextUtils.isEmpty(referrer)) {
					prop.put("referrer", referrer);
				}
				prop.put("action", uri.getHost());
			}
		} catch (Exception ex) {
			FileLogger.logError(TAG, "Unable to create the external api deep link properties");
		}
		return prop;
	}

	/**
	 * Build migration specific properties
	 */
	public static JSONObject buildMigrationProperties(String flow, HailoApplication application) throws JSONException {
		// Unlike the other builders, this does not catch JSONException; callers must handle it.
		JSONObject params = new JSONObject();
		params.put("Source Flow", flow);
		AccountDetails accountDetails = application.getSettings().getAccountDetails();
		// "Migration Type" is left out when the settings have no account details. Otherwise it is
		// "Hard" or "Soft", as decided by the account for this application.
		if (accountDetails != null) {
			params.put("Migration Type", accountDetails.isHardMigration(application) ? "Hard" : "Soft");
		}
		return params;
	}

}
