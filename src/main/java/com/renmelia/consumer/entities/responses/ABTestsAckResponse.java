/*
 * Holds a list of variant strings and carries it across Android parcels. writeToParcel writes it
 * as a string list and the Parcel constructor rebuilds it with createStringArrayList, so both
 * sides must keep this single-field layout.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ABTestsAckResponse implements Parcelable {
	
	private List<String> variants;
	
	public ABTestsAckResponse(List<String> variants) {
		this.variants = variants;
	}

	private ABTestsAckResponse(Parcel in) {
		// Reads back exactly the one list written by writeToParcel, and a list written as null
		// comes back as null.
		variants = in.createStringArrayList();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(variants);
	}
	
	public static final Parcelable.Creator<ABTestsAckResponse> CREATOR = new Parcelable.Creator<ABTestsAckResponse>() {
		
		@Override
		public ABTestsAckResponse createFromParcel(Parcel in) {
			return new ABTestsAckResponse(in);
		}

		@Override
		public ABTestsAckResponse[] newArray(int size) {
			return new ABTestsAckResponse[size];
		}
	};
	
	public List<String> getVariants() {
		return variants;
	}
}
