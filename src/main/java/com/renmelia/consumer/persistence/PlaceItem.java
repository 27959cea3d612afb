package com.renmelia.consumer.persistence;

/**
 * Base type for place entries. Subclasses supply coordinates, label and priority.
 */
public abstract class PlaceItem {

    public abstract double getLatitude();

    public abstract double getLongitude();

    public abstract String getDisplayName();
    
    public abstract String getLabel();

    public abstract int getPriority();
}
