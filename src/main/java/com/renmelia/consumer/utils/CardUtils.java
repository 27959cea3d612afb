package com.renmelia.consumer.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.utils.FileLogger;

import java.util.List;
import java.util.Locale;

/**
 * Different util methods associated with showing cards
 */
public class CardUtils {

    private static final String TAG = CardUtils.class.getSimpleName();

    /**
     * @param card Card type as a string value
     * @return Human readable card type
     */
    public static int getCardNameResId(String card) {
        // Comparing against the literal keeps a null type safe. Unknown types map to
        // android_unknown.
        int cardName = R.string.android_unknown;
        if ("visa".equalsIgnoreCase(card)) {
            cardName = R.string.card_visa;
        } else if ("mastercard".equalsIgnoreCase(card)) {
            cardName = R.string.card_mastercard;
        } else if ("amex".equalsIgnoreCase(card)) {
            cardName = R.string.card_amex;
        } else if ("jcb".equalsIgnoreCase(card)) {
            cardName = R.string.card_jcb;
        } else if ("discover".equalsIgnoreCase(card)) {
            cardName = R.string.card_discover;
        } else if ("paypal".equalsIgnoreCase(card)) {
            cardName = R.string.card_paypal;
        }
        return cardName;
    }

    /**
     * Looks for a card in the {@param details} by filter.
     * @param id - could be {@code null}
     * @param details - could be {@code null}
     * @return Card if found, the default card otherwise; {@code null} if details is {@code null}.
     */
    public static Card findCard(String id, AccountDetails details) {
        // A null details returns null, not a default card.
        return details == null ? null : findCardOrDefault(id, details.getCards(), details.getDefaultCard(false));
    }

    /**
     * Looks for a card in the {@param cards} by filter.
     * @param id - could be {@code null}
     * @param cards - could be {@code null}
     * @return Card if found {@code null} otherwise.
     */
    public static Card findCard(String id, List<Card> cards) {
        return findCardOrDefault(id, cards, null);
    }

    /**
     * Looks for a card in the {@param cards} by filter
     * @param id - could be {@code null}
     * @param cards - could be {@code null}
     * @param def - default Card
     * @return Card or default Card
     */
    public static Card findCardOrDefault(String id, List<Card> cards, Card def) {
        if (cards != null) {
            for (Card card : cards) {
                // A null id matches only a card whose id is also null.
                if ((id == null && card.getId() == null) ||
                        (id != null && id.equals(card.getId()))) {
                    return card;
                }
            }
            FileLogger.logInfo(TAG, "Didn't find card = " + id + " among " + cards.size() + " cards!");
        } else {
            FileLogger.logError(TAG, "List of cards is null !! Was trying to get a card with id = " + id);
        }
        // Reached when there is no match or no list. It returns def, which may be null.
        return def;
    }

    /**
     * Marks card as not authorised
     */
    public static void reportPreauthError(HailoApplication context, String cardId) {
        // The flag persists only through setAccountDetails. Nothing is written when no card
        // matches.
        CustomerPreferences settings = context.getSettings();
        AccountDetails details = settings.getAccountDetails();
        Card card = CardUtils.findCard(cardId, details.getCards());
        FileLogger.logInfo(TAG, "PreauthError for card ID = " + cardId + ", card = " + card);
        if (card != null) {
            card.setAuthorised(false);
            settings.setAccountDetails(details);
        }
    }

    /**
     * Changes {@link android.widget.ImageView} image according to card's type.
     * @param img Image view to update card image
     * @param card Card to show
     */
    public static void setCardImage(@NonNull ImageView img, @NonNull Card card) {
        img.setImageResource(getCardIconResId(card));
    }

    /**
     * @return Card icon resource id depending on its type
     */
    public static int getCardIconResId(@NonNull Card card) {
        // A null type becomes "", which gives the unknown icon.
        String cardType = card.getType() != null ? card.getType().toLowerCase(Locale.ENGLISH) : "";
        // isBusinessCard is passed as forceUnknown, so business cards always get the unknown icon.
        return getCardIconForType(cardType, card.isBusinessCard());
    }

    public static void setCardImageByType(@NonNull ImageView img, @Nullable String cardType, boolean forceUnknown) {
        img.setImageResource(getCardIconForType(cardType, forceUnknown));
    }

    public static int getCardIconForType(@Nullable String cardType, boolean forceUnknown) {
        int res = R.drawable.icon_card_unknown;
        // forceUnknown overrides any recognised type.
        if (!forceUnknown) {
            if ("visa".equalsIgnoreCase(cardType)) {
                res = R.drawable.icon_card_visa;
            } else if ("mastercard".equalsIgnoreCase(cardType)) {
                res = R.drawable.icon_card_mastercard;
            } else if ("amex".equalsIgnoreCase(cardType)) {
                res = R.drawable.icon_card_amex;
            } else if ("jcb".equalsIgnoreCase(cardType)) {
                res = R.drawable.icon_card_jcb;
            } else if ("discover".equalsIgnoreCase(cardType)) {
                res = R.drawable.icon_card_discover;
            } else if ("paypal".equalsIgnoreCase(cardType)) {
                res = R.drawable.icon_card_paypal;
            }
        }
        return res;
    }

    /**
     * @param card - required card
     * @return String type text depending on its values
     */
    public static int getCardLabelResId(Card card) {
        // The business flag wins and gives business_card_name. Otherwise a case-insensitive
        // "business" card name gives business. Anything else, including a null name, gives
        // personal.
        return card.isBusinessCard() ? R.string.business_card_name : (
                card.getName() != null && card.getName().equalsIgnoreCase("business") ? R.string.business : R.string.personal);
    }

    /**
     * CASH ignores every other argument. With a card, cardType and custom are ignored. Without
     * one, a non-empty custom text forces the unknown icon. The note is appended on a new line
     * only in the card and custom branches.
     */
    public static void showPaymentMethod(@NonNull ImageView icon, @NonNull TextView label,
                                         @NonNull StateData.PaymentType type, @Nullable Card card, @Nullable String cardType,
                                         @Nullable String custom, @Nullable String note) {
        Context context = icon.getContext();
        if (type == StateData.PaymentType.CASH) {
            icon.setImageResource(R.drawable.icon_cash);
            label.setText(R.string.cash);
        } else {
            if (card != null) {
                CardUtils.setCardImage(icon, card);
                String cardLabel = context.getString(CardUtils.getCardLabelResId(card));
                // Label priority: a PayPal account's email, then the business name of a business
                // card, then the personal label with the last four digits.
                if (card.isPaypal() && card.hasEmail()) {
                    cardLabel = card.getEmail();
                } else if (card.isBusinessCard() && !TextUtils.isEmpty(card.getOrganizationName())) {
                    cardLabel = card.getOrganizationName();
                } else if (!card.isBusinessCard() && card.hasLastFour()) {
                    cardLabel += " " + context.getString(R.string.card_last_four, card.getLastFour());
                }
                label.setText(!TextUtils.isEmpty(note) ? cardLabel + "\n" + note : cardLabel);
            } else {
                boolean withCustom = !TextUtils.isEmpty(custom);
                CardUtils.setCardImageByType(icon, cardType, withCustom);
                if (withCustom) {
                    label.setText(!TextUtils.isEmpty(note) ? custom + "\n" + note : custom);
                } else {
                    // Without a card or custom text, only PayPal gets its own name. Every other
                    // type shows the generic card label.
                    if ("paypal".equalsIgnoreCase(cardType)) {
                        label.setText(context.getString(R.string.card_paypal));
                    } else {
                        label.setText(context.getString(R.string.card));
                    }
                }
            }
        }
    }
}
