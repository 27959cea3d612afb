/*
 * Shows the pickup bar at the centre of the home map: an icon plus the resolved pickup address, or
 * a spinner while that address is still being reverse geocoded. The initial call in onCreateView
 * and three local broadcasts all lead to refreshUi, which redraws the bar icon and the address
 * text. The broadcasts are a state change, a finished reverse-geocode task and a forced refresh.
 * Map events passed to handleEvent, and the pause/resume lifecycle, fade the bar out and back in.
 * A pickup selection also plays a single pulse on the pickup marker image. The receivers are
 * registered when the view is created and removed in onDestroyView, so they live exactly as long
 * as the view.
 */
package com.renmelia.consumer.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.services.requests.ReverseGeocodePickupAddressTask;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.BundleCache;
import com.renmelia.consumer.utils.DebugUtils;
import com.renmelia.consumer.utils.ViewAnimations;
import com.renmelia.consumer.utils.ViewUtils.AddressText;
import com.renmelia.consumer.utils.ViewUtils.AddressText.AddressKind;
import com.renmelia.consumer.utils.factory.MarkerFactory.BundleBuilder;
import com.renmelia.consumer.utils.factory.MarkerFactory.MarkerResult;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.ui.ShapeProgressBar;

public class Home2CenterFragment extends HomeBaseFragment {

    private static final String TAG = Home2CenterFragment.class.getSimpleName();

    private View groupPickupBar;
    private View placeInfoContainer;
    private TextView addressLine1;
    private ShapeProgressBar geocodingProgress;
    private View pickupLocationImage;

    private ImageView barImage;
    /**
     * Bitmap cache taken from the app; updateBarIcon reads the bar image from it synchronously,
     * keyed by a built bundle.
     */
    private BundleCache<MarkerResult> imageCache;

    /**
     * The pulse that is currently playing, or null when none is; startPulseAnimation uses it to
     * avoid stacking pulses, and the animator's end and cancel callbacks reset it.
     */
    private Animator pulseAnimator;

