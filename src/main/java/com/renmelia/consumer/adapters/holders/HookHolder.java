/*
 * Row of fixed content inflated from its own layout; its item type carries a Void value, so bind
 * has nothing to fill and leaves the views as they were inflated.
 */
package com.renmelia.consumer.adapters.holders;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renmelia.consumer.R;
import com.renmelia.consumer.adapters.SectionedPairAdapter.SectionItem;
import com.renmelia.consumer.adapters.SectionedPairAdapter.SectionViewHolder;

public class HookHolder extends SectionViewHolder<SectionItem<Void>> {

    public HookHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_credits_hook;
    }

    @Override
    public void bind(SectionItem<Void> sectionItem) {
        // Don't do anything here.
    }
}
