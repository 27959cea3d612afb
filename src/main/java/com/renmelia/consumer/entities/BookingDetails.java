/*
 * Holds the choices made while booking an order. It copies them in from the live order state or
 * from a past trip, and writes them back into state and preferences. createFromState and
 * createFromTrip fill a fresh instance through setters whose side effects make call order matter:
 * changing the payment type or card clears cost centre and reference, and moving the pickup clears
 * the flight number and the pickup name and directions. applyToApplication goes the other way,
 * resolving the card against the account and publishing a state snapshot once everything is
 * written. The object also travels in a Parcel, using one field order for both writing and
 * reading.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.OrderStateMachine;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.CardUtils;
import com.renmelia.consumer.utils.LocationUtils;
import com.renmelia.entities.HailoGeocodeAddress;

import java.util.Calendar;

/**
 * Holds the information gathered during the order booking flow.
 */
public final class BookingDetails implements Parcelable, Cloneable {

	private HailoGeocodeAddress pickupAddress;

	private HailoGeocodeAddress destinationAddress;

	/**
	 * Kept non-null by setDestination, which maps a null category to UNKNOWN.
	 */
	private Places.Place.PlaceCategory destinationCategory = Places.Place.PlaceCategory.UNKNOWN;

	/**
	 * Starts as an empty pickup time, so getPickupTime has a value to return before any setter
	 * runs.
	 */
	private PickupTime pickupTime = PickupTime.createEmpty();

	/**
	 * Defaults to cash; while the type is cash, getCard returns null whatever cardId holds.
	 */
	private StateData.PaymentType paymentType = StateData.PaymentType.CASH;

	/**
	 * Resolved to a Card only through getCard, which also needs a non-cash payment type.
	 */
	private String cardId;

	private String costCentreId;

	private String reference;

	private String note;

	private int passengersNumber;

	private boolean accessible;

	private boolean useCredits;

	private boolean crossSellOptIn;

	private String flightNo;

	private String serviceType;

	private String pickupName;

	private String pickupDirections;

	private String braintreeDeviceData;

	/**
	 * Filled lazily by getCard and reset when the card id changes. It is transient and left out of
	 * the parcel, so an unparcelled copy looks the card up again.
	 */
	private transient Card cachedCard;

	/**
	 * Package-private; the static factories below are the usual way to build one.
	 */
	BookingDetails() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, starting with the three packed
	 * flags; reordering either side shifts every field after it. cachedCard is not restored and is
	 * rebuilt on demand.
	 */
	public BookingDetails(Parcel in) {
		boolean[] info = in.createBooleanArray();
		accessible = info[0];
		useCredits = info[1];
		crossSellOptIn = info[2];
		pickupAddress = in.readParcelable(HailoGeocodeAddress.class.getClassLoader());
		destinationAddress = in.readParcelable(HailoGeocodeAddress.class.getClassLoader());
		destinationCategory = Places.Place.PlaceCategory.fromString(in.readString());
		pickupTime = in.readParcelable(PickupTime.class.getClassLoader());
		paymentType = StateData.PaymentType.fromId(in.readInt());
		cardId = in.readString();
		costCentreId = in.readString();
		reference = in.readString();
		note = in.readString();
		passengersNumber = in.readInt();
		flightNo = in.readString();
		serviceType = in.readString();
		pickupName = in.readString();
		pickupDirections = in.readString();
		braintreeDeviceData = in.readString();
	}

