/*
 * Panel that inflates driver_panel_layout and shows a driver's photo, name, rating and call
 * button, or a spinner with an updating message while no driver is known. Taps on the photo or the
 * spinner report onPhotoClicked, and taps on the call button report onCallClicked; each is dropped
 * when no listener is set. setHasDriver(false) switches to the loading look. setDriverName,
 * setRating and setDriverDetails each make their part visible again, the last one stopping the
 * spinner and scaling the photo in if it was hidden. In the layout editor the panel fills in
 * sample data.
 */
package com.renmelia.consumer.widgets;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.entities.DriverDetails;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.ui.CircleBitmapDrawable;
import com.renmelia.ui.ShapeProgressBar;

public class DriverPanelView extends RelativeLayout {

    public interface DriverPanelListener {

        void onCallClicked();

        void onPhotoClicked();

    }

    // View widgets
    private View driverImage;
    /**
     * Shown in the photo's place while loading.
     */
    private ShapeProgressBar progressBar;

    private TextView driverName;
    private RatingBar ratingBar;
    private View callButton;

    private DriverPanelListener listener;

    private TextView updatingText;

    public DriverPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Children are attached to this view, so they can be looked up right after.
        inflate(context, R.layout.driver_panel_layout, this);

        driverImage = ViewUtils.findViewIn(this, R.id.driver_image);
        progressBar = (ShapeProgressBar) ViewUtils.findViewIn(this, R.id.progress_bar);

        driverName = (TextView) ViewUtils.findViewIn(this, R.id.driver_name);
        updatingText = (TextView) ViewUtils.findViewIn(this, R.id.textview_updating);
        ratingBar = (RatingBar) ViewUtils.findViewIn(this, R.id.rating_bar);

        // Register interactions
        driverImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPhotoClicked();
                }
            }
        });
        // Taps during loading count as photo taps too.
        progressBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPhotoClicked();
                }
            }
        });
        callButton = ViewUtils.findViewIn(this, R.id.call_driver);
        callButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCallClicked();
                }
            }
        });

        if (isInEditMode()) {
            // Driver
            driverImage.setBackgroundResource(R.drawable.driverphoto_circle);
            driverImage.setVisibility(View.VISIBLE);
            setDriverName("Driver name");
            setRating(4);
        }
    }

    // Only one listener is supported
    public void setListener(DriverPanelListener listener) {
        // Passing null silences all three click handlers.
        this.listener = listener;
    }

    public void setDriverName(@Nullable CharSequence name) {
        // A null name shows empty text, and the view is made visible either way.
        driverName.setText(name == null ? "" : name);
        driverName.setVisibility(View.VISIBLE);
    }

    public void setRating(double rating) {
        ratingBar.setRating((float) rating);
        ratingBar.setVisibility(View.VISIBLE);
    }

    public void setHasDriver(boolean hasDriver) {
        // Only the false case hides things here. With true, the photo, name and rating stay as
        // they are until their setters show them.
        if (!hasDriver) {
            showLoading();
            driverName.setVisibility(View.INVISIBLE);
            ratingBar.setVisibility(View.INVISIBLE);
        }
        // The call button and the updating message are always in opposite states.
        callButton.setVisibility(hasDriver ? View.VISIBLE : View.INVISIBLE);
        updatingText.setVisibility(!hasDriver ? View.VISIBLE : View.INVISIBLE);
    }

    public void showLoading() {
        driverImage.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.startAnimation();
    }

    public void setDriverDetails(@NonNull DriverDetails driverDetails) {
        setDriverDetails(driverDetails, true);
    }

    public void setDriverDetails(@NonNull DriverDetails driverDetails, boolean animate) {

        progressBar.setVisibility(View.GONE);
        // The spinner goes away before the photo is set.
        progressBar.stopAnimation();

        final Drawable backgroundDrawable;

        Bitmap driverPhoto = driverDetails.getDriverPhoto();
        if (driverPhoto == null) {
            // When the driver has no photo, the fallback image is decoded from resources on each
            // call.
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.driverphoto_circle);
            backgroundDrawable = new BitmapDrawable(getResources(), bmp);
        } else {
            backgroundDrawable = new CircleBitmapDrawable(driverPhoto, Color.GRAY, 1);
        }

        setPhoto(backgroundDrawable, animate);
    }

    public void setPhoto(Drawable drawable, boolean animate) {

        ViewUtils.setBackgroundCompat(driverImage, drawable);

        // Animates only when the image was hidden, as after showLoading; a photo replacing a
        // visible one swaps without animation. Both axes grow from 0 to 1 over 200 ms,
        // overshooting slightly before settling.
        if (driverImage.getVisibility() != View.VISIBLE && animate) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(driverImage, "scaleX", new float[]{0f, 1f}).setDuration(200);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(driverImage, "scaleY", new float[]{0f, 1f}).setDuration(200);
            AnimatorSet scaleImage = new AnimatorSet().setDuration(200);
            scaleImage.setInterpolator(new OvershootInterpolator(1));
            scaleImage.playTogether(scaleX, scaleY);
            scaleImage.start();
        }

        driverImage.setVisibility(View.VISIBLE);

    }

}
