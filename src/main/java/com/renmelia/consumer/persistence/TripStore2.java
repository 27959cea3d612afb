/*
 * Moves trip records between the app's live order state and the customer store. syncCurrentOrder
 * turns the current OrderDetails into a Trip once the order is cancelled or reaches one of two
 * state codes, then saves it. The update methods patch the cached order at once and then push the
 * change to the store on a background task, starting a trip sync when the store asks for one. The
 * load methods block a worker thread on a CountDownLatch until the store fills a ValueHolder, and
 * chooseNextTrip records the chosen upcoming trip in the pre-book manager.
 */
package com.renmelia.consumer.persistence;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Pair;

import com.renmelia.async.task.BackgroundTask;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.entities.DriverDetails;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.PickupTime;
import com.renmelia.consumer.trips.PreBookedTrip;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class TripStore2 {

    private static final String LOG_TAG = TripStore2.class.getSimpleName();

    private final HailoApplication app;

    public TripStore2(HailoApplication aApplication) {
        app = aApplication;
    }

    /**
     * Does nothing unless there is a current order with a pickup address, the order is cancelled
     * or the state is 8192 or 4096, and the job ID is non-empty, so only those orders are written
     * as trips.
     */
    public void syncCurrentOrder() {
        StateData stateData = app.getStateManager().getStateData();
        OrderDetails orderDetails = stateData.getOrderDetails();
        if (orderDetails != null) {
            DriverDetails driver = orderDetails.getDriverDetails();
            HailoGeocodeAddress pickupAddress = orderDetails.getPickupAddress();

            if (pickupAddress != null && (orderDetails.isCancelled()
                    || stateData.getState() == 8192
                    || stateData.getState() == 4096)) {
                // Get all details required for storing a trip in the DB and save the trip.
                String jobId = orderDetails.getJobId();
                if (!TextUtils.isEmpty(jobId)) {
                    CityConfig cityConfig = CityRegistry.getCityConfig(app);
                    long paymentTimestamp = orderDetails.getPaymentTimestamp();
                    // The cast drops the fraction of the rating, so a rating of 4.7 is stored as 4
                    // stars.
                    int stars = (int) driver.getCustomerRating();
                    // Each optional charge becomes null when the order lacks it, so the stored
                    // trip can tell "absent" from zero; a present fare of 12.5 is stored as
                    // "12.5".
                    String amount = orderDetails.hasFareAmount() ? Double.toString(orderDetails.getFareAmount()) : null;
                    String tipAmount = orderDetails.hasTipAmount() ? Double.toString(orderDetails.getTipAmount()) : null;
                    String creditAmount = orderDetails.hasCreditAmount() ? Double.toString(orderDetails.getCreditAmount()) : null;
                    String hailoFee = orderDetails.hasHailoFee() ? Double.toString(orderDetails.getHailoFee()) : null;
                    String fleetFee = orderDetails.hasFleetFee() ? Double.toString(orderDetails.getFleetFee()) : null;
                    String total = Double.toString(orderDetails.getTotal());
                    String paymentType = orderDetails.getPaymentType().getTypeName();
                    String driverName = null;
                    String driverPhone = null;
                    Trip.RideType type = orderDetails.getRideType();

                    String dest = null;
                    // A cancelled trip keeps only the cancellation side of the money: total
                    // becomes the cancellation charge, other amounts are cleared, and driver name,
                    // phone and destination stay null.
                    if (orderDetails.isCancelled()) {
                        // The cancellation charge is stored as 0 while any of these states is active.
                        double cancellationCharge = orderDetails.getCancellationCharge();
                        // While the state manager is in state 1024, 2048 or 4096, a charge of 3.5
                        // is replaced by 0 and total becomes "0.0".
                        if (app.getStateManager().isInState(1024, 2048, 4096)) {
                            cancellationCharge = 0d;
                        }
                        // With no cancellation charge on the order, total is null rather than
                        // "0.0".
                        total = orderDetails.hasCancellationCharge() ? String.valueOf(cancellationCharge) : null;
                        // The fee is "0" only when pricing has charges with a non-zero booking
                        // charge, otherwise null.
                        hailoFee = app.getPricingManager().getCharges() != null
                                && app.getPricingManager().getCharges().getBookingCharge() != 0 ? "0" : null;
                        amount = tipAmount = creditAmount = null;
                    } else {
                        driverName = driver.getDriverName();
                        driverPhone = driver.getDriverPhone();

                        // The destination text is filled only when a dropoff address is known,
                        // using the primary line of its formatted text.
                        if (orderDetails.getDropoffAddress() != null) {
                            ViewUtils.AddressText addressText = new ViewUtils.AddressText(orderDetails.getDropoffAddress(),
                                    ViewUtils.AddressText.AddressKind.DESTINATION, cityConfig, true, true);
                            dest = addressText.getPrimaryText();
                        }
                    }
                    // Cancelled orders are stored with status 1, all others with 0.
                    int status = orderDetails.isCancelled() ? 1 : 0;

                    String passengerName = orderDetails.getNote();
                    String reference = orderDetails.getReference();

                    ViewUtils.AddressText pickupAddressText = new ViewUtils.AddressText(pickupAddress,
                            ViewUtils.AddressText.AddressKind.PICKUP, cityConfig, false, true);

                    // The account ID comes from settings, the job ID fills two constructor slots,
                    // and the city code and localized name come from the current city config.
                    Trip trip = new Trip(app.getSettings().getAccountIdOrDefault(), stars, paymentTimestamp, type,
                            jobId, jobId, pickupAddressText.getPrimaryText(), pickupAddressText.getSecondaryText(), dest, null,
                            passengerName, reference,
                            CityRegistry.getCityConfig(app).getCityCode(), CityRegistry.getCityConfig(app).getLocalizedName(),
                            amount, tipAmount, creditAmount, hailoFee, fleetFee, total, paymentType,
                            driverName, driverPhone, status, 0,
                            orderDetails.isOrganizationTrip(), orderDetails.getOrganizationName(),
                            orderDetails.isPayWithHailo(), orderDetails.getCostCentreId());
                    // Pickup coordinates, allocated service type and pre-book flag are set on the
                    // built trip, apart from the constructor arguments.
                    trip.setPickupLat(pickupAddress.getLatitude());
                    trip.setPickupLng(pickupAddress.getLongitude());
                    trip.setServiceType(orderDetails.getAllocatedServiceType());
                    trip.setPrebook(orderDetails.isPrebook());

                    // The save does not wait for the store to finish.
                    saveTrips(trip);
                }
            }
        }
    }

    /**
     * An empty job ID is logged and nothing else happens. Otherwise the cached order is updated on
     * the calling thread, so readers of the cache see the new note, reference and cost centre
     * before the store write completes.
     */
    public void updateJobNote(final String jobId, final String jobSign, final String userId,
                              final String passengerName, final String reference, final String costCentreId) {
        if (TextUtils.isEmpty(jobId)) {
            FileLogger.logError(LOG_TAG, "Job ID = " + jobId + " when updating job note!");
        } else {
            OrderDetails orderDetails = app.getOrderDetailsCache().get(jobId);
            if (orderDetails != null) {
                orderDetails.setReference(reference);
                orderDetails.setNote(passengerName);
                orderDetails.setCostCentreId(costCentreId);
                app.getOrderDetailsCache().put(orderDetails);
            }

            // The task waits on the latch until the store counts it down, then starts a trip sync
            // only if the store set syncRequired to true.
            new BackgroundTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    CountDownLatch countDownLatch = new CountDownLatch(1);
                    ValueHolder<Boolean> syncRequired = new ValueHolder<Boolean>();
                    app.getCustomerStore().updateNote(app.getSettings().getAccountIdOrDefault(), userId, jobId, jobSign,
                            passengerName, reference, costCentreId, countDownLatch, syncRequired);

                    try {
                        // If interrupted, the error is logged and syncRequired is still checked;
                        // if the store never set it, no sync starts.
                        countDownLatch.await();
                    } catch (InterruptedException e) {
                        FileLogger.logError(LOG_TAG, "Thread interrupted when Trip updating note!");
                    }
                    if (syncRequired.value != null && syncRequired.value.booleanValue()) {
                        app.startTripSync();
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * jobId must not be null because it is dereferenced, and rideType must not be null because its
     * ID is read in the task. The live current order is changed only when its job ID matches, and
     * the cached copy is changed and put back whenever present.
     */
    public void updateRideType(final String jobId, final String jobSign, final String userId, final Trip.RideType rideType) {
        StateData stateData = app.getStateManager().getStateData();
        OrderDetails orderDetails = stateData.getOrderDetails();
        if (orderDetails != null && jobId.equals(orderDetails.getJobId())) {
            orderDetails.setRideType(rideType);
        }

        orderDetails = app.getOrderDetailsCache().get(jobId);
        if (orderDetails != null) {
            orderDetails.setRideType(rideType);
            app.getOrderDetailsCache().put(orderDetails);
        }

        // Same wait-then-maybe-sync flow as the note update, but sends the ride type's ID to the
        // store.
        new BackgroundTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                CountDownLatch countDownLatch = new CountDownLatch(1);
                ValueHolder<Boolean> syncRequired = new ValueHolder<Boolean>();
                app.getCustomerStore().updateRideType(app.getSettings().getAccountIdOrDefault(), userId, jobId, jobSign,
                        rideType.getId(), countDownLatch, syncRequired);

                try {
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    FileLogger.logError(LOG_TAG, "Thread interrupted when Trip updating type!");
                }
                if (syncRequired.value != null && syncRequired.value.booleanValue()) {
                    app.startTripSync();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Each trip is saved with no latch or result holder, so the call returns without waiting for
     * the writes.
     */
    public void saveTrips(Trip... trips) {
        for (Trip trip : trips) {
            app.getCustomerStore().saveTrip(trip, null, null);
        }
    }

    /**
     * Removals are issued per ID and, like saves, are not waited on.
     */
    public void removeTripsById(String... ids) {
        for (String id : ids) {
            app.getCustomerStore().removeTrip(id, null, null);
        }
    }

    public void cancelTrip(Trip trip) {
        trip.setStatus(0);
        app.getCustomerStore().saveTrip(trip, null, null);
    }

    /**
     * Builds the pre-booked record and its matching Trip, saves the trip through the app's trip
     * store, and returns both.
     */
    public Pair<PreBookedTrip, Trip> createPreBookedTrip(@NonNull String userId, @NonNull CityConfig cityConfig,
                                                         @NonNull String bookingNumber,
                                                         @NonNull StateData.PaymentType paymentType, @Nullable Card card,
                                                         @NonNull HailoGeocodeAddress pickupAddress,
                                                         @Nullable HailoGeocodeAddress destinationAddress,
                                                         @NonNull PickupTime pickupTime,
                                                         @NonNull String rideType,
                                                         @Nullable String costCentreId,
                                                         @Nullable String passengerName,
                                                         @Nullable String memberId,
                                                         @Nullable String flightNumber,
                                                         double cancellationFeeCents) {
        // The organisation name comes from the card when a card is given, otherwise it is null.
        String business = card != null ? card.getOrganizationName() : null;
        // The cancellation fee is divided by the city scale, so 250 with a scale of 100 becomes
        // 2.5.
        PreBookedTrip preBooked = new PreBookedTrip(
                bookingNumber,
                pickupAddress, destinationAddress,
                pickupTime.getTimeMillis(),
                cancellationFeeCents / cityConfig.getScale(),
                rideType,
                cityConfig.getCityCode(),
                paymentType.getTypeName(),
                business,
                costCentreId,
                passengerName, memberId, flightNumber);

        // The trip is flagged as business only when a card is given and it is a business card.
        Trip trip = Trip.fromPreBooked(
                userId,
                cityConfig,
                preBooked,
                card != null && card.isBusinessCard());
        app.getTripStore().saveTrips(trip);
        return new Pair<PreBookedTrip, Trip>(preBooked, trip);
    }

    /**
     * @return list of upcoming trips
     */
    public List<Trip> loadUpcomingTrips(String userId) {
        // The call blocks on a latch, so the main thread is refused outright.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This call cannot be made on UI thread.");
        }

        final CountDownLatch countDownLatch = new CountDownLatch(1);
        ValueHolder<List<Trip>> result = new ValueHolder<List<Trip>>();
        app.getCustomerStore().getUpcomingTrips(userId, countDownLatch, result);
        try {
            // If interrupted, an empty list is returned instead of a partly filled result.
            countDownLatch.await();
        } catch (InterruptedException e) {
            FileLogger.logWarnException(LOG_TAG, "loading upcoming trips from DB - interrupted!", e);
            return Collections.emptyList();
        }

        return result.value;
    }

    /**
     * @param orderNumber order number
     * @return trip or null if not found or the call interrupted
     */
    @WorkerThread
    public Trip loadTrip(String orderNumber) {
        // Refuses the main thread for the same blocking reason as loadUpcomingTrips.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This call cannot be made on UI thread.");
        }

        final CountDownLatch countDownLatch = new CountDownLatch(1);
        ValueHolder<Trip> result = new ValueHolder<>();
        app.getCustomerStore().getTrip(orderNumber, countDownLatch, result);
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            FileLogger.logWarnException(LOG_TAG, "loading trip from DB - interrupted!", e);
            return null;
        }

        if (result.value != null) {
            return result.value;
        }
        return null;
    }

    /**
     * Load only upcoming preBooked trips.
     *
     * @return The next trip if any or null
     */
    public Trip getNextTrip(String userId) {
        // Runs loadUpcomingTrips, so it throws if called on the main thread.
        return chooseNextTrip(loadUpcomingTrips(userId));
    }

    /**
     * Marks the first trip that is not expired as the active trip, or clears the active trip if there is none.
     *
     * @param trips preBooked trips
     * @return The imminent preBooked trip or null
     */
    public Trip chooseNextTrip(List<Trip> trips) {
        // Picks the first non-expired trip in list order, so the result depends on the order the
        // store returned. An empty list, or one where every trip is expired, clears the pre-book
        // manager.
        for (Trip nextupUpcomingTrip : trips) {
            if (!nextupUpcomingTrip.isExpired()) {
                app.getPreBookManager().setCurrentTrip(nextupUpcomingTrip);
                return nextupUpcomingTrip;
            }
        }
        app.getPreBookManager().clear();
        return null;
    }

    /**
     * Runs loadTrip inside a background task, which passes its main-thread check, and hands the
     * loaded trip, or null, back as the task result.
     */
    public static class TripLoaderTask extends BackgroundTask<Void, Void, Trip> {

        private String tripId;
        private HailoApplication application;

        public TripLoaderTask(HailoApplication application, String id) {
            tripId = id;
            this.application = application;
        }

        @Override
        protected Trip doInBackground(Void... arg0) {
            return application.getTripStore().loadTrip(tripId);
        }
    }
}
