/*
 * Applies each registered populator to the same trip and order in the order they were added, so a
 * later populator overwrites any field an earlier one also sets.
 */
package com.renmelia.consumer.trips.populators;

import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.trips.Trip;

import java.util.ArrayList;
import java.util.List;

public class CompositeTripPopulator implements TripPopulator {

    private List<TripPopulator> populators = new ArrayList<>();

    @Override
    public void populate(Trip trip, OrderDetails orderDetails) {
        for (TripPopulator populator : populators) {
            populator.populate(trip, orderDetails);
        }
    }

    public void addPopulator(TripPopulator populator) {
        populators.add(populator);
    }

    /**
     * False until addPopulator has been called at least once.
     */
    public boolean hasPopulators() {
        return !populators.isEmpty();

    }

}
