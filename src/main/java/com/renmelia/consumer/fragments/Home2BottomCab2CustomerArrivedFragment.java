/*
 * Drives the bottom driver panel of the home screen from the current order and the state machine.
 * Four local broadcasts (state change, driver image, order info and successful track driver) are
 * registered in onCreateView and unregistered in onDestroyView. Three of them lead to updateViews
 * through refreshDriverDetails, which redraws the driver name, plate, rating, car, base info and
 * arrival section from stateData. In state 512, updateArrivalTime writes an elapsed-time text and
 * reposts itself every 5 seconds on the arrivalTime view until onDestroyView removes it.
 * handleEvent fades the whole view out while the map moves or job options are open, and back in
 * afterwards if canShowDriverPanel allows.
 */
package com.renmelia.consumer.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.CarPhotoActivity;
import com.renmelia.consumer.entities.DriverDetails;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.utils.AnimationEndListener;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.ViewAnimations;
import com.renmelia.consumer.widgets.DraggableLayout;
import com.renmelia.consumer.widgets.DriverPanelView;
import com.renmelia.consumer.services.image.CarImageTask;
import com.renmelia.consumer.services.image.DriverImageTask;

import java.util.concurrent.TimeUnit;

public class Home2BottomCab2CustomerArrivedFragment extends HomeBaseFragment {
    private ViewGroup groupDriverDetails;
    private ViewGroup driverInfoPanel;
    private TextView registrationPlate;
    private TextView carModel;
    private TextView arrivalTime;
    private View driverArrivedContainer;
    private ViewGroup baseInfoPanel;
    private TextView baseInfoLabel;
    private Button baseInfoButton;
    private TextView carModelLabel;
    private View divider;
    private View carColorModelGroup;
    private DraggableLayout draggableLayout;
    private DriverPanelView driverPanel;

    /**
     * The pending 5-second refresh for the arrival text. It is non-null while a post is queued, so
     * scheduleArrivalTimeUpdate can avoid queueing a second one and onDestroyView can cancel it.
     */
    private Runnable arrivalTimeUpdater = null;

    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                String action = intent.getAction();
                if ("com.renmelia.consumer.broadcast.state_change".equals(action)) {
                    refreshDriverDetails();

                    Activity homeActivity = getActivity();
                    if (homeActivity != null) {
                        // animateToRest is posted so it runs after the current message, once the
                        // refresh above has been applied. isAdded is checked again because the
                        // fragment can be detached by then.
                        draggableLayout.post(new Runnable() {
                            public void run() {
                                if (isAdded()) {
                                    draggableLayout.animateToRest();
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    private BroadcastReceiver driverImageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                String action = intent.getAction();
                if ("com.renmelia.consumer.broadcast.get_driver_image".equals(action)) {
                    // In states 64, 128 or 32768 the image is not applied, matching updateViews,
                    // which leaves driver details untouched in those states.
                    boolean isBlocked = stateMachine.isInState(64, 128, 32768);
                    OrderDetails orderDetails = stateData.getOrderDetails();
                    DriverDetails driverDetails = orderDetails != null ? orderDetails.getDriverDetails() : null;
                    if (!isBlocked && driverDetails != null) {
                        driverPanel.setDriverDetails(driverDetails);
                    }
                }
            }
        }
    };

    private BroadcastReceiver orderInfoReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                String action = intent.getAction();
                if ("com.renmelia.consumer.broadcast.order_info".equals(action)) {
                    refreshDriverDetails();
                }
            }
        }
    };

    private BroadcastReceiver trackDriverReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                String action = intent.getAction();
                if ("com.renmelia.consumer.broadcast.track_driver".equals(action)) {
                    // Only status 0 triggers a redraw; a missing status reads as -1 and is
                    // ignored.
                    int status = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);

                    boolean success = status == 0;
                    if (success) {
                        refreshDriverDetails();
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.home2_bottom_cab2customer_arrived_fragment_layout, container, false);

