/*
 * Non-clickable status row shown while nearby places are fetched. setItem(true) shows the loading
 * pin, a visible progress bar and the finding text. false or null shows the failed pin and message
 * and hides the progress bar.
 */
package com.renmelia.consumer.adapters.holders;

import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.utils.ViewUtils;

public class LoadingPlacesViewHolder extends PlacesViewHolder<Boolean> {
    final ImageView loadingImage;
    final TextView loadingText;
    final ProgressBar loadingProgress;

    public LoadingPlacesViewHolder(LayoutInflater inflater, ViewGroup parent, boolean attachToRoot,
            PlaceActionListener listener) {
        super(inflater.inflate(R.layout.item_loading_nearby_places, parent, attachToRoot),
                listener);
        loadingImage = (ImageView) ViewUtils.findViewIn(itemView, R.id.places_loading_image);
        loadingProgress = (ProgressBar) ViewUtils.findViewIn(itemView, R.id.places_loading_progressBar);
        loadingText = (TextView) ViewUtils.findViewIn(itemView, R.id.places_loading_text);
    }

    @Override
    public boolean isClickable() {
        // Returning false makes the base click listener ignore taps, even when the root view is
        // the main layout.
        return false;
    }

    @Override
    void onBindItem(@Nullable Boolean item) {
        // Only an explicit true counts as loading, so a null item falls into the failed state.
        if (item != null && item.equals(true)) {
            loadingImage.setImageResource(R.drawable.places_icon_loading_pin);
            loadingProgress.setVisibility(View.VISIBLE);
            loadingText.setText(R.string.finding_nearby_places);
        } else {
            loadingImage.setImageResource(R.drawable.places_icon_loading_pin_failed);
            loadingProgress.setVisibility(View.GONE);
            loadingText.setText(R.string.finding_nearby_places_failed);
        }
    }

    @Override
    public int getViewType() {
        // This row reports type 4.
        return 4;
    }
}
