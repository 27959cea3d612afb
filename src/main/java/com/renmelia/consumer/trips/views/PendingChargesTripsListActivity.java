/*
 * Hosts the list of trips with outstanding payments: it sets the layout and the action-bar title,
 * and adds the list fragment only on a fresh start. After recreation the fragment manager restores
 * the existing fragment, and adding another would stack a duplicate.
 */
package com.renmelia.consumer.trips.views;

import android.os.Bundle;

import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;

public class PendingChargesTripsListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pending_charges_trips_list_layout);
        getSupportActionBar().setTitle(R.string.blocking_ui_trips_with_outstanding_payments_screen_title);

        // Add a new trip list view fragment to the container (if none existed before)
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PendingChargesTripsListFragment())
                    .commit();
        }
    }
}
