/*
 * Binds one payment option, cash or a card, into a wallet list row. For stored cards outside
 * selection mode it also offers a popup menu to make the card the default or delete it. The mode
 * flags, the selected payment type and the selected card id come from the item's extras, and the
 * id is resolved against account details held in the application settings. Menu choices go to the
 * PaymentActionListener given at construction. A PayPal entry without an id is shown as an
 * add-PayPal prompt that hides most detail lines.
 */
package com.renmelia.consumer.adapters.holders;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.adapters.SectionedPairAdapter.SectionItem;
import com.renmelia.consumer.adapters.SectionedPairAdapter.SectionViewHolder;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.entities.PaymentSource;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.utils.CardUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.wallet.CardEditState;

public class PaymentHolder extends SectionViewHolder<SectionItem<PaymentSource>> {

    public interface PaymentActionListener {
        void onDefaultChanged(CardEditState item);

        void onCardDeleted(Card item);
    }

    /**
     * May be null; each menu action checks for null before calling it, so with no listener the
     * actions do nothing.
     */
    final PaymentActionListener listener;

    final ImageView paymentImage;
    final TextView nameText;
    /**
     * Captured in the constructor before any bind changes the colour, so a holder bound again
     * after showing the blue add-PayPal prompt can restore the layout's original name colours.
     */
    final ColorStateList nameTextColors;
    final TextView lastFourText;
    final TextView defaultText;
    final TextView invalidText;
    final TextView costCentreText;
    final TextView organizationText;
    final ImageView tickImage;
    final View moreIndicator;
    final View footerDivider;

    public PaymentHolder(LayoutInflater inflater, ViewGroup parent, PaymentActionListener listener) {
        super(inflater, parent);
        this.listener = listener;
        paymentImage = (ImageView) ViewUtils.findViewIn(itemView, R.id.imageview_payment);
        nameText = (TextView) ViewUtils.findViewIn(itemView, R.id.textview_name);
        nameTextColors = nameText.getTextColors();
        lastFourText = (TextView) ViewUtils.findViewIn(itemView, R.id.textview_last_four);
        defaultText = (TextView) ViewUtils.findViewIn(itemView, R.id.textview_default);
        invalidText = (TextView) ViewUtils.findViewIn(itemView, R.id.textview_invalid);
        costCentreText = (TextView) ViewUtils.findViewIn(itemView, R.id.textview_cost_centre);
        organizationText = (TextView) ViewUtils.findViewIn(itemView, R.id.textview_organization);
        tickImage = (ImageView) ViewUtils.findViewIn(itemView, R.id.imageview_tick);
        moreIndicator = ViewUtils.findViewIn(itemView, R.id.more_indicator);
        footerDivider = ViewUtils.findViewIn(itemView, R.id.divider_footer);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.wallet_payments_list_item;
    }

