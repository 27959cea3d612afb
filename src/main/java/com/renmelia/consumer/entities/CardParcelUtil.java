/*
 * Flattens a card's strings, boolean flags, optional cost-centre list and default cost centre into
 * a Parcel, then rebuilds them in the same order. The reader depends entirely on position: adding,
 * removing or reordering a field in one method without the same change in the other shifts every
 * later value. Booleans travel as single bytes, 1 for true and 0 for false.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;

import com.renmelia.consumer.wallet.CostCentre;

import java.util.ArrayList;

public class CardParcelUtil {

    public static void writeToParcel(Card target, Parcel dest, int flags) {
        dest.writeString(target.id);
        dest.writeString(target.type);
        dest.writeString(target.lastfour);
        dest.writeString(target.customer);
        dest.writeString(target.name);
        dest.writeString(target.organizationId);
        dest.writeString(target.organizationName);
        dest.writeString(target.organizationType);
        dest.writeByte((byte)(target.authorised ? 1 : 0));
        dest.writeByte((byte)(target.defaultcard ? 1 : 0));
        // The cost-centre list gets a presence byte, so a null list reads back as null and an
        // empty list reads back as an empty ArrayList.
        dest.writeByte((byte)(target.organizationCostCentres != null ? 1 : 0));
        if (target.organizationCostCentres != null) {
            dest.writeList(target.organizationCostCentres); 
        }
        // writeParcelable records the object's class itself, so a null default cost centre is
        // written and read back as null without a separate flag.
        dest.writeParcelable(target.defaultCostCentre, flags);
        dest.writeByte((byte)(target.organizationCostCentreMandatory ? 1 : 0));
        dest.writeByte((byte)(target.organizationReferenceMandatory ? 1 : 0));
        dest.writeByte((byte)(target.personal ? 1 : 0));
        dest.writeByte((byte)(target.devoluiva ? 1 : 0));
        dest.writeString(target.email);

    }

    public static void readFromParcel(Card target, Parcel in) {
        target.id = in.readString();
        target.type = in.readString();
        target.lastfour = in.readString();
        target.customer = in.readString();
        target.name = in.readString();
        target.organizationId = in.readString();
        target.organizationName = in.readString();
        target.organizationType = in.readString();
        // Any byte other than 1 reads as false.
        target.authorised = in.readByte() == 1;
        target.defaultcard = in.readByte() == 1;
        if (in.readByte() == 1) {
            ArrayList<CostCentre> organizationCostCentres = new ArrayList<CostCentre>();
            in.readList(organizationCostCentres, CostCentre.class.getClassLoader());
            target.organizationCostCentres = organizationCostCentres;
        } else {
            target.organizationCostCentres = null;
        }
        target.defaultCostCentre = in.readParcelable(CostCentre.class.getClassLoader());
        target.organizationCostCentreMandatory = in.readByte() == 1;
        target.organizationReferenceMandatory = in.readByte() == 1;
        target.personal = in.readByte() == 1;
        target.devoluiva = in.readByte() == 1;
        target.email = in.readString();
    }

}
