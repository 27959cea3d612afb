/*
 * Shows the account's payment methods so the user can pick one and settle outstanding charges,
 * finishing as soon as the stored account has none left. Each UI action ends in refreshViews,
 * which re-reads account details and re-renders the list and buttons. Adding a card or PayPal and
 * collecting device data run as child activities; their results return through onActivityResult by
 * request code. Settling sends a retry request and shows a progress dialog. The broadcast
 * receiver, registered only while resumed, then dismisses that dialog and shows the result. The
 * selected card id is the one piece of screen state, and it survives recreation.
 */
package com.renmelia.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.entities.PendingCharges;
import com.renmelia.consumer.services.requests.RetryChargesRequest;
import com.renmelia.consumer.utils.CardUtils;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.widgets.AdapterLinearLayout;
import com.renmelia.utils.PreDrawRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Only a non-empty selectedCardId that also matches an entry in the account's cards shows the
 * settle button.
 */
public class PendingChargesPaymentsActivity extends BaseActivity {
    private static final String SAVE_KEY_SELECTED_CARD_ID = "SAVE_KEY_SELECTED_CARD_ID";
    private ScrollView scrollRoot;
    private PaymentCardAdapter paymentsAdapter;
    private AdapterLinearLayout paymentsLayout;
    private Button addCardButton;
    private Button settleButton;

    /**
     * Id of the chosen payment method, or null when none is chosen; a blacklisted id is never kept
     * here.
     */
    private String selectedCardId;


