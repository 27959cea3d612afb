/*
 * Non-clickable header row for the recent and saved places part of a places list. It binds nothing
 * and reports view type 2.
 */
package com.renmelia.consumer.adapters.holders;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renmelia.consumer.R;

public class HeaderSavedPlacesViewHolder extends PlacesViewHolder<Void> {
    public HeaderSavedPlacesViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent,
            boolean attachToRoot, @Nullable PlaceActionListener listener) {
        super(inflater.inflate(R.layout.item_header_recent_saved_places, parent, attachToRoot), listener);
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    void onBindItem(@Nullable Void aVoid) {
    }

    @Override
    public int getViewType() {
        // This type is distinct from the other place rows, whose types together cover 0 to 6.
        return 2;
    }
}
