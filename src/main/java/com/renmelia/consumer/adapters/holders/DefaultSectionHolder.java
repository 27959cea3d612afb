/*
 * Reuses its parent's header binding, which sets the title from a string resource id, but inflates
 * the destination search default section layout instead.
 */
package com.renmelia.consumer.adapters.holders;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renmelia.consumer.R;

public class DefaultSectionHolder extends DefaultHeaderHolder {

    public DefaultSectionHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_destination_search_section_default;
    }
}
