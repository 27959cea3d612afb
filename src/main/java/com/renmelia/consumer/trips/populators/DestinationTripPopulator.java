/*
 * Copies drop-off details from an order onto a trip: the destination's primary display text and
 * its coordinates when a drop-off address exists, and the allocated service type and driver rating
 * in every case.
 */
package com.renmelia.consumer.trips.populators;

import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.entities.HailoGeocodeAddress;

public class DestinationTripPopulator implements TripPopulator {

    @Override
    public void populate(Trip trip, OrderDetails orderDetails) {
        HailoGeocodeAddress dropoffAddress = orderDetails.getDropoffAddress();
        if (dropoffAddress != null) {
            ViewUtils.AddressText dropoff = new ViewUtils.AddressText(dropoffAddress, ViewUtils.AddressText.AddressKind.DESTINATION, orderDetails.getCity(), true, true);
            trip.setDestination1(dropoff.getPrimaryText());
            trip.setDestinationLat(dropoffAddress.getLatitude());
            trip.setDestinationLng(dropoffAddress.getLongitude());
        }
        trip.setServiceType(orderDetails.getAllocatedServiceType());
        // The cast to int truncates a fractional rating, so a rating of 4.8 is stored as 4.
        trip.setRating((int) orderDetails.getDriverDetails().getDriverRating());
    }
}
