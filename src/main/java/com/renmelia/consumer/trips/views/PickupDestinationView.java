/*
 * Compound view with a pickup line and an optional destination line, each with an icon, joined by
 * an arrow. The constructor inflates the layout, tints all three icons grey and applies a text
 * appearance from the view's styled attributes to both texts. Setters then change icon colour,
 * image, width and padding. Pickup text can come from a trip, a geocoded address or a plain
 * string. Destination setters show or hide the destination icon, text and arrow together,
 * depending on whether there is text to show.
 */
package com.renmelia.consumer.trips.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.entities.HailoGeocodeAddress;

public class PickupDestinationView extends FrameLayout {

    private TextView pickupText;
    private ImageView pickupIcon;
    private ImageView arrowIcon;
    private ImageView destinationIcon;
    private TextView destinationText;

    public PickupDestinationView(Context context) {
        this(context, null);
    }

    public PickupDestinationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.pickup_destination_layout, this);

        pickupIcon = (ImageView) ViewUtils.findViewIn(this, R.id.image_pickup);
        pickupIcon.setColorFilter(getResources().getColor(R.color.hailo_grey_c));
        pickupText = (TextView) ViewUtils.findViewIn(this, R.id.textview_pickup);
        arrowIcon = (ImageView) ViewUtils.findViewIn(this, R.id.image_arrow);
        arrowIcon.setColorFilter(getResources().getColor(R.color.hailo_grey_c));
        destinationIcon = (ImageView) ViewUtils.findViewIn(this, R.id.image_destination);
        destinationIcon.setColorFilter(getResources().getColor(R.color.hailo_grey_c));
        destinationText = (TextView) ViewUtils.findViewIn(this, R.id.textview_destination);

        // Attributes are read through obtainAttributes, which a subclass can override. The array
        // is recycled in the finally block even if applying the style throws.
        final TypedArray a = obtainAttributes(context, attrs, R.styleable.PickupDestinationView);
        if (a != null) {
            try {
                // Default styles
                int textAppearance = a.getResourceId(0, R.style.font_grey_c_14);
                // Index 0 is the first attribute of the PickupDestinationView styleable, with the
                // grey style as fallback. The int-only setTextAppearance exists from API 23, so
                // older versions use the overload that takes a Context.
                if (Build.VERSION.SDK_INT < 23) {
                    pickupText.setTextAppearance(context, textAppearance);
                    destinationText.setTextAppearance(context, textAppearance);
                } else {
                    pickupText.setTextAppearance(textAppearance);
                    destinationText.setTextAppearance(textAppearance);
                }
            } finally {
                a.recycle();
            }

            // In the layout editor, sample text fills both lines so the preview shows the
            // destination row. This runs only when the attribute array was obtained.
            if (isInEditMode()) {
                setPickup("Somerset House, Strand, London");
                setDestination("Heathrow Airport Terminal 1");
            }
        }
    }

    /**
     * Passes no default style attribute and no default style resource, so only attributes from the
     * XML tag or its style are read.
     */
    protected TypedArray obtainAttributes(Context context, AttributeSet attrs, int[] styleable) {
        return context.obtainStyledAttributes(attrs, styleable, 0, 0);
    }

    public void setPickupIconColorRes(@ColorRes int colorRes) {
        setPickupIconColor(getResources().getColor(colorRes));
    }

    public void setPickupIconColor(@ColorInt int color) {
        pickupIcon.setColorFilter(color);
    }

    public void setPickupIconResource(@DrawableRes int res) {
        pickupIcon.setImageResource(res);
    }
    public void setDestinationIconColorRes(@ColorRes int colorRes) {
        setDestinationIconColor(getResources().getColor(colorRes));
    }

    public void setDestinationIconColor(@ColorInt int color) {
        destinationIcon.setColorFilter(color);
    }

    public void setDestinationIconResource(@DrawableRes int res) {
        destinationIcon.setImageResource(res);
    }

    /**
     * Sets only the widths of the three icons, converting the dp value to pixels with
     * AppUtils.dpToPx; heights keep their layout values.
     */
    public void setIconsSizeDp(int dp) {
        pickupIcon.getLayoutParams().width = AppUtils.dpToPx(dp, getResources());
        arrowIcon.getLayoutParams().width = AppUtils.dpToPx(dp, getResources());
        destinationIcon.getLayoutParams().width = AppUtils.dpToPx(dp, getResources());
    }

    /**
     * Sets equal left and right padding, converted from dp to pixels, and resets top and bottom
     * padding to zero.
     */
    public void setPickupIconLeftRightPadding(int dp) {
        int padding = AppUtils.dpToPx(dp, getResources());

        pickupIcon.setPadding(padding, 0, padding, 0);
    }

    /**
     * Same as the pickup version, applied to the destination icon.
     */
    public void setDestinationIconLeftRightPadding(int dp) {
        int padding = AppUtils.dpToPx(dp, getResources());

        destinationIcon.setPadding(padding, 0, padding, 0);
    }

    /**
     * Uses the primary text built from a possibly null geocoded address for the given city.
     */
    public void setPickupAddress(@Nullable HailoGeocodeAddress pickupAddress, @NonNull CityConfig city) {
        setPickup(new ViewUtils.AddressText(pickupAddress, ViewUtils.AddressText.AddressKind.PICKUP, city, true, true).getPrimaryText());
    }

    /**
     * Uses the trip's first address line.
     */
    public void setPickup(@NonNull Trip trip) {
        setPickup(trip.getAddressLine1());
    }

    /**
     * A null pickup is shown as empty text instead of being passed to setText.
     */
    public void setPickup(@Nullable String pickup) {
        pickupText.setText(pickup == null ? "" : pickup);
    }

    public void setDestinationAddress(@Nullable HailoGeocodeAddress destinationAddress, @NonNull CityConfig city) {
        setDestination(new ViewUtils.AddressText(destinationAddress, ViewUtils.AddressText.AddressKind.DESTINATION, city, true, true).getPrimaryText());
    }

    /**
     * Hides the destination when the trip has no first destination line or marks its destination
     * as hidden. Otherwise the string setter below still hides it again if the text turns out
     * empty.
     */
    public void setDestination(@NonNull Trip trip) {
        if (trip.hasDestination1() && !trip.isDestinationHidden()) {
            showDestination();
            setDestination(trip.getDestination1());
        } else {
            hideDestination();
        }
    }

    /**
     * Null or empty text hides the destination. Because hiding also hides the arrow, a view with
     * only a pickup shows no arrow.
     */
    public void setDestination(@Nullable String destination) {
        if (!TextUtils.isEmpty(destination)) {
            destinationText.setText(destination);
            showDestination();
        } else {
            hideDestination();
        }
    }

    public void showDestination() {
        setDestinationVisibility(View.VISIBLE);
    }

    public void hideDestination() {
        setDestinationVisibility(View.GONE);
    }

    public void setArrowVisibility(int visibility) {
        arrowIcon.setVisibility(visibility);
    }

    /**
     * The arrow follows the destination's visibility. setArrowVisibility can change it afterwards,
     * but any later show or hide of the destination sets it again.
     */
    public void setDestinationVisibility(int visibility) {
        destinationText.setVisibility(visibility);
        destinationIcon.setVisibility(visibility);
        arrowIcon.setVisibility(visibility);
    }

}
