package com.renmelia.consumer.analytics;

import android.os.Bundle;

import com.facebook.AppEventsConstants;
import com.facebook.AppEventsLogger;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.persistence.CustomerPreferences;

/**
 * Submits events to Facebook Analytics.
 */
public final class FacebookEventLogger {

	private AppEventsLogger logger;

	private HailoApplication application;
	private CustomerPreferences store;

	/**
	 * Instantiate the Event Logger using the default configuration.
	 * 
	 * @param application
	 *            The application context against which the logging Sdk will be
	 *            instantiated
	 * @param store
	 *            The customer preferences attached to the application
	 */
	public FacebookEventLogger(HailoApplication application, CustomerPreferences store) {
		this.application = application;
		this.store = store;

		// Any failure while creating the SDK logger leaves logger null, and every public method
		// then does nothing instead of throwing.
		try {
			logger = AppEventsLogger.newLogger(application, "YOUR_FACEBOOK_APP_ID");
		} catch (Throwable t) {
			// Looks like we couldn't create the logger. Not the end of the
			// world, we will just do a no-op.
		}
	}

	/**
	 * Log an event against Facebook Analytics.
	 * 
	 * @param event
	 *            The event to log
	 */
	public void logEvent(String event) {
		if (logger != null) {
			logger.logEvent(event);
		}
	}

	/**
	 * Log a journey completed event against Facebook Analytics.
	 * 
	 * @param isFirst
	 *            Whether this is the first journey completed
	 * @param params
	 *            The parameters to include
	 */
	public void logJourneyCompleted(boolean isFirst, Bundle params) {
		// The same params bundle goes out for both cases; only the event name says whether this
		// was the first completed journey.
		if (logger != null) {
			String event;

			if (isFirst) {
				event = "CompletedFirstJourney";
			} else {
				event = "CompletedRepeatJourney";
			}

			logger.logEvent(event, params);
		}
	}

	/**
	 * Log a purchase against Facebook Analytics
	 * 
	 * @param order
	 *            The OrderDetails of the purchase
	 */
	public void logPurchase(OrderDetails order) {
		// A null order, or a logger that was never created, sends nothing.
		if (order != null && logger != null) {
			// Generic purchase
			Bundle params = new Bundle();
			// The currency comes from the current city, not from the order, so it assumes the
			// purchase happened in the city that is current now.
			params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY,
					CityRegistry.getCurrentCity(application).getCurrencyCode());
			logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, order.getTotal(), params);
		}
	}

}
