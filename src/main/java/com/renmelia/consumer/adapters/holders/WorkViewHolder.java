/*
 * Row for the user's work address in a places list. The constructor inflates the shared place
 * layout, caches its four views and routes taps on the more icon to the base click listener. It
 * sets the work icon once, since that icon never changes between binds. Binding an address shows
 * the work title, the address and the more icon. Binding null shows a prompt to set work and hides
 * the address and the more icon.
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
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.consumer.utils.DebugUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.entities.HailoGeocodeAddress;

public class WorkViewHolder extends PlacesViewHolder<HailoGeocodeAddress> {

    final ImageView imageIndicator;
    final TextView titleText;
    final TextView addressText;
    final ImageView moreIndicator;

    public WorkViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent,
            boolean attachToRoot, @Nullable PlaceActionListener listener) {
        super(inflater.inflate(R.layout.item_places, parent, attachToRoot), listener);
        imageIndicator = (ImageView) ViewUtils.findViewIn(itemView, R.id.image_indicator);
        titleText = (TextView) ViewUtils.findViewIn(itemView, R.id.place_title_text);
        addressText = (TextView) ViewUtils.findViewIn(itemView, R.id.place_address_text);
        moreIndicator = (ImageView) ViewUtils.findViewIn(itemView, R.id.more_indicator);

        moreIndicator.setOnClickListener(clickListener);

        imageIndicator.setImageResource(R.drawable.ic_work);
    }

    @Override
    void onBindItem(@Nullable HailoGeocodeAddress address) {
        if (address != null) {
            titleText.setText(R.string.work);
            HailoApplication appInst = HailoApplication.from(addressText.getContext());
            int colorId = R.color.hailo_grey_b;
            // Debug color coding applies only when debug flags are on and the setting asks for it;
            // otherwise the address uses the default grey.
            if (DebugFlags.isEnabled() && appInst.getSettings().isDebugColorCodeAddresses()) {
                colorId = DebugUtils.colorForAddress(address, R.color.hailo_grey_b);
            }
            // Writes the address into addressText as a destination-kind address for the current
            // city.
            ViewUtils.showAddress(address, ViewUtils.AddressText.AddressKind.DESTINATION,
                    CityRegistry.getCurrentCity(appInst), addressText, null);
            addressText.setTextColor(appInst.getResources().getColor(colorId));
            addressText.setVisibility(View.VISIBLE);
            moreIndicator.setVisibility(View.VISIBLE);
        } else {
            titleText.setText(R.string.set_work);
            addressText.setVisibility(View.GONE);
            moreIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public int getViewType() {
        // The listener receives 1 as the view type for this row.
        return 1;
    }
}
