/*
 * Header row for a sectioned list whose item is a string resource id, which bind resolves into the
 * title label; subclasses override getLayoutId to reuse this binding with another layout.
 */
package com.renmelia.consumer.adapters.holders;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.adapters.SectionedPairAdapter.SectionViewHolder;
import com.renmelia.consumer.utils.ViewUtils;

public class DefaultHeaderHolder extends SectionViewHolder<Integer> {

    final TextView title;

    public DefaultHeaderHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent);
        title = (TextView) ViewUtils.findViewIn(itemView, R.id.title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_default_header;
    }

    @Override
    public void bind(Integer item) {
        // The Integer must be a string resource id, and a null item would fail on unboxing.
        title.setText(item.intValue());
    }
}
