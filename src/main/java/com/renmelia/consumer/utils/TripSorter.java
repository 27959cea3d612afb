/*
 * Sorts trips and booking summaries in place by their local time in each one's city, not by raw
 * epoch time. Both comparators add the city's time-zone offset, looked up through CityRegistry
 * with the device zone as fallback. They then flip the sign for any direction other than 0. It
 * also maps trips to their reference strings.
 */
package com.renmelia.consumer.utils;

import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.entities.TripSummaryList.TripSummary;
import com.renmelia.consumer.trips.Trip;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class TripSorter {

	public static void sortTrips(
			List<Trip> trips,
			final int sortDirection) {
		Collections.sort(
			trips, 
			new Comparator() {
				@Override
				public int compare(Object T1, Object T2) {
					return compareLocalTimes((Trip) T1, (Trip) T2);
				}
				
				int compareLocalTimes(Trip trip1, Trip trip2) {
					TimeZone timeZone1 = timeZoneOf(trip1);
					TimeZone timeZone2 = timeZoneOf(trip2);
					
					// The offset is taken at the trip's own instant so daylight saving applies;
					// e.g. 12:00 UTC in a UTC+1 city becomes 13:00 and sorts after 12:30 UTC in a
					// UTC+0 city.
					long localTimestamp1 = trip1.getTimestamp() + timeZone1.getOffset(trip1.getTimestamp());
					long localTimestamp2 = trip2.getTimestamp() + timeZone2.getOffset(trip2.getTimestamp());
					
					long sign = localTimestamp1 - localTimestamp2;

					// 0 keeps ascending order, anything else reverses it
					switch (sortDirection) {
					case 0:
						break;
					default:
						sign = -sign;
					}
					
					// The long difference is clamped rather than cast, because a gap over about
					// 24.8 days would overflow int and could flip the sign; a difference of
					// 3,000,000,000 ms becomes Integer.MAX_VALUE.
					return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, sign));
					
				}
			});
	}

	public static void sortBookings(
			List<TripSummary> bookings,
			final int sortDirection) {
		Collections.sort(
			bookings, 
			new Comparator() {
				@Override
				public int compare(Object T1, Object T2) {
					return compareLocalTimes((TripSummary) T1, (TripSummary) T2);
				}
				
				// Same local-time rule as for trips, but reading getTimestampMillis.
				int compareLocalTimes(TripSummary trip1, TripSummary trip2) {
					TimeZone timeZone1 = timeZoneOf(trip1);
					TimeZone timeZone2 = timeZoneOf(trip2);
					
					long localTimestamp1 = trip1.getTimestampMillis() + timeZone1.getOffset(trip1.getTimestampMillis());
					long localTimestamp2 = trip2.getTimestampMillis() + timeZone2.getOffset(trip2.getTimestampMillis());
					
					long sign = localTimestamp1 - localTimestamp2;

					// 0 keeps ascending order, anything else reverses it
					switch (sortDirection) {
					case 0:
						break;
					default:
						sign = -sign;
					}
					
					return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, sign));
					
				}
			});
	}

	public static TimeZone timeZoneOf(Trip trip) {
		TimeZone timezone = null;
		
		if (trip != null) {
			CityConfig config = CityRegistry.getCityConfig(trip.getCity());
			
			if (config != null)
				timezone = config.getTimeZone();			
		}
		
		// Falls back to the device default zone when the trip is null, its city has no registered
		// config, or the config gives no zone.
		return timezone == null ? TimeZone.getDefault() : timezone;
	}
	
	public static TimeZone timeZoneOf(TripSummary booking) {
		TimeZone timezone = null;
		
		if (booking != null) {
			CityConfig config = CityRegistry.getCityConfig(booking.getCity());
			
			if (config != null)
				timezone = config.getTimeZone();			
		}
		
		return timezone == null ? TimeZone.getDefault() : timezone;
	}
	
	/**
	 * Converts trips into a <code>String[]</code> of trip ids
	 */
	public static String[] tripIds(List<Trip> trips) {
		String tripIds[] = new String[trips.size()];
		
		// Entries follow list order, so a sorted list yields ids in that same sorted order.
		for (int i = 0; i < trips.size(); ++i)
			tripIds[i] = trips.get(i).getReference();
		
		return tripIds;
	}
	
}
