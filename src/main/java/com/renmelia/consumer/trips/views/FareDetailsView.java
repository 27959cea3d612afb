/*
 * Custom view showing a trip's fare breakdown: meter, tip, the amount from getHailoFee, a fleet
 * fee and a credit. The constructor inflates the layout and caches each row and its text view.
 * bindTrip then sets each row's visibility and formatted amount from the trip, and the city config
 * supplies both the formatting and the hide-auto-tip switch. Each update sets visibility in both
 * branches, except for the meter row, which is always shown. A row hidden on one bind is therefore
 * shown again on a later bind when the new trip's data calls for it.
 */
package com.renmelia.consumer.trips.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.utils.PriceFormatter;
import com.renmelia.consumer.utils.SafeNumbers;

public class FareDetailsView extends FrameLayout {

    private View meterLayout;
    private TextView meterText;
    private TextView tipText;
    private View tipLayout;
    private TextView hailoFeeText;
    private View hailoFeeLayout;
    private TextView creditText;
    private View creditLayout;
    private ImageView creditIcon;
    private View fleetFeeLayout;
    private TextView fleetFeeText;

    public FareDetailsView(Context context) {
        this(context, null);
    }

    /**
     * The inflate call must come before the lookups, because the rows exist as children of this
     * view only once the layout is attached.
     */
    public FareDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.fare_details_layout, this);

        meterLayout = findViewById(R.id.meter);
        meterText = (TextView) findViewById(R.id.textview_meter);
        tipText = (TextView) findViewById(R.id.textview_tip);
        tipLayout = findViewById(R.id.tip);
        hailoFeeText = (TextView) findViewById(R.id.textview_hailo_fee);
        hailoFeeLayout = findViewById(R.id.hailo_fee);
        creditText = (TextView) findViewById(R.id.textview_credit);
        creditLayout = findViewById(R.id.credit);
        creditIcon = (ImageView) findViewById(R.id.imageview_credit);
        fleetFeeLayout = findViewById(R.id.fleet_fee);
        fleetFeeText = (TextView) findViewById(R.id.textview_fleet_fee);
    }

    public void bindTrip(Trip trip, CityConfig cityConfig) {
        updateMeter(trip, cityConfig);
        updateTip(trip, cityConfig);
        updateHailoFee(trip, cityConfig);
        updateFleetFee(trip, cityConfig);
        updateCredit(trip, cityConfig);
    }

    /**
     * Whether the tip row appears depends only on the city's hide-auto-tip flag, not on the tip
     * value, so a zero tip is still shown as a formatted amount.
     */
    private void updateTip(Trip trip, CityConfig cityConfig) {
        if (cityConfig.isHideAutoTip()) {
            tipLayout.setVisibility(GONE);
        } else {
            tipLayout.setVisibility(VISIBLE);
            tipText.setText(PriceFormatter.formatAmount(trip.getTip(), cityConfig, 2));
        }
    }

    /**
     * The meter row is made visible on every bind, whatever the meter value.
     */
    private void updateMeter(Trip trip, CityConfig cityConfig) {
        meterLayout.setVisibility(VISIBLE);
        meterText.setText(PriceFormatter.formatAmount(trip.getMeter(), cityConfig, 2));
    }

    private void updateHailoFee(Trip trip, CityConfig cityConfig) {
        // Hidden when the fee is null, or when the trip was not paid in the app and the fee parses
        // to zero. A fee on a trip paid in the app is shown even at 0.
        if (trip.getHailoFee() == null || (!trip.isPayingWithHailo() && SafeNumbers.parseDouble(trip.getHailoFee()) == 0.0)) {
            hailoFeeLayout.setVisibility(GONE);
        } else {
            hailoFeeLayout.setVisibility(VISIBLE);
            hailoFeeText.setText(PriceFormatter.formatAmount(trip.getHailoFee(), cityConfig, 2));
        }
    }

    /**
     * The fee is parsed to a double and shown only when it is strictly positive, so zero or
     * negative values hide the row. It is formatted with formatDecimal because it is already a
     * number, while the other rows pass the trip's raw string to formatAmount.
     */
    private void updateFleetFee(Trip trip, CityConfig cityConfig) {
        final double fleetFee = SafeNumbers.parseDouble(trip.getFleetFee());
        if (fleetFee > 0.0) {
            fleetFeeLayout.setVisibility(VISIBLE);
            fleetFeeText.setText(PriceFormatter.formatDecimal(fleetFee, cityConfig, 2));
        } else {
            fleetFeeLayout.setVisibility(GONE);
        }
    }

    /**
     * A credit is shown as a deduction with a "- " prefix before the formatted amount. The row is
     * hidden when the parsed credit is zero or less. This method only ever sets the icon visible.
     */
    private void updateCredit(Trip trip, CityConfig cityConfig) {
        if (SafeNumbers.parseDouble(trip.getCredit()) > 0.0) {
            creditLayout.setVisibility(VISIBLE);
            creditIcon.setVisibility(VISIBLE);
            creditText.setText("- " + PriceFormatter.formatAmount(trip.getCredit(), cityConfig, 2));
        } else {
            creditLayout.setVisibility(GONE);
        }
    }
}
