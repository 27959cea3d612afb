package com.renmelia.consumer.persistence;

/**
 * Base type for place entries. Subclasses supply coordinates, id, marker icon and refinement.
 */
public abstract class PlaceItem {

    public abstract double getLatitude();

    public abstract double getLongitude();

    public abstract String getRefinement();
    
    public abstract String getId();

    public abstract int getMarkerIcon();
}
