/*
 * Shows job properties for the current order: a personal or business ride-type choice marked with
 * a green tick, a note button and a feedback button, each of which dismisses the fragment through
 * the activity's back press. Both ride-type views share rideTypeClickListener. It ignores a tap on
 * the type already set; otherwise it reports a change_ride_type click and redraws the ticks from
 * stateData. If no order details exist when the view is created, the fragment closes itself on a
 * posted runnable.
 */
package com.renmelia.consumer.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.utils.FileLogger;

public class Home2BottomJobPropertiesFragment extends HomeBaseFragment {
    private TextView personalText;
    private TextView businessText;

    private View.OnClickListener rideTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isPreInit = stateMachine.isInState(new int[]{64, 128});

            OrderDetails orderDetails = isPreInit ? stateData.getOrderDetails() : stateData.getOrderDetails();
            // A null order is logged as an error and the tap is dropped. A tap on the type already
            // selected does nothing, so only a real switch is reported.
            if (orderDetails == null) {
                FileLogger.logError(tag, "Unexpectedly orderDetails == null");
                return;
            } if ((v == personalText && orderDetails.getRideType() == Trip.RideType.PERSONAL)
                    || (v == businessText && orderDetails.getRideType() == Trip.RideType.BUSINESS)) {
                return;
            }

            reportClick(R.id.change_ride_type);
            // The ticks are redrawn from order details read again here, so they show whatever ride
            // type is stored once the click report returns.
            refreshRideTypeIcons();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.home2_bottom_job_properties_fragment_layout, container, false);

        personalText = (TextView) findView(root, R.id.personal_text);
        businessText = (TextView) findView(root, R.id.business_text);
        personalText.setOnClickListener(rideTypeClickListener);
        businessText.setOnClickListener(rideTypeClickListener);

        setupViews(root);

        return root;
    }

    private void closeFragment() {
        Activity activity = getActivity();
        if (activity != null) {
            // Closing goes through onBackPressed, so the activity handles it as a normal back
            // navigation; with no activity attached nothing happens.
            activity.onBackPressed();
        }
    }

    private void setupViews(View root) {
        boolean isPreInit = stateMachine.isInState(new int[]{64, 128});
        OrderDetails orderDetails = isPreInit ? stateData.getOrderDetails() : stateData.getOrderDetails();
        if (orderDetails == null) {
            // The close is posted so it runs after onCreateView has returned rather than during
            // view creation. No listeners are set on this path.
            personalText.post(new Runnable() {
                @Override
                public void run() {
                    closeFragment();
                }
            });
            return;
        }

        findView(root, R.id.transparent_view).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeFragment();
                    }
                });

        TextView noteButton = (TextView) findView(root, R.id.button_note);
        // A non-null cost centre id swaps the note button label to the cost centre variant.
        if (orderDetails.getCostCentreId() != null) {
            noteButton.setText(R.string.add_note_reference_cost_centre);
        }

        noteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // In both the note and feedback handlers, the fragment is closed before the click
                // is reported.
                closeFragment();
                reportClick(R.id.button_note);
            }
        });

        findView(root, R.id.button_send_feedback).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                closeFragment();
                reportClick(R.id.button_send_feedback);
            }
        });

        updateRideTypeIcons(root);
    }

    private void refreshRideTypeIcons() {
        updateRideTypeIcons(getView());
    }

    private void updateRideTypeIcons(View root) {
        boolean isPreInit = stateMachine.isInState(new int[]{64, 128});
        OrderDetails orderDetails = isPreInit ? stateData.getOrderDetails() : stateData.getOrderDetails();
        
        if (root != null) {
            // When no order exists the view is made INVISIBLE, not removed, before the early
            // return below.
            root.setVisibility(orderDetails != null ? View.VISIBLE : View.INVISIBLE);
        }

        if (getActivity() == null || root == null || orderDetails == null) {
            return;
        }

        // The tic drawable goes in the right-hand slot of the matching view and 0 clears the
        // other. PERSONAL or BUSINESS ticks exactly one view, and any other ride type ticks none.
        personalText.setCompoundDrawablesWithIntrinsicBounds(0, 0, orderDetails.getRideType() == Trip.RideType.PERSONAL ? R.drawable.icon_green_tic : 0, 0);
        businessText.setCompoundDrawablesWithIntrinsicBounds(0, 0, orderDetails.getRideType() == Trip.RideType.BUSINESS ? R.drawable.icon_green_tic : 0, 0);
    }
}
