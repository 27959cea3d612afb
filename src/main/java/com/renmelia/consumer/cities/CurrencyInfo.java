package com.renmelia.consumer.cities;

/**
 * A currency's number of subunits (cents, pence...) per whole unit.
 */
public class CurrencyInfo {

    private final double subunitsPerUnit;

    public CurrencyInfo(double subunitsPerUnit) {
        this.subunitsPerUnit = subunitsPerUnit;
    }

    /**
     * 100 for EUR or SGD, 1 for JPY.
     */
    public double getSubunitsPerUnit() {
        return subunitsPerUnit;
    }
}
