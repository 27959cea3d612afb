package com.renmelia.consumer.utils;

import com.renmelia.consumer.persistence.CustomerPreferences;

/**
 * util class to check when something has expired
 * 
 */
public class ExpiryChecker {

	public static boolean isExpired(final CustomerPreferences preferences) {
		long now = System.currentTimeMillis();
		long endOfReminder = preferences.getRatingReminder();
		// -1 means no reminder is set. Otherwise the value is expired only strictly after that
		// epoch-millis time.
		return (endOfReminder != -1 && (now > endOfReminder));
	}
}
