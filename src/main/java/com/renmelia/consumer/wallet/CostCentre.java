/*
 * A value type for a cost centre with an id and a display name. It can travel through Parcels,
 * such as an Intent extra, and Gson builds it through the private no-argument constructor.
 * Equality and hashing use only the id, so two centres with the same id but different names are
 * equal.
 */
package com.renmelia.consumer.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.utils.GsonSerializable;

public class CostCentre implements Parcelable, GsonSerializable {

    private String id;
    private String name;

    private CostCentre() { /* for GSON */ }

    public CostCentre(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads in the same order writeToParcel writes: id, then name.
     */
    private CostCentre(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    @Override
    public String toString() {
        // ArrayAdapter shows toString, so this name is the text of each spinner row.
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    public static final Creator<CostCentre> CREATOR = new Creator<CostCentre>() {

        @Override
        public CostCentre createFromParcel(Parcel source) {
            return new CostCentre(source);
        }

        @Override
        public CostCentre[] newArray(int size) {
            return new CostCentre[size];
        }

    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CostCentre costCentre = (CostCentre) o;

        // This object's id must be non-null or this throws; a null id on the other object simply
        // compares unequal.
        return id.equals(costCentre.id);

    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

}
