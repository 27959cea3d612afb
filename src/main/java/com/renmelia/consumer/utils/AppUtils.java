/*
 * Static helpers used across the consumer app, built on the shared com.renmelia.utils.AppUtils,
 * whose getAppVersion and getDeviceModel they call. Many methods read app-wide state through
 * HailoApplication: settings for the account, version override and device id, the order state
 * manager, the pre-book manager, feature flags and the cache. The helpers cover matching addresses
 * to saved places and turning airport zone codes into messages, building version and support text,
 * drawing star ratings and launching screens. Others decide whether booking, pre-booking, credits
 * or service-type choice apply, and pick the default service type.
 */
package com.renmelia.consumer.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.AccountLoginActivity;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.activities.registration.AccountCreationActivity;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.OrderStateMachine;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.BookingDetails;
import com.renmelia.consumer.entities.Cache;
import com.renmelia.consumer.entities.Credits;
import com.renmelia.consumer.entities.DriverDetails;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.PrebookData;
import com.renmelia.consumer.entities.QuoteContextData;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.receivers.ConnectivityReceiver;
import com.renmelia.consumer.trips.PreBookingConfig;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class AppUtils extends com.renmelia.utils.AppUtils {

	public enum AddressType {
		GENERIC, HOME, WORK
	}

	/**
	 * Compares the address with the account's saved home and work addresses for the current city's
	 * code. Home is checked first, so an address within five meters of both reports HOME. A null
	 * address, or no saved match, gives GENERIC.
	 */
	public static AddressType getAddressType(HailoApplication app, HailoGeocodeAddress address) {
		AccountDetails account = app.getSettings().getAccountDetails();
		CityConfig city = CityRegistry.getCurrentCity(app);

		HailoGeocodeAddress home = account.getHomeAddressForCity(city.getCityCode());
		HailoGeocodeAddress work = account.getWorkAddressForCity(city.getCityCode());

		if (address != null && home != null && LocationUtils.isWithinFiveMeters(address.getLatLng(), home.getLatLng())) {
			return AddressType.HOME;
		} else if (address != null && work != null && LocationUtils.isWithinFiveMeters(address.getLatLng(), work.getLatLng())) {
			return AddressType.WORK;
		}
		return AddressType.GENERIC;
	}

	public static boolean isPlacesAddress(HailoGeocodeAddress address) {
		return isPlacesSource(address.getSource());
	}

	/**
	 * Exact, case-sensitive match against four source tags; a null or empty source is false before
	 * any comparison.
	 */
	public static boolean isPlacesSource(String source) {
		return !TextUtils.isEmpty(source)
				&& ("google".equals(source) || "hailo".equals(source)
						|| "googlePlaces".equals(source) || "hailoPlaces".equals(source));
	}

	/**
	 * Case-insensitive match on four zone codes; a null code fails every equalsIgnoreCase and
	 * returns false.
	 */
	public static boolean isPortAuthorityAirport(String code) {
		return "JFK".equalsIgnoreCase(code) || "LGA".equalsIgnoreCase(code) || "ZYG".equalsIgnoreCase(code)
				|| "ZYP".equalsIgnoreCase(code);
	}

	/**
	 * Uses prefix only as a startsWith gate; the result is the trimmed second comma-separated
	 * piece of the whole string. For example "Terminal, 5, North" with prefix "Terminal" gives
	 * "5". A null string, a missing prefix or no comma gives null.
	 */
	public static String getSuffixAfterPrefix(String str, String prefix) {
		String suffix = null;
		if (str != null && str.startsWith(prefix)) {
			String[] components = str.split(",");
			if (components.length >= 2) {
				suffix = components[1].trim();
			}
		}
		return suffix;
	}

	public static String getAirportNoPickupMessage(String zoneCode, Context ctx) {
		if (zoneCode != null && zoneCode.length() > 0) {
			// The string resource is found by name at runtime, "airport_" plus the lower-cased
			// code; Locale.ENGLISH keeps the lower-casing the same under any device locale.
			// getIdentifier returns 0 when no such resource exists, which falls through to the
			// message without a location.
			int resId = ctx.getResources().getIdentifier("airport_" + zoneCode.toLowerCase(Locale.ENGLISH), "string",
					ctx.getPackageName());
			if (resId != 0) {
				return ctx.getString(R.string.taxis_cannot_pick_now, ctx.getString(resId));
			}
		}
		return ctx.getString(R.string.taxis_cannot_pick_now_no_location);
	}

	public static String getAirportZoneName(String zoneCode, Context ctx) {
		if (zoneCode == null || zoneCode.length() == 0) {
			return ctx.getString(R.string.zone_airport_no_name);
		}

		// LHR uses its own fixed resource and skips the by-name lookup below.
		if ("LHR".equalsIgnoreCase(zoneCode)) {
			return ctx.getString(R.string.android_zone_airport_heathrow);
		}

		int resId = ctx.getResources().getIdentifier("airport_" + zoneCode.toLowerCase(Locale.ENGLISH), "string",
				ctx.getPackageName());

		String name;

		// The looked-up airport name is wrapped in a template chosen per code; a code without a
		// matching "airport_" resource gets the no-name string.
		if (resId != 0) {
			if ("JFK".equalsIgnoreCase(zoneCode) || "LGA".equalsIgnoreCase(zoneCode)) {
				name = ctx.getString(R.string.the_port_authority_prohibits, ctx.getString(resId));
			} else if ("ZYG".equalsIgnoreCase(zoneCode) || "ZYP".equalsIgnoreCase(zoneCode)) {
				name = ctx.getString(R.string.the_tlc_prohibits, ctx.getString(resId));
			} else if ("BCN2".equalsIgnoreCase(zoneCode)) {
				name = ctx.getString(R.string.taxis_cannot_pick_now, ctx.getString(resId));
			} else if ("TYO_G".equalsIgnoreCase(zoneCode) || "OSA_M".equalsIgnoreCase(zoneCode)
					|| "OSA_K".equalsIgnoreCase(zoneCode)) {
				name = ctx.getString(R.string.taxis_cannot_pick_now, ctx.getString(resId));
			} else {
				name = ctx.getString(R.string.android_zone_airport, ctx.getString(resId));
			}
		} else {
			name = ctx.getString(R.string.zone_airport_no_name);
		}

		return name;
	}

	/**
	 * Returns 2 for BCN2, 3 for the three codes below and 1 for every other code, including null.
	 */
	public static int getAirportZoneType(String zoneCode) {
		int type = 1;
		if ("BCN2".equalsIgnoreCase(zoneCode)) {
			type = 2;
		} else if ("TYO_G".equalsIgnoreCase(zoneCode) || "OSA_M".equalsIgnoreCase(zoneCode)
				|| "OSA_K".equalsIgnoreCase(zoneCode)) {
			type = 3;
		}
		return type;
	}

	// uses the stored version override when one is set
	public static String getEffectiveAppVersion(Context context) {
		CustomerPreferences settings = HailoApplication.from(context).getSettings();
		if (settings.hasFakeAppVersion()) {
			return settings.getFakeAppVersion();
		} else {
			return getAppVersion(context);
		}
	}

	/**
	 * Only env 0 and 1 get a suffix, e.g. env 1 gives "<version> staging"; production, test and
	 * unknown values return the bare version.
	 */
	public static String getVersionWithEnvironment(Context context, int env) {
		String val = getEffectiveAppVersion(context);
		switch (env) {
			case 0:
			case 1:
				val += " " + getEnvironmentName(env);
				break;
		}
		return val;
	}

	/**
	 * Unmapped values give "?" instead of failing.
	 */
	public static String getEnvironmentName(int env) {
		String name;
		switch (env) {
			case 1:
				name = "staging";
				break;
			case 0:
				name = "dev";
				break;
			case 2:
				name = "production";
				break;
			case 3:
				name = "test";
				break;
			default:
				name = "?";
		}
		return name;
	}

	public static String getDebugInfo(HailoApplication app) {
		return buildDebugInfo(app, "");
	}

	public static String buildDebugInfo(HailoApplication app, String comment) {
		// A null comment starts empty; the newline is added only when a comment was given, so the
		// version line comes first otherwise. The result ends with a newline.
		StringBuilder text = new StringBuilder(comment == null ? "" : comment);
		if (!TextUtils.isEmpty(comment)) {
			text.append('\n');
		}

		text.append("Version: android ").append(AppUtils.getEffectiveAppVersion(app)).append("\nDevice: ")
				.append(getDeviceModel()).append("\nOS: ").append(Build.VERSION.SDK_INT).append("\nCustomer: ")
				.append(app.getSettings().getAccountIdOrDefault()).append(" deviceId: ").append(app
				.getSettings().getDeviceId()).append("\n");
		return text.toString();
	}

	/**
	 * Same fields as buildDebugInfo, but under a fixed header with an optional job id, a blank
	 * line after it and no trailing newline.
	 */
	public static String buildLostPropertyInfo(HailoApplication app, String jobId) {
		StringBuilder text = new StringBuilder("LostPropertyString");

		if (jobId != null) {
			text.append(" (Job ID: ").append(jobId).append(")");
		}

		text.append("\n\nVersion: android ").append(AppUtils.getEffectiveAppVersion(app)).append("\nDevice: ")
				.append(getDeviceModel()).append("\nOS: ").append(Build.VERSION.SDK_INT).append("\nCustomer: ")
				.append(app.getSettings().getAccountIdOrDefault()).append(" deviceId: ").append(app
				.getSettings().getDeviceId());

		return text.toString();
	}

	public static boolean isNumeric(String value) {
		String numericRegex = "(\\d){1,9}";
		// Allows one to nine digits after trimming: " 42 " is true, "1234567890" (ten digits) and
		// "-5" are false. Nine digits at most keep the value below the int maximum.
		return Pattern.matches(numericRegex, value.trim());
	}

	public static void showRating(float rating, LinearLayout starRatingLayout, int emptyStar, int halfStar, int fullStar) {
		// Written as a negated range test so that NaN also fails and the row is hidden. INVISIBLE
		// keeps the layout's space.
		if (!(rating >= 0 && rating <= 5.0f)) {
			starRatingLayout.setVisibility(View.INVISIBLE);
			return;
		}

		ImageView firstStarImageView = (ImageView) starRatingLayout.findViewById(R.id.star_1);
		ImageView secondStarImageView = (ImageView) starRatingLayout.findViewById(R.id.star_2);
		ImageView thirdStarImageView = (ImageView) starRatingLayout.findViewById(R.id.star_3);
		ImageView fourthStarImageView = (ImageView) starRatingLayout.findViewById(R.id.star_4);
		ImageView fifthStarImageView = (ImageView) starRatingLayout.findViewById(R.id.star_5);

		starRatingLayout.setVisibility(View.VISIBLE);

		// Each star gets the rating minus its zero-based position, so rating 3.5 gives 3.5, 2.5,
		// 1.5, 0.5 and -0.5 for stars one to five.
		setStarImage(firstStarImageView, rating, emptyStar, halfStar, fullStar);
		setStarImage(secondStarImageView, rating - 1.0f, emptyStar, halfStar, fullStar);
		setStarImage(thirdStarImageView, rating - 2.0f, emptyStar, halfStar, fullStar);
		setStarImage(fourthStarImageView, rating - 3.0f, emptyStar, halfStar, fullStar);
		setStarImage(fifthStarImageView, rating - 4.0f, emptyStar, halfStar, fullStar);
	}

	/**
	 * A share of zero or less is empty, up to 0.5 is half and above 0.5 is full. With rating 3.5
	 * the fourth star gets 0.5 and is half; with 3.7 it gets 0.7 and is full; with 3.2 it gets 0.2
	 * and is half.
	 */
	private static void setStarImage(ImageView starImageView, float rating, int emptyStar, int halfStar,
	                                 int fullStar) {
		if (rating <= 0) {
			starImageView.setImageResource(emptyStar);
		} else if (rating <= 0.5) {
			starImageView.setImageResource(halfStar);
		} else {
			starImageView.setImageResource(fullStar);
		}
	}

	/**
	 * A null order gives null; an order with an empty requested type reports "regular".
	 */
	public static String getOrderServiceType(HailoApplication app, @Nullable OrderDetails order) {
		String serviceTypeStr = null;

		if (order == null) {
			return null;
		}

		serviceTypeStr = order.getRequestedServiceType();

		if (TextUtils.isEmpty(serviceTypeStr)) {
			serviceTypeStr = "regular";
		}

		return serviceTypeStr;
	}

	/**
	 * True only when all three fields are non-empty.
	 */
	public static boolean hasDriverDetails(@Nullable DriverDetails details) {
		return details != null && !TextUtils.isEmpty(details.getDriverName()) && !TextUtils.isEmpty(details.getVehicleRegistration()) &&
				!TextUtils.isEmpty(details.getDriverPhotoUrl());
	}

	public static String localiseDriverName(Context context, String name) {
		// Only this placeholder name, in any case, is swapped for the localised string; other
		// names, including null, come back unchanged.
		if ("Hailo Driver".equalsIgnoreCase(name)) {
			name = context.getString(R.string.hailo_driver);
		}
		return name;
	}

	public static Class<? extends Activity> getAuthActivityClass(CustomerPreferences prefs) {
		Class<? extends Activity> nextActivityClass;
		if (prefs.isAccountCreated()) {
			nextActivityClass = AccountLoginActivity.class;
		} else {
			// no account yet, create one
			nextActivityClass = AccountCreationActivity.class;
		}
		return nextActivityClass;
	}

	public static boolean openPlayStore(Context context) {
		boolean opened = true;
		try {
			// A market: URI is handled by whichever installed store app claims it. NEW_TASK lets a
			// non-activity context start it.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.renmelia.consumer"));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			opened = false;
		}
		return opened;
	}

	public static void startHome(HailoApplication application) {
		startHomeWith(application, (Bundle) null);
	}

	public static void startHomeWith(HailoApplication application, Bundle extras) {
		Intent intent = new Intent(application, HomeActivity.class);
		// The application context is not an activity, so the launch needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (extras != null) {
			intent.putExtras(extras);
		}

		application.startActivity(intent);
	}

	@SuppressLint("NewApi")
	public static boolean isArmeabiV7Device() {
		boolean isArmEabi = false;

		// Checks the two legacy ABI fields first; on API 21 and later it also scans
		// SUPPORTED_ABIS. Any armeabi entry containing "v7" is enough.
		if ((Build.CPU_ABI.contains("armeabi") && Build.CPU_ABI.contains("v7")) ||
				(Build.CPU_ABI2.contains("armeabi") && Build.CPU_ABI2.contains("v7"))) {
			isArmEabi = true;
		}

		if (Build.VERSION.SDK_INT >= 21) {
			for (String abi : Build.SUPPORTED_ABIS) {
				if (abi.contains("armeabi") && abi.contains("v7")) {
					isArmEabi = true;
					break;
				}
			}
		}

		return isArmEabi;
	}

	/**
	 * All three must hold: logged in, no driver assigned yet, and no urgent or panic pre-booking.
	 */
	public static boolean isBookingEnabled(HailoApplication app) {
		return app.getSettings().isLoggedIn() &&
				!app.getStateManager().isDriverAssigned() &&
				!app.getPreBookManager().isUrgentOrPanic();
	}

	public static boolean isPrebookingEnabled(HailoApplication app) {
		boolean preBookingFlag = app.getFeatureFlags().isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PREBOOKING);
		PreBookingConfig preBookingconfig = app.getPreBookManager().getConfig();
		// A null config counts as not allowed even when the flag is on.
		return preBookingFlag && preBookingconfig != null && preBookingconfig.isAllowed();
	}

	public static void setConnectivityReceiverEnabled(Context context, boolean enabled, String debugContext) {
		try {
			FileLogger.logInfo(debugContext, "changing the enabled state of ConnectivityReceiver, enabled = " + enabled);
			ComponentName componentName = new ComponentName(context, ConnectivityReceiver.class);
			PackageManager packageManager = context.getPackageManager();
			// Enables or disables the manifest receiver at package-manager level, so the change
			// outlives this process; DONT_KILL_APP stops the system from killing the app for it.
			packageManager.setComponentEnabledSetting(componentName,
					enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Concatenate 2 strings separated with space, e.q: "2 taxis"
	 *
	 * @return the joined string
	 */
	public static String joinWithSpace(String prefix, String postfix) {
		// The prefix must be non-null, since the StringBuilder constructor throws on null.
		StringBuilder sb = new StringBuilder(prefix);
		sb.append(" ").append(postfix);
		return sb.toString();
	}

	public static boolean hasCredits(Context context) {
		Credits credits = HailoApplication.from(context).getSettings().getAccountDetails().getCredits();
		Credits.Credit credit = credits == null ? null : credits.getNextCredit();
		// The next credit counts when its numeric value or its percentage is positive; missing
		// credits give false.
		return credit != null && (credit.getNumericValue() > 0 || credit.getPercentage() > 0);
	}

	public static boolean hasCreditsOrQuote(Context context) {
		QuoteContextData quoteData = HailoApplication.from(context).getStateManager().getStateData().getQuoteContextData();
		// && binds tighter than ||, so this is true with credits, or with non-null quote data that
		// has an applicable credit id.
		return hasCredits(context) || quoteData != null && quoteData.hasApplicableCreditId();
	}

	public static boolean isServiceTypeSelectable(Context context) {
		HailoApplication app = HailoApplication.from(context);
		OrderStateMachine stateMachine = app.getStateManager();
		// Selectable in state 2, or in state 4 when the flag allows it and the cached error code
		// is 112.
		return stateMachine.isInState(new int[]{2})
				|| (stateMachine.isInState(new int[]{4}) && app.getFeatureFlags().isPmuhAllowed()
				&& app.getCache().getErrorCode() == 112);
	}

	// null-safe equality
	public static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	// returns the default vehicle type for the booking view
	public static String getDefaultServiceType(Context context) {
		HailoApplication app = HailoApplication.from(context);
		FeaturesFlagsManager featureFlags = app.getFeatureFlags();
		Cache cache = app.getCache();
		String defaultServiceType = null;
		// With the home-screen flag on, the cached selection is returned as is, with no checks on
		// drivers or booking.
		if (featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_SERVICE_TYPE_ON_HOME_SCREEN)) {
			defaultServiceType = cache.getSelectedVehicleType();
		} else {
			List<String> serviceTypes = featureFlags.getServiceTypes();
			defaultServiceType = featureFlags.getServiceTypeDisplayName();
			// if the default service type is not in the list of service types, default to the first one in the list
			if (serviceTypes.indexOf(defaultServiceType) < 0) {
				defaultServiceType = serviceTypes.get(0);
			}

			// check if the default service type has any available drivers; if not, use the first one that does
			if (cache.countDriversOfType(defaultServiceType) <= 0) {
				for (String serviceType : serviceTypes) {
					if (cache.countDriversOfType(serviceType) > 0) {
						return serviceType;
					}
				}
			}

			// check whether a booking can be built with this service type
			BookingDetails newBookingDetails = BookingDetails.createFromState(app);
			newBookingDetails.setServiceType(defaultServiceType);
			newBookingDetails.setDestinationAddress((HailoGeocodeAddress) null);
			if (!featureFlags.buildBookingState(newBookingDetails, false, false, false, false, false).isActionable()) {
				// otherwise take the first service type that works
				for (String serviceType : serviceTypes) {
					newBookingDetails.setServiceType(serviceType);
					if (featureFlags.buildBookingState(newBookingDetails, false, false, false, false, false).isActionable()) {
						defaultServiceType = serviceType;
						break;
					}
				}
			}
		}

		return defaultServiceType;
	}

	/**
	 * An edit expiry on the pre-booking wins; otherwise the cutoff is one hour before the trip,
	 * e.g. a timestamp of 7,200,000 ms gives 3600 s.
	 */
	public static long getPrebookTimeSeconds(@NonNull Trip trip, @NonNull PrebookData prebookData) {
		long cutoffTimeSeconds = 0;
		if (prebookData.hasEditExpiry()) {
			cutoffTimeSeconds = prebookData.getEditExpiryTimeSeconds();
		} else {
			long currentTimeMillis = trip.getTimestamp();
			// one hour before the trip
			cutoffTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(currentTimeMillis - 3600000L);
		}
		return cutoffTimeSeconds;
	}
}
