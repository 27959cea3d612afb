/*
 * Carries a single ChargingPolicy through Android parcels, writing it and reading it back as one
 * nested Parcelable. The public constructor builds an instance from a parcel, while the
 * no-argument constructor is private.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.entities.Checkin.ChargingPolicy;

public class GetPayWithHailoPaymentPolicyResponse implements Parcelable {
	private ChargingPolicy chargingPolicy;
	
	private GetPayWithHailoPaymentPolicyResponse() {}
	
	public GetPayWithHailoPaymentPolicyResponse(Parcel in) {
		// Reads with ChargingPolicy's class loader so that the nested Parcelable class can be
		// found when unparcelling.
		chargingPolicy = in.readParcelable(ChargingPolicy.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(chargingPolicy, flags);
	}
	
	public static final Parcelable.Creator<GetPayWithHailoPaymentPolicyResponse> CREATOR = new Parcelable.Creator<GetPayWithHailoPaymentPolicyResponse>() {
		
		@Override
		public GetPayWithHailoPaymentPolicyResponse createFromParcel(Parcel in) {
			return new GetPayWithHailoPaymentPolicyResponse(in);
		}

		@Override
		public GetPayWithHailoPaymentPolicyResponse[] newArray(int size) {
			return new GetPayWithHailoPaymentPolicyResponse[size];
		}
	};
}
