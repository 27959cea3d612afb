/*
 * Summarises how a trip is paid and classified: a paid-by label and value, business or personal
 * trip type, an optional cost centre and an optional vehicle type. bind fills each part from the
 * trip, the optional order details and the account details. The cost-centre and vehicle rows are
 * hidden when no matching entry is found. Clicks on the trip type text are forwarded to a listener
 * set through setOnTripTypeChangedListener.
 */
package com.renmelia.consumer.trips.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.ServiceTypeSpec;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.wallet.CostCentre;

public class TripInfoView extends FrameLayout {

    private TripTypeListener tripTypeListener;
    private TextView tripTypeText;

    public TripInfoView(Context context) {
        this(context, null);
    }

    public TripInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.trip_info_layout, this);

        tripTypeText = (TextView) findViewById(R.id.textview_trip_type);
        // The listener field is read at click time, so it can be set or replaced after
        // construction; with none set, a click does nothing.
        tripTypeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tripTypeListener != null) {
                    tripTypeListener.onTripTypeClick();
                }
            }
        });
    }

    public void bind(@NonNull Trip trip, @Nullable OrderDetails orderDetails, AccountDetails accountDetails) {
        updatePaidBy(trip, orderDetails);
        setTripType(trip);
        updateCostCentre(trip, accountDetails);
        setVehicleType(trip);
    }

    /**
     * The label uses paying_with for an active trip and paid_by_no_colon otherwise. The value is
     * chosen in order: cash comes first, then an organisation name, then card, with the PayPal
     * variant only when order details exist and report PayPal. Any other non-empty type is shown
     * as is, and an empty one falls back to card. For example, payment type "CARD" with an
     * organisation name set shows the organisation name. The payment type is compared
     * case-insensitively.
     */
    private void updatePaidBy(@NonNull Trip trip, @Nullable OrderDetails orderDetails) {
        ((TextView) ViewUtils.findViewIn(this, R.id.textview_label_paid_by)).setText(
                trip.isActive() ? R.string.paying_with : R.string.paid_by_no_colon);

        TextView paidByTextView = (TextView) ViewUtils.findViewIn(this, R.id.textview_paid_by);
        String paymentType = trip.getPaymentType();
        if (StateData.PaymentType.CASH.getTypeName().equalsIgnoreCase(paymentType)) {
            paidByTextView.setText(R.string.cash);
        }  else if (!TextUtils.isEmpty(trip.getOrganizationName())) {
            paidByTextView.setText(trip.getOrganizationName());
        } else if (StateData.PaymentType.CARD.getTypeName().equalsIgnoreCase(paymentType)) {
            paidByTextView.setText(
                    orderDetails != null && orderDetails.isPaypal()
                            ? R.string.card_paypal
                            : R.string.card);
        } else if (!TextUtils.isEmpty(paymentType)) {
            paidByTextView.setText(paymentType);
        } else {
            paidByTextView.setText(R.string.card);
        }
    }

    /**
     * Any ride type other than BUSINESS, including ALL, is shown as personal.
     */
    public void setTripType(Trip trip) {
        if (trip.getRideType() == Trip.RideType.BUSINESS) {
            tripTypeText.setText(R.string.business);
        } else {
            tripTypeText.setText(R.string.personal);
        }
    }

    /**
     * Looks up the cost centre by the trip's organisation name and cost-centre id, and hides the
     * row on a null result. The account details must be non-null because they are dereferenced
     * directly.
     */
    private void updateCostCentre(Trip trip, AccountDetails details) {
        CostCentre costCentre = details.getCostCentre(trip.getOrganizationName(), trip.getCostCentreId());
        if (costCentre == null) {
            findViewById(R.id.cost_centre).setVisibility(GONE);
        } else {
            findViewById(R.id.cost_centre).setVisibility(VISIBLE);
            ((TextView) findViewById(R.id.textview_cost_centre)).setText(costCentre.getName());
        }
    }

    /**
     * Finds the city config by the trip's city. A missing city or no spec for the trip's service
     * type hides the row; otherwise the spec's selector label resource is shown.
     */
    public void setVehicleType(Trip trip) {
        CityConfig city = CityRegistry.getCityConfig(trip.getCity());
        ServiceTypeSpec specForServiceType = null;
        if (city != null) {
            specForServiceType = city.getServiceTypes().get(trip.getServiceType());
        }
        if (specForServiceType == null) {
            findViewById(R.id.vehicle_type).setVisibility(GONE);
        } else {
            findViewById(R.id.vehicle_type).setVisibility(VISIBLE);
            ((TextView) findViewById(R.id.textview_vehicle_type)).setText(getResources().getString(specForServiceType.getSelectorLabelResId()));
        }
    }

    /**
     * Replaces any earlier listener, and null stops click forwarding.
     */
    public void setOnTripTypeChangedListener(TripTypeListener tripTypeListener) {
        this.tripTypeListener = tripTypeListener;
    }

    /**
     * Callback for taps on the trip type text.
     */
    public interface TripTypeListener {
        void onTripTypeClick();
    }

}
