/*
 * Shows the end-of-trip receipt: the payment method, the fare lines and the total from the current
 * order, a five-star rating control and an optional refer-a-friend panel. onCreateView only binds
 * views. onViewCreated then wires the rating switcher, the zigzag background, the star listeners
 * and the referral panel, and last fills the receipt and draws the stars. The chosen rating is
 * kept in the rating field, survives recreation through the saved-instance bundle and is sent with
 * the Done tap. Once attached, the title and the sliding layout are shifted for a translucent
 * status bar; on resume, the layout moves to anchor 0 if it is at none.
 */
package com.renmelia.consumer.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher.ViewFactory;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.d.ZigzagDrawable;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.raf.Referral;
import com.renmelia.consumer.raf.ReferralMessages;
import com.renmelia.consumer.utils.PriceFormatter;
import com.renmelia.consumer.utils.ResourceUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.widgets.SlidingLayout;
import com.renmelia.utils.ColorUtils;

public class Home2ReceiptFragment extends HomeBaseFragment {

    private static final String SAVE_KEY_RATING = "SAVE_KEY_RATING";

    private TextView paymentTypeText, tipLabel, hailoFeeLabel, creditLabel, meterPriceText, tipPrice,
            hailoFeePrice, creditPrice, totalText, totalCurrencyText, totalPriceText;
    private TextSwitcher ratingLabel;
    private TextView fleetFeeLabel;
    private TextView fleetFeePrice;
    private View titleView, rafAnchor, rafDivider;
    private TextView referInfoText, referNicknameText;

    private ImageView[] starViews;
    private SlidingLayout receiptSlidingLayout;
    /**
     * Number of gold stars, from 0 to 5; 0 means no rating has been chosen, and the label text is
     * then left unchanged.
     */
    private int rating;

