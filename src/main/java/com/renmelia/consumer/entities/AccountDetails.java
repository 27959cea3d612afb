package com.renmelia.consumer.entities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.raf.Referral;
import com.renmelia.consumer.wallet.CostCentre;
import com.renmelia.consumer.wallet.Organization;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.GsonSerializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Class used for retrieving user's details.
 *
 */
public class AccountDetails implements GsonSerializable {
	
	private static final String TAG = AccountDetails.class.getSimpleName();
	
	public static final int CUSTOMER_MAX_CARDS = 10;

	public static final String CUSTOMER_STATUS_CARD_ONLY = "card-only";
	public static final String CUSTOMER_STATUS_CARD_PREAUTH_FAILED = "card-preauth-failed";
	public static final String CUSTOMER_STATUS_CARD_ONLY_AFTER_CANCEL = "card-only-after-cancel";
	public static final String CUSTOMER_STATUS_BANNED = "banned";
	public static final String CUSTOMER_STATUS_BANNED_DEVICE = "banned-device";
	
	public static final String SHOW_DEVOLUIVA = "show_devoluiva";

	/**
	 * Maps a customer state error code to a customer status.
	 */
	public static String getCustomerStatus(int errorCode, boolean hasTrips) {
		// Order matters: 1151 with trips must be tested before plain 1151, or customers with trips
		// would get card-only.
		if (errorCode == 1157
				|| (errorCode == 1151 && hasTrips)) {
			return CUSTOMER_STATUS_CARD_ONLY_AFTER_CANCEL;
		} else if (errorCode == 1151) {
			return CUSTOMER_STATUS_CARD_ONLY;
		} else if (errorCode == 1152) {
			return CUSTOMER_STATUS_BANNED;
		} else if (errorCode == 1156) {
			return CUSTOMER_STATUS_BANNED_DEVICE;
		}
		// Unknown codes map to an empty string, never null.
		return "";
	}

	private String accountFirstName;

	private String accountLastName;

	private String mobileNumber;

	private String id;

	private long accountCreated;

	private List<Card> cards;

	private int tipAmount;

	private Credits credits;

	private boolean wheelchairAccessible;

	private Map<String, List<String>> mapLoyaltyNumbers;

	private boolean isPasswordSet;

	private CustomerAddresses customerAddresses;

	private PendingCharges pendingCharges;

	/**
	 * Transient, so Gson neither writes nor restores it and it is empty after deserialization.
	 */
	private transient TripSummaryList unpaidTripSummary;

	private Referral referral;

	private List<Organization> organizations;

	/**
	 * Migration state of the customer, one of:
	 * <ul>
	 * <li>null - no migration needed
	 * <li>soft
	 * <li>hard
	 * <li>migrated
	 * <li>terminated
	 * </ul>
	 */
	private String migration;

	/**
	 * Token used for migration
	 */
	private String migrationToken;

	/**
	 * Legacy global home address, moved to the per-city addresses by
	 * {@link #migrateHomeWorkToPerCity()}.
	 */
	@Deprecated
	private HailoGeocodeAddress homeAddress;

	/**
	 * Legacy global work address, moved to the per-city addresses by
	 * {@link #migrateHomeWorkToPerCity()}.
	 */
	@Deprecated
	private HailoGeocodeAddress workAddress;

	/**
	 * Whether the member is using credits.
	 */
	private boolean useCredits = true;
	/**
	 * Keys are flag names such as SHOW_DEVOLUIVA; a missing key reads as false.
	 */
	private Map<String, Boolean> flags;

	public AccountDetails() {
	}

	/**
	 * Creates new users details instance.
	 *
	 * @param accountFirstName
	 *            first name.
	 * @param accountLastName
	 *            last name.
	 * @param mobileNumber
	 *            mobile number
	 * @param id
	 *            id of the user
	 * @param accountCreated
	 *            account creation date
	 * @param migration
	 *            migration state
	 */
	public AccountDetails(final String accountFirstName, final String accountLastName,
			final String mobileNumber, final String emailAddress, final String id,
			final long accountCreated, final String migration) {
		this.accountFirstName = accountFirstName;
		this.accountLastName = accountLastName;
		this.mobileNumber = mobileNumber;
		this.emailAddress = emailAddress;
		this.id = id;
		this.accountCreated = accountCreated;
		// Collections.emptyList() cannot be added to, so callers that extend the list must copy it
		// first, as getCardsWithAddOption does.
		this.cards = Collections.emptyList();
		this.migration = migration;
	}

