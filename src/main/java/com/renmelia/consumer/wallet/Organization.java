/*
 * Describes an organization with an id, a name, its cost centres and a separately settable default
 * cost centre. Instances come from Gson or from the constructors. withName makes one that carries
 * only a name, with the NO_ORGANIZATION_ID id and an empty, immutable cost centre list. Equality
 * and hashing use only the id and handle a null id.
 */
package com.renmelia.consumer.wallet;

import com.renmelia.utils.GsonSerializable;

import java.util.Collections;
import java.util.List;

public class Organization implements GsonSerializable {

    private static final String NO_ORGANIZATION_ID = "";

    private String id;
    private String name;
    private List<CostCentre> costCentres;

    public static Organization withName(String name) {
        return new Organization(NO_ORGANIZATION_ID, name, Collections.<CostCentre> emptyList());
    }

    private Organization() { /* for GSON */ }

    public Organization(String id, String name, List<CostCentre> costCentres) {
        this.id = id;
        this.name = name;
        this.costCentres = costCentres;
    }

    /**
     * Neither constructor sets this, so it stays null until setDefaultCostCentre is called.
     */
    private CostCentre defaultCostCentre;

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Organization that = (Organization) o;

        // Equal when both ids are null or both are equal strings; names and cost centres are
        // ignored.
        return !(id != null ? !id.equals(that.id) : that.id != null);

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<CostCentre> getCostCentres() {
        return costCentres;
    }

    public void setDefaultCostCentre(CostCentre costCentre) {
        this.defaultCostCentre = costCentre;
    }

    public CostCentre getDefaultCostCentre() {
        return defaultCostCentre;
    }

    public CostCentre findCostCentre(String costCentreId) {
        // A linear scan where the first id match wins, with null when nothing matches. Each entry
        // needs a non-null id, and the list itself must be non-null.
        for (CostCentre costCentre : costCentres) {
            if (costCentre.getId().equals(costCentreId)) {
                return costCentre;
            }
        }
        return null;
    }

}
