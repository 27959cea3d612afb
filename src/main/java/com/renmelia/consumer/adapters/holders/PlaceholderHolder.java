/*
 * A generic row that inflates a fixed layout and binds nothing, so it can stand in for any item
 * type; the layout method is final, so subclasses keep the same layout.
 */
package com.renmelia.consumer.adapters.holders;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renmelia.consumer.R;
import com.renmelia.consumer.adapters.SectionedPairAdapter.SectionViewHolder;

public class PlaceholderHolder<T> extends SectionViewHolder<T> {

    public PlaceholderHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent);
    }

    @Override
    public void bind(T item) {
        // Do nothing.
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.item_pwh;
    }
}
