/*
 * Row for a recent or saved location in a places list. It caches the shared place layout's views
 * and routes taps on the more icon through the base click listener. On bind it shows a bookmark
 * icon for favorites and a pin otherwise, along with the location's title and subtitle. Text
 * colors are the default greys unless debug color coding is on and the location has an address.
 */
package com.renmelia.consumer.adapters.holders;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.persistence.RecentLocation;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.consumer.utils.DebugUtils;
import com.renmelia.consumer.utils.ViewUtils;

public class SavedPlaceViewHolder extends PlacesViewHolder<RecentLocation> {

    final ImageView imageIndicator;
    final TextView titleText;
    final TextView addressText;
    final ImageView moreIndicator;

    public SavedPlaceViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent,
            boolean attachToRoot, @Nullable PlaceActionListener listener) {
        super(inflater.inflate(R.layout.item_places, parent, attachToRoot), listener);
        imageIndicator = (ImageView) ViewUtils.findViewIn(itemView, R.id.image_indicator);
        titleText = (TextView) ViewUtils.findViewIn(itemView, R.id.place_title_text);
        addressText = (TextView) ViewUtils.findViewIn(itemView, R.id.place_address_text);
        moreIndicator = (ImageView) ViewUtils.findViewIn(itemView, R.id.more_indicator);

        moreIndicator.setOnClickListener(clickListener);
    }

    @Override
    void onBindItem(@Nullable RecentLocation recentLocation) {
        // A null location leaves the views as they were. Unlike the home and work rows there is no
        // empty prompt, and the more icon's visibility is never changed here.
        if(recentLocation != null) {
            HailoApplication appInst = HailoApplication.from(imageIndicator.getContext());
            int titleColorId = R.color.hailo_grey_a;
            int addressColorId = R.color.hailo_grey_b;
            if (DebugFlags.isEnabled() && appInst.getSettings().isDebugColorCodeAddresses()) {
                if(recentLocation.getAddress() != null) {
                    titleColorId = DebugUtils.colorForAddress(recentLocation.getAddress(), R.color.hailo_grey_a);
                    addressColorId = DebugUtils.colorForAddress(recentLocation.getAddress(), R.color.hailo_grey_b);
                }
            }
            // The icon is chosen on every bind because the same holder may be reused for both
            // favorites and non-favorites.
            imageIndicator.setImageResource(recentLocation.isFavorite() ? R.drawable.ic_bookmark
                    : R.drawable.ic_pin);
            titleText.setText(recentLocation.getTitle(appInst));
            addressText.setText(recentLocation.getSubtitle(appInst));

            titleText.setTextColor(appInst.getResources().getColor(titleColorId));
            addressText.setTextColor(appInst.getResources().getColor(addressColorId));
        }
    }

    @Override
    public int getViewType() {
        // The listener receives type 3 for this row.
        return 3;
    }
}
