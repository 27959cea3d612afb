/*
 * Wraps one string and moves it through Android parcels. writeToParcel and the Parcel constructor
 * each handle only that string, so adding a field means changing both, in the same order.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

public class ABTestsReadAllVariantsStringResponse implements Parcelable {
	
	private String data;
	
	public ABTestsReadAllVariantsStringResponse(String data) {
		this.data = data;
	}

	private ABTestsReadAllVariantsStringResponse(Parcel in) {
		// A null written by writeString is read back as null, so getData can return null after
		// unparcelling.
		data = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(data);
	}
	
	public static final Parcelable.Creator<ABTestsReadAllVariantsStringResponse> CREATOR = new Parcelable.Creator<ABTestsReadAllVariantsStringResponse>() {
		
		@Override
		public ABTestsReadAllVariantsStringResponse createFromParcel(Parcel in) {
			return new ABTestsReadAllVariantsStringResponse(in);
		}

		@Override
		public ABTestsReadAllVariantsStringResponse[] newArray(int size) {
			return new ABTestsReadAllVariantsStringResponse[size];
		}
	};
	
	public String getData() {
		return data;
	}
}