    /*---------- Init and Lifecycle ----------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored only on recreation; a new fragment starts at 0.
        if (savedInstanceState != null) {
            rating = savedInstanceState.getInt(SAVE_KEY_RATING);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_KEY_RATING, rating);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home2_receipt_fragment_layout, container, false);

        paymentTypeText = (TextView) findView(v, R.id.payment_type);
        ratingLabel = (TextSwitcher) findView(v, R.id.rating_label);
        tipLabel = (TextView) findView(v, R.id.textview_tip_text);
        hailoFeeLabel = (TextView) findView(v, R.id.textview_hailo_fee_text);
        creditLabel = (TextView) findView(v, R.id.textview_credit_text);
        meterPriceText = (TextView) findView(v, R.id.meter_reading_price);
        tipPrice = (TextView) findView(v, R.id.tip_price);
        hailoFeePrice = (TextView) findView(v, R.id.hailo_fee_price);
        fleetFeeLabel = (TextView) findView(v, R.id.textview_fleet_fee_label);
        fleetFeePrice = (TextView) findView(v, R.id.textview_fleet_fee_price);
        creditPrice = (TextView) findView(v, R.id.credit_price);
        totalText = (TextView) findView(v, R.id.total);
        totalCurrencyText = (TextView) findView(v, R.id.total_currency);
        totalPriceText = (TextView) findView(v, R.id.total_price);
        titleView = findView(v, R.id.title);
        referInfoText = (TextView) findView(v, R.id.text_refer_info);
        referNicknameText = (TextView) findView(v, R.id.text_refer_nickname);
        rafAnchor = findView(v, R.id.raf_anchor);
        rafDivider = findView(v, R.id.raf_divider);

        starViews = new ImageView[] { (ImageView) findView(v, R.id.receipt_star_1),
                (ImageView) findView(v, R.id.receipt_star_2),
                (ImageView) findView(v, R.id.receipt_star_3),
                (ImageView) findView(v, R.id.receipt_star_4),
                (ImageView) findView(v, R.id.receipt_star_5), };

        receiptSlidingLayout = (SlidingLayout) findView(v, R.id.receipt_sliding_layout);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The TextSwitcher inflates item_rating for each of its two children, and each setText
        // cross-fades between them with these 200 ms fade-in and fade-out animations.
        ratingLabel.setFactory(new ViewFactory() {
            @Override
            public View makeView() {
                return LayoutInflater.from(getActivity()).inflate(R.layout.item_rating,
                        ratingLabel, false);
            }
        });
        Animation ratingLabelIn = new AlphaAnimation(0.0f, 1.0f);
        ratingLabelIn.setDuration(200);
        ratingLabelIn.setInterpolator(new AccelerateDecelerateInterpolator());
        ratingLabel.setInAnimation(ratingLabelIn);

        Animation ratingLabelOut = new AlphaAnimation(1.0f, 0.0f);
        ratingLabelOut.setDuration(200);
        ratingLabelOut.setInterpolator(new AccelerateDecelerateInterpolator());
        ratingLabel.setOutAnimation(ratingLabelOut);

        Resources res = getResources();
        // The top panel's background is a zigzag edge, white fill with a darker grey stroke, sized
        // by the ripple height and stroke width dimensions.
        int rippleHeight = res.getDimensionPixelSize(R.dimen.receipt_ripple_height);
        float strokeWidth = res.getDimension(R.dimen.receipt_stroke_width);
        ZigzagDrawable zigDrawable = new ZigzagDrawable(res.getColor(R.color.white),
                ColorUtils.darker(res.getColor(R.color.hailo_grey_e)), rippleHeight, strokeWidth);
        ViewUtils.setBackgroundCompat(findView(view, R.id.top_panel), zigDrawable);

        // All five stars share the same two listeners; each star's tag must be a numeric string,
        // which starClickListener parses into the rating.
        for (int i = 0; i < starViews.length; i++) {
            final ImageView star = starViews[i];
            star.setOnClickListener(starClickListener);
            star.setOnTouchListener(starTouchListener);
        }

        findView(view, R.id.done_receipt_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current rating with the tap, which is 0 when no star was chosen.
                reportClickWithData(R.id.done_receipt_button, rating);
            }
        });

        // Refer a Friend - see if we can show/hide the top part of the receipt
        Referral referral = store.getAccountDetails().getReferral();

        // The referral panel and its divider appear only when the RAF flag is on, the account has
        // a referral, it is incentivised and its description message is non-empty; every other
        // path hides both. getAccountDetails() must return non-null for this check.
        if (featureFlags.isEnabled(FeaturesFlagsManager.FlagId.RAF_ENABLED) && referral != null
                && referral.isIncentivised()) {

            // The message fetched with kind 1 fills the info text, and the one with kind 0 fills
            // the nickname text.
            String refDescription = ReferralMessages.getMessage(app, referral, 1);
            String refNickname = ReferralMessages.getMessage(app, referral, 0);

            if (TextUtils.isEmpty(refDescription)) {
                rafAnchor.setVisibility(View.GONE);
                rafDivider.setVisibility(View.GONE);
            } else {
                rafAnchor.setVisibility(View.VISIBLE);
                rafDivider.setVisibility(View.VISIBLE);
                referInfoText.setText(refDescription);
                referNicknameText.setText(refNickname);
                rafAnchor.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records an analytics event, then reports the tap under the anchor's own
                        // id.
                        MixpanelTracker.track(app, "RaF Receipt Share Pressed", null);
                        reportClick(v.getId());
                    }
                });
            }
        } else {
            rafAnchor.setVisibility(View.GONE);
            rafDivider.setVisibility(View.GONE);
        }

        // Drawn last, after every view reference and listener is set; showRating uses the rating
        // restored in onCreate.
        populateReceipt();
        showRating(rating);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With a translucent status bar, the title gets a top margin of the status-bar height, and
        // the sliding layout's anchors are offset by the same amount.
        if (getResources().getBoolean(R.bool.translucent_decor_enabled)) {
            int systemWindowTopPadding = ResourceUtils.getStatusBarHeight(getActivity());
            ViewUtils.addMarginsToAll(0, systemWindowTopPadding, 0, 0, titleView);
            receiptSlidingLayout.offsetAnchors(systemWindowTopPadding);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A negative anchor index means no anchor is current; the layout is then sent to anchor 0,
        // and the returned slide is started with execute().
        if (receiptSlidingLayout.getCurrentAnchor() < 0) {
            receiptSlidingLayout.slideToAnchor(0, true).execute();
        }
    }

    /*---------- View Management ----------*/

    private void showRating(int rating) {
        // rating must be 0 to 5. The first loop makes stars 0..rating-1 gold and the second makes
        // the rest grey. Example: rating 3 gives three gold and two grey stars and the label
        // labels[2].
        for (int i = 0; i < rating; i++) {
            starViews[i].setImageResource(R.drawable.ratings2_large_gold);
        }
        for (int i = rating; i < 5; i++) {
            starViews[i].setImageResource(R.drawable.ratings2_large_gray);
        }
        // At 0 the label keeps its previous text; rating_labels needs at least five entries, so
        // that rating 5 can index labels[4].
        if (rating > 0) {
            String[] labels = getResources().getStringArray(R.array.rating_labels);
            ratingLabel.setText(labels[rating - 1]);
        }
    }

