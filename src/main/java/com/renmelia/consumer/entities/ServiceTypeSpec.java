/*
 * Holds per-service-type display resource ids, a wheelchair flag and the available seat counts,
 * and passes them between components as a Parcel. The resource id fields start at -1 until a
 * setter assigns them. Seat counts live in an int array, which is what gets parceled. getSeats
 * builds and caches a List view of that array and setSeats discards the cache, so the two stay in
 * step only through those two methods.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Used to store various usage information per service type.
 */
public class ServiceTypeSpec implements Parcelable {

    /**
     * A static, mutable set of six accepted type names, filled once when the class loads.
     */
    public static final Set<String> validTypes;

    // These are the current service types that we support.
    static {
        validTypes = new HashSet<String>();
        validTypes.add("regular");
        validTypes.add("private");
        validTypes.add("economy");
        validTypes.add("executive");
        validTypes.add("suv");
        validTypes.add("hailoplus");
    }

    public static final Parcelable.Creator<ServiceTypeSpec> CREATOR =
            new Parcelable.Creator<ServiceTypeSpec>() {

                @Override
                public ServiceTypeSpec createFromParcel(Parcel in) {
                    return new ServiceTypeSpec(in);
                }

                @Override
                public ServiceTypeSpec[] newArray(int size) {
                    return new ServiceTypeSpec[size];
                }
            };

    private String typeName;

    /**
     * -1 marks an id not yet assigned; toString and the Parcel carry it unchanged.
     */
    private int selectorLabelResId = -1;

    private int circleCarIconResId = -1;

    private int mapJobSunnyDIconId = -1;

    private int mapNoJobSunnyDIconId = -1;

    private int vehicleIdLabel = -1;

    private int driverIdLabel = -1;

    private boolean wheelchairAccessibilityEnabled;
    /**
     * Defaults to a single 0 entry rather than an empty array, and setSeats restores that default
     * for null or empty input.
     */
    private int[] seats = { 0 };
    /**
     * Lazily built List copy of seats; null means the next getSeats call must rebuild it.
     */
    private List<Integer> seatList = null;

    public ServiceTypeSpec(String typeName) {
        super();
        this.typeName = typeName;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them, starting with the one-element
     * boolean array. seatList is left null, so getSeats rebuilds it from the parceled array.
     */
    public ServiceTypeSpec(Parcel in) {
        // The boolean travels as a one-element array, so element 0 is the flag.
        wheelchairAccessibilityEnabled = in.createBooleanArray()[0];
        typeName = in.readString();
        selectorLabelResId = in.readInt();
        circleCarIconResId = in.readInt();
        mapJobSunnyDIconId = in.readInt();
        mapNoJobSunnyDIconId = in.readInt();
        vehicleIdLabel = in.readInt();
        driverIdLabel = in.readInt();
        seats = in.createIntArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(new boolean[] { this.wheelchairAccessibilityEnabled });
        dest.writeString(typeName);
        dest.writeInt(selectorLabelResId);
        dest.writeInt(circleCarIconResId);
        dest.writeInt(mapJobSunnyDIconId);
        dest.writeInt(mapNoJobSunnyDIconId);
        dest.writeInt(vehicleIdLabel);
        dest.writeInt(driverIdLabel);
        // Seats go last as an int array, so {2, 4} reads back as {2, 4}; the cached list is never
        // written.
        dest.writeIntArray(seats);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getSelectorLabelResId() {
        return selectorLabelResId;
    }

    public void setSelectorLabelResId(int selectorLabelResId) {
        this.selectorLabelResId = selectorLabelResId;
    }

    public void setCircleCarIconResId(int circleCarIconResId) {
        this.circleCarIconResId = circleCarIconResId;
    }

    public int getCircleCarIconResId() {
        return circleCarIconResId;
    }

    public void setMapJobSunnyDIconId(int mapJobSunnyDIconId) {
        this.mapJobSunnyDIconId = mapJobSunnyDIconId;
    }

    public int getMapJobSunnyDIconId() {
        return mapJobSunnyDIconId;
    }

    public void setMapNoJobSunnyDIconId(int mapNoJobSunnyDIconId) {
        this.mapNoJobSunnyDIconId = mapNoJobSunnyDIconId;
    }

    public int getMapNoJobSunnyDIconId() {
        return mapNoJobSunnyDIconId;
    }

    public int getVehicleIdLabel() {
        return vehicleIdLabel;
    }

    public void setVehicleIdLabel(int vehicleIdLabel) {
        this.vehicleIdLabel = vehicleIdLabel;
    }

    public int getDriverIdLabel() {
        return driverIdLabel;
    }

    public void setDriverIdLabel(int driverIdLabel) {
        this.driverIdLabel = driverIdLabel;
    }

    public boolean isWheelchairAccessibilityEnabled() {
        return wheelchairAccessibilityEnabled;
    }

    public void setWheelchairAccessibilityEnabled(boolean wheelchairAccessiblityEnabled) {
        this.wheelchairAccessibilityEnabled = wheelchairAccessiblityEnabled;
    }

    /**
     * Builds the list once from seats, so {4, 6} becomes [4, 6], and returns the same list on
     * later calls. Edits to that list do not update seats, so they do not reach the Parcel.
     */
    public List<Integer> getSeats() {
        if (seatList == null) {
            seatList = new ArrayList<Integer>(seats.length);
            for (int i : seats) {
                seatList.add(i);
            }
        }
        return seatList;
    }

    public void setSeats(List<Integer> seats) {
        // Drops the cached list first so the next getSeats reflects the new array.
        this.seatList = null;
        if (seats == null || seats.isEmpty()) {
            this.seats = new int[] { 0 }; // default to having 0 seats
        }
        else {
            // Copies into a fresh array, so later changes to the caller's list do not affect this
            // object; a null element throws when it is unboxed.
            this.seats = new int[seats.size()];
            for (int i = 0; i < seats.size(); ++i) {
                this.seats[i] = seats.get(i);
            }
        }
    }

    @Override
    public String toString() {
        String output = "";
        output += "isWheelchairAccessibilityEnabled: " + wheelchairAccessibilityEnabled;
        output += " seats: " + Arrays.toString(seats);
        output += " selectorLabelResId: " + selectorLabelResId;
        output += " circleCarIconResId: " + circleCarIconResId;
        output += " mapJobSunnyDIconId: " + mapJobSunnyDIconId;
        output += " mapNoJobSunnyDIconId: " + mapNoJobSunnyDIconId;
        output += " vehicleIdLabel: " + vehicleIdLabel;
        output += " driverIdLabel: " + driverIdLabel;
        return output;
    }

}
