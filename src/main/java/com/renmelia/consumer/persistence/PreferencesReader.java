/*
 * Rebuilds entity objects from flat SharedPreferences keys, with each group read by its own public
 * method. Charges exist only when their city key is stored, and pricing info is gathered per
 * service type behind a presence flag. Account details are assembled from fixed keys plus
 * index-numbered keys for cards and their cost centres. Missing keys fall back to defaults such as
 * 0, an empty string or null instead of failing.
 */
package com.renmelia.consumer.persistence;

import android.content.SharedPreferences;

import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.entities.Charges;
import com.renmelia.consumer.entities.PricingInfo;
import com.renmelia.consumer.entities.ServicePricingInfo;
import com.renmelia.consumer.entities.ServiceTypeSpec;
import com.renmelia.consumer.wallet.CostCentre;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads charges, pricing info and account details from the shared preferences.
 * 
 */
public class PreferencesReader {

    private static final String TAG = PreferencesReader.class.getName();

    private SharedPreferences preferences;

    public PreferencesReader(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Returns null when the charges.city key is absent. Otherwise each other field falls back to
     * 0, false, null or an empty string when its key is missing.
     */
    public Charges getCharges() {

        Charges charges = null;
        if (!preferences.contains("charges.city")) {
            // no charges
        } else {
            charges = new Charges();
            charges.setCity(preferences.getString("charges.city", null));
            charges.setMaxLateness(preferences.getInt("charges.maxLateness", 0));
            charges.setScrubCharge(readFloat(preferences, "charges.scrubCharge", 0.00F));
            charges.setEarlyScrubWindow(preferences.getInt("charges.earlyScrubWindow", 0));
            charges.setEarlyScrubCharge(readFloat(preferences, "charges.earlyScrubCharge", 0.00F));
            charges.setBookingCharge(readFloat(preferences, "charges.bookingCharge", 0.00F));
            charges.setDisableCharge(preferences.getBoolean("charges.disableCharge", false));
            charges.setCurrency(preferences.getString("charges.currency", null));
            charges.setChargingName(preferences.getString("charges.chargingName", null));
            charges.setChargesStartMonth(preferences.getString("charges.chargesStartMonth", ""));

            charges.setMaxEtaDivergence(preferences.getInt("charges.maxEtaDivergence", 0));
        }

        return charges;
    }

    /**
     * For example, a key holding int 3 returns 3.0f through the catch, while a key holding a float
     * returns it directly.
     */
    private static float readFloat(SharedPreferences preferences, String key, float defValue) {
        // The value may have been stored as an int, in which case reading it as a float
        // throws a ClassCastException

        float value;
        try {
            value = preferences.getFloat(key, 0.00F);
        } catch (ClassCastException e) {
            // comes from preferences as int
            int intValue = preferences.getInt(key, 0);
            value = (float) intValue;

        }
        return value;
    }

    public PricingInfo getPricingInfo() {

        // Sized to the number of valid service types, which is the most entries the loop can add.
        Map<String, ServicePricingInfo> map = new HashMap<String, ServicePricingInfo>(ServiceTypeSpec.validTypes.size());
        for (String type : ServiceTypeSpec.validTypes) {

            // Types without the stored flag are left out of the map, so PricingInfo holds only
            // types that were saved.
            if (!preferences.getBoolean("state_has_pricing_info_for_service_type_" + type, false)) {
                continue;
            }

            ServicePricingInfo info = new ServicePricingInfo();

            // Each type is read twice with different prefixes. For a type T, the booking charge
            // keys are T_currentPricingInfo.Charges.bookingCharge and
            // T_basePricingInfo.Charges.bookingCharge.
            info.setCurrent(readCharges(type + "_current"));
            info.setBase(readCharges(type + "_base"));
            map.put(type, info);
        }

        return new PricingInfo(map);
    }

    /**
     * All five amounts default to 0, and the meta block is read under the same prefix.
     */
    private ServicePricingInfo.Charges readCharges(String prefix) {

        ServicePricingInfo.Charges charges = new ServicePricingInfo.Charges();
        charges.setBookingCharge(preferences.getFloat(prefix + "PricingInfo.Charges.bookingCharge", 0f));
        charges.setAccessibleBookingCharge(preferences.getFloat(prefix + "PricingInfo.Charges.accessibleBookingCharge",
                0f));
        charges.setCancellationCharge(preferences.getFloat(prefix + "PricingInfo.Charges.cancellationCharge", 0f));
        charges.setMinimumCharge(preferences.getFloat(prefix + "PricingInfo.Charges.minimumCharge", 0f));
        charges.setPercentOverTaxiRate(preferences.getFloat(prefix + "PricingInfo.Charges.percentOverTaxiRate", 0f));
        charges.setMeta(readMeta(prefix));
        return charges;
    }

    /**
     * A missing hash reads as an empty string, and a missing ttl or heat as 0.
     */
    private ServicePricingInfo.Charges.Meta readMeta(String prefix) {
        ServicePricingInfo.Charges.Meta meta = new ServicePricingInfo.Charges.Meta();
        meta.setHash(preferences.getString(prefix + "PricingInfo.Charges.Meta.hash", ""));
        meta.setTtl(preferences.getInt(prefix + "PricingInfo.Charges.Meta.ttl", 0));
        meta.setHeat(preferences.getInt(prefix + "PricingInfo.Charges.Meta.heat", 0));
        return meta;
    }

    public AccountDetails getAccountDetails() {

        // Defaults when nothing is stored are customer id "-1", creation time -1 and empty strings
        // for the text fields.
        String customerId = preferences.getString("CustomerId", "-1");
        String firstName = preferences.getString("AccountDetailFirstName", "");
        String lastName = preferences.getString("AccountDetailLastName", "");
        String mobileNumber = preferences.getString("AccountDetailMobileNumber", "");
        String email = preferences.getString("AccountDetailEmail", "");
        long accountCreated = preferences.getLong("AccountCreatedTimestamp", -1);
        String migration = preferences.getString("AccountDetailMigration", "");
        
        AccountDetails accountDetails = new AccountDetails(firstName, lastName, mobileNumber, email, customerId,
                accountCreated, migration);

        accountDetails.setTipAmount(preferences.getInt("TipAmount", 0));

        // Cards are stored by index from 0 to CardCount - 1, so CardCount 2 reads CardId0 and
        // CardId1; a missing count gives an empty list.
        int cardCount = preferences.getInt("CardCount", 0);
        List<Card> cardList = new ArrayList<Card>(cardCount);
        for (int i = 0; i < cardCount; i++) {
            Card c = new Card();
            c.setId(preferences.getString("CardId" + i, null));
            c.setLastFour(preferences.getString("CardLastFour" + i, null));
            c.setName(preferences.getString("CardName" + i, null));
            c.setType(preferences.getString("CardType" + i, null));
            c.setAuthorised(preferences.getBoolean("CardAuthorised" + i, false));
            c.setDefaultCard(preferences.getBoolean("CardDefault" + i, false));
            
            c.setOrganizationId(preferences.getString("CardOrganizationId" + i, null));
            c.setOrganizationName(preferences.getString("CardOrganizationName" + i, null));
            c.setOrganizationType(preferences.getString("CardOrganizationType" + i, null));
            
            // Only the id of the default cost centre is stored; the matching entry is found while
            // reading the list below.
            String defaultCostCentreId = preferences.getString("CardOrganizationDefaultCostCentre" + i, null);
            
            int costCentreCount = preferences.getInt("CardOrganizationCostCentreCount" + i, 0);
            List<CostCentre> costCentreList = new ArrayList<CostCentre>(costCentreCount);
            CostCentre defaultCentre = null;
            for (int j = 0; j < costCentreCount; j++) {
                // Keys carry both indexes, card first, so card 1, centre 0 reads
                // CardOrganizationCostCentreId_1_0.
                String id = preferences.getString(String.format("CardOrganizationCostCentreId_%d_%d", i, j), null);
                String name = preferences.getString(String.format("CardOrganizationCostCentreName_%d_%d", i, j), null);
                
                costCentreList.add(new CostCentre(id, name));
                // A separate CostCentre is built for the default. If no id matches it stays null,
                // and if several match the last one wins.
                if (id.equals(defaultCostCentreId)) defaultCentre = new CostCentre(id, name);
            }
            
            c.setDefaultCostCentre(defaultCentre);
            c.setOrganizationCostCentres(costCentreList);
            
            cardList.add(c);
        }
        accountDetails.setCards(cardList);

        accountDetails.setWheelchairAccessible(preferences.getBoolean("WheelchairAccessible", false));

        // A single loyalty number is read from one fixed key and stored under one fixed program
        // name.
        accountDetails.setLoyaltyNumber("avios",
                preferences.getString("AccountDetailLoyaltyNumber_avios_0", null));
        // Defaults to true when the key is missing, unlike the other boolean flags here.
        accountDetails.setPasswordSet(preferences.getBoolean("AccountDetailsIsPasswordSet", true));

        // The work address is parsed before the home address, so an exception from the work
        // address also leaves the home address unset. The error is logged and the details are
        // still returned.
        try {
            accountDetails.setDefaultWorkAddress(HailoGeocodeAddress.fromJsonString(preferences.getString(
                    "AccountDetailsWorkAddress", null)));
            accountDetails.setDefaultHomeAddress(HailoGeocodeAddress.fromJsonString(preferences.getString(
                    "AccountDetailsHomeAddress", null)));
        } catch (Exception e) {
            FileLogger.logErrorException(TAG, "Error while unmarshaling home/work address from preferences", e);
        }

        return accountDetails;
    }
}