	/**
	 * Setter order matters here. Payment type is set before the card id so that getCard sees a
	 * card payment and can apply the card's default cost centre. The reference comes after both
	 * because each of those setters can clear it. The pickup address comes before the flight
	 * number and snap location because a pickup move would clear them.
	 */
	public static BookingDetails createFromState(@NonNull HailoApplication application) {
		StateData state = application.getStateManager().getStateData();
		FeaturesFlagsManager features = application.getFeatureFlags();
		CityRegistry.getCityConfig(application);
		CustomerPreferences settings = application.getSettings();
		AccountDetails accounts = settings.getAccountDetails();

		BookingDetails bookingDetails = new BookingDetails();
		bookingDetails.setPickupAddress(state.getPickupAddress());
		bookingDetails.setDestination(state.getDestinationAddress(), state.getDestinationCategory());
		bookingDetails.setPickupTime(state.getPickupTime());
		bookingDetails.setPaymentType(state.getPaymentType());
		bookingDetails.setCardId(state.getCardId(), accounts);
		bookingDetails.setReference(state.getReference());
		bookingDetails.setFlightNo(state.getFlightNo());
		bookingDetails.setPickupLocation(state.getSnapTo());
		bookingDetails.setBraintreeDeviceData(state.getBraintreeDeviceData());

		// Applied only when non-empty, and after setCardId, so it overrides the card's default
		// cost centre instead of being wiped by it.
		String costCentreId = state.getCostCentreId();
		if (!TextUtils.isEmpty(costCentreId)) {
			bookingDetails.setCostCentreId(costCentreId);
		}

		bookingDetails.setServiceType(features.getServiceTypeDisplayName());
		bookingDetails.setPassengersNumber(features.getEffectiveServiceTypeId());
		bookingDetails.setCrossSellOptIn(settings.isCrossSellOptin());
		bookingDetails.setAccessible(features.isForServiceTypes() && accounts.isWheelchairAccessible());
		bookingDetails.setUseCredits(accounts.isUseCredits());
		return bookingDetails;
	}

	/**
	 * Prefers the trip's geocoded addresses and falls back to the order details when the trip has
	 * none. The pickup time is built from the trip timestamp in milliseconds.
	 */
	public static BookingDetails createFromTrip(@NonNull HailoApplication application, @NonNull Trip trip,
												@NonNull OrderDetails details) {
		CustomerPreferences settings = application.getSettings();
		AccountDetails accounts = settings.getAccountDetails();
		BookingDetails bookingDetails = new BookingDetails();

		HailoGeocodeAddress pickupAddress = trip.getPickupGeocode();
		if (pickupAddress == null) {
			pickupAddress = details.getPickupAddress();
		}
		bookingDetails.setPickupAddress(pickupAddress);

		HailoGeocodeAddress destinationAddress = trip.getDestinationGeocode();
		if (destinationAddress == null) {
			destinationAddress = details.getDestinationAddress();
		}
		bookingDetails.setDestinationAddress(destinationAddress);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(trip.getTimestamp());
		bookingDetails.setPickupTime(PickupTime.fromCalendar(calendar));

		// Card is chosen when the trip's payment type name matches it case-insensitively or the
		// order details already say card; anything else, including a null trip type, becomes cash.
		if (StateData.PaymentType.CARD.getTypeName().equalsIgnoreCase(trip.getPaymentType()) ||
				details.getPaymentType() == StateData.PaymentType.CARD) {
			bookingDetails.setPaymentType(StateData.PaymentType.CARD);
		}
		else {
			bookingDetails.setPaymentType(StateData.PaymentType.CASH);
		}
		bookingDetails.setCardId(details.getCardId(), accounts);
		// Set after the card id, so the trip's cost centre replaces any card default, even when it
		// is null.
		bookingDetails.setCostCentreId(trip.getCostCentreId());
		bookingDetails.setReference(trip.getNoteReference());
		bookingDetails.setNote(trip.getNote());
		bookingDetails.setFlightNo(trip.getFlightNo());
		// Takes the stored name and directions directly instead of a snap location; it runs after
		// the pickup address, so a pickup move cannot clear them.
		bookingDetails.setPickupNameAndDirections(details.getPickupName(), details.getPickupDirections());
		bookingDetails.setServiceType(trip.getServiceType());
		bookingDetails.setPassengersNumber(details.getPassengersNumber());
		bookingDetails.setCrossSellOptIn(details.isCrossSellOptIn());
		bookingDetails.setAccessible(details.isAccessible());
		bookingDetails.setUseCredits(details.isUseCredits());
		return bookingDetails;
	}

