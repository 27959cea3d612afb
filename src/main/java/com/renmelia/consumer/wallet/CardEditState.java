/*
 * Holds an editable copy of one card's settings. It is seeded from a Card and changed through the
 * setters, and hasChanges compares it against a card to see whether anything needs saving. apply
 * finds the card in an account by the stored id and writes the edits onto it. It also selects the
 * card when it is marked default, and sets the organization and its cost centre when one is
 * chosen. The id is the only link back to the card, so apply has no effect on an account that
 * lacks that card.
 */
package com.renmelia.consumer.wallet;

import android.text.TextUtils;

import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.utils.CardUtils;

public class CardEditState {

    private String cardId;
    private String cardName;
    private boolean isDefault;
    private CostCentre costCentre;
    private Organization organization;
    private boolean devolution;

    public CardEditState(Card card) {
        this.cardId = card.getId();
        this.cardName = card.getName();
        this.isDefault = card.isDefaultCard();
        this.organization = card.toOrganization();
        this.costCentre = card.getDefaultCostCentre();
        this.devolution = card.isDevoluiva();
    }

    /**
     * Turning the default flag off, or clearing the cost centre or organization to null, is never
     * reported as a change, because those checks only fire on a set value.
     */
    public boolean hasChanges(Card card) {
        return nameChanged(card) || defaultChanged(card) ||
                costCentreChanged(card) || organizationChanged(card) ||
                devolutionChanged(card);
    }

    public void apply(AccountDetails account) {
        // A null result means the card is not in this account; apply then changes nothing.
        Card card = CardUtils.findCard(getCardId(), account.getCards());
        if (card != null) {
            card.setName(cardName);
            card.setDefaultCostCentre(costCentre);
            card.setDevoluiva(devolution);
            // Only a true flag acts: the card becomes the selected one, and a false flag never
            // deselects it.
            if (isDefault) {
                account.selectCard(card);
            }
            if (organization != null) {
                card.setOrganization(organization);
            }
            // An organization with an empty id is still stored on the card above, but gets no
            // default cost centre and no account-level assignment.
            if (organization != null && !TextUtils.isEmpty(organization.getId())) {
                organization.setDefaultCostCentre(costCentre);
                account.assignCostCentre(costCentre, organization.getId());
            }
        }
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setName(String newName) {
        this.cardName = newName;
    }

    public void setCostCentre(CostCentre costCentre) {
        this.costCentre = costCentre;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getName() {
        return cardName;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public CostCentre getCostCentre() {
        return costCentre;
    }

    public Organization getOrganization() {
        return organization;
    }

    public String getCardId() {
        return cardId;
    }

    public void setDevolution(boolean devolution) {
        this.devolution = devolution;
    }

    public boolean isDevolution() {
        return devolution;
    }

    private boolean organizationChanged(Card card) {
        return organization != null && !organization.equals(card.toOrganization());
    }

    private boolean costCentreChanged(Card card) {
        return costCentre != null && !costCentre.equals(card.getDefaultCostCentre());
    }

    private boolean defaultChanged(Card card) {
        // Only a move to default counts; going from default to non-default returns false.
        return isDefault && isDefault != card.isDefaultCard();
    }

    private boolean nameChanged(Card card) {
        // Calls equals on cardName, so a null name from the card or from setName throws here.
        return !cardName.equals(card.getName());
    }

    private boolean devolutionChanged(Card card) {
        return devolution != card.isDevoluiva();
    }

}
