/*
 * Marks the trip as prebooked only when the order's job origin is PREBOOK, then has the trip
 * update itself from the same order.
 */
package com.renmelia.consumer.trips.populators;

import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.trips.Trip;

public class PrebookTripPopulator implements TripPopulator {

    @Override
    public void populate(Trip trip, OrderDetails orderDetails) {
        trip.setPrebook(orderDetails.getJobOrigin() == OrderDetails.JobOrigin.PREBOOK);
        trip.updateFromOrderDetails(orderDetails);
    }
}
