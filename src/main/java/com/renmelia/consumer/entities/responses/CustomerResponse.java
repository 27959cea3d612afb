/*
 * Builds a customer account model from a JSON reply. fromJson reads "api_token" from the top level
 * and every other value from the required "payload" object, then fills the fields through setters.
 * Scalar fields are set only when their key is present. Cards, jobs, organizations and flags are
 * always set to lists or maps, which may be empty. Loyalty stays null when nothing usable is
 * found. Cards are ordered so a matching default card comes first, and whenever any card exists at
 * least one is marked default. Private helpers turn the organizations' cost centres and the flags
 * object into Java collections.
 */
package com.renmelia.consumer.entities.responses;

import android.text.TextUtils;

import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.entities.Credits;
import com.renmelia.consumer.entities.CustomerAddresses;
import com.renmelia.consumer.entities.PendingCharges;
import com.renmelia.consumer.raf.Referral;
import com.renmelia.consumer.wallet.CostCentre;
import com.renmelia.consumer.wallet.Organization;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerResponse {

    /**
     * Log tag passed to FileLogger when the parsed cards are listed.
     */
    private static final String TAG = CustomerResponse.class.getSimpleName();

    /**
     * Public as well as having accessors; fromJson fills it from the top-level "api_token" key,
     * not from the payload.
     */
    public String apiToken;

    private String userId;

    private String firstName;

    private String lastName;

    private String email;

    private String phone;

    private String created;

    /**
     * Read with getInt from "autotip"; stays 0 when the key is absent.
     */
    private int autoTip;

    private List<Card> cards;

    private String status;

    private Credits credits;

    /**
     * Each JSON key maps to the non-empty strings of its array; null when parsing found no array
     * value at all.
     */
    private Map<String, List<String>> loyalty;

    /**
     * Defaults to true when the payload has no "p" key.
     */
    private boolean payFlag;

    /**
     * Never null after fromJson, though it may be empty.
     */
    private ArrayList<String> activeJobs;

    private ArrayList<String> upcomingJobs;

    private List<Organization> organizations;

    private Referral referral;

    /**
     * Holds every key of the "flags" object; an empty map, not null, when that object is absent.
     */
    private Map<String, Boolean> flags;

    private CustomerAddresses addresses;

    private PendingCharges retryCharges;

    private String migration;

    private String migrationToken;

    /**
     * Private, so instances come only from fromJson.
     */
    private CustomerResponse() {

    }

    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public int getAutoTip() {
        return autoTip;
    }

    public void setAutoTip(int autoTip) {
        this.autoTip = autoTip;
    }

    public List<Card> getCards() {
        return cards;
    }

    public void setCards(List<Card> cards) {
        this.cards = cards;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCredits(Credits credits) {
        this.credits = credits;
    }

    public Credits getCredits() {
        return credits;
    }

    public void setLoyalty(Map<String, List<String>> loyalty) {
        this.loyalty = loyalty;
    }

    public Map<String, List<String>> getLoyalty() {
        return loyalty;
    }

    public boolean isPayFlag() {
        return payFlag;
    }

    /**
     * Private setter, so payFlag, activeJobs and upcomingJobs can be set only inside fromJson.
     */
    private void setPayFlag(boolean payFlag) {
        this.payFlag = payFlag;
    }

    /**
     * True only for a non-empty list; an absent "activejobs" array leaves an empty list and gives
     * false.
     */
    public boolean hasActiveJobs() {
        return activeJobs != null && !activeJobs.isEmpty();
    }

    public ArrayList<String> getActiveJobs() {
        return activeJobs;
    }

    private void setActiveJobs(ArrayList<String> activeJobs) {
        this.activeJobs = activeJobs;
    }

    public boolean hasUpcomingJobs() {
        return upcomingJobs != null && !upcomingJobs.isEmpty();
    }

    public ArrayList<String> getUpcomingJobs() {
        return upcomingJobs;
    }

    private void setUpcomingJobs(ArrayList<String> upcomingJobs) {
        this.upcomingJobs = upcomingJobs;
    }

    public List<Organization> getOrganizations() {
        return organizations;
    }

    public void setOrganizations(List<Organization> organizations) {
        this.organizations = organizations;
    }

    public Referral getReferral() {
        return referral;
    }

    public void setReferral(Referral referral) {
        this.referral = referral;
    }

    public CustomerAddresses getAddresses() {
        return addresses;
    }

    public void setAddresses(CustomerAddresses addresses) {
        this.addresses = addresses;
    }

    public PendingCharges getRetryCharges() {
        return retryCharges;
    }

    public void setRetryCharges(PendingCharges retryCharges) {
        this.retryCharges = retryCharges;
    }

    public String getMigration() {
        return migration;
    }

    public void setMigration(String migration) {
        this.migration = migration;
    }

    public String getMigrationToken() {
        return migrationToken;
    }

    public void setMigrationToken(String migrationToken) {
        this.migrationToken = migrationToken;
    }

    /**
     * Absent keys leave fields at null or 0 because each is checked with has() first, but a
     * present value of the wrong type still makes getString or getInt throw JSONException.
     */
    public static CustomerResponse fromJson(JSONObject raw) throws JSONException {
        CustomerResponse response = new CustomerResponse();
        // getJSONObject makes "payload" mandatory: without it the whole parse throws before any
        // field is set.
        JSONObject payload = raw.getJSONObject("payload");
        // The token sits beside the payload in the top-level object, not inside it.
        if (raw.has("api_token")) {
            response.setApiToken(raw.getString("api_token"));
        }
        if (payload.has("id")) {
            response.setUserId(payload.getString("id"));
        }
        if (payload.has("firstname")) {
            response.setFirstName(payload.getString("firstname"));
        }
        if (payload.has("lastname")) {
            response.setLastName(payload.getString("lastname"));
        }
        if (payload.has("email")) {
            response.setEmail(payload.getString("email"));
        }
        if (payload.has("phone")) {
            response.setPhone(payload.getString("phone"));
        }
        if (payload.has("created")) {
            response.setCreated(payload.getString("created"));
        }
        if (payload.has("autotip")) {
            response.setAutoTip(payload.getInt("autotip"));
        }
        if (payload.has("migration")) {
            response.setMigration(payload.getString("migration"));
        }
        if (payload.has("migrationToken")) {
            response.setMigrationToken(payload.getString("migrationToken"));
        }

        if (payload.has("status")) {
            response.setStatus(payload.getString("status"));
        }

        // Set on every call; when "referral" is missing, optJSONObject yields null and that null
        // is what the builder receives.
        response.setReferral(Referral.Builder.fromJson(payload.optJSONObject("referral")).build());
        response.setPayFlag(payload.optBoolean("p", true));

        // With "multicard" present, "card" only names the default card through its own "card"
        // field; without it, the "card" object itself is parsed as the single card.
        String defaultCard = null;
        JSONObject card = payload.optJSONObject("card");
        if (card != null) {
            defaultCard = card.optString("card");
        }

        JSONObject cardDetailMap = payload.optJSONObject("multicard");
        List<Card> cards = new ArrayList<Card>();
        if (cardDetailMap != null) {
            // The loop bound comes from length() while keys come from the iterator, which visits
            // each key once.
            int size = cardDetailMap.length();
            Iterator<String> iter = cardDetailMap.keys();
            for (int i = 0; i < size; i++) {
                String key = iter.next();
                JSONObject cardDetail = cardDetailMap.getJSONObject(key);
                Card curCard = Card.fromJson(cardDetail);
                // The map key is used as the card id before hasId() decides whether the card is
                // kept.
                curCard.setId(key);
                if (curCard.hasId()) {
                    // The matching card is marked default and inserted at index 0. Example:
                    // multicard {"a":…, "b":…} with card {"card":"b"} gives [b (default), a]
                    // whichever key is visited first.
                    if (!TextUtils.isEmpty(defaultCard) && key.equals(defaultCard)) {
                        curCard.setDefaultCard(true);
                        cards.add(0, curCard);
                    } else {
                        cards.add(curCard);
                    }
                }
            }
        } else if (card != null) {
            // Single-card path: the card is marked default directly, so the check below never has
            // to pick one.
            Card curCard = Card.fromJson(card);
            if (curCard.hasId()) {
                curCard.setDefaultCard(true);
                cards.add(curCard);
            }
        }
        // Ensures a default: if no card was marked, the first in the list is. Example: multicard
        // keys "a" and "b" with no "card" object mark whichever card the iterator visited first.
        if (cards.size() > 0) {
            FileLogger.logInfo(TAG, "cards:");
            boolean hasDefaultCard = false;
            for (Card c : cards) {
                FileLogger.logInfo(TAG, c.toString());
                if (c.isDefaultCard()) {
                    hasDefaultCard = true;
                }
            }
            if (!hasDefaultCard) {
                cards.get(0).setDefaultCard(true);
            }
        } else {
            FileLogger.logInfo(TAG, "No cards in account");
        }
        response.setCards(cards);

        // Credits stay null when the payload has no "credits" object.
        JSONObject credits = payload.optJSONObject("credits");
        if (credits != null) {
            response.setCredits(Credits.fromJson(credits));
        }

        // Created lazily as a LinkedHashMap, so keys keep the order they were visited in and the
        // map stays null unless some value is an array.
        JSONObject loyalty = payload.optJSONObject("loyalty");
        Map<String, List<String>> loyaltyDetailMap = null;
        if (loyalty != null) {
            Iterator<String> keys = loyalty.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values that are not arrays are skipped; an array holding only empty strings
                // still adds its key with an empty list.
                JSONArray loyaltyInfo = loyalty.optJSONArray(key);
                if (loyaltyInfo != null) {
                    List<String> loyaltyDetails = new ArrayList<String>();
                    for (int j = 0; j < loyaltyInfo.length(); j++) {
                        String loyaltyDetail = loyaltyInfo.optString(j);
                        if (!TextUtils.isEmpty(loyaltyDetail)) {
                            loyaltyDetails.add(loyaltyDetail);
                        }
                    }
                    if (loyaltyDetailMap == null) {
                        loyaltyDetailMap = new LinkedHashMap<String, List<String>>();
                    }
                    loyaltyDetailMap.put(key, loyaltyDetails);
                }
            }

        }
        response.setLoyalty(loyaltyDetailMap);

        JSONArray activeJobs = payload.optJSONArray("activejobs");
        // Built even when the array is missing, so getActiveJobs and getUpcomingJobs return empty
        // lists rather than null.
        ArrayList<String> activejobDetailList = new ArrayList<String>();
        if (activeJobs != null) {
            for (int i = 0; i < activeJobs.length(); i++) {
                // optString turns each element into a string, including elements that are not
                // strings.
                String activeJob = activeJobs.optString(i);
                if (activeJob != null) {
                    activejobDetailList.add(activeJob);
                }
            }
        }
        response.setActiveJobs(activejobDetailList);

        JSONArray upcomingJobs = payload.optJSONArray("upcoming");
        ArrayList<String> upcomingJobDetailList = new ArrayList<String>();
        if (upcomingJobs != null) {
            for (int i = 0; i < upcomingJobs.length(); i++) {
                String upcomingJob = upcomingJobs.optString(i);
                if (upcomingJob != null) {
                    upcomingJobDetailList.add(upcomingJob);
                }
            }
        }
        response.setUpcomingJobs(upcomingJobDetailList);

        JSONArray organizations = payload.optJSONArray("organizations");
        List<Organization> organisationDetailList = new ArrayList<Organization>();
        if (organizations != null) {
            for (int i = 0; i < organizations.length(); i++) {
                // Entries that are not objects are skipped; a missing id or name becomes an empty
                // string through optString.
                JSONObject organisation = organizations.optJSONObject(i);
                if (organisation != null) {
                    String id = organisation.optString("organization_id");
                    String name = organisation.optString("organization_name");
                    List<CostCentre> costCentreList = parseCostCentres(organisation.optJSONArray("organization_costcentres"));
                    Organization org = new Organization(id, name, costCentreList);
                    // The default cost centre is looked up by id in the list just parsed;
                    // findCostCentre passes null to the setter when nothing matches.
                    if (organisation.has("organization_costcentre_id")) {
                        String defaultCostCentre = organisation.getString("organization_costcentre_id");
                        org.setDefaultCostCentre(findCostCentre(defaultCostCentre, costCentreList));
                    }
                    organisationDetailList.add(org);
                }
            }
        }
        response.setOrganizations(organisationDetailList);
        response.setFlags(parseFlags(payload.optJSONObject("flags")));

        // Parse customer addresses.
        response.setAddresses(CustomerAddresses.fromJson(payload.optJSONObject(
                "addresses")));

        // Parse customer retry charges.
        response.setRetryCharges(PendingCharges.fromJson(payload.optJSONObject("retryCharges")));

        return response;
    }

    /**
     * Each key maps to optBoolean(key), so a value that cannot be read as a boolean is stored as
     * false; a null raw gives an empty map.
     */
    private static Map<String, Boolean> parseFlags(JSONObject raw) {
        Map<String, Boolean> flags = new HashMap<String, Boolean>();
        if (raw != null) {
            Iterator<String> iter = raw.keys();
            while (iter.hasNext()) {
                String k = iter.next();
                boolean v = raw.optBoolean(k);
                flags.put(k, v);
            }
        }

        return flags;
    }

    /**
     * Linear scan that returns the first cost centre whose id equals id, or null when none match
     * or the list is empty.
     */
    private static CostCentre findCostCentre(String id, List<CostCentre> costCentres) {
        CostCentre c = null;
        for (CostCentre cur : costCentres) {
            if (cur.getId().equals(id)) {
                c = cur;
                break;
            }
        }
        return c;
    }

    /**
     * Entries that are not objects, or that lack "costcentre_id" or "costcentre_name", are
     * dropped; the rest keep their array order. A null array gives an empty list.
     */
    private static List<CostCentre> parseCostCentres(JSONArray costCentres) throws JSONException {
        List<CostCentre> costCentreDetailList = new ArrayList<CostCentre>();
        if (costCentres != null) {
            for (int j = 0; j < costCentres.length(); j++) {
                JSONObject costcentre = costCentres.optJSONObject(j);
                if (costcentre == null) {
                    continue;
                }
                if (!costcentre.has("costcentre_id") || !costcentre.has("costcentre_name")) {
                    continue;
                }

                CostCentre c = new CostCentre(costcentre.getString("costcentre_id"), costcentre.getString("costcentre_name"));

                costCentreDetailList.add(c);
            }
        }
        return costCentreDetailList;
    }

    public void setFlags(Map<String, Boolean> flags) {
        this.flags = flags;
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }

}
