/*
 * Row whose item value is itself a Bundle of flags; bind reads only the payment selection mode
 * flag and uses it to decide whether the divider shows.
 */
package com.renmelia.consumer.adapters.holders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renmelia.consumer.R;
import com.renmelia.consumer.adapters.SectionedPairAdapter.SectionItem;
import com.renmelia.consumer.adapters.SectionedPairAdapter.SectionViewHolder;
import com.renmelia.consumer.utils.ViewUtils;

public class PromoCodeHolder extends SectionViewHolder<SectionItem<Bundle>> {

    final View dividerPromoCode;

    public PromoCodeHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent);
        dividerPromoCode = ViewUtils.findViewIn(itemView, R.id.divider_promocode);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.item_credits_enter_promo_code;
    }

    @Override
    public void bind(SectionItem<Bundle> sectionedItem) {
        Bundle extras = sectionedItem.value;
        // Unlike the other holders, this reads its flags from the item value rather than from
        // extras, and a null bundle counts as not being in selection mode.
        boolean isPaymentSelectionMode = extras != null ? extras.getBoolean("is_payment_selection_mode") : false;

        // INVISIBLE hides the divider but keeps its space, so the row height is the same in both
        // modes.
        dividerPromoCode.setVisibility(isPaymentSelectionMode ? View.INVISIBLE : View.VISIBLE);
    }
}
