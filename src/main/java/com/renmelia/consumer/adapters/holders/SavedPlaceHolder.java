/*
 * Fills the shared two-line address row from a stored location, whose own getTitle and getSubtitle
 * supply the text. Text colours are the standard greys unless debug colour coding is on and the
 * location has an address. In that case DebugUtils picks the colours from that address.
 */
package com.renmelia.consumer.adapters.holders;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.adapters.SectionedPairAdapter.SectionItem;
import com.renmelia.consumer.persistence.RecentLocation;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.consumer.utils.DebugUtils;

public class SavedPlaceHolder extends DestinationSearchHolder<SectionItem<RecentLocation>> {

    public SavedPlaceHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent);
    }

    @Override
    public void bind(SectionItem<RecentLocation> sectionedItem) {

        HailoApplication app = HailoApplication.from(itemView.getContext());

        RecentLocation place = sectionedItem.value;

        // Both values are colour resource ids that are resolved only at the end through getColor;
        // the greys are passed to colorForAddress as its fallback argument.
        final int col1 = (DebugFlags.isEnabled() && app.getSettings().isDebugColorCodeAddresses() &&
                place.getAddress() != null) ? DebugUtils
                .colorForAddress(place.getAddress(), R.color.hailo_grey_a) : R.color.hailo_grey_a;
        final int col2 = (DebugFlags.isEnabled() && app.getSettings().isDebugColorCodeAddresses() &&
                place.getAddress() != null) ? DebugUtils
                .colorForAddress(place.getAddress(), R.color.hailo_grey_c) : R.color.hailo_grey_c;

        line1TextView.setText(place.getTitle(app));
        line2TextView.setText(place.getSubtitle(app));

        line1TextView.setTextColor(app.getResources().getColor(col1));
        line2TextView.setTextColor(app.getResources().getColor(col2));
    }
}