        groupDriverDetails = (ViewGroup) findView(root, R.id.group_driver_details);
        driverInfoPanel = (ViewGroup) findView(root, R.id.driver_info_panel);
        arrivalTime = (TextView) findView(root, R.id.driver_arrival_time);
        registrationPlate = (TextView) findView(root, R.id.registration_plate);
        carModel = (TextView) findView(root, R.id.car_model);
        driverArrivedContainer = findView(root, R.id.driver_arrived_container);
        baseInfoPanel = (ViewGroup) findView(root, R.id.base_info_panel);
        baseInfoLabel = (TextView) findView(root, R.id.base_info_label);
        baseInfoButton = (Button) findView(root, R.id.base_info_button);
        carModelLabel = (TextView) findView(root, R.id.car_model_label);
        divider = findView(root, R.id.divider);
        carColorModelGroup = findView(root, R.id.group_car_color_model);
        draggableLayout = (DraggableLayout) findView(root, R.id.draggable_layout);
        driverPanel = (DriverPanelView) findView(root, R.id.driver_panel);


        // Tapping the car colour and model group opens CarPhotoActivity.
        carColorModelGroup.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View v) {
                                                      openCarPhoto();
                                                  }
                                              }
        );

        setupViews(root);

        broadcastManager.registerReceiver(stateChangeReceiver, new IntentFilter("com.renmelia.consumer.broadcast.state_change"));
        broadcastManager.registerReceiver(driverImageReceiver, new IntentFilter("com.renmelia.consumer.broadcast.get_driver_image"));
        broadcastManager.registerReceiver(orderInfoReceiver, new IntentFilter("com.renmelia.consumer.broadcast.order_info"));
        broadcastManager.registerReceiver(trackDriverReceiver, new IntentFilter("com.renmelia.consumer.broadcast.track_driver"));

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels the queued arrival-time refresh so it cannot run against the destroyed view. The
        // field is cleared so a new view starts a fresh cycle.
        if (arrivalTimeUpdater != null) {
            arrivalTime.removeCallbacks(arrivalTimeUpdater);
            arrivalTimeUpdater = null;
        }

        broadcastManager.unregisterReceiver(stateChangeReceiver);
        broadcastManager.unregisterReceiver(driverImageReceiver);
        broadcastManager.unregisterReceiver(orderInfoReceiver);
        broadcastManager.unregisterReceiver(trackDriverReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        OrderDetails details = stateData.getOrderDetails();
        DriverDetails driverDetails = details == null ? null : details.getDriverDetails();
        // The car image task starts only when a photo URL exists, no photo is held yet and no task
        // instance exists, so repeated resumes do not start duplicates. The task is sized to the
        // screen in pixels.
        if (driverDetails != null
                && driverDetails.getVehiclePhoto() == null
                && !TextUtils.isEmpty(driverDetails.getVehiclePhotoUrl())
                && !CarImageTask.isInstantiated()) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            CarImageTask.getInstance(app, metrics.widthPixels, metrics.heightPixels).execute(new Void[0]);
        }
    }

    @Override
    public int getContentOffset() {
        // The distance from the top of driverInfoPanel to the bottom of this view, so a bottom of
        // 1800 and a panel top of 1500 give 300. It is 0 when the fragment or either view is
        // unavailable.
        return isAdded() && getView() != null && driverInfoPanel != null
                ? getView().getBottom() - driverInfoPanel.getTop()
                : 0;
    }

    @Override
    public void handleEvent(int what, Object obj) {
        super.handleEvent(what, obj);

        switch (what) {
            case R.id.map_move_started:
            case R.id.job_options_displayed:
                hideDriverPanel();
                break;
            case R.id.map_move_finished:
            case R.id.job_options_dismissed:
                showDriverPanel();
                break;
        }
    }

    private boolean canShowDriverPanel() {
        // All three must hold: the map is not moving, the state is one of 256, 512, 64, 128 or
        // 32768, and the back stack is empty. Any back stack entry keeps the panel from fading in.
        return !isMapMoving
                && stateMachine.isInState(256, 512, 64, 128, 32768)
                && getFragmentManager().getBackStackEntryCount() == 0;
    }

    private void showDriverPanel() {
        if (canShowDriverPanel()) {
            ViewAnimations.fadeIn(getView(), 200, true, null);
        }
    }

    private void hideDriverPanel() {
        // Unlike showing, hiding checks only the state, so the panel can fade out even while the
        // back stack is not empty.
        if (stateMachine.isInState(256, 512, 64, 128, 32768)) {
            ViewAnimations.fadeOut(getView(), 200, true, false, null);
        }
    }

    private void openCarPhoto() {
        Intent intent = new Intent(getActivity(), CarPhotoActivity.class);
        startActivity(intent);
    }

    private void setupViews(View root) {
        // All three sections start hidden so that updateViews alone decides which to reveal for
        // the current state.
        driverArrivedContainer.setVisibility(View.GONE);
        driverInfoPanel.setVisibility(View.GONE);
        baseInfoPanel.setVisibility(View.GONE);

        findView(root, R.id.button_my_location).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                reportClick(R.id.button_my_location);
            }
        });
        findView(root, R.id.more).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                reportClick(R.id.more);
            }
        });

        driverPanel.setListener(new DriverPanelView.DriverPanelListener() {
            @Override
            public void onCallClicked() {
                reportClick(R.id.call_driver);
            }

            @Override
            public void onPhotoClicked() {
                // A photo tap returns the draggable layout to its rest position.
                draggableLayout.animateToRest();
            }
        });

        updateViews(root);
    }

    private void refreshDriverDetails() {
        updateViews(getView());
    }

    private void updateViews(View root) {
        Activity activity = getActivity();
        // Receivers pass getView(), which may be null, and getActivity is null once detached; in
        // either case nothing is drawn.
        if (activity == null || root == null) {
            return;
        }

        boolean isSendingPickup = stateMachine.isInState(64, 128, 32768);
        OrderDetails orderDetails = stateData.getOrderDetails();
        DriverDetails driverDetails = orderDetails != null ? orderDetails.getDriverDetails() : null;

        // The panel is wanted when an order exists or the state is 64, 128 or 32768, but it stays
        // INVISIBLE unless canShowDriverPanel also holds. INVISIBLE keeps its space in the layout.
        boolean shouldShow = orderDetails != null || isSendingPickup;

        root.setVisibility(shouldShow && canShowDriverPanel() ? View.VISIBLE : View.INVISIBLE);
        driverPanel.setHasDriver(!isSendingPickup && orderDetails != null);

        groupDriverDetails.setVisibility(isSendingPickup ? View.INVISIBLE : View.VISIBLE);
        if (!isSendingPickup) {
            // Without driver details, the name and plate are set to empty strings rather than left
            // over from an earlier order.
            driverPanel.setDriverName(driverDetails != null ? driverDetails.getLocalizedDriverName(app) : "");
            registrationPlate.setText(driverDetails != null ? driverDetails.getVehicleRegistration() : "");

            if (driverDetails != null) {
                driverPanel.setRating(driverDetails.getDriverRating());
                // When AppUtils.hasDriverDetails is false, the car group and its divider are
                // removed from the layout. Otherwise the car text is the colour and make joined by
                // a space.
                if (!AppUtils.hasDriverDetails(driverDetails)) {
                    carColorModelGroup.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                } else {
                    carColorModelGroup.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                    carModel.setText(driverDetails.getVehicleColour() + " " + driverDetails.getVehicleMake());
                }

                if (TextUtils.isEmpty(driverDetails.getBaseName()) && TextUtils.isEmpty(driverDetails.getBaseLicense())) {
                    baseInfoPanel.setVisibility(View.GONE);
                } else if (!baseInfoLabel.isShown()) {
                    baseInfoPanel.setVisibility(View.VISIBLE);
                    baseInfoLabel.setVisibility(View.INVISIBLE);
                    baseInfoButton.setVisibility(View.VISIBLE);

                    // Name and licence each get their own prefix string. With both present they
                    // are split by a newline; with only one present the result is a single line.
                    StringBuilder builder = new StringBuilder();
                    if (!TextUtils.isEmpty(driverDetails.getBaseName())) {
                        builder.append(getString(R.string.base_name_t)).append(" ")
                                .append(driverDetails.getBaseName());
                    }
                    if (!TextUtils.isEmpty(driverDetails.getBaseLicense())) {
                        if (builder.length() > 0) {
                            builder.append("\n");
                        }
                        builder.append(getString(R.string.base_number_t)).append(" ")
                                .append(driverDetails.getBaseLicense());
                    }
                    baseInfoLabel.setText(builder);

                    baseInfoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View button) {
                            // The button fades out and is set INVISIBLE when its animation ends,
                            // while the label fades in at the same time.
                            ViewAnimations.fadeOutFull(button, 200, true, false, new AnimationEndListener() {
                                @Override
                                public void onAnimationEnd(Animation anim) {
                                    super.onAnimationEnd(anim);

                                    button.setVisibility(View.INVISIBLE);
                                }
                            });
                            ViewAnimations.fadeInFromStart(baseInfoLabel, 200, false, null);
                        }
                    });
                }
            }

            // In state 256 the info panel shows without the arrived section. In state 512 the
            // arrival time starts updating, and the arrived section expands with a duration of 300
            // if it is not yet visible or still has zero height.
            if (stateMachine.isInState(new int[]{256})) {
                driverInfoPanel.setVisibility(View.VISIBLE);
                driverArrivedContainer.setVisibility(View.GONE);
            } else if (stateMachine.isInState(new int[]{512})) {
                driverInfoPanel.setVisibility(View.VISIBLE);

                updateArrivalTime();

                if (driverArrivedContainer.getVisibility() != View.VISIBLE
                        || driverArrivedContainer.getHeight() == 0) {
                    ViewTreeObserver viewTreeObserver = driverArrivedContainer.getViewTreeObserver();
                    // The expansion starts only while the view tree observer is alive; otherwise
                    // the container keeps its current visibility.
                    if (viewTreeObserver.isAlive()) {
                        ViewAnimations.ViewExpandBuilder.forView(driverArrivedContainer)
                                .setAnimateHeight(true)
                                .setDuration(300L)
                                .start();
                        driverArrivedContainer.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (stateMachine.isDriverAssigned() && driverDetails != null) {
                // While a DriverImageTask exists, nothing is set here, and driverImageReceiver
                // sets the details when the image broadcast arrives. Without a photo or a URL, the
                // details are set at once. With a URL, the panel shows loading while a square task
                // of driver_image_size is started.
                if (driverDetails.getDriverPhoto() == null && !DriverImageTask.isInstantiated()) {
                    if (!TextUtils.isEmpty(driverDetails.getDriverPhotoUrl())) {
                        int size = getResources().getDimensionPixelSize(R.dimen.driver_image_size);
                        driverPanel.showLoading();
                        DriverImageTask.getInstance(app, size, size).execute(new Void[0]);
                    } else {
                        driverPanel.setDriverDetails(driverDetails);
                    }
                } else if (!DriverImageTask.isInstantiated()) {
                    driverPanel.setDriverDetails(driverDetails);
                }
            }
        } else {
            // In states 64, 128 or 32768 the info panel stays visible, but base info and the
            // arrived section are hidden and driver details are left untouched.
            driverInfoPanel.setVisibility(View.VISIBLE);
            baseInfoPanel.setVisibility(View.GONE);
            driverArrivedContainer.setVisibility(View.GONE);
        }
    }

    private void updateArrivalTime() {
        OrderDetails orderDetails = stateData.getOrderDetails();
        if (stateMachine.isInState(new int[]{512}) && orderDetails != null && arrivalTime != null) {
            long arrivalTimestamp = orderDetails.getArrivedTimestamp();
            // toMinutes truncates toward zero. 150,000 ms gives 2 and the minutes-ago text, and
            // 90,000 ms gives 1. Both 30,000 ms and -30,000 ms give 0, shown as just now, and
            // -90,000 ms gives -1, shown as an empty string.
            long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - arrivalTimestamp);

            String elapsedMinutesString = elapsedMinutes == 0 ? getString(R.string.driver_arrived_just_now) :
                    (elapsedMinutes == 1 ? getString(R.string.driver_arrived_one_minute_ago) :
                            (elapsedMinutes < 0 ? "" : getString(R.string.x_minutes_ago, String.valueOf(elapsedMinutes))));
            arrivalTime.setText(elapsedMinutesString);

            // Each update made in state 512 queues the next one, so the text refreshes every 5
            // seconds. Once the state, order or view check fails, nothing is rescheduled and the
            // cycle stops.
            scheduleArrivalTimeUpdate();
        }
    }

    private void scheduleArrivalTimeUpdate() {
        // Stops double scheduling when updateViews calls updateArrivalTime while a refresh is
        // already queued. The runnable clears the field before updating so updateArrivalTime can
        // queue its successor. When the fragment is detached, it does neither and the cycle ends.
        if (arrivalTimeUpdater == null) {
            arrivalTimeUpdater = new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        arrivalTimeUpdater = null;
                        updateArrivalTime();
                    }
                }
            };
            arrivalTime.postDelayed(arrivalTimeUpdater, 5000);
        }
    }
}
