/*
 * Base for the check-in variants: it holds the argument Bundle and declares the accessors that
 * subclasses read from it for merchant details, charging policy, merchant type and extras.
 */
package com.renmelia.consumer.paywithhailo.strategy;

import android.os.Bundle;

import com.renmelia.consumer.entities.Checkin;

public abstract class CheckInStrategy {

    /**
     * One instance is shared by every strategy and returned when no merchant extras exist, so a
     * change to it is seen by every caller.
     */
    protected final static Bundle emptyBundle = new Bundle();

    protected final Bundle args;

    protected CheckInStrategy(Bundle args) {
        this.args = args;
    }

    public Bundle getArgs() {
        return args;
    }

    public abstract boolean isValid();

    public abstract Checkin.ChargingPolicy getChargingPolicy();

    public abstract Checkin.PersonalDetails getPersonalDetails();

    public abstract int getMerchantType();

    public abstract Bundle getMerchantExtras();
}
