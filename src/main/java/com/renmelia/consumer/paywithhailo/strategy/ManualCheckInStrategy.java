/*
 * Reads each check-in field from its own key in the args: merchant details, charging policy,
 * merchant type and merchant extras. isValid reuses the two getters and needs the details with a
 * name and the policy with a policy id.
 */
package com.renmelia.consumer.paywithhailo.strategy;

import android.os.Bundle;

import com.renmelia.consumer.entities.Checkin;

public class ManualCheckInStrategy extends CheckInStrategy {

    public ManualCheckInStrategy(Bundle args) {
        super(args);
    }

    @Override
    public boolean isValid() {
        Checkin.PersonalDetails personalDetails = getPersonalDetails();
        Checkin.ChargingPolicy chargingPolicy = getChargingPolicy();
        return personalDetails != null
                && personalDetails.getName() != null
                && chargingPolicy != null
                && chargingPolicy.getPolicyId() != null;
    }

    @Override
    public Checkin.ChargingPolicy getChargingPolicy() {
        return getArgs().getParcelable("extra_charging_policy");
    }

    @Override
    public Checkin.PersonalDetails getPersonalDetails() {
        return getArgs().getParcelable("extra_merchant_details");
    }

    @Override
    public int getMerchantType() {
        // A Bundle without this key gives 1, the same fallback the iBeacon strategy uses.
        return getArgs().getInt("extra_merchant_type", 1);
    }

    @Override
    public Bundle getMerchantExtras() {
        Bundle extras = getArgs().getBundle("extra_merchant_extras");
        // A missing or null extras Bundle gives the shared empty Bundle instead of null.
        return extras == null ? emptyBundle : extras;
    }
}
