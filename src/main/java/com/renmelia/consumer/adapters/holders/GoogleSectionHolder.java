/*
 * Section header that binds its title from a string resource id exactly as DefaultHeaderHolder
 * does, but inflates the Google results section layout.
 */
package com.renmelia.consumer.adapters.holders;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renmelia.consumer.R;

public class GoogleSectionHolder extends DefaultHeaderHolder {

    public GoogleSectionHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_destination_search_section_google;
    }
}
