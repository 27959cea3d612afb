/*
 * Contract for steps that copy fields from an order's details onto a trip.
 */
package com.renmelia.consumer.trips.populators;

import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.trips.Trip;

public interface TripPopulator {

    public void populate(Trip trip, OrderDetails orderDetails);

}