    /**
     * Fills the receipt from stateData's order; with no order nothing is written and each view
     * keeps its layout state. Every amount goes through PriceFormatter with the city config and
     * two decimal places.
     */
    private void populateReceipt() {
        OrderDetails orderDetails = stateData.getOrderDetails();

        if (orderDetails != null) {
            // Built as the "paid by" string, then a space, then one method. It is cash, the
            // organisation name (empty when null) for organisation trips, PayPal, or else the
            // card-on-account string.
            paymentTypeText.setText(R.string.paid_by);
            paymentTypeText.append(" ");
            if (orderDetails.getPaymentType() == StateData.PaymentType.CASH) {
                paymentTypeText.append(getString(R.string.cash));
            } else {
                if (orderDetails.isOrganizationTrip()) {
                    String organization = orderDetails.getOrganizationName();
                    paymentTypeText.append(organization == null ? "" : organization);
                } else {
                    if (orderDetails.isPaypal()) {
                        paymentTypeText.append(getString(R.string.card_paypal));
                    } else {
                        paymentTypeText.append(getString(R.string.card_account));
                    }
                }
            }

            // The currency symbol and a space go in their own view, separate from the formatted
            // total.
            totalCurrencyText.setText(getCityConfig().getCurrencySymbol());
            totalCurrencyText.append(" ");
            totalPriceText.setText(PriceFormatter.formatDecimalAlways(orderDetails.getTotal(),
                    getCityConfig(), 2));
            meterPriceText.setText(PriceFormatter.formatDecimalAlways(orderDetails.getFareAmount(),
                    getCityConfig(), 2));

            // Cities that hide the automatic tip lose the tip row entirely; otherwise it shows the
            // order's tip amount.
            if (getCityConfig().isHideAutoTip()) {
                tipLabel.setVisibility(View.GONE);
                tipPrice.setVisibility(View.GONE);
            } else {
                tipLabel.setVisibility(View.VISIBLE);
                tipPrice.setVisibility(View.VISIBLE);
                tipPrice.setText(PriceFormatter.formatDecimalAlways(orderDetails.getTipAmount(),
                        getCityConfig(), 2));
            }

            // Credit shows only if an amount exists and its cents are positive. It is passed
            // negated, so a credit of 5.0 reaches the formatter as -5.0 and reads as a deduction.
            if (orderDetails.hasCreditAmount() && orderDetails.getCreditAmountCents() > 0) {
                creditLabel.setVisibility(View.VISIBLE);
                creditPrice.setVisibility(View.VISIBLE);
                double creditAmount = orderDetails.getCreditAmount();
                creditPrice.setText(PriceFormatter.formatDecimalAlways(-creditAmount, getCityConfig(), 2));
            } else {
                creditLabel.setVisibility(View.GONE);
                creditPrice.setVisibility(View.GONE);
            }

            // Both fee rows start hidden and reappear only when the order has a fee and it is
            // above 0.
            hailoFeeLabel.setVisibility(View.GONE);
            hailoFeePrice.setVisibility(View.GONE);
            if (orderDetails.hasHailoFee()) {
                double hailoFee = orderDetails.getHailoFee();
                if (hailoFee > 0) {
                    hailoFeeLabel.setVisibility(View.VISIBLE);
                    hailoFeePrice.setVisibility(View.VISIBLE);
                    hailoFeePrice.setText(PriceFormatter.formatDecimalAlways(hailoFee, getCityConfig(),
                            2));
                }
            }

            // Fleet fee
            final double fleetFee = orderDetails.getFleetFee();
            // A fleet fee of zero or below hides the label and the price, and the price text is
            // set only when the fee is positive.
            fleetFeeLabel.setVisibility(fleetFee > 0 ? View.VISIBLE : View.GONE);
            fleetFeePrice.setVisibility(fleetFee > 0 ? View.VISIBLE : View.GONE);
            if (fleetFee > 0) {
                fleetFeePrice.setText(PriceFormatter.formatDecimalAlways(fleetFee, getCityConfig(), 2));
            }
        }
    }

    /*---------- Event Handling ----------*/

    private OnClickListener starClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The rating comes from the tapped star's tag, which must parse as an int from 1 to 5
            // for showRating to index the stars and the labels.
            rating = Integer.parseInt((String) v.getTag());
            showRating(rating);
        }
    };

    /**
     * Press feedback only: a press shrinks the star to 0.75 scale over 240 ms. Release or cancel
     * grows it from 0.75 back to 1 with an overshoot tension of 2.3, so it springs past full size
     * before settling.
     */
    private OnTouchListener starTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    AnimatorSet a = new AnimatorSet();
                    // With a single target value, the shrink starts from the star's current scale.
                    a.setDuration(240).playTogether(ObjectAnimator.ofFloat(v, "scaleX", 0.75f),
                            ObjectAnimator.ofFloat(v, "scaleY", 0.75f));
                    a.setInterpolator(new AccelerateDecelerateInterpolator());
                    a.start();
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    AnimatorSet a = new AnimatorSet();
                    a.setDuration(240).playTogether(ObjectAnimator.ofFloat(v, "scaleX", 0.75f, 1f),
                            ObjectAnimator.ofFloat(v, "scaleY", 0.75f, 1f));
                    a.setInterpolator(new OvershootInterpolator(2.3f));
                    a.start();
                    break;
                }
            }
            // Returning false leaves the event unconsumed, so the click listener still receives
            // the tap.
            return false;
        }
    };
}
