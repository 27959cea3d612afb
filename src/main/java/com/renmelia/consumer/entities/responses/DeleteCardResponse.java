/*
 * Holds the id of a deleted card and moves it through Android parcels as one string. Nothing here
 * parses JSON, so the caller supplies the id through the public constructor.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

public class DeleteCardResponse implements Parcelable {
	
	private String cardId;
	
	public DeleteCardResponse(String cardId) {
		this.cardId = cardId;
	}
	
	private DeleteCardResponse(Parcel in) {
		cardId = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cardId);
	}
	
	public static final Parcelable.Creator<DeleteCardResponse> CREATOR = new Parcelable.Creator<DeleteCardResponse>() {
		
		@Override
		public DeleteCardResponse createFromParcel(Parcel in) {
			return new DeleteCardResponse(in);
		}

		@Override
		public DeleteCardResponse[] newArray(int size) {
			return new DeleteCardResponse[size];
		}
	};
	
	public String getCardId() {
		return cardId;
	}
}