    @Override
    public void bind(final SectionItem<PaymentSource> sectionedItem) {

        final Context context = itemView.getContext();

        HailoApplication app = HailoApplication.from(context);
        FeaturesFlagsManager flagsManager = app.getFeatureFlags();
        CustomerPreferences settings = app.getSettings();

        Bundle extras = sectionedItem.extras;

        boolean isSelectionMode = extras.getBoolean("is_payment_selection_mode");
        boolean isShowingTick = extras.getBoolean("is_showing_selection_tick");

        StateData.PaymentType paymentType = (StateData.PaymentType) extras
                .getSerializable("selected_payment_type");
        // selectedCard may be null, and the tick expression below checks for that before using it.
        Card selectedCard = CardUtils.findCard(extras.getString("selected_card_id"),
                settings.getAccountDetails());
        StateData.PaymentType itemPaymentType = sectionedItem.value.getPaymentType();
        final Card card = sectionedItem.value.getCard();
        boolean isNewPayPalCardView = false;

        // The tick shows only in selection mode with the tick flag set and the item's type equal
        // to the selected type. It then also needs either cash with card payment not being the
        // default, or a selected card whose id matches this card's id, ignoring case.
        tickImage
                .setVisibility(isSelectionMode
                        && isShowingTick
                        && paymentType == itemPaymentType
                        && ((paymentType == StateData.PaymentType.CASH && !flagsManager
                                .isCardPaymentDefault()) || (selectedCard != null && selectedCard
                                .getId().equalsIgnoreCase(card.getId()))) ? View.VISIBLE
                        : View.GONE);

        if (itemPaymentType == StateData.PaymentType.CASH) {
            paymentImage.setImageResource(R.drawable.icon_cash);
            lastFourText.setVisibility(View.GONE);
            defaultText.setVisibility(View.GONE);
            invalidText.setVisibility(View.GONE);
            costCentreText.setVisibility(View.GONE);
            organizationText.setVisibility(View.GONE);
            nameText.setText(R.string.cash);
        } else {

            // A PayPal entry that has no id is the add-PayPal prompt rather than a stored account.
            isNewPayPalCardView = !card.hasId() && card.isPaypal();

            CardUtils.setCardImage(paymentImage, card);

            if (isNewPayPalCardView) {
                nameText.setVisibility(View.VISIBLE);
                nameText.setText(R.string.add_paypal);
                nameText.setTextColor(context.getResources().getColor(R.color.hailo_blue_a));
            } else if (card.isBusinessCard()) {
                nameText.setTextColor(nameTextColors);
                nameText.setVisibility(View.VISIBLE);
                nameText.setText(card.getOrganizationName());
            } else if (!card.isPaypal()) {
                nameText.setTextColor(nameTextColors);
                nameText.setVisibility(View.VISIBLE);
                nameText.setText(CardUtils.getCardLabelResId(card));
            } else {
                // A stored PayPal account has no name line; its email goes on the last-four line
                // below.
                nameText.setVisibility(View.GONE);
            }

            // The default and invalid labels are hidden whenever the selection tick is shown, so
            // in that mode the tick is the only marker.
            defaultText.setVisibility(
                    card.isDefaultCard() && !isShowingTick ? View.VISIBLE : View.GONE);

            invalidText.setVisibility((!card.isAuthorised() && !isShowingTick && !isNewPayPalCardView) ? View.VISIBLE
                    : View.GONE);

            if (isNewPayPalCardView) {
                lastFourText.setVisibility(View.GONE);
            } else if (card.isPaypal() && card.hasEmail()) {
                lastFourText.setText(card.getEmail());
                lastFourText.setVisibility(View.VISIBLE);
            } else if (card.isPersonalCard() && card.hasLastFour()) {
                lastFourText.setText(context.getString(R.string.card_last_four, card.getLastFour()));
                lastFourText.setVisibility(View.VISIBLE);
            } else {
                lastFourText.setVisibility(View.GONE);
            }

            if (isNewPayPalCardView) {
                organizationText.setVisibility(View.GONE);
            } else if (TextUtils.isEmpty(card.getOrganizationName())) {
                organizationText.setVisibility(View.GONE);
            } else if (card.isBusinessCard()) {
                organizationText.setVisibility(View.VISIBLE);
                organizationText.setText(R.string.business_card_name);
            } else {
                organizationText.setVisibility(View.VISIBLE);
                organizationText.setText(card.getOrganizationName());
            }

            if (isNewPayPalCardView) {
                costCentreText.setVisibility(View.GONE);
            } else if (card.hasDefaultCostCentre()) {
                costCentreText.setVisibility(View.VISIBLE);
                costCentreText.setText(card.getDefaultCostCentre().getId());
            } else {
                costCentreText.setVisibility(View.GONE);
            }
        }

        // A missing hide_footer key reads as false, so the divider shows by default.
        footerDivider.setVisibility(extras.getBoolean("hide_footer") ? View.GONE : View.VISIBLE);

        // The overflow indicator is offered only for stored cards outside selection and tick
        // modes. A card that is both business and default is excluded because its menu would be
        // empty: it cannot be set as default again and cannot be deleted.
        moreIndicator
                .setVisibility(isNewPayPalCardView || isSelectionMode
                        || isShowingTick
                        || itemPaymentType != StateData.PaymentType.CARD
                        || (card.isBusinessCard() && card.isDefaultCard()) ? View.GONE
                        : View.VISIBLE);

        // The click listener is attached even while the indicator is hidden, and it captures this
        // bind's card, so each bind replaces it with one for the new card.
        moreIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                MenuInflater inflater = popup.getMenuInflater();
                Menu menu = popup.getMenu();

                inflater.inflate(R.menu.menu_cards, menu);

                // Items are hidden rather than removed, so the menu offers only the actions that
                // apply to this card.
                menu.findItem(R.id.set_as_default).setVisible(!card.isDefaultCard());
                menu.findItem(R.id.delete_card).setVisible(!card.isBusinessCard());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.set_as_default:
                                if (listener != null) {
                                    // The default change is reported as a CardEditState built from
                                    // the card with its default flag set.
                                    CardEditState newState = new CardEditState(card);
                                    newState.setDefault(true);
                                    listener.onDefaultChanged(newState);
                                }
                                // Returning true marks the click as handled; unknown ids return
                                // false, so the popup treats them as not consumed.
                                return true;
                            case R.id.delete_card:
                                if (listener != null) {
                                    listener.onCardDeleted(card);
                                }
                                return true;
                            default:
                                return false;
                        }
                    }
                });

                popup.show();
            }
        });
    }
}