	/**
	 * Applies/commits the BookingDetails to the application data and services e.g. the stored values for pickup time etc.
	 */
	public void applyToApplication(@NonNull HailoApplication application) {
		// Writes this booking back into the order state, the preferences and the account details.
		OrderStateMachine stateMachine = application.getStateManager();
		StateData state = stateMachine.getStateData();
		CustomerPreferences settings = application.getSettings();
		final AccountDetails accounts = settings.getAccountDetails();
		CityConfig cityConfig = CityRegistry.getCityConfig(application);

		state.setPickupAddress(pickupAddress);
		state.setDestinationWithCategory(destinationAddress, destinationCategory);
		state.setPickupTime(pickupTime);
		// getCard gives null either for a cash payment or for a card id not found among the
		// account's cards. In both cases state falls back to cash with no card id, so this method
		// never stores a card payment without a resolved card.
		Card card = getCard(accounts);
		state.setPaymentType(card != null ? paymentType : StateData.PaymentType.CASH);
		state.setCardId(card != null ? card.getId() : null);
		state.setCostCentreId(costCentreId);
		state.setReference(reference);
		state.setFlightNo(flightNo);

		// Missing or empty device data clears the stored value through the settings editor instead
		// of being written.
		if (hasBraintreeDeviceData()) {
			state.setBraintreeDeviceData(getBraintreeDeviceData());
		}
		else {
			state.clearBraintreeDeviceData(application.getSettings().getEditor());
		}
		settings.setMultiVehicleServiceType(cityConfig, serviceType);
		settings.setVehicleType(passengersNumber);
		settings.setCrossSellOptin(crossSellOptIn);
		accounts.setWheelchairAccessible(accessible);
		accounts.setUseCredits(useCredits);
		// The account details were changed in place just above; this hands them back to settings
		// after both flags are set.
		settings.setAccountDetails(accounts);
		// Published after all the state and settings writes, so the snapshot reflects every change
		// above.
		stateMachine.publishStateSnapshot();

		application.registerFlag(accessible);
	}

