/*
 * Shows the trips that still have outstanding charges. On view creation it registers a receiver
 * for the get-trips broadcast, fires a network request that reports on that action and shows a
 * progress dialog. When the broadcast arrives with error 0, the trips come from the stored account
 * details, are sorted and are shown through a month-grouped adapter. If no charges remain pending,
 * the host activity finishes at once. If the broadcast reports an error, the activity finishes
 * once the error dialog is dismissed.
 */
package com.renmelia.consumer.trips.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renmelia.consumer.R;
import com.renmelia.consumer.adapters.TripListAdapter;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.TripSummaryList;
import com.renmelia.consumer.fragments.BaseFragment;
import com.renmelia.consumer.services.requests.GetTripsRequest;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.TripSorter;

import java.util.List;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class PendingChargesTripsListFragment extends BaseFragment {

    private static final String TAG = PendingChargesTripsListFragment.class.getSimpleName();

    private PinnedHeaderListView tripListView;
    /**
     * Created on the first successful response that has pending charges, then reused for later
     * responses.
     */
    private TripListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pending_charges_trips_list_fragment_layout, container, false);

        tripListView = (PinnedHeaderListView) findView(view, R.id.listview_trips);
        
        // The receiver is registered before loadTrips fires the request, so it is already
        // listening when the response broadcast is sent.
        broadcastManager.registerReceiver(tripsReceiver, new IntentFilter("com.renmelia.consumer.broadcast.get_trips"));
        
        loadTrips();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Pairs with the registration in onCreateView, so the receiver listens only while the list
        // view it updates exists.
        broadcastManager.unregisterReceiver(tripsReceiver);
    }

    /** Load trips via a network request */
    private void loadTrips() {
        // Fire off network request
        new GetTripsRequest(app, "com.renmelia.consumer.broadcast.get_trips", true).execute(new Void[0]);
        // The dialog tag is the same one the receiver uses to dismiss this dialog when the
        // response arrives.
        DialogUtils.showDialog(getActivity(), ProgressDialogFragment.newInstance(getString(R.string.please_wait), true, false, null),
                "TAG_DIALOG_GETTING_TRIPS");
    }
    
    /**
     * Dismisses the progress dialog, then either fills the list, finishes the activity when
     * nothing is pending, or shows an error.
     */
    private BroadcastReceiver tripsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the fragment is detached are ignored, because
            // getActivity would return null.
            if (isAdded()) {
                DialogUtils.dismissDialog(getActivity(), "TAG_DIALOG_GETTING_TRIPS");

                // Check the response is ok
                int error = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
                // A broadcast without the error extra reads as -1 and takes the error path, like
                // any non-zero code.
                if (error == 0) {
                    // Load the trips from storage
                    AccountDetails accountDetails = store.getAccountDetails();

                    // Populate the trips list with any pending charge trips
                    if (accountDetails.hasPendingCharges()) {
                        // Only reached when the stored account details report pending charges;
                        // those details must be non-null here.
                        List<TripSummaryList.TripSummary> tripList = accountDetails.getPendingCharges().getTrips();
                        tripListView.setVisibility(View.VISIBLE);
                        // The list is sorted in place before it reaches the adapter.
                        TripSorter.sortBookings(tripList, 1);
                        // The first response creates the adapter and adds the footer before
                        // setAdapter. Later responses regroup the same adapter, so the footer is
                        // added only once.
                        if (adapter == null) {
                            adapter = new TripListAdapter(getActivity(), tripList);

                            tripListView.addFooterView(LayoutInflater.from(getActivity()).inflate(R.layout.trips_list_footer, tripListView, false));
                            tripListView.setAdapter(adapter);
                        } else {
                            adapter.groupByMonth(tripList);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // There is no further reason to be in this activity, no trips with outstanding payments present.
                        getActivity().finish();
                    }
                } else {
                    // The error dialog's dismiss listener closes the activity, so the screen stays
                    // open until the user dismisses the error.
                    showDialog(error, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dlg) {
                            getActivity().finish();
                        }
                    });
                }
            }                
        }
    };
}
