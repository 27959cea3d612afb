/*
 * Takes all check-in data from a single LookupDriverByIBeaconResponse parcelable stored in the
 * args under "extra_lookup_response". Each accessor reads it from the Bundle again and falls back
 * when it is absent: null for details and charging policy, 1 for merchant type and the shared
 * empty Bundle for extras. isValid requires the response, its details with a name and its charging
 * policy with a policy id.
 */
package com.renmelia.consumer.paywithhailo.strategy;

import android.os.Bundle;

import com.renmelia.consumer.entities.Checkin;
import com.renmelia.consumer.entities.responses.LookupDriverByIBeaconResponse;

public class IBeaconCheckInStrategy extends CheckInStrategy {

    public IBeaconCheckInStrategy(Bundle args) {
        super(args);
    }

    @Override
    public boolean isValid() {
        LookupDriverByIBeaconResponse lookupResponse = getArgs()
                .getParcelable("extra_lookup_response");
        // The checks short-circuit from left to right, so each getter is called only once the
        // object before it is known to be non-null.
        return lookupResponse != null
                && lookupResponse.getDetails() != null
                && lookupResponse.getDetails().getName() != null
                && lookupResponse.getChargingPolicy() != null
                && lookupResponse.getChargingPolicy().getPolicyId() != null;
    }

    @Override
    public Checkin.ChargingPolicy getChargingPolicy() {
        LookupDriverByIBeaconResponse lookupResponse = getArgs()
                .getParcelable("extra_lookup_response");
        return lookupResponse == null ? null : lookupResponse.getChargingPolicy();
    }

    @Override
    public Checkin.PersonalDetails getPersonalDetails() {
        LookupDriverByIBeaconResponse lookupResponse = getArgs()
                .getParcelable("extra_lookup_response");
        return lookupResponse == null ? null : lookupResponse.getDetails();
    }

    @Override
    public int getMerchantType() {
        LookupDriverByIBeaconResponse lookupResponse = getArgs()
                .getParcelable("extra_lookup_response");
        // The fallback of 1 matches the default that ManualCheckInStrategy uses when its merchant
        // type key is missing.
        return lookupResponse == null ? 1 : lookupResponse.getType();
    }

    @Override
    public Bundle getMerchantExtras() {
        LookupDriverByIBeaconResponse lookupResponse = getArgs()
                .getParcelable("extra_lookup_response");
        Bundle extras = lookupResponse == null ? null : lookupResponse.getExtras();
        // A missing response or a response without extras both give the shared empty Bundle, so
        // callers never get null.
        return extras == null ? emptyBundle : extras;
    }
}
