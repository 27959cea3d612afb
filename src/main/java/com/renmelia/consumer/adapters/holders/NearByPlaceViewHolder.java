/*
 * Row for one nearby place in a places list. It caches the shared place layout's views, sends taps
 * on the more icon through the base click listener, and on bind fills in the place's localized
 * name and formatted address. The leading icon is a bookmark when the optional BookmarkChecker
 * reports the place as bookmarked, otherwise a pin. The more icon appears only for a logged-in
 * user.
 */
package com.renmelia.consumer.adapters.holders;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.persistence.HailoPlaceItem;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.consumer.utils.DebugUtils;
import com.renmelia.consumer.utils.ViewUtils;

import java.lang.ref.WeakReference;

public class NearByPlaceViewHolder extends PlacesViewHolder<HailoPlaceItem> {

    final ImageView imageIndicator;
    final TextView titleText;
    final TextView addressText;
    final ImageView moreIndicator;

    /**
     * Held weakly so the holder does not keep the checker alive. Once the checker is collected or
     * cleared, every place shows the pin.
     */
    private WeakReference<BookmarkChecker> listener2;

    public NearByPlaceViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent,
            boolean attachToRoot, @Nullable PlaceActionListener listener) {
        super(inflater.inflate(R.layout.item_places, parent, attachToRoot), listener);
        imageIndicator = (ImageView) ViewUtils.findViewIn(itemView, R.id.image_indicator);
        titleText = (TextView) ViewUtils.findViewIn(itemView, R.id.place_title_text);
        addressText = (TextView) ViewUtils.findViewIn(itemView, R.id.place_address_text);
        moreIndicator = (ImageView) ViewUtils.findViewIn(itemView, R.id.more_indicator);

        moreIndicator.setOnClickListener(clickListener);
    }

    @Override
    void onBindItem(@Nullable HailoPlaceItem placeItem) {
        // A null item changes nothing, so the views keep what they last showed.
        if (placeItem != null) {
            HailoApplication appInst = HailoApplication.from(titleText.getContext());
            int titleColorId = R.color.hailo_grey_a;
            int addressColorId = R.color.hailo_grey_b;
            // Debug colors need debug flags, the setting and a non-null geocode address. The title
            // and the address each fall back to their own default grey.
            if (DebugFlags.isEnabled() && appInst.getSettings().isDebugColorCodeAddresses()) {
                if(placeItem.getGeocodeAddress() != null) {
                    titleColorId = DebugUtils.colorForAddress(placeItem.getGeocodeAddress(), R.color.hailo_grey_a);
                    addressColorId = DebugUtils.colorForAddress(placeItem.getGeocodeAddress(), R.color.hailo_grey_b);
                }
            }
            titleText.setText(placeItem.getLocalizedName(appInst));
            addressText.setText(placeItem.getFormattedAddress(appInst));
            titleText.setTextColor(appInst.getResources().getColor(titleColorId));
            addressText.setTextColor(appInst.getResources().getColor(addressColorId));
            // This is set on every bind in both states, so a reused row follows the current login
            // state.
            moreIndicator.setVisibility(appInst.getSettings().isLoggedIn() ? View.VISIBLE : View.GONE);

            BookmarkChecker checker = listener2 == null ? null : listener2.get();
            imageIndicator.setImageResource(checker != null && checker.isBookmarked(placeItem) ?
                    R.drawable.ic_bookmark : R.drawable.ic_pin);
        }
    }

    @Override
    public int getViewType() {
        return 6;
    }

    /**
     * Passing null drops the checker; any other value replaces it with a new weak reference.
     */
    public void setListener(@Nullable BookmarkChecker listener) {
        if (listener == null) {
            listener2 = null;
        } else {
            listener2 = new WeakReference<BookmarkChecker>(listener);
        }
    }

    public interface BookmarkChecker {
        boolean isBookmarked(@NonNull HailoPlaceItem placeItem);
    }
}