	/**
	 * @return the accountFirstName
	 */
	public String getAccountFirstName() {
		return accountFirstName;
	}

	/**
	 * @param accountFirstName
	 *            the accountFirstName to set
	 */
	public void setAccountFirstName(final String accountFirstName) {
		this.accountFirstName = accountFirstName;
	}

	/**
	 * @return the accountLastName
	 */
	public String getAccountLastName() {
		return accountLastName;
	}

	/**
	 * @param accountLastName
	 *            the accountLastName to set
	 */
	public void setAccountLastName(final String accountLastName) {
		this.accountLastName = accountLastName;
	}

	/**
	 * @return the mobileNumber
	 */
	public String getMobileNumber() {
		return mobileNumber;
	}

	/**
	 * @param mobileNumber
	 *            the mobileNumber to set
	 */
	public void setMobileNumber(final String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	private String emailAddress;

	/**
	 * @return the emailAddress
	 */
	public String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * @param emailAddress
	 *            the emailAddress to set
	 */
	public void setEmailAddress(final String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(final String id) {
		this.id = id;
	}

	/**
	 * @return the accountCreated
	 */
	public long getAccountCreated() {
		return accountCreated;
	}

	/**
	 * @param accountCreated
	 *            the accountCreated to set
	 */
	public void setAccountCreated(final long accountCreated) {
		this.accountCreated = accountCreated;
	}

	/**
	 * @return the cards
	 */
	public List<Card> getCards() {
		return cards;
	}

	/**
	 * @return null -no migration needed | soft | hard | migrated | terminated
	 */
	public String getMigration() {
		return migration;
	}

	/**
	 * @param migration
	 *            soft | hard
	 */
	public void setMigration(final String migration) {
		this.migration = migration;
	}

	/**
	 * @return the migrationToken
	 */
	public String getMigrationToken() {
		return migrationToken;
	}

	/**
	 * @param migrationToken
	 *            the migrationToken to set
	 */
	public void setMigrationToken(String migrationToken) {
		this.migrationToken = migrationToken;
	}

	/**
	 * @return True if user has paypal card in his list of cards, false
	 *         otherwise.
	 */
	public boolean hasAnyCard() {
		if (hasCards()) {
			for (Card c : cards) {
				if (c.isPaypal()) {
					return true;
				}
			}
		}
		return false;
	}

	public List<Card> getCardsWithAddOption() {
		// Works on a copy, so the added entry never reaches the stored card list.
		List<Card> cards = new ArrayList<Card>(getCards());
		if (!hasAnyCard()) {
			cards.add(Card.createPaypalCard());
		}
		return cards;
	}
	
	/**
	 * Filters Paypal out of card list
	 */
	public List<Card> getCardsFiltered() {
        // Filters a copy; the stored list keeps its Paypal cards.
        List<Card> cards = new ArrayList<Card>(getCards());
        ListIterator<Card> iter = cards.listIterator();
        while (iter.hasNext()) {
            if (iter.next().isPaypal()) {
                iter.remove();
            }
        }
        return cards;
    }

	/**
	 * @param cards
	 *            the cards to set
	 */
	public void setCards(final List<Card> cards) {
		this.cards = cards;
	}

	/**
	 * @return True if user has at least one card.
	 */
	public boolean hasCards() {
		return cards != null && cards.size() > 0;
	}

	/**
	 * Returns the last default card, or the first card if none is default.
	 * Paypal cards are skipped when types is true.
	 */
	public Card getDefaultCard(boolean types) {		
		// A later default card replaces an earlier one. For [A, B(default), C(default)] this
		// returns C; for [A, B, C] with none default it returns A. With types true and A being
		// Paypal, it returns B.
		Card defaultCard = null;
        if (hasCards()) {
            for (Card card : cards) {
                if (!(types && card.isPaypal()) && (defaultCard == null || card.isDefaultCard())) {
                    defaultCard = card;
                }
            }
        }
		return defaultCard;
	}

	/**
	 * @return the tipAmount
	 */
	public int getTipAmount() {
		return tipAmount;
	}

	/**
	 * @param tipAmount
	 *            the tipAmount to set
	 */
	public void setTipAmount(final int tipAmount) {
		this.tipAmount = tipAmount;
	}

	/**
	 * @param credits
	 *            the credits to set
	 */
	public void setCredits(final Credits credits) {
		this.credits = credits;
	}

	/**
	 * @return the credits
	 */
	public Credits getCredits() {
		return credits;
	}

	/**
	 * Null filter means the default filter, as in getCreditsFor.
	 */
	public boolean hasCredits(@Nullable Credits.CreditFilter filter) {
		return !getCreditsFor(filter).isEmpty();
	}

	/**
	 * @return all credits matching the given filter, or the default filter
	 *         if none is given.
	 */
	public List<Credits.Credit> getCreditsFor(@Nullable Credits.CreditFilter filter) {
		if (filter == null) {
			filter = Credits.DEFAULT;
		}
		// Always returns a new list, never null; null credits or a null credit list yield an empty
		// one.
		ArrayList<Credits.Credit> applicable = new ArrayList<Credits.Credit>();
		List<Credits.Credit> all = credits == null ? null : credits.getCredits();
		if (all != null) {
			for (Credits.Credit credit : all) {
				if (filter.matches(credit)) {
					applicable.add(credit);
				}
			}
		}
		return applicable;
	}

	public boolean isWheelchairAccessible() {
		return wheelchairAccessible;
	}

	public void setWheelchairAccessible(boolean wheelchairAccessible) {
		this.wheelchairAccessible = wheelchairAccessible;
	}

	/**
	 * @return True if there are no credits or credits disabled, false if user
	 *         has applicable valid credits.
	 */
	public boolean areCreditsClear() {
		if (credits == null)
			return true;
		else
			return credits.getCreditsDisabled();
	}

	/**
	 * Retrieve the user's first loyalty number.
	 */
	public String getLoyaltyNumber(String company) {
		// Returns null when the company has no entry and an empty string when its list is empty.
		String value = null;
		if (mapLoyaltyNumbers != null && mapLoyaltyNumbers.containsKey(company)) {
			List<String> loyaltyNumberList = mapLoyaltyNumbers.get(company);
			value = loyaltyNumberList.isEmpty() ? "" : loyaltyNumberList.get(0);
		}
		return value;
	}

	public void setLoyaltyNumbers(Map<String, List<String>> mapLoyaltyNumbers) {
		this.mapLoyaltyNumbers = mapLoyaltyNumbers;
	}

	/**
	 * Replace the user's first loyalty for the given company.
	 */
	public void setLoyaltyNumber(String company, String value) {
		// An empty company name is ignored; the map is created lazily on first use.
		if (!TextUtils.isEmpty(company)) {
			if (mapLoyaltyNumbers == null) {
				mapLoyaltyNumbers = new HashMap<String, List<String>>();
			}
			mapLoyaltyNumbers.remove(company);
			// A null value only removes the entry. An empty value stores an empty list, which
			// later reads back as "" rather than null.
			if (value != null) {
				List<String> l = new ArrayList<String>();
				if (!TextUtils.isEmpty(value)) {
					l.add(value);
				}
				mapLoyaltyNumbers.put(company, l);
			}
		}
	}

	public void setPasswordSet(boolean b) {
		isPasswordSet = b;
	}

	public boolean isPasswordSet() {
		return isPasswordSet;
	}

	public void setCustomerAddresses(CustomerAddresses customerAddresses) {
		this.customerAddresses = customerAddresses;
	}

	/**
	 * Always creates new CustomerAddresses if there are none
	 * @return previously set customer's addresses
	 */
	@NonNull public CustomerAddresses getCustomerAddresses() {
		// Lazily creates and keeps the instance, so this getter also changes the object's state.
		if (customerAddresses == null) {
			customerAddresses = new CustomerAddresses();
		}
		return customerAddresses;
	}
	
	/**
	 * Convenience method wrapping {@link #setHomeAddressForCity(String, HailoGeocodeAddress)}
	 *  with city resolved from address location.
	 * See method API doc for details
	 */
	public void setDefaultHomeAddress(@Nullable HailoGeocodeAddress address) {
		setHomeAddressForCity(null, address);
	}
	
	/**
	 * With an empty city name, the city is resolved from the address location. If no city contains
	 * that location, nothing is stored.
	 */
	public void setHomeAddressForCity(@Nullable String cityName, @Nullable HailoGeocodeAddress address) {
		if (TextUtils.isEmpty(cityName) && address != null) {
			CityConfig city = CityRegistry.getCityById(CityRegistry.findCityIdAt(address.getLatLng()));
			if (city != null) {
				cityName = city.getCityCode();
			}
		}
		
		// A null address clears the entry for a named city; a null address with no city name does
		// nothing.
		if (!TextUtils.isEmpty(cityName)) {
			if (address != null) {
				getCustomerAddresses().setHomeAddress(cityName, address);
			} else {
				removeHomeAddressForCity(cityName);
			}
		}
	}

	/**
	 * @return home address for given city, or null if not set
	 */
	@Nullable
	public HailoGeocodeAddress getHomeAddressForCity(String cityName) {
		CustomerAddresses addresses = getCustomerAddresses();
		return addresses.getHomeAddress(cityName);
	}

	/**
	 * Remove home address from customer addresses by provided city name
	 */
	public void removeHomeAddressForCity(String cityName) {
		CustomerAddresses addresses = getCustomerAddresses();
		// Marks the entry empty rather than dropping it from the map.
		addresses.markHomeAddressEmpty(cityName);
	}

	/**
	 * Convenience method wrapping {@link #setWorkAddressForCity(String, HailoGeocodeAddress)}
	 *  with city resolved from address location.
	 * See method API doc for details
	 */
	public void setDefaultWorkAddress(@Nullable HailoGeocodeAddress address) {
		setWorkAddressForCity(null, address);
	}
	
	public void setWorkAddressForCity(@Nullable String cityName, @Nullable HailoGeocodeAddress address) {
		// With an empty city name, the city is resolved from the address location. If no city
		// contains that location, nothing is stored.
		if (TextUtils.isEmpty(cityName) && address != null) {
			CityConfig city = CityRegistry.getCityById(CityRegistry.findCityIdAt(address.getLatLng()));
			if (city != null) {
				cityName = city.getCityCode();
			}
		}
		
		// A null address clears the entry for a named city; a null address with no city name does
		// nothing.
		if (!TextUtils.isEmpty(cityName)) {
			if (address != null) {
				getCustomerAddresses().setWorkAddress(cityName, address);
			} else {
				removeWorkAddressForCity(cityName);
			}
		}
	}

	/**
	 * @return work address for given city, or null if not set
	 */
	@Nullable
	public HailoGeocodeAddress getWorkAddressForCity(String cityName) {
		CustomerAddresses addresses = getCustomerAddresses();
		return addresses.getWorkAddress(cityName);
	}

	/**
	 * Remove work address from customer addresses by provided city name
	 */
	public void removeWorkAddressForCity(String cityName) {
		CustomerAddresses addresses = getCustomerAddresses();
		addresses.markWorkAddressEmpty(cityName);
	}

	public Referral getReferral() {
		return referral;
	}

	public void setReferral(Referral referral) {
		this.referral = referral;
	}
	
	public void clearReferral() {
		setReferral((Referral) null);
	}

	public boolean hasPendingCharges() {
		return pendingCharges != null && pendingCharges.hasCharges();
	}

	public boolean hasBlockedCharges() {
		// Needs pending charges and a blocking type of exactly "BLOCK" (case-sensitive).
		return hasPendingCharges() && "BLOCK".equals(pendingCharges.getBlockingType());
	}

	public PendingCharges getPendingCharges() {
		return pendingCharges;
	}

	public void setPendingCharges(PendingCharges pendingCharges) {
		this.pendingCharges = pendingCharges;
	}

	public boolean hasUnpaidTripSummary() {
        return unpaidTripSummary != null && unpaidTripSummary.hasTrips();
    }

	public TripSummaryList getUnpaidTripSummary() {
        return unpaidTripSummary;
    }

	public void setUnpaidTripSummary(TripSummaryList unpaidTripSummary) {
        this.unpaidTripSummary = unpaidTripSummary;
    }

	public void selectCard(Card card) {
		// Every card loses its default flag before the chosen one gets it, so at most one stays
		// default. The chosen card need not be in the list. With a null list nothing is changed,
		// not even the given card.
		if (cards != null) {
			for (Card cardItem : cards) {
				cardItem.setDefaultCard(false);
			}
			card.setDefaultCard(true);
		}
	}

	public Card getFirstValidCard() {
		// Returns the first card not tied to an organization, or null if every card is.
		if (hasCards()) {
			for (Card card : cards) {
				if (!card.hasOrganization()) {
					return card;
				}
			}
		}
		return null;
	}

	public boolean hasOrganizations() {
		return organizations != null && !organizations.isEmpty();
	}

	public List<Organization> getOrganizations() {
		return organizations;
	}


	public void setOrganizations(List<Organization> organizations) {
		this.organizations = organizations;
	}

	/**
	 * @return the useCredits
	 */
	public boolean isUseCredits() {
		return useCredits;
	}

	/**
	 * @param useCredits the useCredits to set
	 */
	public void setUseCredits(boolean useCredits) {
		this.useCredits = useCredits;
	}

	/**
	 * Assign a cost centre for a given organisation
	 * @param costCentre The selected cost centre
	 * @param organizationId the organisation id
	 */
	public void assignCostCentre(CostCentre costCentre, String organizationId) {
		// Every card with a non-empty, matching organization id gets the cost centre; other cards
		// keep theirs.
		if (cards != null) {
			for (Card card: cards) {
				if (!TextUtils.isEmpty(card.getOrganizationId()) && card.getOrganizationId()
						.equals(organizationId)) {
					card.setDefaultCostCentre(costCentre);
				}
			}
		}
	}

	public boolean isShowDevoluiva() {
		return flags != null && flags.containsKey(SHOW_DEVOLUIVA) && flags.get(SHOW_DEVOLUIVA);
	}

	public void setFlags(Map<String, Boolean> flags) {
		this.flags = flags;
	}

	/**
	 * Get a cost centre
	 */
	public CostCentre getCostCentre(String organisationName, String costCentreId) {
		// An empty name or id returns null before the organizations are searched.
		if (TextUtils.isEmpty(organisationName) || TextUtils.isEmpty(costCentreId) || organizations == null) {
			return null;
		} else {

			// If an organization with a matching name lacks the centre, the search goes on to
			// later organizations with the same name.
			for (Organization organization : organizations) {
				if (organization.getName().equals(organisationName)) {
					CostCentre costCentre = organization.findCostCentre(costCentreId);
					if (costCentre != null) {
						return costCentre;
					}
				}
			}
		}
		return null;
	}

	public void migrateHomeWorkToPerCity() {
		// The legacy field is cleared only after a successful move. An address outside all known
		// cities, or one whose city already has an entry, stays and is tried again on the next
		// call.
		if (homeAddress != null) {
			LatLng coord = homeAddress.getLatLng();
			CityConfig city = CityRegistry.getCityById(CityRegistry.findCityIdAt(coord));
			if (city != null && getHomeAddressForCity(city.getCityCode()) == null) {
				setHomeAddressForCity(city.getCityCode(), homeAddress);
				homeAddress = null; //wipe out for next upgrade
				FileLogger.logInfo(TAG,"migrated home address with lat/lon ("
						+ coord.latitude + ", " + coord.longitude + ") to city "
						+ city.getCityCode());
			}
		} else {
			FileLogger.logInfo(TAG,
					"migrateGlobalHomeWorkToPerCity(), no previously set Home address");
		}
		// Same rule as above: the field is cleared only when the address was moved.
		if (workAddress != null) {
			LatLng coord = workAddress.getLatLng();
			CityConfig city = CityRegistry.getCityById(CityRegistry.findCityIdAt(coord));
			if (city != null && getWorkAddressForCity(city.getCityCode()) == null) {
				setWorkAddressForCity(city.getCityCode(), workAddress);
				workAddress = null; //wipe out for next upgrade
				FileLogger.logInfo(TAG, "migrated work address with lat/lon ("
						+ coord.latitude + ", " + coord.longitude + ") to city "
						+ city.getCityCode());
			}
		} else {
			FileLogger.logInfo(TAG,
					"migrateGlobalHomeWorkToPerCity(), no previously set Work address");
		}
	}

	/**
	 * True when the server gave this customer a migration state (soft, hard, migrated or
	 * terminated); the default account has an empty one.
	 */
	public boolean isMigrationEligible() {
		return !TextUtils.isEmpty(migration);
	}

	private boolean isSoftOrHardMigration(String migrationType) {
		// A null migration state counts as neither soft nor hard.
		return "soft".equals(migrationType) || "hard".equals(migrationType);
	}

	public boolean needsMigration(HailoApplication app) {
		return isSoftOrHardMigration(migration);
	}

	private boolean isHardMigrationType(String migrationType) {
		return "hard".equals(migrationType);
	}

	public boolean isHardMigration(HailoApplication app) {
		return isHardMigrationType(migration);
	}

	public boolean isMigrated(HailoApplication app) {
		return "migrated".equals(migration);
	}

	/**
	 * @return true if the id is set and is not the "-1" placeholder
	 */
	public boolean hasValidId() {
		return !TextUtils.isEmpty(id) && !id.equals("-1");
	}

	public boolean isTerminated(HailoApplication app) {
		return "terminated".equals(migration);
	}
}
