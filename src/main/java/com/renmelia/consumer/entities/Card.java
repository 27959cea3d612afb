/*
 * A payment card that is either personal or tied to an organization with cost centres. It can be
 * built from a JSON object, passed between Android components as a Parcelable, and serialized
 * through GsonSerializable. fromJson reads each known key only when present and leaves field
 * defaults otherwise. It parses the cost-centre array before resolving the default cost-centre id
 * against it, so that order matters. toOrganization and setOrganization convert the organization
 * fields to and from an Organization. equals and hashCode cover every field except personal and
 * devoluiva. Parcel writing and reading are delegated to CardParcelUtil.
 */
package com.renmelia.consumer.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.wallet.CostCentre;
import com.renmelia.consumer.wallet.Organization;
import com.renmelia.utils.GsonSerializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Card implements Parcelable, GsonSerializable {

    String id;
    String type;
    /**
     * fromJson fills this with optString, so a card parsed without the key holds an empty string
     * rather than null.
     */
    String lastfour;

    String name;
    boolean personal;
    boolean organizationCostCentreMandatory;
    boolean organizationReferenceMandatory;

    boolean authorised;

    boolean defaultcard;

    // Business Card Properties
    String organizationId;
    String organizationName;
    /**
     * fromJson never leaves this null: it uses an empty list when the key is missing. The setters
     * and setOrganization may still store any value.
     */
    List<CostCentre> organizationCostCentres;
    CostCentre defaultCostCentre;
    String organizationType;

    String email;

    /**
     * Read from JSON and kept in the parcel through CardParcelUtil, but left out of equals,
     * hashCode and toString.
     */
    boolean devoluiva;

    String customer;

    /**
     * Only the type is set. isPaypal matches it case-insensitively, and hasId is false because no
     * id is assigned.
     */
    public static Card createPaypalCard() {
        Card card = new Card();
        card.setType("paypal");
        return card;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLastFour() {
        return lastfour;
    }

    public void setLastFour(String lastfour) {
        this.lastfour = lastfour;
    }

    public boolean hasLastFour() {
        // Null and empty both count as absent, which matters because fromJson stores an empty
        // string for a missing key.
        return !TextUtils.isEmpty(getLastFour());
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public boolean isAuthorised() {
        return authorised;
    }

    public void setAuthorised(boolean authorised) {
        this.authorised = authorised;
    }

    public boolean isDefaultCard() {
        return defaultcard;
    }

    public void setDefaultCard(boolean defaultcard) {
        this.defaultcard = defaultcard;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public void setOrganizationType(String organizationType) {
        this.organizationType = organizationType;
    }

    public void setDefaultCostCentre(CostCentre defaultCostCentre) {
        this.defaultCostCentre = defaultCostCentre;
    }

    public CostCentre getDefaultCostCentre() {
        return defaultCostCentre;
    }

    public boolean isBusinessCard() {
        // A card is a business card only when personal is false and organizationId is non-empty.
        return !isPersonalCard();
    }

    public boolean hasDefaultCostCentre() {
        return defaultCostCentre != null;
    }

    public boolean isPaypal() {
        return "paypal".equalsIgnoreCase(getType());
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean hasEmail() {
        return !TextUtils.isEmpty(getEmail());
    }

    public boolean hasId() {
        // Null and empty ids both count as absent.
        return id != null && id.length() > 0;
    }

    @Override
    public String toString() {
        // Lists the fields in a fixed order for logging and excludes personal and devoluiva.
        StringBuilder b = new StringBuilder();
        b.append("id: ").append(id);
        b.append(" type: ").append(type);
        b.append(" lastfour: ").append(lastfour);
        b.append(" name: ").append(name);
        b.append(" authorised: ").append(authorised);
        b.append(" defaultcard: ").append(defaultcard);
        b.append(" email: ").append(email);
        b.append(" organizationId: ").append(organizationId);
        b.append(" organizationName: ").append(organizationName);
        b.append(" organizationType: ").append(organizationType);
        b.append(" organizationCostCentreMandatory: ").append(organizationCostCentreMandatory);
        b.append(" organizationReferenceMandatory: ").append(organizationReferenceMandatory);
        b.append(" defaultCostCentre: ").append(defaultCostCentre);
        b.append(" organizationType: ").append(organizationType);
        b.append(" customer: ").append(customer);
        return b.toString();
    }

    public void setOrganizationCostCentres(List<CostCentre> organizationCostCentres) {
        this.organizationCostCentres = organizationCostCentres;
    }

    public List<CostCentre> getOrganizationCostCentres() {
        return organizationCostCentres;
    }

    public void setOrganizationCostCentreMandatory(boolean organizationCostCentreMandatory) {
        this.organizationCostCentreMandatory = organizationCostCentreMandatory;
    }

    public boolean isOrganizationCostCentreMandatory() {
        return organizationCostCentreMandatory;
    }

    public void setOrganizationReferenceMandatory(boolean organizationReferenceMandatory) {
        this.organizationReferenceMandatory = organizationReferenceMandatory;
    }

    public boolean isOrganizationReferenceMandatory() {
        return organizationReferenceMandatory;
    }

    public boolean isOrganizationMandatory() {
        return organizationCostCentreMandatory || organizationReferenceMandatory;
    }

    /**
     * Keys that are missing keep the field defaults. getBoolean throws JSONException when a
     * present value is neither a boolean nor the string true or false, and that exception
     * propagates to the caller.
     */
    public static Card fromJson(JSONObject json) throws JSONException {
        Card card = new Card();

        if (json.has("card")) {
            card.setId(json.getString("card"));
        }

        if (json.has("name")) {
            card.setName(json.getString("name"));
        }

        if (json.has("type")) {
            card.setType(json.getString("type"));
        }

        // lastFour is optional
        card.setLastFour(json.optString("lastfour"));

        // email is optional
        card.setEmail(json.optString("email"));

        if (json.has("authorised")) {
            card.setAuthorised(json.getBoolean("authorised"));
        }

        if (json.has("default")) {
            card.setDefaultCard(json.getBoolean("default"));
        }

        if (json.has("customer")) {
            card.setCustomer(json.getString("customer"));
        }

        if (json.has("organization_id")) {
            card.setOrganizationId(json.getString("organization_id"));
        }

        if (json.has("organization_name")) {
            card.setOrganizationName(json.getString("organization_name"));
        }

        if (json.has("organization_type")) {
            card.setOrganizationType(json.getString("organization_type"));
        }

        JSONObject organizationPrefs = json.optJSONObject("organization_prefs");
        // Without a prefs object both mandatory flags stay false. Inside it, optBoolean also
        // treats missing keys as false.
        if (organizationPrefs != null) {
            card.setOrganizationCostCentreMandatory(organizationPrefs.optBoolean("costcentre_mandatory"));
            card.setOrganizationReferenceMandatory(organizationPrefs.optBoolean("reference_mandatory"));
        }

        if (json.has("organization_costcentres")) {
            card.setOrganizationCostCentres(parseCostCentres(json.getJSONArray("organization_costcentres")));
        } else {
            // The empty list lets findCostCentre below iterate safely when the card has no cost
            // centres.
            card.setOrganizationCostCentres(Collections.<CostCentre> emptyList());
        }
        if (json.has("organization_costcentre_id")) {
            // An id that matches no parsed cost centre leaves the default cost centre null.
            card.setDefaultCostCentre(findCostCentre(json.getString("organization_costcentre_id"), card.getOrganizationCostCentres()));
        }

        // A missing key yields false, yet isPersonalCard still reports true when no organization
        // id was read.
        card.setPersonal(json.optBoolean("personal"));

        card.setDevoluiva(json.optBoolean("devoluiva"));

        return card;
    }

    public void setPersonal(boolean bool) {
        this.personal = bool;
    }

    public boolean isPersonalCard() {
        // For example, personal false with an empty organizationId still counts as personal. Only
        // personal false with an id present makes a business card.
        return personal || TextUtils.isEmpty(organizationId);
    }

    public boolean hasOrganization() {
        return !TextUtils.isEmpty(organizationId);
    }

    public CostCentre getCostCentreById(String costCentreId) {
        // Needs a non-null cost-centre list, which fromJson guarantees but the setters do not.
        return findCostCentre(costCentreId, organizationCostCentres);
    }

    private static CostCentre findCostCentre(String id, List<CostCentre> costCentres) {
        // Linear scan that returns the first cost centre whose id equals the argument, or null
        // when none matches.
        for (CostCentre costCentre : costCentres) {
            if (costCentre.getId().equals(id)) {
                return costCentre;
            }
        }

        return null;
    }

    private static List<CostCentre> parseCostCentres(JSONArray costcentres) throws JSONException {
        List<CostCentre> list = new ArrayList<CostCentre>();

        JSONObject json;
        for (int idx = 0; idx < costcentres.length(); idx++) {
            json = costcentres.optJSONObject(idx);
            // Entries that are not objects, or that lack either key, are skipped silently. The
            // rest keep their array order.
            if (json != null && json.has("costcentre_id") && json.has("costcentre_name")) {
                list.add(new CostCentre(json.getString("costcentre_id"), json.getString("costcentre_name")));
            }
        }

        return list;
    }

    public Organization toOrganization() {
        Organization organization = null;

        // Returns null for a card without an organization id. Otherwise it carries the card's
        // name, cost centres and default cost centre.
        if (!TextUtils.isEmpty(organizationId)) {
            organization = new Organization(organizationId, organizationName, organizationCostCentres);
            organization.setDefaultCostCentre(defaultCostCentre);
        }

        return organization;
    }

    public void setOrganization(Organization organization) {
        // The organization must be non-null. An empty id clears the card's id and name, but the
        // cost centres and default are copied in either case.
        if (TextUtils.isEmpty(organization.getId())) {
            organizationId = null;
            organizationName = null;
        } else {
            organizationId = organization.getId();
            organizationName = organization.getName();
        }
        organizationCostCentres = organization.getCostCentres();
        defaultCostCentre = organization.getDefaultCostCentre();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Card card = (Card) o;

        if (authorised != card.authorised)
            return false;
        if (defaultcard != card.defaultcard)
            return false;
        if (organizationCostCentreMandatory != card.organizationCostCentreMandatory)
            return false;
        if (organizationReferenceMandatory != card.organizationReferenceMandatory)
            return false;
        if (customer != null ? !customer.equals(card.customer) : card.customer != null)
            return false;
        if (defaultCostCentre != null ? !defaultCostCentre.equals(card.defaultCostCentre) : card.defaultCostCentre != null)
            return false;
        if (id != null ? !id.equals(card.id) : card.id != null)
            return false;
        if (lastfour != null ? !lastfour.equals(card.lastfour) : card.lastfour != null)
            return false;
        if (name != null ? !name.equals(card.name) : card.name != null)
            return false;
        if (organizationCostCentres != null ? !organizationCostCentres.equals(card.organizationCostCentres) : card.organizationCostCentres != null)
            return false;
        if (organizationId != null ? !organizationId.equals(card.organizationId) : card.organizationId != null)
            return false;
        if (organizationName != null ? !organizationName.equals(card.organizationName) : card.organizationName != null)
            return false;
        if (organizationType != null ? !organizationType.equals(card.organizationType) : card.organizationType != null)
            return false;
        if (type != null ? !type.equals(card.type) : card.type != null)
            return false;
        // Email goes through AppUtils.areEqual instead of the inline null check used for the other
        // fields. personal and devoluiva are not compared.
        if (!AppUtils.areEqual(email, card.email))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields equals compares, each folded in with the usual multiply-by-31
        // step, so equal cards hash alike.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (lastfour != null ? lastfour.hashCode() : 0);
        result = 31 * result + (customer != null ? customer.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (organizationId != null ? organizationId.hashCode() : 0);
        result = 31 * result + (organizationName != null ? organizationName.hashCode() : 0);
        result = 31 * result + (organizationType != null ? organizationType.hashCode() : 0);
        result = 31 * result + (authorised ? 1 : 0);
        result = 31 * result + (defaultcard ? 1 : 0);
        result = 31 * result + (organizationCostCentres != null ? organizationCostCentres.hashCode() : 0);
        result = 31 * result + (defaultCostCentre != null ? defaultCostCentre.hashCode() : 0);
        result = 31 * result + (organizationCostCentreMandatory ? 1 : 0);
        result = 31 * result + (organizationReferenceMandatory ? 1 : 0);
        return result;
    }

    public boolean isDevoluiva() {
        return devoluiva;
    }

    public void setDevoluiva(boolean devoluiva) {
        this.devoluiva = devoluiva;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel data is read back in write order, so CardParcelUtil's write and read must list
        // the fields in the same sequence.
        CardParcelUtil.writeToParcel(this, dest, flags);
    }

    public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            // Starts from an empty card and lets CardParcelUtil fill every field from the parcel.
            Card card = new Card();
            CardParcelUtil.readFromParcel(card, in);

            return card;
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
}
