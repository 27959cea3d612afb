/*
 * Lists the user's payment sources and account extras in two sections. In selection mode it also
 * returns the chosen payment source to the caller. onCreate reads launch extras or saved state,
 * builds the More list once, and hooks PaymentPagesAdapter to a DataSetObserver that redraws every
 * row into the container. onResume and the card receivers rebuild the Accounts list through
 * reloadPaymentItems and buildPaymentOptions. Credit codes, card updates, deletions and account
 * fetches run as tasks that report back by local broadcast on this screen's action strings, and
 * Builder assembles the launch Intent from the same extra keys onCreate reads.
 */
package com.renmelia.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.renmelia.consumer.R;
import com.renmelia.consumer.adapters.SectionedPairAdapter;
import com.renmelia.consumer.adapters.holders.AutoTipHolder;
import com.renmelia.consumer.adapters.holders.CreditsInfoHolder;
import com.renmelia.consumer.adapters.holders.DefaultHeaderHolder;
import com.renmelia.consumer.adapters.holders.HookHolder;
import com.renmelia.consumer.adapters.holders.PaymentHolder;
import com.renmelia.consumer.adapters.holders.PlaceholderHolder;
import com.renmelia.consumer.adapters.holders.PromoCodeHolder;
import com.renmelia.consumer.adapters.holders.TermsHolder;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.control.FeaturesFlagsManager.FlagId;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.dialogs.EnterPromoCodeDialogFragment;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.BookingDetails;
import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.entities.Credits;
import com.renmelia.consumer.entities.PaymentSource;
import com.renmelia.consumer.entities.responses.AddCreditResponse;
import com.renmelia.consumer.paywithhailo.activity.PayWithHailoSettingsActivity;
import com.renmelia.consumer.services.requests.AddCreditTask;
import com.renmelia.consumer.services.requests.CreditsTask;
import com.renmelia.consumer.services.requests.DeleteCardTask;
import com.renmelia.consumer.services.requests.FetchAccountTask;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.CardUtils;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.wallet.CardEditState;
import com.renmelia.consumer.wallet.CardUpdateTask;
import com.renmelia.consumer.widgets.ConfirmationLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WalletActivity extends BaseActivity {

	/**
	 * Receives one child view per adapter position each time the DataSetObserver in onCreate runs;
	 * nothing else adds views to it.
	 */
	private ViewGroup container;
	private ConfirmationLayout confirmationLayout;

	/**
	 * Section 0 is backed by accountItems and section 1 by moreItems, in the order of the pages
	 * array built in onCreate.
	 */
	private SectionedPairAdapter<Integer, SectionedPairAdapter.SectionItem<?>> adapter;

	/**
	 * Rebuilt from the stored account on each reloadPaymentItems call, whereas moreItems is filled
	 * once in onCreate and never cleared.
	 */
	private final List<SectionedPairAdapter.SectionItem<?>> accountItems = new ArrayList<SectionedPairAdapter.SectionItem<?>>();
	private final List<SectionedPairAdapter.SectionItem<?>> moreItems = new ArrayList<SectionedPairAdapter.SectionItem<?>>();

	/* Intent extras */
	private boolean isGlobal = true;
	/**
	 * Put into every result Intent this screen sets, so the caller gets the use-credits choice
	 * back even when the user cancels.
	 */
	private BookingDetails bookingDetails;
	/**
	 * Selection mode changes most branches: which More items appear, whether cash is offered, and
	 * whether tapping a payment row returns it as the result or opens card settings.
	 */
	private boolean isPaymentSelectionMode = false;
	private boolean isShowSelectionTick = false;
	private boolean hideUseCreditsSwitch = false;
	private boolean hideCash = false;

	/* Internal states */
	private boolean exitIfAddCardCancelled = false;
	/**
	 * Passed to the payment and credits rows through their extras bundles so they can mark the
	 * current choice.
	 */
	private StateData.PaymentType selectedPaymentType = StateData.PaymentType.CASH;

	/**
	 * Kept as a Card but saved and restored only by id, and looked up again against the stored
	 * account details.
	 */
	private Card selectedCard;

	/**
	 * Each screen gets its own action strings. Results of the tasks it starts therefore reach only
	 * this screen's receivers. All but the wallet update action are kept across recreation.
	 */
	private String addCreditAction = UniqueIdGenerator.generateId();
	private final String walletUpdateAction = UniqueIdGenerator.generateId();
	private String updateCardAction = UniqueIdGenerator.generateId();
	private String deleteCardAction = UniqueIdGenerator.generateId();
	private String getCustomerAction = UniqueIdGenerator.generateId();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read once here for building the More items. reloadPaymentItems and onResume read the
		// account again, so later changes reach the Accounts section.
		final AccountDetails accountDetails = preferences.getAccountDetails();

		/* Extract extras */
		isGlobal = getIntent().getBooleanExtra("extra_key_is_global", true);
		isPaymentSelectionMode = getIntent().getBooleanExtra("is_payment_selection_mode", false);
		isShowSelectionTick = getIntent().getBooleanExtra("is_show_selection_tick", false);
		hideUseCreditsSwitch = getIntent().getBooleanExtra("hide_use_credits_switch", false);
		hideCash = getIntent().getBooleanExtra("hide_cash", false);

		// On recreation the saved values take priority over the launch extras, so a choice made on
		// this screen is not reset to what the caller first passed.
		if (savedInstanceState != null) {
			bookingDetails = (BookingDetails) savedInstanceState.getParcelable("save_key_booking_details");
			selectedPaymentType = StateData.PaymentType.fromId(savedInstanceState.getInt("selected_payment_type_id",
					StateData.PaymentType.CASH.getId()));
			selectedCard = CardUtils.findCard(savedInstanceState.getString("selected_card_id"), accountDetails);
			exitIfAddCardCancelled = savedInstanceState.getBoolean("save_key_exit_if_add_card_cancelled");
			// A task started before recreation still broadcasts on the action string it was given,
			// so restoring these strings lets the new receivers get that result.
			addCreditAction = savedInstanceState.getString("save_key_add_credit_action", addCreditAction);
			updateCardAction = savedInstanceState.getString("save_key_update_card_action", updateCardAction);
			deleteCardAction = savedInstanceState.getString("save_key_delete_card_action", deleteCardAction);
			getCustomerAction = savedInstanceState.getString("save_key_get_customer_action", getCustomerAction);
		} else {
			// With no booking details in the Intent, they are built from the application state, so
			// bookingDetails is not null by the time the credits extras read it below.
			bookingDetails = getIntent().getParcelableExtra("extra_key_booking_details");
			if (bookingDetails == null) {
				bookingDetails = BookingDetails.createFromState(application);
			}

			int paymentTypeId = getIntent().getIntExtra("selected_payment_type_id",
					StateData.PaymentType.CASH.getId());
			selectedPaymentType = StateData.PaymentType.fromId(paymentTypeId);
			selectedCard = CardUtils.findCard(getIntent().getStringExtra("selected_card_id"), accountDetails);
		}

		setContentView(R.layout.wallet_layout);

		// The extra defaults to -1, so without a positive resource id the toolbar shows
		// R.string.wallet.
		final int titleRes = getIntent().getIntExtra("title_res_id", -1);
		final Toolbar toolbar = (Toolbar) findView(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionbar = getSupportActionBar();
		actionbar.setTitle(titleRes > 0 ? titleRes : R.string.wallet);
		actionbar.setDisplayHomeAsUpEnabled(true);

		confirmationLayout = (ConfirmationLayout) findView(R.id.confirmation_layout);
		// submitPayment stores the code it sends in this layout's tag, so the action button
		// resends the last submitted code.
		confirmationLayout.setActionButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitPayment((String) confirmationLayout.getTag());
			}
		});

		container = (ViewGroup) findView(R.id.container);

		// The order of these adds is the display order of the More section: auto tip, hook,
		// credits, promo, terms, placeholder. The numbers are item types mapped to holders in
		// newItemView.
		if (!getCityConfig().isHideAutoTip() && !isPaymentSelectionMode) {
			moreItems.add(SectionedPairAdapter.SectionItem.of(2, accountDetails));
		}

		if (isPaymentSelectionMode) {
			moreItems.add(SectionedPairAdapter.SectionItem.of(7, null));
		}

		// The credits row is left out only when selection mode and hide_use_credits_switch are
		// both set.
		if (!isPaymentSelectionMode || !hideUseCreditsSwitch) {
			Bundle creditsExtras = new Bundle();
			creditsExtras.putBoolean("is_use_credits", bookingDetails.isUseCredits());
			creditsExtras.putBoolean("is_payment_selection_mode", isPaymentSelectionMode);
			creditsExtras.putBoolean("is_showing_selection_tick", isShowSelectionTick);
			creditsExtras.putSerializable("selected_payment_type", selectedPaymentType);
			creditsExtras.putBoolean("is_hide_use_credits_switch", hideUseCreditsSwitch);
			moreItems.add(SectionedPairAdapter.SectionItem.of(3, accountDetails, creditsExtras));
			// In selection mode the promo row appears only when the account has no active credit
			// for the current city code; outside selection mode it is always added with the
			// credits row.
			if (!isPaymentSelectionMode
					|| !accountDetails.hasCredits(new Credits.CityActiveCreditFilter(getCityConfig().getCityCode()))) {
				Bundle promoExtras = new Bundle();
				promoExtras.putBoolean("is_payment_selection_mode", isPaymentSelectionMode);
				moreItems.add(SectionedPairAdapter.SectionItem.of(4, promoExtras));
			}
		}

		if (isPaymentSelectionMode) {
			moreItems.add(SectionedPairAdapter.SectionItem.of(6, null));

		}

		// The placeholder row needs both PWH feature flags on and is never shown in selection
		// mode.
		if (!isPaymentSelectionMode && featureFlagsManager.isEnabled(FlagId.ENABLE_PWH)
				&& featureFlagsManager.isEnabled(FlagId.ENABLE_PWH_BEACONS)) {
			moreItems.add(SectionedPairAdapter.SectionItem.of(5, null));
		}

		// Page order fixes the section indices: accounts is section 0 and more is section 1.
		// newItemView switches on those indices.
		Pair<Integer, List<SectionedPairAdapter.SectionItem<?>>> pages[] = new Pair[] {
				new Pair<Integer, List<SectionedPairAdapter.SectionItem<?>>>(R.string.accounts, accountItems),
				new Pair<Integer, List<SectionedPairAdapter.SectionItem<?>>>(R.string.more, moreItems) };
		// The adapter holds these list objects, so later changes to accountItems reach the screen
		// only after notifyDataSetChanged.
		adapter = new PaymentPagesAdapter(this, pages);
		// Every notifyDataSetChanged clears the container and inflates all rows again with no
		// recycled view, so any view state not held in the items or their extras is lost.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();

				container.removeAllViews();
				for (int i = 0; i < adapter.getCount(); i++) {
					container.addView(adapter.getView(i, null, container), container.getLayoutParams());
				}
			}
		});

		// Receivers are registered before openAddCard or any task can start, and the same five are
		// removed in onDestroy.
		broadcastManager.registerReceiver(addCreditReceiver, new IntentFilter(addCreditAction));
		broadcastManager.registerReceiver(walletChangedReceiver, new IntentFilter(walletUpdateAction));
		broadcastManager.registerReceiver(updateCardReceiver, new IntentFilter(updateCardAction));
		broadcastManager.registerReceiver(deleteCardReceiver, new IntentFilter(deleteCardAction));

		final IntentFilter getCustomerFilter = new IntentFilter(getCustomerAction);
		// Besides this screen's own action, the filter takes the shared get_customer broadcast, so
		// account fetches started elsewhere also reload the Accounts list.
		getCustomerFilter.addAction("com.renmelia.consumer.broadcast.get_customer");
		broadcastManager.registerReceiver(getCustomerReceiver, getCustomerFilter);

		// In selection mode with no cards and PayPal disabled, there is nothing to pick. Add Card
		// opens at once on first creation, and exitIfAddCardCancelled makes cancelling it close this
		// screen with RESULT_CANCELED.
		if (savedInstanceState == null && isPaymentSelectionMode && !preferences.getAccountDetails().hasCards()
				&& !featureFlagsManager.isEnabled(FlagId.ENABLE_PAYPAL_PAYMENT)) {
			exitIfAddCardCancelled = true;
			openAddCard();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_wallet, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visibility follows canAddCard, and reloadPaymentItems calls invalidateOptionsMenu so
		// this is checked again after cards change.
		MenuItem addCardMenuItem = menu.findItem(R.id.add_new_card);
		if (addCardMenuItem != null) {
			addCardMenuItem.setVisible(canAddCard());
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		// Up navigation sets the same cancelled result as onBackPressed and then falls through to
		// default, which passes the item to the superclass.
		case android.R.id.home:
			setResult(RESULT_CANCELED, new Intent().putExtra("extra_key_booking_details", bookingDetails));
		default:
			result = super.onOptionsItemSelected(item);
			break;
		// Add card is handled here, so it never reaches the superclass.
		case R.id.add_new_card:
			openAddCard();
			result = true;
			break;
		}

		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Each value here is read back under the same key in onCreate; walletUpdateAction is the
		// only action string left out.
		savedInstanceState.putParcelable("save_key_booking_details", bookingDetails);
		savedInstanceState.putInt("selected_payment_type_id", selectedPaymentType.getId());
		// Only the card id is stored; onCreate looks it up again through CardUtils.findCard.
		savedInstanceState.putString("selected_card_id", selectedCard == null ? null : selectedCard.getId());
		savedInstanceState.putBoolean("save_key_exit_if_add_card_cancelled", exitIfAddCardCancelled);
		savedInstanceState.putString("save_key_add_credit_action", addCreditAction);
		savedInstanceState.putString("save_key_update_card_action", updateCardAction);
		savedInstanceState.putString("save_key_delete_card_action", deleteCardAction);
		savedInstanceState.putString("save_key_get_customer_action", getCustomerAction);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registrations in onCreate; after this no task result can reach the
		// receivers.
		broadcastManager.unregisterReceiver(addCreditReceiver);
		broadcastManager.unregisterReceiver(walletChangedReceiver);
		broadcastManager.unregisterReceiver(updateCardReceiver);
		broadcastManager.unregisterReceiver(deleteCardReceiver);
		broadcastManager.unregisterReceiver(getCustomerReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		AccountDetails accountDetails = preferences.getAccountDetails();

		// In selection mode, when card payment is the default and the account has cards, a cash
		// preselection is replaced by the account's default card. The argument passed to
		// getDefaultCard is whether PayPal payment is disabled.
		if (isPaymentSelectionMode && (selectedPaymentType == StateData.PaymentType.CASH)
				&& featureFlagsManager.isCardPaymentDefault() && accountDetails.hasCards()) {
			selectedPaymentType = StateData.PaymentType.CARD;
			selectedCard = accountDetails.getDefaultCard(!featureFlagsManager
					.isEnabled(FlagId.ENABLE_PAYPAL_PAYMENT));
		}

		// Runs on every resume, so cards added in CardDetailsActivity or changed in
		// CardSettingsActivity show up on return.
		reloadPaymentItems(false);
	}

	/**
	 * Turns the payment options into Accounts rows: each entry but the last gets type 0 and the
	 * last gets type 1 with hide_footer set. When buildPaymentOptions returns null the section is
	 * left empty.
	 */
	private void reloadPaymentItems(boolean forceReload) {
		final AccountDetails accountDetails = preferences.getAccountDetails();
		// With PayPal enabled the card list includes the add option; otherwise a filtered card
		// list is used.
		List<PaymentSource> payments = buildPaymentOptions(featureFlagsManager
				.isEnabled(FlagId.ENABLE_PAYPAL_PAYMENT)
				? accountDetails.getCardsWithAddOption()
				: accountDetails.getCardsFiltered());

		// Cleared before rebuilding so repeated calls don't duplicate rows.
		accountItems.clear();

		if (payments != null) {
			Bundle cardExtras = new Bundle();
			cardExtras.putBoolean("is_payment_selection_mode", isPaymentSelectionMode);
			cardExtras.putBoolean("is_showing_selection_tick", isShowSelectionTick);
			cardExtras.putSerializable("selected_payment_type", selectedPaymentType);
			cardExtras.putString("selected_card_id", selectedCard == null ? null : selectedCard.getId());
			// A non-null result has at least one entry, so this is never negative. Example: cash
			// plus two cards gives size 3 and cardCount 2, so indices 0 and 1 become type 0 rows
			// and index 2 becomes the type 1 row.
			int cardCount = payments.size() - 1;

			for (int i = 0; i < cardCount; i++) {
				accountItems.add(SectionedPairAdapter.SectionItem.of(0, payments.get(i), cardExtras));
			}

			// All type 0 items share the bundle cardExtras. The copy keeps hide_footer off those items and
			// applies it only to the last entry.
			Bundle lastCardExtras = new Bundle(cardExtras);
			// The last entry is shown without its own footer.
			lastCardExtras.putBoolean("hide_footer", true);
			accountItems.add(SectionedPairAdapter.SectionItem.of(1, payments.get(cardCount), lastCardExtras));
		}

		// Fires the observer from onCreate, which redraws both sections and not only the Accounts
		// rows.
		adapter.notifyDataSetChanged();

		// Lets onPrepareOptionsMenu check canAddCard again against the new card count.
		invalidateOptionsMenu();
	}

	private boolean canAddCard() {
		// The stored card list is read on each call, so the answer follows cards added or deleted
		// since the menu was last built.
		final List<Card> wallet = preferences.getAccountDetails().getCards();
		// A null card list still allows adding. Adding is blocked once CUSTOMER_MAX_CARDS or more cards are
		// stored.
		return (wallet == null) || (wallet.size() < AccountDetails.CUSTOMER_MAX_CARDS);
	}

	@Override
	public void onBackPressed() {
		// Leaving by Back still returns bookingDetails, so a use-credits change made here reaches
		// the caller.
		setResult(RESULT_CANCELED, new Intent().putExtra("extra_key_booking_details", bookingDetails));
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Request 1 comes from openAddCard in selection mode. A new card found by the returned id
		// is sent back as the CARD choice and the screen closes.
		case 1:
			if ((resultCode == RESULT_OK) && (data != null)) {
				Card addedCard = CardUtils.findCard(data.getStringExtra(CardSettingsActivity.EXTRA_CARD_INDEX_ID),
						preferences.getAccountDetails().getCards());
				// If the returned id matches no stored card, nothing happens and the screen stays
				// open, even when exitIfAddCardCancelled is set.
				if (addedCard != null) {
					Intent intent = new Intent()
							.putExtra("selected_payment_type_id", StateData.PaymentType.CARD.getId())
							.putExtra("selected_card_id", addedCard.getId())
							.putExtra("extra_key_booking_details", bookingDetails);
					setResult(RESULT_OK, intent);
					finish();
				}
			} else if (exitIfAddCardCancelled) {
				// Reached when Add Card was opened at once because nothing could be picked;
				// cancelling it closes this screen as well.
				setResult(RESULT_CANCELED, new Intent().putExtra("extra_key_booking_details", bookingDetails));
				finish();
			}
			break;
		// Request 2 comes from startPayPalFlow. The new card is returned only in selection mode;
		// otherwise the result is ignored and onResume reloads the list.
		case 2:
			if ((resultCode == RESULT_OK) && (data != null) && isPaymentSelectionMode) {
				Card addedCard = CardUtils.findCard(data.getStringExtra("card_index_id"),
						preferences.getAccountDetails().getCards());
				if (addedCard != null) {
					Intent intent = new Intent()
							.putExtra("selected_payment_type_id", StateData.PaymentType.CARD.getId())
							.putExtra("selected_card_id", addedCard.getId())
							.putExtra("extra_key_booking_details", bookingDetails);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Read from the Intent on each call; buildPaymentOptions uses it to drop business cards.
	 */
	private boolean isForceNonH4bCards() {
		return getIntent().getBooleanExtra("force_non_h4b_cards", false);
	}

	/**
	 * A public method taking a View, the signature used by android:onClick handlers.
	 */
	public void goToAutoTip(View v) {
		MixpanelTracker.track(application, "View Auto Tip", null);
		startActivity(new Intent(this, AddTipActivity.class));
	}

	public void goToCredits(View v) {
		startActivity(new Intent(this, CreditsActivity.class));
	}

	public void enterPromoCodeClicked(View v) {
		// The entered code is sent through submitPayment, which also stores it for the
		// confirmation layout's resend button.
		DialogUtils.showDialog(this, EnterPromoCodeDialogFragment.create(new EnterPromoCodeDialogFragment.PromoCodeListener() {
			@Override
			public void onPromoCodeEntered(String rawPromoCode) {
				// Surrounding spaces are dropped, and a code that is empty after trimming is not
				// sent.
				String code = rawPromoCode.trim();
				if (!TextUtils.isEmpty(code)) {
					submitPayment(code);
				}
			}
		}));
	}

	public void goToPwH(View v) {
		startActivity(new Intent(this, PayWithHailoSettingsActivity.class));
	}

	private void openAddCard() {
		// Only selection mode waits for a result (request 1), so a newly added card can be
		// returned to the caller; otherwise the page view is tracked and the card list refreshes
		// in onResume.
		if (isPaymentSelectionMode) {
			startActivityForResult(new Intent(this, CardDetailsActivity.class), 1);
		} else {
			MixpanelTracker.track(application, "View Add A Card", MixpanelTracker
					.buildProperties("Source", "Wallet"));
			startActivity(new Intent(this, CardDetailsActivity.class));
		}
	}

	private void submitPayment(String promoCode) {
		// Cancels any pending hide of the confirmation layout before the new result is shown.
		confirmationLayout.cancelHide();
		confirmationLayout.setTag(promoCode);
		DialogUtils.showDialog(this,
				ProgressDialogFragment.newInstance(getString(R.string.android_processing), true, false, null),
				"dialog_working");
		// The result arrives in addCreditReceiver, which dismisses the dialog_working dialog
		// opened here.
		new AddCreditTask(application, addCreditAction, promoCode).execute();
	}

	private void startPayPalFlow() {
		// The result comes back to onActivityResult as request 2.
		Intent nextIntent = new BraintreeHandlerActivity.ModeIntentBuilder(this, 1)
				.build();
		startActivityForResult(nextIntent, 2);

		MixpanelTracker.track(application, "Add PayPal Tapped", null);
	}

	/**
	 * Builds the selectable payment options, or returns null when there are
	 * none.
	 */
	private List<PaymentSource> buildPaymentOptions(List<Card> cards) {
		// A null card list is treated as empty, so the result can still hold the cash entry.
		final int cardCount = (cards == null) ? 0 : cards.size();
		final List<PaymentSource> payments = new ArrayList<PaymentSource>(cardCount + 1);

		// Cash is offered only in selection mode, when card payment is not the default and the
		// caller did not pass hide_cash; it is placed first.
		if (!featureFlagsManager.isCardPaymentDefault() && isPaymentSelectionMode && !hideCash) {
			payments.add(new PaymentSource(StateData.PaymentType.CASH));
		}

		boolean forceNonH4bCard = isForceNonH4bCards();

		for (int i = 0; i < cardCount; i++) {
			Card card = cards.get(i);
			// With force_non_h4b_cards set, cards whose isBusinessCard is true are skipped.
			// Example: personal and business cards give a list with only the personal card.
			if (!forceNonH4bCard || !card.isBusinessCard()) {
				payments.add(new PaymentSource(card));
			}
		}

		// Returning null, not an empty list, is what tells reloadPaymentItems to add no rows.
		return payments.isEmpty() ? null : payments;
	}

	/**
	 * Maps each item's number to a view holder and wires row taps to this activity's tasks and
	 * results. Section 0 holds payment rows (types 0 and 1) and section 1 the More rows (types 2
	 * to 7).
	 */
	private class PaymentPagesAdapter extends SectionedPairAdapter<Integer, SectionedPairAdapter.SectionItem<?>> {

		private LayoutInflater inflater;

		public PaymentPagesAdapter(Context context,
				Pair<Integer, List<com.renmelia.consumer.adapters.SectionedPairAdapter.SectionItem<?>>> sections[]) {
			super(sections);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public SectionViewHolder newItemView(int section, int position, ViewGroup parent) {
			// The item type is the number the item was created with in onCreate or
			// reloadPaymentItems.
			final int itemViewType = itemViewType(section, position);

			// Section 0 items of type 0 or 1 return a PaymentHolder here. Section 1 items, and
			// section 0 items of other types, drop through to the type switch below.
			switch (section) {
			case 0:
				switch (itemViewType) {
				case 0:
				case 1:
					// Types 0 and 1 share this holder; they differ only in the hide_footer extra.
					return new PaymentHolder(inflater, parent, new PaymentHolder.PaymentActionListener() {
						@Override
						public void onDefaultChanged(CardEditState cardEditState) {
							DialogUtils.showDialog(WalletActivity.this,
									ProgressDialogFragment.newInstance(getString(R.string.android_updating_card), true,
											false, null), "dialog_updating_card");
							// The result arrives in updateCardReceiver, which dismisses
							// dialog_updating_card.
							new CardUpdateTask(application, updateCardAction, cardEditState).execute();
						}

						@Override
						public void onCardDeleted(final Card card) {
							// Deletion starts only after the user confirms; its progress dialog
							// stays up until getCustomerReceiver, or deleteCardReceiver on an
							// error, dismisses it.
							GenericDialogFragment dialog = GenericDialogFragment.newInstance(R.string.android_delete_card,
									R.string.android_delete_card_sure, R.string.android_delete_card, R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											DialogUtils.showDialog(WalletActivity.this, ProgressDialogFragment.newInstance(
													getString(R.string.deleting_card), true, false, null),
													"dialog_deleting_card");

											new DeleteCardTask(application, deleteCardAction, card).execute();
										}
									}, null, null);

							DialogUtils.showDialog(WalletActivity.this, dialog);
						}
					});
				}
			case 1:
				break;
			default:
				return null;
			}

			// Holders for the More section, keyed by the numbers added to moreItems in onCreate.
			switch (itemViewType) {
			case 2:
				return new AutoTipHolder(inflater, parent);
			case 3:
				return new CreditsInfoHolder(inflater, parent, new CreditsInfoHolder.CreditsToggleListener() {
					@Override
					public void onUseCreditsChanged(boolean value) {
						// The choice is always kept in bookingDetails, which goes back with every
						// result.
						bookingDetails.setUseCredits(value);

						// Only a global screen pushes the change into the application state and
						// tracks it; otherwise it stays local to the returned booking details.
						if (isGlobal) {
							bookingDetails.applyToApplication(application);

							JSONObject properties = MixpanelTracker.buildProperties("Value", value);
							MixpanelTracker.track(application, "Use Credits Changed", properties);
						}
					}
				});
			case 4:
				return new PromoCodeHolder(inflater, parent);
			case 5:
				return new PlaceholderHolder<SectionItem<?>>(inflater, parent);
			case 6:
				return new TermsHolder(inflater, parent);
			case 7:
				return new HookHolder(inflater, parent);
			default:
				return null;
			}
		}

		@Override
		public void bindItem(int section, int position, final SectionItem<?> item,
				SectionViewHolder viewHolder, ViewGroup viewGroup) {
			// The superclass binds first, then payment rows get their click handling.
			super.bindItem(section, position, item, viewHolder, viewGroup);

			final int itemViewType = itemViewType(section, position);
			switch (itemViewType) {
			case 0:
			case 1:
				// The listener captures this item, so a redraw from notifyDataSetChanged is needed
				// before a rebuilt list affects taps.
				viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PaymentSource paymentSource = (PaymentSource) item.value;
						// A CARD entry with no id that is a PayPal card is the add-PayPal option,
						// so it starts that flow whatever the mode.
						if (paymentSource.getPaymentType() == StateData.PaymentType.CARD
								&& !paymentSource.getCard().hasId() && paymentSource.getCard().isPaypal()) {
							startPayPalFlow();
						} else if (isPaymentSelectionMode) {
							Intent intent = new Intent()
									.putExtra("selected_payment_type_id", paymentSource.getPaymentType().getId())
									.putExtra("selected_card_id",
											paymentSource.getCard() == null ? null : paymentSource.getCard().getId())
									.putExtra("extra_key_booking_details", bookingDetails);
							setResult(RESULT_OK, intent);
							finish();
						} else if (paymentSource.getPaymentType() == StateData.PaymentType.CARD) {
							MixpanelTracker.track(application, "View Card", null);
							startActivity(new Intent(WalletActivity.this, CardSettingsActivity.class).putExtra(
									CardSettingsActivity.EXTRA_CARD_INDEX_ID, paymentSource.getCard().getId()));
						}
					}
				});
				break;
			default:
				break;
			}
		}

		@Override
		public int itemViewType(int section, int position) {
			// Holders are chosen by the item's own number, not by its position, so reordering the
			// lists doesn't change the holder used.
			SectionItem<?> item = itemAt(section, position);
			return item.id;
		}

		@Override
		public int getItemViewTypeCount() {
			// Covers the item numbers 0 to 7 used in this screen; a new number needs this count
			// raised.
			return 8;
		}

		@Override
		public SectionViewHolder newSectionHeaderView(int section, ViewGroup parent) {
			// Both sections use the same header holder.
			return new DefaultHeaderHolder(inflater, parent);
		}

	}

	/* Broadcast Receivers */
	private BroadcastReceiver walletChangedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Fires when the CreditsTask started after a successful code reports. It only redraws
			// and does not rebuild accountItems.
			adapter.notifyDataSetChanged();
		}
	};

	private BroadcastReceiver addCreditReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// A broadcast without an error extra reads as -1 and is handled as a failure.
			final int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
			final AddCreditResponse addCreditResp = intent
					.getParcelableExtra("com.renmelia.consumer.broadcast.broadcast_object_key");

			DialogUtils.dismissDialog(WalletActivity.this, "dialog_working");
			if (errorCode == 0) {
				// On success the pending reference id is cleared and credits are fetched again on
				// walletUpdateAction, so walletChangedReceiver redraws once they arrive.
				preferences.clearPendingReferenceId();
				new CreditsTask(application, walletUpdateAction, false).execute();
				confirmationLayout.setMessage(R.string.code_successful);
				confirmationLayout.showTemporarily(false);

				// Tracking.
				final int amount = (addCreditResp != null) ? addCreditResp.getCredit() : -1;
				// The amount is -1 when the broadcast carried no response object.
				JSONObject properties = MixpanelTracker.buildCreditCodeProperties(amount);
				MixpanelTracker.track(application, "Credit Added", properties);

				adapter.notifyDataSetChanged();
			} else {
				switch (errorCode) {
				// These three codes show the unsuccessful message inline; any other nonzero code
				// opens the error dialog.
				case 6002:
				case 6004:
				case 6008:
					confirmationLayout.setMessage(R.string.code_unsuccessful);
					confirmationLayout.showTemporarily(true);
					break;
				default:
					showErrorDialog(errorCode);
					break;
				}

				// Tracking.
				JSONObject properties = MixpanelTracker.buildReasonProperties(errorCode);
				MixpanelTracker.track(application, "Add Credit Fail", properties);
			}
		}
	};

	private BroadcastReceiver updateCardReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// A missing error extra reads as -1, so the reload happens only on an explicit 0.
			final int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);

			DialogUtils.dismissDialog(WalletActivity.this, "dialog_updating_card");

			if (errorCode == 0) {
				// The card list is rebuilt from the stored account after the update succeeds.
				reloadPaymentItems(true);
			} else if (!isFinishing()) {
				showErrorDialog(errorCode);
			}
		}
	};

	private BroadcastReceiver deleteCardReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);

			// Codes 0 and 1405 both reload the list and start an account fetch. The deleting
			// dialog stays up until getCustomerReceiver reports.
			switch (errorCode) {
			case 1405:
			case 0:
				reloadPaymentItems(true);
				new FetchAccountTask(application, getCustomerAction).execute();
				break;
			default:
				// On other codes the dialog is dismissed and the error shown only when the screen
				// is not finishing.
				if (!isFinishing()) {
					DialogUtils.dismissDialog(WalletActivity.this, "dialog_deleting_card");
					showErrorDialog(errorCode);
				}
			}
		}
	};

	private BroadcastReceiver getCustomerReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);

			// Closes the dialog opened in onCardDeleted, since a successful delete leaves it open
			// for the account fetch.
			DialogUtils.dismissDialog(WalletActivity.this, "dialog_deleting_card");

			if (errorCode == 0) {
				reloadPaymentItems(true);
			} else if (!isFinishing()) {
				showErrorDialog(errorCode);
			}
		}
	};

	/**
	 * Each setter writes an extra under the key onCreate or isForceNonH4bCards reads; extras not
	 * set fall back to the defaults used there.
	 */
	public static class Builder {

		private final Intent intent;

		public Builder(Context context) {
			intent = new Intent(context, WalletActivity.class);
		}

		public Builder setTitleResId(int titleResId) {
			intent.putExtra("title_res_id", titleResId);
			return this;
		}

		public Builder setBookingDetails(BookingDetails bookingDetails) {
			intent.putExtra("extra_key_booking_details", bookingDetails);
			return this;
		}

		public Builder setGlobal(boolean isGlobal) {
			intent.putExtra("extra_key_is_global", isGlobal);
			return this;
		}

		public Builder setPaymentSelectionMode(boolean isPaymentSelectionMode) {
			intent.putExtra("is_payment_selection_mode", isPaymentSelectionMode);
			return this;
		}

		public Builder setShowSelectionTick(boolean isShowSelectionTick) {
			intent.putExtra("is_show_selection_tick", isShowSelectionTick);
			return this;
		}

		/**
		 * Only the card's id is stored, and onCreate looks the card up again in the stored account
		 * details.
		 */
		public Builder setPaymentType(StateData.PaymentType selectedPaymentType, Card selectedCard) {
			intent.putExtra("selected_payment_type_id", selectedPaymentType.getId());
			intent.putExtra("selected_card_id", selectedCard == null ? null : selectedCard.getId());
			return this;
		}

		public Builder setForceNonH4bCards(boolean forceNonH4bCards) {
			intent.putExtra("force_non_h4b_cards", forceNonH4bCards);
			return this;
		}

		public Builder setHideUseCreditsSwitch(boolean hideUseCreditsSwitch) {
			intent.putExtra("hide_use_credits_switch", hideUseCreditsSwitch);
			return this;
		}

		public Builder setHideCash(boolean hideCash) {
			intent.putExtra("hide_cash", hideCash);
			return this;
		}

		/**
		 * Returns the same Intent each time, so a later setter call changes an Intent already
		 * built.
		 */
		public Intent build() {
			return intent;
		}

	}

}
