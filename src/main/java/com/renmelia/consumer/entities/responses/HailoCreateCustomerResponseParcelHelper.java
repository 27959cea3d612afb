/*
 * Writes the fields of a HailoCreateCustomerResponse to a Parcel and reads them back;
 * readFromParcel must consume the values in exactly the order writeToParcel wrote them.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;

import com.renmelia.consumer.entities.Card;

import java.util.ArrayList;

public class HailoCreateCustomerResponseParcelHelper {

    public static void writeToParcel(HailoCreateCustomerResponse data, Parcel dest, int flags) {
        dest.writeString(data.id);
        dest.writeString(data.email);
        dest.writeString(data.phone);
        dest.writeString(data.firstName);
        dest.writeLong(data.created);
        dest.writeString(data.apiToken);

        // A presence byte comes before the card list, so readFromParcel can restore null
        // separately from an empty list.
        dest.writeByte((byte) (data.cards != null ? 1 : 0));
        if (data.cards != null) {
            dest.writeList(data.cards);
        }

        dest.writeString(data.origin);
    }

    public static void readFromParcel(HailoCreateCustomerResponse data, Parcel in) {
        data.id = in.readString();
        data.email = in.readString();
        data.phone = in.readString();
        data.firstName = in.readString();
        data.created = in.readLong();
        data.apiToken = in.readString();

        boolean hasCards = in.readByte() == 1;
        if (hasCards) {
            data.cards = new ArrayList<Card>();
            // The Card class loader is passed so that the list elements can be unparcelled.
            in.readList(data.cards, Card.class.getClassLoader());
        } else {
            data.cards = null;
        }

        data.origin = in.readString();
    }

}