    /*---------- Init and Lifecycle ----------*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home2_center_fragment_layout, container, false);
        groupPickupBar = findView(v, R.id.group_pickup_bar);
        placeInfoContainer = findView(v, R.id.place_info_container);
        addressLine1 = (TextView) findView(v, R.id.address_line_1);
        geocodingProgress = (ShapeProgressBar) findView(v, R.id.progress_geocoding);
        barImage = (ImageView) findView(v, R.id.barty);
        pickupLocationImage = findView(v, R.id.image_pickup_location);

        imageCache = app.getResourceCache();

        placeInfoContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick(R.id.place_info_container);
            }
        });

        // The tap is reported under R.id.button_my_location rather than under the id of the image
        // the listener is set on.
        findView(v, R.id.image_my_location).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick(R.id.button_my_location);
            }
        });

        // Initialize Ui
        refreshUi();

        // Receivers are registered only after the first refreshUi has drawn the bar, and
        // onDestroyView unregisters each one; the filters match on these exact action strings.
        broadcastManager.registerReceiver(stateReceiver, new IntentFilter(
                "com.renmelia.consumer.broadcast.state_change"));
        broadcastManager.registerReceiver(taskReceiver, new IntentFilter(
                "com.renmelia.consumer.broadcast.reverse_geocode_pickup_address"));
        broadcastManager.registerReceiver(refreshReceiver, new IntentFilter(
                "com.renmelia.consumer.broadcast.force_adress_refresh"));
        return v;
    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renmelia.consumer.broadcast.state_change".equals(intent.getAction())) {
                refreshUi();
            }
        }
    };

    /**
     * Only the broadcast whose task id equals ReverseGeocodePickupAddressTask.getRecentTaskId()
     * triggers a redraw, so results from earlier tasks are ignored; an intent without the id extra
     * reads as -1.
     */
    private BroadcastReceiver taskReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int requestingTaskId = intent.getIntExtra(
                    "com.renmelia.consumer.broadcast.broadcast_task_id_key", -1);
            if (requestingTaskId == ReverseGeocodePickupAddressTask.getRecentTaskId()) {
                refreshUi();
            }
        }
    };

    /**
     * Redraws on every forced-refresh broadcast, with no check of the action or the extras.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUi();
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // The pickup bar is hidden in onPause, so show it again here.
        showPickupBar();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with showPickupBar in onResume, so the bar is never left visible while the
        // fragment is paused.
        hidePickupBar();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        broadcastManager.unregisterReceiver(stateReceiver);
        broadcastManager.unregisterReceiver(taskReceiver);
        broadcastManager.unregisterReceiver(refreshReceiver);
    }

    /*---------- View Management ----------*/

    @Override
    public void handleEvent(int eventType, Object extra) {
        super.handleEvent(eventType, extra);

        switch (eventType) {
            case R.id.map_move_started:
                // Cancelling a running pulse triggers onAnimationCancel, which hides the marker
                // image and clears pulseAnimator.
                hidePickupBar();
                if (pulseAnimator != null) {
                    pulseAnimator.cancel();
                }
                break;

            case R.id.map_move_finished:
                showPickupBar();
                break;

            case R.id.confirm_panel_displayed:
                hidePickupBar();
                break;

            case R.id.confirm_panel_dismissed:
                showPickupBar();
                break;

            case R.id.pickup_location_selected:
                // The bar comes back and the marker pulses once; a second selection while a pulse
                // is still playing does not restart it.
                showPickupBar();
                startPulseAnimation();
                break;
        }
    }

    /**
     * Over 600 ms, decelerating, the marker image grows from 1x to 5x on both axes while its alpha
     * falls from 1 to 0, so it reads as a ripple that slows as it spreads. The image is made
     * visible only when the set starts and goes back to GONE when it ends or is cancelled.
     */
    private void startPulseAnimation() {
        if (pulseAnimator == null) {
            AnimatorSet a = new AnimatorSet();
            a.setDuration(600);
            a.playTogether(
                    ObjectAnimator.ofFloat(pickupLocationImage, "scaleX", 1, 5),
                    ObjectAnimator.ofFloat(pickupLocationImage, "scaleY", 1, 5),
                    ObjectAnimator.ofFloat(pickupLocationImage, "alpha", 1, 0));
            a.setInterpolator(new DecelerateInterpolator());
            a.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Reveal image!
                    pickupLocationImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    pickupLocationImage.setVisibility(View.GONE);
                    pulseAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    pickupLocationImage.setVisibility(View.GONE);
                    pulseAnimator = null;
                }
            });

            a.start();
            // Stored after start(); a non-null value marks a pulse in progress until one of the
            // callbacks clears it.
            pulseAnimator = a;
        }
    }

    /**
     * The bar may appear only when the map is still, flight mode is off and the fragment is
     * resumed; hiding it has no such checks.
     */
    private boolean canShowPickupBar() {
        return !isMapMoving && !store.isFlightMode() && isResumed();
    }

    private void showPickupBar() {
        // Update the address before making the bar visible
        updateAddressText();

        if (canShowPickupBar()) {
            ViewAnimations.fadeIn(groupPickupBar, 200, false, null);
        }
    }

    private void hidePickupBar() {
        // Fades out over 200 ms, whatever the map or lifecycle state.
        ViewAnimations.fadeOut(groupPickupBar, 200, true, false, null);

        // Update the bar icon while the bar fades out
        updateBarIcon();
    }

    /**
     * Skipped while the fragment has no activity, because updateAddressText reads strings and
     * resources through the fragment, which needs one.
     */
    private void refreshUi() {
        if (getActivity() != null) {
            updateBarIcon();
            updateAddressText();
        }
    }

    private void updateBarIcon() {
        final int barIcon;

        // Icon state 22 is used only when the map is still and either the state machine is in
        // state 2, 64 or 128 or a service type can be selected; every other case, including any
        // map movement, gets 23.
        if (!isMapMoving &&
                (stateMachine.isInState(2, 64, 128) ||
                        AppUtils.isServiceTypeSelectable(app))) {

            barIcon = 22;
        } else {
            barIcon = 23;
        }

        // Loads the bitmap synchronously with a key built from the icon state and the easter-egg
        // outfit value, and sets the first element of the result on the bar.
        barImage.setImageBitmap(imageCache.loadSync(
                BundleBuilder.create().setState(barIcon).setOutfit(cache.getEasterEggValue()).build()).first);
    }

    /**
     * Has three outcomes. A stale lookup with no address shows a spinner and disables the
     * container. Address data shows the formatted primary text. Otherwise the generic "this
     * location" text is shown.
     */
    private void updateAddressText() {
        HailoGeocodeAddress addressObj = stateData.getPickupAddress();

        // Without address data, show progress while the pickup address is still being resolved.
        boolean hasAddress = addressObj != null && addressObj.hasAddressData();
        // The stale flag counts only when there is no address data, so an address already in hand
        // is shown even if the task reports the pickup as stale.
        boolean isStale = !hasAddress && ReverseGeocodePickupAddressTask.isPickupStale();

        if (isStale) {
            // Disabling the container while the address resolves blocks the place-info tap until
            // text is shown again.
            placeInfoContainer.setEnabled(false);
            addressLine1.setVisibility(View.GONE);
            geocodingProgress.setVisibility(View.VISIBLE);
            geocodingProgress.startAnimation();
        } else {
            String atsAddress;
            if (hasAddress) {
                AddressText at = new AddressText(
                        addressObj,
                        AddressKind.PICKUP,
                        getCityConfig(),
                        true,
                        true);
                atsAddress = at.getPrimaryText();

                String addressBuildingName = addressObj.getField("building_name");
                // Example: with start ellipsis preferred and no building name, a long address such
                // as "221 Long Road, Northside District" is cut as "…Road, Northside District". A
                // null or empty building name both count as missing, and a non-empty one switches
                // back to cutting at the end.
                if (getCityConfig().prefersAddressStartEllipsis() && TextUtils.isEmpty(addressBuildingName)) {
                    // No building name: keep the end of the address visible
                    addressLine1.setEllipsize(TextUtils.TruncateAt.START);
                } else {
                    // Set the primary line to ellipsize in case it is too long.
                    addressLine1.setEllipsize(TextUtils.TruncateAt.END);
                }

            } else {
                // With no address data and no stale lookup pending, the bar shows the generic
                // string instead of an address.
                atsAddress = getString(R.string.this_location);
            }
            addressLine1.setText(atsAddress);
            addressLine1.setVisibility(View.VISIBLE);

            int colorId = R.color.hailo_grey_a;
            // The debug colour applies only when the debug flags and the stored debug setting are
            // both on and an address object exists; DebugUtils chooses it, with grey as the
            // fallback.
            if (DebugFlags.isEnabled() && store.isDebugColorCodeAddresses() && addressObj != null) {
                colorId = DebugUtils.colorForAddress(addressObj, colorId);
            }
            addressLine1.setTextColor(getResources().getColor(colorId));

            // Every non-stale path hides and stops the spinner, so a spinner started earlier
            // cannot keep running behind the text.
            geocodingProgress.setVisibility(View.GONE);
            geocodingProgress.stopAnimation();
            placeInfoContainer.setEnabled(true);
        }
    }
}
