/*
 * Draws the offers row and, in payment selection mode, lets the user switch credit use on or off.
 * bind reads mode flags and the selected payment type from the item's extras, but takes account
 * details from the application settings rather than from the item value. It then combines them
 * with whether the current city has active credits. Switch changes update the credit icon and are
 * forwarded to the CreditsToggleListener given at construction.
 */
package com.renmelia.consumer.adapters.holders;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.adapters.SectionedPairAdapter.SectionItem;
import com.renmelia.consumer.adapters.SectionedPairAdapter.SectionViewHolder;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Credits;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.ViewUtils;

public class CreditsInfoHolder extends SectionViewHolder<SectionItem<AccountDetails>> {

    final ViewGroup layoutCredits;
    final SwitchCompat creditsSwitch;
    final TextView creditsTitle;
    final ImageView creditsImage;
    final View divider;

    /**
     * May be null; the switch callback checks for null before calling it.
     */
    final CreditsToggleListener listener;

    public interface CreditsToggleListener {
        void onUseCreditsChanged(boolean isEnabled);
    }

    public CreditsInfoHolder(LayoutInflater inflater, ViewGroup parent, final CreditsToggleListener listener) {
        super(inflater, parent);

        layoutCredits = (ViewGroup) ViewUtils.findViewIn(itemView, R.id.layout_credits);
        creditsSwitch = (SwitchCompat) ViewUtils.findViewIn(itemView, R.id.switch_use_credits);
        creditsTitle = (TextView) ViewUtils.findViewIn(itemView, R.id.textview_credits_title);
        creditsImage = (ImageView) ViewUtils.findViewIn(itemView, R.id.image_credits);
        divider = ViewUtils.findViewIn(itemView, R.id.divider_footer);

        this.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_credit_info;
    }

    @Override
    public void bind(SectionItem<AccountDetails> sectionedItem) {

        HailoApplication app = HailoApplication.from(itemView.getContext());

        Bundle extras = sectionedItem.extras;

        // Bundle returns false for missing boolean keys and null for a missing serializable, so
        // empty extras produce the non-selection layout with nothing ticked.
        boolean useCredits = extras.getBoolean("is_use_credits");
        boolean isPaymentSelectionMode = extras.getBoolean("is_payment_selection_mode");
        boolean isShowingSelectionTick = extras.getBoolean("is_showing_selection_tick");
        boolean isHideUseCreditSwitch = extras.getBoolean("is_hide_use_credits_switch");
        StateData.PaymentType selectedPaymentType = (StateData.PaymentType) extras.getSerializable("selected_payment_type");

        AccountDetails accountDetails = app.getSettings().getAccountDetails();

        // Cash counts as selected only while the selection tick is shown; otherwise the selected
        // payment type is ignored.
        boolean isCashSelected = isShowingSelectionTick && selectedPaymentType == StateData.PaymentType.CASH;
        String cityCode = CityRegistry.getCurrentCity(app).getCityCode();
        // City credits decide which branch below sets the title, icon and row visibility, while
        // hasCredits decides whether the switch can be turned on.
        boolean hasCityCredits = accountDetails.hasCredits(new Credits.CityActiveCreditFilter(cityCode));

        // If no credit available then turn off use credits switch.
        boolean hasCredits = AppUtils.hasCreditsOrQuote(app) && !accountDetails.areCreditsClear()
                && accountDetails.hasCards() && !isCashSelected;

        if (isPaymentSelectionMode) {
            layoutCredits.setClickable(false);
        }

        creditsSwitch.setVisibility(isPaymentSelectionMode ? View.VISIBLE : View.GONE);
        // The listener is detached before setChecked so that restoring the bound state does not
        // fire onCheckedChanged and report a change the user never made; it is attached again
        // right after.
        creditsSwitch.setOnCheckedChangeListener(null);
        // The switch is on only when the extras ask for credits and credits are usable; for
        // example, is_use_credits true with cash ticked gives a switch that is off and disabled.
        creditsSwitch.setChecked(useCredits && hasCredits);
        creditsSwitch.setEnabled(hasCredits);
        creditsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                creditsImage.setImageResource(isChecked ? R.drawable.icon_credit_on
                        : R.drawable.icon_credit_off);

                if (listener != null) {
                    listener.onUseCreditsChanged(isChecked);
                }
            }
        });

        if (hasCityCredits) {
            creditsTitle.setText(isPaymentSelectionMode ? R.string.apply_offers : R.string.offers);

            // The icon is on when the account has uncleared credits and cards, and either the row
            // is outside selection mode or the switch is checked with usable credits and no cash.
            // Because isChecked is read after setChecked above, the icon matches the switch state
            // that was just bound.
            creditsImage
                    .setImageResource((!accountDetails.areCreditsClear() && accountDetails
                            .hasCards())
                            && (!isPaymentSelectionMode
                                    || (hasCredits && creditsSwitch.isChecked() && !isCashSelected))
                                    ? R.drawable.icon_credit_on : R.drawable.icon_credit_off);

            // The row is hidden only when the hide flag and selection mode are both set; outside
            // selection mode it always shows when the city has credits.
            layoutCredits.setVisibility(isHideUseCreditSwitch && isPaymentSelectionMode ? View.GONE
                    : View.VISIBLE);
        } else {
            creditsTitle.setText(R.string.offers);
            creditsImage.setImageResource(R.drawable.icon_credit_off);

            // Without city credits the row is offered only outside selection mode.
            layoutCredits.setVisibility(isPaymentSelectionMode ? View.GONE : View.VISIBLE);
        }

        // INVISIBLE hides the divider but, unlike GONE, keeps its space in the layout.
        divider.setVisibility(isPaymentSelectionMode ? View.INVISIBLE : View.VISIBLE);
    }
}
