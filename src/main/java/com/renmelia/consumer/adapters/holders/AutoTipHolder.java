/*
 * Shows an account's automatic tip setting as one row in a sectioned list: the base view holder
 * inflates the layout that getLayoutId names, the constructor looks up the value label once, and
 * bind writes the tip amount followed by a localized percent sign.
 */
package com.renmelia.consumer.adapters.holders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.adapters.SectionedPairAdapter.SectionItem;
import com.renmelia.consumer.adapters.SectionedPairAdapter.SectionViewHolder;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.utils.ViewUtils;

public final class AutoTipHolder extends SectionViewHolder<SectionItem<AccountDetails>> {

    final TextView autoTipValue;

    public AutoTipHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent);
        autoTipValue = (TextView) ViewUtils.findViewIn(itemView, R.id.textview_autotip_value);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_auto_tip;
    }

    @Override
    public void bind(SectionItem<AccountDetails> sectionItem) {

        Context context = autoTipValue.getContext();

        AccountDetails item = sectionItem.value;

        // Whatever getTipAmount returns is turned into text by string concatenation, with no
        // number formatting, so an amount of 15 shows as 15 followed by the percent string.
        autoTipValue.setText(item.getTipAmount() + context.getString(R.string.android_percent));
    }
}
