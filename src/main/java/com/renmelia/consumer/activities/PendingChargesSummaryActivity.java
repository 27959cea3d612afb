/*
 * Summarizes an account's outstanding charges grouped by city and then by payment method, with
 * each city's total and per-card trip counts. Settling opens PendingChargesPaymentsActivity; a
 * successful result finishes this screen too. On resume, it reloads customer data once the screen
 * has been in the foreground for at least a minute, or when an earlier reload never succeeded.
 * That reload is a FetchAccountTask whose broadcast is caught by customerReceiver, which
 * re-renders from stored account details. Whenever stored account details show no pending charges,
 * the screen finishes.
 */
package com.renmelia.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.PendingCharges;
import com.renmelia.consumer.entities.PendingCharges.Charge;
import com.renmelia.consumer.services.requests.FetchAccountTask;
import com.renmelia.consumer.trips.views.PendingChargesTripsListActivity;
import com.renmelia.consumer.utils.CardUtils;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.PriceFormatter;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.widgets.AdapterLinearLayout;
import com.renmelia.utils.PreDrawRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PendingChargesSummaryActivity extends BaseActivity {
    private static final String SAVE_KEY_NEED_TO_REFRESH_CUSTOMER_DATA = "SAVE_KEY_NEED_TO_REFRESH_CUSTOMER_DATA";
    /**
     * One minute, 60 000 ms, compared with getForegroundDuration() in onResume.
     */
    private static final long refreshIntervalMillis = TimeUnit.MINUTES.toMillis(1);

    private ScrollView scrollRoot;
    private ImageView failedCardImage;
    private TextView headerText;
    private Button viewTripsButton;
    private Button settleButton;
    private ChargeGroupAdapter chargesAdapter;
    private AdapterLinearLayout chargesLayout;

    /**
     * True from the moment a reload is requested until a success broadcast arrives. It is saved
     * with instance state, so a reload cut off by recreation or pausing is retried in the next
     * onResume.
     */
    private boolean needsCustomerRefresh;

    private BroadcastReceiver customerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogUtils.dismissDialog(PendingChargesSummaryActivity.this, "TAG_DIALOG_REFRESHING_CUSTOMER_DATA");
            // A missing extra gives -1 and counts as failure: the flag stays true, so the next
            // onResume retries. The views still refresh from whatever data is stored.
            int resultCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
            if (resultCode == 0) {
                needsCustomerRefresh = false;
            }

            refreshViews();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pending_charges_summary_layout);

        // Title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.blocking_ui_summary_title);
        }

        if (!preferences.getAccountDetails().hasPendingCharges()) {
            // If we shouldn't be showing this screen, then close.
            finish();
        } else {
            if (savedInstanceState != null) {
                needsCustomerRefresh = savedInstanceState.getBoolean(SAVE_KEY_NEED_TO_REFRESH_CUSTOMER_DATA);
            } else {
                needsCustomerRefresh = false;
            }

            scrollRoot = (ScrollView) findView(R.id.scrollview_root);
            failedCardImage = (ImageView) findView(R.id.image_failed_payment_card);
            headerText = (TextView) findView(R.id.text_header);
            viewTripsButton = (Button) findView(R.id.button_view_trips);
            settleButton = (Button) findView(R.id.button_settle);
            chargesLayout = (AdapterLinearLayout) findView(R.id.pending_charges_layout);

            // The charge rows are display-only, so the list is not interactive.
            chargesLayout.setEnabled(false);
            viewTripsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewTripsClicked();
                }
            });
            settleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSettleClicked();
                }
            });

            // Builds the adapter on first render, which needs chargesLayout assigned above.
            refreshViews();

            PreDrawRunner.PreDrawBuilder
                    .of(scrollRoot)
                    .enableWaitForDraw()
                    .setAction(new Runnable() {
                        public void run() {
                            scrollRoot.fullScroll(View.FOCUS_UP);
                        }
                    })
                    .execute();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVE_KEY_NEED_TO_REFRESH_CUSTOMER_DATA, needsCustomerRefresh);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: resuming when getForegroundDuration() returns 90 000 ms, which is at least 60
        // 000, forces a reload even if the last one succeeded.
        if (getForegroundDuration() >= refreshIntervalMillis) {
            needsCustomerRefresh = true;
        }

        // The receiver is registered before requestCustomerRefresh sends its task, so its
        // broadcast can be received.
        broadcastManager.registerReceiver(customerReceiver, new IntentFilter("com.renmelia.consumer.broadcast.get_customer"));

        if (needsCustomerRefresh) {
            requestCustomerRefresh();
        }
    }

    private void requestCustomerRefresh() {
        // Sets the flag here as well, so a pause before the result arrives leaves it set and the
        // reload happens again later.
        needsCustomerRefresh = true;
        // Reload the customer data.
        FetchAccountTask request = new FetchAccountTask(application, "com.renmelia.consumer.broadcast.get_customer");
        request.execute();

        // Show loading spinner.
        DialogUtils.showDialog(
                PendingChargesSummaryActivity.this,
                ProgressDialogFragment.newInstance(
                        getString(R.string.please_wait),
                        true, false, null),
                "TAG_DIALOG_REFRESHING_CUSTOMER_DATA");
    }

    @Override
    protected void onPause() {
        super.onPause();
        broadcastManager.unregisterReceiver(customerReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case 1:
            if (resultCode == RESULT_OK) {
                // PendingChargesPaymentsActivity returns RESULT_OK only after charges were settled
                // and cleared, so this summary has nothing left to show.
                finish();
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pending_charges_summary, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
        case R.id.menu_help:
            onHelpClicked();
            consumed = true;
            break;
        default:
            consumed = super.onOptionsItemSelected(item);
            break;
        }
        return consumed;
    }

    /**
     * The first call creates and attaches the adapter; later calls regroup the charges into the
     * existing adapter and notify once.
     */
    private void populateCharges(AccountDetails settings) {
        if (chargesAdapter == null) {
            this.chargesAdapter = ChargeGroupAdapter.create(this, settings.getPendingCharges());
            this.chargesLayout.setAdapter(chargesAdapter);
        } else {
            chargesAdapter.updateCharges(settings.getPendingCharges());
            chargesAdapter.notifyDataSetChanged();
        }
    }

    private void updateHeader(@NonNull AccountDetails settings) {
        PendingCharges pendingCharges = settings.getPendingCharges();
        boolean shouldShowWarning = pendingCharges != null && pendingCharges.hasCashGraceDays();
        // With cash grace days the failed-card image is hidden and a gentler header is shown;
        // without them the image and the failure header appear.
        failedCardImage.setVisibility(shouldShowWarning ? View.GONE : View.VISIBLE);
        headerText.setText(shouldShowWarning ?
                R.string.settle_your_payments :
                R.string.oops_payment_failed);
    }

    private void refreshViews() {
        AccountDetails settings = preferences.getAccountDetails();
        // Runs after every customer broadcast, so a reload that finds the charges settled closes
        // this screen.
        if (!settings.hasPendingCharges()) {
            // Finish activity.
            finish();
        } else {
            updateHeader(settings);
            populateCharges(settings);
        }
    }


    private void onHelpClicked() {
        // Analytics
        MixpanelTracker.track(application,
                "About View Send Feedback",
                MixpanelTracker.buildProperties(
                        "LoggedIn", preferences.isLoggedIn(),
                        "Source", "Blocking UI"));

        // Started the feedback composer.
        startActivity(MessageComposerActivity.Builder.create(this)
                .setTitle(R.string.send_feedback)
                .setMessageHint(R.string.android_enter_your_feedback_here)
                .setFilterString("BlockingUICustomerFeedback")
                .build());
    }

    private void onViewTripsClicked() {
        // Start trips screen.
        Intent intent = new Intent(this, PendingChargesTripsListActivity.class);
        startActivity(intent);
    }

    private void onSettleClicked() {
        // Start payments screen.
        Intent intent = new Intent(this, PendingChargesPaymentsActivity.class);
        // Request code 1 is handled in onActivityResult.
        startActivityForResult(intent, 1);
    }


    private static final class ChargeGroupAdapter extends ArrayAdapter<ChargeGroup> {
        /**
         * Finds a group by case-insensitive city code with a linear scan. It returns null for a
         * null list or an empty code.
         */
        private static ChargeGroup findGroup(String cityCode, List<ChargeGroup> groups) {
            ChargeGroup chargeGroup = null;
            if (groups != null && !TextUtils.isEmpty(cityCode)) {
                for (ChargeGroup group : groups) {
                    if (cityCode.equalsIgnoreCase(group.getKey())) {
                        chargeGroup = group;
                        break;
                    }
                }
            }

            return chargeGroup;
        }

        /**
         * Groups are kept in order of each city's first charge, and charges whose city has no
         * CityConfig are dropped. Example: A(LON,m1), B(NYC,m1), C(LON,m2), D(LON,m1) give
         * LON{m1:[A,D], m2:[C]} followed by NYC{m1:[B]}.
         */
        private static List<ChargeGroup> groupCharges(@NonNull PendingCharges pendingCharges) {
            List<ChargeGroup> groupList = new ArrayList<ChargeGroup>();
            for (Charge charge : pendingCharges.getCharges()) {
                CityConfig cityConfig = CityRegistry.getCityConfig(charge.getCityCode());
                if (cityConfig == null) {
                    continue;
                }

                ChargeGroup existingGroup = findGroup(charge.getCityCode(), groupList);
                if (existingGroup != null) {
                    existingGroup.addCharge(charge);
                } else {
                    groupList.add(new ChargeGroup(charge, cityConfig));
                }
            }

            return groupList;
        }


        public static ChargeGroupAdapter create(@NonNull Context context, @NonNull PendingCharges pendingCharges) {
            return new ChargeGroupAdapter(context, groupCharges(pendingCharges));
        }

        private ChargeGroupAdapter(@NonNull Context context, @NonNull List<ChargeGroup> chargeGroups) {
            // The list is used directly as the backing store. groupCharges always builds a new
            // one, so nothing else holds it.
            super(context, 0, chargeGroups);
        }

        public void updateCharges(@NonNull PendingCharges pendingCharges) {
            // Turns off automatic notify for clear and addAll; populateCharges calls
            // notifyDataSetChanged once afterwards.
            setNotifyOnChange(false);

            clear();
            addAll(groupCharges(pendingCharges));
        }

        private static class GroupRowHolder {
            TextView cityTripsLabel;
            TextView totalAmountLabel;
            TableLayout paymentMethodsTable;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The total is the group's summed amounts divided by the city scale and formatted to
            // two decimals. For example, amounts 1250 and 800 with scale 100 pass 20.5 to
            // PriceFormatter.
            ChargeGroup category = getItem(position);

            GroupRowHolder holder;
            View rowView;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                rowView = inflater.inflate(R.layout.pending_charges_list_item, parent, false);
                holder = new GroupRowHolder();
                holder.cityTripsLabel = (TextView) ViewUtils.findViewIn(rowView, R.id.textview_city_trips);
                holder.totalAmountLabel = (TextView) ViewUtils.findViewIn(rowView, R.id.textview_total_amount);
                holder.paymentMethodsTable = (TableLayout) ViewUtils.findViewIn(rowView, R.id.table_payment_methods);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (GroupRowHolder) rowView.getTag();
            }

            // Grab the city.
            CityConfig cityConfig = category.getCityConfig();
            // All charges for the city.
            String totalCost = PriceFormatter.formatDecimal(category.getTotal() / cityConfig.getScale(),
                    cityConfig, 2);
            String cityName = getContext().getResources().getString(
                    category.getCityConfig().getNameResId());
            holder.cityTripsLabel.setText(getContext().getResources().getString(R.string.s_trips, cityName));
            holder.totalAmountLabel.setText(totalCost);

            // Clear down the paymentMethodsTable
            holder.paymentMethodsTable.removeAllViews();
            // Add in the breakdown in each type of card
            for (MethodCharges methodCharges : category.getChargesByMethod().values()) {
                // Adds one table row per payment method, in first-seen order from the
                // LinkedHashMap. The table was emptied just above, so a recycled row view drops
                // the previous group's rows.
                LayoutInflater inflater = LayoutInflater.from(getContext());
                TableRow itemView = (TableRow) inflater.inflate(
                        R.layout.pending_charges_list_item_payment_table_row,
                        holder.paymentMethodsTable, false);

                TextView methodLabel = (TextView) itemView.findViewById(R.id.textview_payment_method);
                TextView charges = (TextView) itemView.findViewById(R.id.textview_trips_count);

                List<Charge> cardTrips = methodCharges.getCharges();
                // Every MethodCharges starts with one charge, so index 0 exists. Its card type and
                // last four label the whole method.
                PendingCharges.Charge firstTrip = cardTrips.get(0);
                String issuer = getContext().getResources().getString(
                        CardUtils.getCardNameResId(firstTrip.getCardType()));
                methodLabel.setText(getContext().getResources().getString(
                        R.string.ending,
                        issuer,
                        firstTrip.getLastFour()));
                // The plural form and the number shown both come from the count of charges for
                // this method.
                charges.setText(getContext().getResources().getQuantityString(R.plurals.d_trips_format,
                        cardTrips.size(),
                        cardTrips.size()));
                holder.paymentMethodsTable.addView(itemView);
            }

            return rowView;
        }
    }

    /**
     * Holds one city's charges. The key is the city code of the first charge, and chargesByMethod
     * maps method id to that method's charges in insertion order.
     */
    private static class ChargeGroup {

        private String key;
        private CityConfig cityConfig;
        private Map<String, MethodCharges> chargesByMethod;

        public ChargeGroup(@NonNull Charge charge, @NonNull CityConfig cityConfig) {
            key = charge.getCityCode();
            this.cityConfig = cityConfig;
            chargesByMethod = new LinkedHashMap<String, PendingChargesSummaryActivity.MethodCharges>();
            chargesByMethod.put(charge.getMethodId(), new MethodCharges(charge));
        }

        @NonNull
        public String getKey() {
            return key;
        }

        @NonNull
        public CityConfig getCityConfig() {
            return cityConfig;
        }

        public Map<String, MethodCharges> getChargesByMethod() {
            return chargesByMethod;
        }

        public void addCharge(@NonNull Charge charge) {
            // A charge whose method id is already present is appended to it; otherwise it starts a
            // new method entry at the end of the order.
            MethodCharges methodCharges = chargesByMethod.get(charge.getMethodId());
            if (methodCharges != null) {
                methodCharges.addCharge(charge);
            } else {
                chargesByMethod.put(charge.getMethodId(), new MethodCharges(charge));
            }
        }

        /**
         * Sums the per-method totals as doubles, in the charges' raw amount units; the adapter
         * divides by the city scale.
         */
        public double getTotal() {
            double total = 0;
            for (MethodCharges methodCharges : chargesByMethod.values()) {
                total = total + methodCharges.getTotal();
            }

            return total;
        }
    }

    /**
     * A list of one payment method's charges within a city. It is never empty, because the
     * constructor requires a first charge.
     */
    private static class MethodCharges {

        private List<Charge> charges = new ArrayList<PendingCharges.Charge>();

        public MethodCharges(@NonNull Charge charge) {
            charges.add(charge);
        }

        public void addCharge(@NonNull Charge charge) {
            charges.add(charge);
        }

        /**
         * Adds up the raw amounts of all charges in this method.
         */
        public double getTotal() {
            double total = 0;
            for (Charge charge : charges) {
                total = total + charge.getAmount();
            }

            return total;
        }

        public List<Charge> getCharges() {
            return charges;
        }
    }
}
