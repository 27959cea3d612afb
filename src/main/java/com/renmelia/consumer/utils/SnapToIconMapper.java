/*
 * Maps a snap-to point's type to pickup drawables, with one table for the map pickup icon and
 * another for the marker; -1 means no icon applies.
 */
package com.renmelia.consumer.utils;

import com.renmelia.consumer.R;
import com.renmelia.consumer.entities.SnapTo;

import java.util.EnumMap;
import java.util.Map;

public class SnapToIconMapper {

    /**
     * Only the three listed types have entries; the containsKey checks below guard against
     * unboxing a missing value.
     */
    private static final Map<SnapTo.Type, Integer> mapIcons =
            new EnumMap<SnapTo.Type, Integer>(SnapTo.Type.class);
    private static final Map<SnapTo.Type, Integer> markerIcons;

    static {
        mapIcons.put(SnapTo.Type.GENERIC, R.drawable.map_pickup_generic);
        mapIcons.put(SnapTo.Type.AIRPORT, R.drawable.map_pickup_airport);
        mapIcons.put(SnapTo.Type.TRAINSTATION, R.drawable.map_pickup_station);
        markerIcons = new EnumMap<SnapTo.Type, Integer>(SnapTo.Type.class);
        markerIcons.put(SnapTo.Type.GENERIC, R.drawable.ic_pickup_generic);
        markerIcons.put(SnapTo.Type.AIRPORT, R.drawable.ic_pickup_airport);
        markerIcons.put(SnapTo.Type.TRAINSTATION, R.drawable.ic_pickup_train_station);

    }

    /**
     * isSnapped takes precedence and returns the snapped icon even for a null snapTo; otherwise a
     * mapped type gives its map icon, and a null snapTo or an unmapped type gives -1.
     */
    public static int getPickupIcon(SnapTo snapTo, boolean isSnapped) {
        return (isSnapped || (snapTo != null && mapIcons.containsKey(snapTo.getType()))) 
        		?  (isSnapped ? R.drawable.map_pickup_snapped : mapIcons.get(snapTo.getType()))
        		: -1;
    }

    public static int getPickupMarker(SnapTo snapTo) {
        // Same -1 rule as the map icon, without a snapped case.
        return (snapTo != null && markerIcons.containsKey(snapTo.getType())) ? markerIcons
                .get(snapTo.getType()) : -1;
    }
    
}
