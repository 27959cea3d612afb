/*
 * Copies a TextSpec's text string and its four int fields (text resource, style, size resource,
 * colour resource) into a Parcel and back, one value at a time in a fixed sequence.
 */
package com.renmelia.consumer.dialogs;

import android.os.Parcel;

/**
 * Writes and reads the fields of a {@link GenericDialogFragment.TextSpec}; reading follows the
 * write order.
 */
class TextSpecParceler {

    static void writeToParcel(GenericDialogFragment.TextSpec textSpec, Parcel parcel, int flags) {
        parcel.writeString(textSpec.text);
        parcel.writeInt(textSpec.textRes);
        parcel.writeInt(textSpec.style);
        parcel.writeInt(textSpec.textSizeRes);
        parcel.writeInt(textSpec.textColorRes);
    }

    /**
     * Fills an existing TextSpec, replacing all five of its fields.
     */
    static void readFromParcel(GenericDialogFragment.TextSpec textSpec, Parcel in) {
        textSpec.text = in.readString();
        textSpec.textRes = in.readInt();
        textSpec.style = in.readInt();
        textSpec.textSizeRes = in.readInt();
        textSpec.textColorRes = in.readInt();
    }
}
