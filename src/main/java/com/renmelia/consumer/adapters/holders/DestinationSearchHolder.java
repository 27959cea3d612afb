/*
 * Shared base for two-line address rows. Every subclass inflates the same layout and gets both
 * labels looked up once in the constructor, and each subclass fills them in its own bind.
 */
package com.renmelia.consumer.adapters.holders;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.adapters.SectionedPairAdapter.SectionViewHolder;
import com.renmelia.consumer.utils.ViewUtils;

/**
 * Base view holder for displaying address records.
 * 
 */
public abstract class DestinationSearchHolder<K> extends SectionViewHolder<K> {

    final TextView line1TextView;
    final TextView line2TextView;

    public DestinationSearchHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent);

        line1TextView = (TextView) ViewUtils.findViewIn(itemView, R.id.line1_text_view);
        line2TextView = (TextView) ViewUtils.findViewIn(itemView, R.id.line2_text_view);
    }

    @Override
    protected final int getLayoutId() {
        // Declared final so that subclasses cannot switch layouts, which keeps the two label ids
        // looked up in the constructor present.
        return R.layout.item_destination_search;
    }
}