    /**
     * Handles the outcome of the retry request started in onSettleClicked; it listens on the same
     * action string that was passed to that request.
     */
    private BroadcastReceiver paymentResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes the spinner that onSettleClicked opened under the same tag before any outcome
            // dialog appears.
            DialogUtils.dismissDialog(PendingChargesPaymentsActivity.this, "TAG_DIALOG_PROCESSING_PAYMENT");
            // A missing extra yields -1, so only an explicit 0 counts as success.
            int resultCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);

            if (resultCode == 0) {

                DialogUtils.showDialog(PendingChargesPaymentsActivity.this, GenericDialogFragment.newInstance(R.string.thank_you,
                        R.string.blocking_ui_settling_outstanding_payments_succeeded_popup_body, R.string.ok,
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Pending charges are cleared only after the user dismisses the
                                // thank-you dialog. PendingChargesSummaryActivity finishes itself
                                // when it sees RESULT_OK for its request code 1.
                                preferences.clearPendingCharges();
                                PendingChargesPaymentsActivity.this.setResult(RESULT_OK);
                                finish();
                            }
                        }));
            } else {
                // Notify user that there was an error in their request.
                DialogUtils.showDialog(PendingChargesPaymentsActivity.this,
                        GenericDialogFragment.newInstance(R.string.blocking_ui_settling_outstanding_payments_failed_popup_title,
                                R.string.blocking_ui_settling_outstanding_payments_failed_popup_body, null));
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pending_charges_payments_layout);

        // Title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.payment_options);
        }

        AccountDetails accountDetails = preferences.getAccountDetails();
        // This guard runs before any view lookup, so a screen with nothing to settle closes
        // without wiring listeners.
        if (!accountDetails.hasPendingCharges()) {
            // If we shouldn't be showing this screen, then close.
            finish();
        } else {
            Card defaultCard;
            if (savedInstanceState != null) {
                // A restored selection replaces the default-card choice; it may be null if nothing
                // was selected before recreation.
                selectedCardId = savedInstanceState.getString(SAVE_KEY_SELECTED_CARD_ID);
            } else {
                // Preselect the account's default card; PayPal only counts when PayPal payment is enabled.
                boolean selectOnlyNonPaypal = !featureFlagsManager.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PAYPAL_PAYMENT);
                defaultCard = accountDetails.getDefaultCard(selectOnlyNonPaypal);
                selectedCardId = defaultCard == null ? null : defaultCard.getId();
            }

            // Applies to both the restored and the default id, so a blacklisted card never starts
            // out selected and the settle button stays hidden.
            if (accountDetails.getPendingCharges().isCardBlacklisted(selectedCardId)) {
                selectedCardId = null;
            }

            stateData.setAccountId(preferences.getAccountIdOrDefault());

            scrollRoot = (ScrollView) findView(R.id.scrollview_root);
            addCardButton = (Button) findView(R.id.button_add_card);
            settleButton = (Button) findView(R.id.button_settle);
            paymentsLayout = (AdapterLinearLayout) findView(R.id.payments_layout);

            // Set up interactions.
            paymentsLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads fresh account details on every tap rather than the onCreate snapshot,
                    // so the blacklist check uses the latest stored state.
                    AccountDetails customer = preferences.getAccountDetails();
                    Card item = paymentsAdapter.getItem(position);
                    // A PayPal entry without an id is the placeholder row that getView labels as
                    // "add PayPal"; tapping it starts the add flow instead of selecting it.
                    boolean addPaypal = !item.hasId() && item.isPaypal();
                    if (addPaypal) {
                        onAddPayPalClicked();
                    } else {
                        // Don't allow blocked cards to be selected.
                        if (!customer.hasPendingCharges() || !customer.getPendingCharges().isCardBlacklisted(item.getId())) {
                            selectedCardId = item.getId();
                            refreshViews();
                        }
                    }
                }
            });

            addCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAddCardClicked();
                }
            });
            settleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSettleClicked();
                }
            });

            // The first refresh creates the adapter, and it must run after paymentsLayout is
            // assigned.
            refreshViews();

            // Defers the scroll-to-top until the scroll view reaches its draw pass, when the list
            // content has been laid out.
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
        // onCreate restores this id instead of picking the default card again, which keeps a
        // user's choice across rotation.
        outState.putString(SAVE_KEY_SELECTED_CARD_ID, selectedCardId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause, so the receiver is only active while the
        // screen is in the foreground.
        broadcastManager.registerReceiver(paymentResultReceiver, new IntentFilter("com.renmelia.consumer.broadcast.retry_charges"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        broadcastManager.unregisterReceiver(paymentResultReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 1 comes from CardDetailsActivity, 2 from the Braintree add-PayPal mode
        // and 3 from the Braintree device-data mode.
        switch (requestCode) {
        case 1:
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Select the added card and refresh.
                    selectedCardId = data.getStringExtra(CardSettingsActivity.EXTRA_CARD_INDEX_ID);
                    refreshViews();
                }
            }
            break;
        case 2:
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Select the added card and refresh.
                    selectedCardId = data.getStringExtra("card_index_id");
                    refreshViews();
                }
            }
            break;
        case 3:
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Falls back to a single space when no device data came back. Without this, an
                    // empty result that hasBraintreeDeviceData reports as absent would make
                    // onSettleClicked start collection again.
                    stateData.setBraintreeDeviceData(data.getStringExtra("extra_key_device_data"));
                    if (!stateData.hasBraintreeDeviceData()) {
                        stateData.setBraintreeDeviceData(" ");
                    }

                    // Resumes the settle that was paused for device data. Because
                    // hasBraintreeDeviceData now reports data, onSettleClicked takes the request
                    // branch instead of looping back to Braintree.
                    onSettleClicked();
                }
            }
            break;
        }
    }

    /**
     * The PayPal flag decides which AccountDetails list supplies the rows. The first call creates
     * and attaches the adapter; later calls swap its contents so the layout keeps the same
     * adapter.
     */
    private void populateCards(AccountDetails accountDetails) {
        List<Card> cards;
        if (featureFlagsManager.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PAYPAL_PAYMENT)) {
            cards = accountDetails.getCardsWithAddOption();
        } else {
            cards = accountDetails.getCardsFiltered();
        }

        if (paymentsAdapter == null) {
            paymentsAdapter = new PaymentCardAdapter(this, cards);
            paymentsLayout.setAdapter(paymentsAdapter);
            // ArrayAdapter's notify-on-change flag is reset to true after notifyDataSetChanged,
            // and replaceCards turns it off again before its next edit.
            paymentsAdapter.notifyDataSetChanged();
        } else {
            paymentsAdapter.replaceCards(cards);
            paymentsAdapter.notifyDataSetChanged();
        }
    }

    private void updateAddCardButton(AccountDetails accountDetails) {
        // Visibility is reset first because an earlier refresh may have hidden the button.
        addCardButton.setVisibility(View.VISIBLE);

        // User can only add a certain number of cards.
        if (!accountDetails.hasCards()) {
            addCardButton.setText(R.string.blocking_ui_summary_add_card_when_no_cards_button_label);
        } else if (accountDetails.getCards().size() >= AccountDetails.CUSTOMER_MAX_CARDS) {
            addCardButton.setVisibility(View.GONE);
        } else {
            addCardButton.setText(R.string.add_another);
        }
    }

    private void updateSettleButton(AccountDetails accountDetails) {
        // A null, empty, placeholder or stale id finds no card in getCards(), so the button is
        // hidden.
        settleButton.setVisibility(!TextUtils.isEmpty(selectedCardId) &&
                CardUtils.findCard(selectedCardId, accountDetails.getCards()) != null ? View.VISIBLE : View.GONE);
    }

    private void refreshViews() {
        // Always re-reads stored account details, so card changes made in child activities appear
        // here.
        AccountDetails accountDetails = preferences.getAccountDetails();

        if (!accountDetails.hasPendingCharges()) {
            // Finish activity.
            finish();
        } else {
            populateCards(accountDetails);

            updateAddCardButton(accountDetails);
            updateSettleButton(accountDetails);
        }
    }

    private void onAddCardClicked() {
        // Launch card details.
        Intent intent = new Intent(this, CardDetailsActivity.class);
        // Request code 1 is handled in onActivityResult, which selects the returned card.
        startActivityForResult(intent, 1);

        // Analytics
        MixpanelTracker.track(application, "View Add A Card",
                MixpanelTracker.buildProperties(
                        "Source", "Blocking UI"));
    }


    private void onSettleClicked() {
        // Get the selected card.
        AccountDetails accountDetails = preferences.getAccountDetails();
        // A null card, meaning the id is not among the account's cards, skips the PayPal check and
        // goes straight to the retry request.
        Card card = CardUtils.findCard(selectedCardId, accountDetails.getCards());

        // PayPal needs device data before settling. The first tap collects it under request code
        // 3, and onActivityResult calls this method again once it is stored.
        if (card != null && card.isPaypal() && !stateData.hasBraintreeDeviceData()) {
            // Collect the device data through Braintree first, then settle.
            Intent intent = new BraintreeHandlerActivity.ModeIntentBuilder(this, 2)
                    .build();
            startActivityForResult(intent, 3);
        } else {
            // Ask the backend to retry the charges.
            RetryChargesRequest request = new RetryChargesRequest(application, "com.renmelia.consumer.broadcast.retry_charges", selectedCardId,
                    stateData.getBraintreeDeviceData());
            // The spinner opened next is tagged so that paymentResultReceiver can dismiss it when
            // the result broadcast arrives.
            request.execute();

            // Show loading spinner.
            DialogUtils.showDialog(
                    this,
                    ProgressDialogFragment.newInstance(
                            getString(R.string.blocking_ui_settling_outstanding_payments_progress_text),
                            true, false, null),
                    "TAG_DIALOG_PROCESSING_PAYMENT");
        }
    }

    private void onAddPayPalClicked() {
        // Launch PayPal adding UI
        Intent intent = new BraintreeHandlerActivity.ModeIntentBuilder(this, 1).build();
        // Request code 2 returns the new PayPal entry's id, which then becomes the selection.
        startActivityForResult(intent, 2);

        // Analytics
        MixpanelTracker.track(application, "Add PayPal Tapped", null);
    }

    /**
     * Renders one row per payment method, plus the add-PayPal placeholder when present.
     * Blacklisted rows are faded and disabled.
     */
    private final class PaymentCardAdapter extends ArrayAdapter<Card> {
        private final HailoApplication hailoApplication;

        private PaymentCardAdapter(@NonNull Context context, @NonNull List<Card> cards) {
            // Copies the list because ArrayAdapter edits its backing list in clear and addAll, and
            // this keeps the caller's list untouched.
            super(context, 0, new ArrayList<>(cards));
            hailoApplication = HailoApplication.from(context);
        }

        public void replaceCards(@NonNull List<Card> newCards) {
            // Turns off the automatic notify so clear and addAll do not each trigger a redraw; the
            // caller sends a single notifyDataSetChanged afterwards.
            setNotifyOnChange(false);

            clear();
            addAll(new ArrayList<>(newCards));
        }

        private class CardRowHolder {
            public ImageView paymentImage;
            public TextView nameLabel;
            public TextView lastFourLabel;
            public TextView organizationLabel;
            public TextView costCentreLabel;
            public View defaultLabel;
            public View invalidLabel;
            public View selectedTick;
            public View moreIndicator;
            public View dividerFooter;
            /**
             * The label's original colors, kept so a recycled row that showed the blue add-PayPal
             * text can get its normal color back.
             */
            public ColorStateList nameLabelColors;
        }

        /**
         * The tick shows only on a real, non-blacklisted card whose id equals selectedCardId.
         * Every label's visibility is set on each bind because convertView may hold another card's
         * state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Card card = getItem(position);

            // Blacklist state comes from the application's stored account on every bind. A null
            // PendingCharges means no card is blacklisted.
            PendingCharges pendingCharges = hailoApplication.getSettings().getAccountDetails().getPendingCharges();
            boolean isBlacklisted = pendingCharges != null && pendingCharges.isCardBlacklisted(card.getId());
            boolean addPaypalCard = !card.hasId() && card.isPaypal();

            CardRowHolder holder;
            View paymentCard;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                paymentCard = inflater.inflate(R.layout.wallet_payments_list_item, parent, false);
                holder = new CardRowHolder();
                holder.paymentImage = (ImageView) ViewUtils.findViewIn(paymentCard, R.id.imageview_payment);
                holder.nameLabel = (TextView) ViewUtils.findViewIn(paymentCard, R.id.textview_name);
                holder.lastFourLabel = (TextView) ViewUtils.findViewIn(paymentCard, R.id.textview_last_four);
                holder.organizationLabel = (TextView) ViewUtils.findViewIn(paymentCard, R.id.textview_organization);
                holder.costCentreLabel = (TextView) ViewUtils.findViewIn(paymentCard, R.id.textview_cost_centre);
                holder.defaultLabel = ViewUtils.findViewIn(paymentCard, R.id.textview_default);
                holder.invalidLabel = ViewUtils.findViewIn(paymentCard, R.id.textview_invalid);
                holder.selectedTick = ViewUtils.findViewIn(paymentCard, R.id.imageview_tick);
                holder.moreIndicator = ViewUtils.findViewIn(paymentCard, R.id.more_indicator);
                holder.dividerFooter = ViewUtils.findViewIn(paymentCard, R.id.divider_footer);
                // Captured once, at inflation, while the label still has its layout-defined
                // colors.
                holder.nameLabelColors = holder.nameLabel.getTextColors();
                paymentCard.setTag(holder);
            } else {
                paymentCard = convertView;
                holder = (CardRowHolder) paymentCard.getTag();
            }

            // Reset all UI state to default.
            holder.defaultLabel.setVisibility(View.GONE);
            holder.invalidLabel.setVisibility(View.GONE);
            holder.moreIndicator.setVisibility(View.GONE);
            holder.dividerFooter.setVisibility(View.GONE);

            // Payment tick or card image
            holder.selectedTick.setVisibility(!addPaypalCard &&
                    selectedCardId != null &&
                    selectedCardId.equals(card.getId()) &&
                    !isBlacklisted ?
                            View.VISIBLE : View.GONE);
            CardUtils.setCardImage(holder.paymentImage, card);

            // Fade out the image of a blacklisted card.
            float alpha = isBlacklisted ? 0.4f : 1.0f;
            // Blacklisted rows draw their image at 40% opacity; all others are fully opaque.
            holder.paymentImage.setAlpha(alpha);

            // Name label: the placeholder shows "add PayPal" in blue. Otherwise a non-PayPal card
            // shows its card label, a business PayPal entry shows its organization, and a personal
            // PayPal entry hides the label.
            if (addPaypalCard) {
                holder.nameLabel.setVisibility(View.VISIBLE);
                holder.nameLabel.setText(R.string.add_paypal);
                holder.nameLabel.setTextColor(getContext().getResources().getColor(R.color.hailo_blue_a));
            } else {
                holder.nameLabel.setTextColor(holder.nameLabelColors);
                if (!card.isPaypal()) {
                    holder.nameLabel.setVisibility(View.VISIBLE);
                    holder.nameLabel.setText(CardUtils.getCardLabelResId(card));
                } else if (card.isBusinessCard()) {
                    holder.nameLabel.setVisibility(View.VISIBLE);
                    holder.nameLabel.setText(card.getOrganizationName());
                } else {
                    holder.nameLabel.setVisibility(View.GONE);
                }
            }

            if (addPaypalCard) {
                holder.lastFourLabel.setVisibility(View.GONE);
            } else {
                // A PayPal entry shows its email. A personal card shows its formatted last four
                // digits. Anything without those values hides the line.
                if (card.isPaypal() && card.hasEmail()) {
                    holder.lastFourLabel.setText(card.getEmail());
                    holder.lastFourLabel.setVisibility(View.VISIBLE);
                } else if (card.isPersonalCard() && card.hasLastFour()) {
                    holder.lastFourLabel.setText(getContext().getString(
                            R.string.card_last_four, card.getLastFour()));
                    holder.lastFourLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.lastFourLabel.setVisibility(View.GONE);
                }
            }

            // The organization line is hidden for PayPal and for an empty name. A business card
            // shows a generic business label instead of its own name.
            if (addPaypalCard || card.isPaypal()) {
                holder.organizationLabel.setVisibility(View.GONE);
            } else {
                if (TextUtils.isEmpty(card.getOrganizationName())) {
                    holder.organizationLabel.setVisibility(View.GONE);
                } else {
                    if (card.isBusinessCard()) {
                        holder.organizationLabel.setVisibility(View.VISIBLE);
                        holder.organizationLabel.setText(R.string.business_card_name);
                    } else {
                        holder.organizationLabel.setVisibility(View.VISIBLE);
                        holder.organizationLabel.setText(card.getOrganizationName());
                    }
                }
            }

            if (addPaypalCard) {
                holder.costCentreLabel.setVisibility(View.GONE);
            } else {
                // A cost centre line appears only when the card has a default one.
                if (card.hasDefaultCostCentre()) {
                    holder.costCentreLabel.setVisibility(View.VISIBLE);
                    holder.costCentreLabel.setText(card.getDefaultCostCentre().getName());
                } else {
                    holder.costCentreLabel.setVisibility(View.GONE);
                }
            }

            // A disabled row marks the card as unusable; the activity's click listener also checks
            // the blacklist on its own.
            paymentCard.setEnabled(!isBlacklisted);

            return paymentCard;
        }
    }
}