	/**
	 * Shallow copy with no setter side effects: addresses, pickup time and the cached card are
	 * shared with the source, unlike clone, which copies the addresses and pickup time.
	 */
	public void copyFrom(@NonNull BookingDetails details) {
		this.pickupAddress = details.pickupAddress;
		this.destinationAddress = details.destinationAddress;
		this.destinationCategory = details.destinationCategory;
		this.pickupTime = details.pickupTime;
		this.paymentType = details.paymentType;
		this.cardId = details.cardId;
		this.costCentreId = details.costCentreId;
		this.reference = details.reference;
		this.note = details.note;
		this.passengersNumber = details.passengersNumber;
		this.accessible = details.accessible;
		this.useCredits = details.useCredits;
		this.crossSellOptIn = details.crossSellOptIn;
		this.flightNo = details.flightNo;
		this.serviceType = details.serviceType;
		this.pickupName = details.pickupName;
		this.pickupDirections = details.pickupDirections;
		this.cachedCard = details.cachedCard;
		this.braintreeDeviceData = details.braintreeDeviceData;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The three flags travel as one boolean array, which the Parcel constructor reads back
		// first.
		boolean[] info = new boolean[]{accessible, useCredits, crossSellOptIn};
		dest.writeBooleanArray(info);
		dest.writeParcelable(pickupAddress, flags);
		dest.writeParcelable(destinationAddress, flags);
		// Stored by enum name and mapped back through fromString when read.
		dest.writeString(destinationCategory.name());
		dest.writeParcelable(pickupTime, flags);
		// Payment type travels as its numeric id and is read back through fromId.
		dest.writeInt(paymentType.getId());
		dest.writeString(cardId);
		dest.writeString(costCentreId);
		dest.writeString(reference);
		dest.writeString(note);
		dest.writeInt(passengersNumber);
		dest.writeString(flightNo);
		dest.writeString(serviceType);
		dest.writeString(pickupName);
		dest.writeString(pickupDirections);
		dest.writeString(braintreeDeviceData);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * True only for a non-null address that also reports a valid location.
	 */
	public boolean hasPickupAddress() {
		HailoGeocodeAddress address = getPickupAddress();
		return address != null && address.hasValidLocation();
	}

	public HailoGeocodeAddress getPickupAddress() {
		return pickupAddress;
	}

	/**
	 * Null when the address is missing or its location is not valid.
	 */
	public LatLng getPickupLatLng() {
		HailoGeocodeAddress address = getPickupAddress();
		return address != null && address.hasValidLocation() ? address.getLatLng() : null;
	}

	/**
	 * Does nothing when both the old and new addresses are null. Otherwise the address is always
	 * replaced. If the new point is not within five meters of the old one, the flight number and
	 * the pickup name and directions are cleared; for example, nudging the pin 2 m keeps them and
	 * moving it 50 m drops them.
	 */
	public void setPickupAddress(@Nullable HailoGeocodeAddress address) {
		if (pickupAddress != null || address != null) {
			LatLng oldLatLng = pickupAddress != null ? pickupAddress.getLatLng() : null;
			LatLng newLatLng = address != null ? address.getLatLng() : null;
			boolean movedSignificantly = !LocationUtils.isWithinFiveMeters(oldLatLng, newLatLng);
			pickupAddress = address;

			// If pickup is null or has moved, clear the dependent snap details.
			if (movedSignificantly) {
				clearPickupDetails();
			}
		}
	}

	/**
	 * Removes the data that belonged to the previous pickup spot.
	 */
	private void clearPickupDetails() {
		setFlightNo(null);
		setPickupLocation(null);
	}

	public boolean hasDestinationAddress() {
		return getDestinationAddress() != null && getDestinationAddress().hasValidLocation();
	}

	public HailoGeocodeAddress getDestinationAddress() {
		return destinationAddress;
	}

	/**
	 * Returns UNKNOWN in place of a null category.
	 */
	public @NonNull Places.Place.PlaceCategory getDestinationCategory() {
		return destinationCategory == null ? Places.Place.PlaceCategory.UNKNOWN : destinationCategory;
	}

	/**
	 * Resets the category to UNKNOWN, so a category from an earlier destination is not kept with a
	 * new address.
	 */
	public void setDestinationAddress(@Nullable HailoGeocodeAddress address) {
		setDestination(address, null);
	}

	public void setDestination(@Nullable HailoGeocodeAddress address, @Nullable Places.Place.PlaceCategory category) {
		this.destinationAddress = address;
		this.destinationCategory = category == null ? Places.Place.PlaceCategory.UNKNOWN : category;
	}

	public @NonNull PickupTime getPickupTime() {
		return pickupTime;
	}

	public void setPickupTime(@NonNull PickupTime pickupTime) {
		this.pickupTime = pickupTime;
	}

	public StateData.PaymentType getPaymentType() {
		return paymentType;
	}

	/**
	 * Only a real change clears cost centre and reference; setting the current type again keeps
	 * them. cachedCard is not reset here, but getCard checks the type first.
	 */
	public void setPaymentType(@NonNull StateData.PaymentType paymentType) {
		if (this.paymentType != paymentType) {
			this.paymentType = paymentType;
			clearPaymentDependents();
		}
	}

	public String getCardId() {
		return cardId;
	}

	/**
	 * A null id always counts as a change, even when cardId is already null, so the payment
	 * dependents are cleared; the same non-null id does nothing. For a new non-empty id with
	 * accounts given, the card's default cost centre is applied, or null when the card has none.
	 * For an unknown card or a cash payment, the cost centre stays cleared.
	 */
	public void setCardId(@Nullable String id, @Nullable AccountDetails accounts) {
		if (id == null || !id.equals(this.cardId)) {
			this.cardId = id;
			this.cachedCard = null;
			clearPaymentDependents();

			if (accounts == null || TextUtils.isEmpty(id)) {
				return;
			}

			Card card = getCard(accounts);
			if (card != null) {
				String defaultCost = card.hasDefaultCostCentre() ? card.getDefaultCostCentre().getId() : null;
				setCostCentreId(defaultCost);
			}
		}
	}

	/**
	 * Returns null for cash without any lookup. A found card is cached, but a failed lookup leaves
	 * the cache null, so the search repeats on the next call.
	 */
	public @Nullable Card getCard(@NonNull AccountDetails accounts) {
		if (paymentType == StateData.PaymentType.CASH) {
			return null;
		}
		if (cachedCard == null) {
			cachedCard = CardUtils.findCard(cardId, accounts.getCards());
		}
		return cachedCard;
	}

	/**
	 * Cost centre and reference depend on the chosen payment, so both are dropped when it changes.
	 */
	private void clearPaymentDependents() {
		setCostCentreId((String) null);
		setReference((String) null);
	}

	public String getCostCentreId() {
		return costCentreId;
	}

	public void setCostCentreId(@Nullable String costCentreId) {
		this.costCentreId = costCentreId;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(@Nullable String reference) {
		this.reference = reference;
	}

	public String getNote() {
		return note;
	}

	public void setNote(@Nullable String note) {
		this.note = note;
	}

	public int getPassengersNumber() {
		return passengersNumber;
	}

	public void setPassengersNumber(int passengersNumber) {
		this.passengersNumber = passengersNumber;
	}

	public boolean isAccessible() {
		return accessible;
	}

	public void setAccessible(boolean accessible) {
		this.accessible = accessible;
	}

	public boolean isUseCredits() {
		return useCredits;
	}

	public void setUseCredits(boolean useCredits) {
		this.useCredits = useCredits;
	}

	public boolean isCrossSellOptIn() {
		return crossSellOptIn;
	}

	public void setCrossSellOptIn(boolean crossSellOptIn) {
		this.crossSellOptIn = crossSellOptIn;
	}

	public String getFlightNo() {
		return flightNo;
	}

	public void setFlightNo(@Nullable String flightNo) {
		this.flightNo = flightNo;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(@NonNull String serviceType) {
		this.serviceType = serviceType;
	}

	public @Nullable String getPickupName() {
		return pickupName;
	}

	public @Nullable String getPickupDirections() {
		return pickupDirections;
	}

	/**
	 * A null snap location clears both the pickup name and the directions.
	 */
	public void setPickupLocation(@Nullable SnapTo snapTo) {
		setPickupNameAndDirections(snapTo != null ? snapTo.getPickup() : null, snapTo != null ? snapTo.getDirections() : null);
	}

	public void setPickupNameAndDirections(@Nullable String pickupName, @Nullable String pickupDirections) {
		this.pickupName = pickupName;
		this.pickupDirections = pickupDirections;
	}

	public String getBraintreeDeviceData() {
		return braintreeDeviceData;
	}

	public void setBraintreeDeviceData(@Nullable String braintreeDeviceData) {
		this.braintreeDeviceData = braintreeDeviceData;
	}

	public void clearBraintreeDeviceData() {
		setBraintreeDeviceData(null);
	}

	/**
	 * Null and empty both count as absent.
	 */
	public boolean hasBraintreeDeviceData() {
		return !TextUtils.isEmpty(braintreeDeviceData);
	}

	/**
	 * Device data is reported only by its length, for example "120 characters long", so its
	 * content stays out of logs.
	 */
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append("paymentType: ").append(paymentType);
		out.append(" cardId: ").append(cardId);
		out.append(" costCentreId: ").append(costCentreId);
		out.append(" reference: ").append(reference);
		out.append(" note: ").append(note);
		out.append(" passengersNumber: ").append(passengersNumber);
		out.append(" accessible: ").append(accessible);
		out.append(" useCredits: ").append(useCredits);
		out.append(" crossSellOptIn: ").append(crossSellOptIn);
		out.append(" flightNo: ").append(flightNo);
		out.append(" serviceType: ").append(serviceType);
		out.append(" pickupTime: ").append(pickupTime);
		out.append(" pickupName: ").append(pickupName);
		out.append(" pickupDirections: ").append(pickupDirections);
		out.append(" pickupAddress: ").append(pickupAddress);
		out.append(" destinationAddress: ").append(destinationAddress);
		out.append(" destinationCategory: ").append(destinationCategory);
		out.append(" braintreeDeviceData: ").append(
				braintreeDeviceData == null ? "null" : braintreeDeviceData.length() + " characters long");
		return out.toString();
	}

	/**
	 * Starts from the shallow field copy of Object.clone, which also carries over the cached card.
	 * It then replaces both addresses and the pickup time with copies made through their own clone
	 * methods. The catch cannot be reached, because the class implements Cloneable.
	 */
	@Override
	public Object clone() {
		try {
			BookingDetails clone = (BookingDetails)super.clone();
			clone.pickupAddress = pickupAddress == null ? null : (HailoGeocodeAddress)pickupAddress.clone();
			clone.destinationAddress = destinationAddress == null ? null : (HailoGeocodeAddress)destinationAddress.clone();
			clone.destinationCategory = destinationCategory;
			clone.pickupTime = pickupTime == null ? null : (PickupTime)pickupTime.clone();
			clone.paymentType = paymentType;
			clone.cardId = cardId;
			clone.costCentreId = costCentreId;
			clone.reference = reference;
			clone.note = note;
			clone.passengersNumber = passengersNumber;
			clone.accessible = accessible;
			clone.useCredits = useCredits;
			clone.crossSellOptIn = crossSellOptIn;
			clone.flightNo = flightNo;
			clone.serviceType = serviceType;
			clone.pickupName = pickupName;
			clone.pickupDirections = pickupDirections;
			clone.braintreeDeviceData = braintreeDeviceData;
			return clone;
		}
		catch (CloneNotSupportedException uehe) {
			throw new AssertionError(uehe);
		}
	}

	/**
	 * Compares every parcelled field; cachedCard is ignored because it is derived from cardId and
	 * the accounts. The XOR on each flag is true exactly when the two flags differ.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final BookingDetails other = (BookingDetails)obj;
		if (!AppUtils.areEqual(pickupAddress, other.pickupAddress)) {
			return false;
		}
		if (!AppUtils.areEqual(destinationAddress, other.destinationAddress)) {
			return false;
		}
		if (destinationCategory != other.destinationCategory) {
			return false;
		}
		if (paymentType != other.paymentType) {
			return false;
		}
		if (!AppUtils.areEqual(pickupTime, other.pickupTime)) {
			return false;
		}
		if (!AppUtils.areEqual(cardId, other.cardId)) {
			return false;
		}
		if (!AppUtils.areEqual(costCentreId, other.costCentreId)) {
			return false;
		}
		if (!AppUtils.areEqual(reference, other.reference)) {
			return false;
		}
		if (!AppUtils.areEqual(note, other.note)) {
			return false;
		}
		if (passengersNumber != other.passengersNumber) {
			return false;
		}
		if (accessible ^ other.accessible) {
			return false;
		}
		if (useCredits ^ other.useCredits) {
			return false;
		}
		if (crossSellOptIn ^ other.crossSellOptIn) {
			return false;
		}
		if (!AppUtils.areEqual(flightNo, other.flightNo)) {
			return false;
		}
		if (!AppUtils.areEqual(serviceType, other.serviceType)) {
			return false;
		}
		if (!AppUtils.areEqual(pickupName, other.pickupName)) {
			return false;
		}

		if (!AppUtils.areEqual(pickupDirections, other.pickupDirections)) {
			return false;
		}

		if (!AppUtils.areEqual(braintreeDeviceData, other.braintreeDeviceData)) {
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds instances through the Parcel constructor, which reads fields in writeToParcel's
	 * order.
	 */
	public static final Parcelable.Creator<BookingDetails> CREATOR = new Parcelable.Creator<BookingDetails>() {

		public BookingDetails createFromParcel(Parcel in) {
			return new BookingDetails(in);
		}

		public BookingDetails[] newArray(int size) {
			return new BookingDetails[size];
		}
	};

}
