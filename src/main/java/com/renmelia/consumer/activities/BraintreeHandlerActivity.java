package com.renmelia.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.a.a_2;
import com.braintreepayments.api.a.b_2;
import com.braintreepayments.api.a.h;
import com.braintreepayments.api.e;
import com.braintreepayments.api.exceptions.g;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.PostalAddress;
import com.renmelia.consumer.R;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.entities.AddCardResult;
import com.renmelia.consumer.services.requests.AddCardTask;
import com.renmelia.consumer.services.requests.GetClientTokenTask;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.utils.FileLogger;

public class BraintreeHandlerActivity extends BaseActivity implements a_2,
															b_2,
															h {

	private static final String logTag = BraintreeHandlerActivity.class.getSimpleName();

	public static final class ModeIntentBuilder {
		private final Intent intent;

		public ModeIntentBuilder(final Context ctx, final int mode) {
			intent = new Intent(ctx, BraintreeHandlerActivity.class)
					.putExtra(BraintreeHandlerActivity.EXTRA_KEY_MODE, mode);
		}

		public Intent build() {
			return intent;
		}
	}
	
	private BraintreeFragment braintreeFragment;
	/**
	 * A unique action per screen, kept across recreation, so add-card results meant for another
	 * screen never reach this receiver. The client token action is fixed and shared.
	 */
	private String cardBroadcastAction = UniqueIdGenerator.generateId();
	private int flowMode = MODE_DEFAULT;

	private static final String DIALOG_PROGRESS = "registering_card_dialog";

	/** Tag of the progress dialog shown while getting the Braintree client token. */
	private static final String DIALOG_GET_BRAINTREE_CLIENT_TOKEN = "tag_dialog_getting_braintree_client_token";


	/**
	 * Default behaviour: add the PayPal account as a card.
	 */
	private static final int MODE_DEFAULT = 0x1;

	/** Collects device data for Braintree. */
	private static final int MODE_COLLECT_DATA = 0x2;

	/** Get a PayPal billing agreement. */
	private static final int MODE_PAYPAL_TOKEN = 0x3;

	/**
	 * Extra intent key for getting the mode Braintree should use:
	 * {@link #MODE_COLLECT_DATA}, {@link #MODE_PAYPAL_TOKEN} or {@link #MODE_DEFAULT}.
	 */
	private static final String EXTRA_KEY_MODE = "extra_key_mode";

	/**
	 * Resulting intent key only populated by {@link #MODE_COLLECT_DATA},
	 * this will be the collected device data.
	 * 
	 * Not populated by other modes.
	 */
	private static final String EXTRA_KEY_DEVICE_DATA = "extra_key_device_data";

	/**
	 * Resulting intent key populated by {@link #MODE_PAYPAL_TOKEN},
	 * this will be the PayPal {@link PayPalAccountNonce}.
	 *
	 * Not populated by other modes.
	 */
	private static final String EXTRA_KEY_NONCE = "extra_key_nonce";

	/**
	 * Receives calls to broadcast when a card is added.
	 */
	private BroadcastReceiver cardAddedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DialogUtils.dismissDialog(BraintreeHandlerActivity.this, DIALOG_PROGRESS);
			// A missing error extra reads as -1 and is treated as failure; only 0 means success.
			int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
			AddCardResult addCardResult = intent.getParcelableExtra("com.renmelia.consumer.broadcast.broadcast_object_key");

			// If the card was successfully added.
			if (errorCode == 0) {
				// On success the result object is expected to be present; it is dereferenced
				// without a check.
				onCardAdded(addCardResult.getToken());
				MixpanelTracker.track(application, "Add Card Success", MixpanelTracker.buildProperties("After Registration",
						getIntent().getBooleanExtra("extra_add_card_from_registration", false), "Is PayPal", true));
				Adjust.trackEvent(new AdjustEvent(getString(R.string.adjust_event_card_registration)));
			} else {
				// After a failure, dismissing the error dialog closes the activity.
				showDialog(errorCode, R.string.error_credit_card_general, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
				MixpanelTracker.track(application, "Add Card Fail", MixpanelTracker.buildProperties("Reason", errorCode, "Is PayPal", true));
			}
		}
	};

	/**
	 * Receives calls to broadcast for Braintree client token.
	 */
	private BroadcastReceiver clientTokenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the error code if there was one.
			int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
			
			// If the service was successful.
			if (errorCode == 0) {
				initBraintree();
			} else {
				DialogUtils.dismissDialog(BraintreeHandlerActivity.this, DIALOG_GET_BRAINTREE_CLIENT_TOKEN);

				showErrorDialog(errorCode, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);

		// Falls back to MODE_DEFAULT when the extra is missing. Any value other than
		// MODE_COLLECT_DATA or MODE_PAYPAL_TOKEN follows the add-card path.
		flowMode = getIntent().getIntExtra(EXTRA_KEY_MODE, flowMode);
		if (savedInstanceState != null) {
			cardBroadcastAction = savedInstanceState.getString("save_key_card_broadcast_action", cardBroadcastAction);
		}

		// Registered in onCreate and removed in onDestroy, so results arriving while the activity
		// is stopped are still handled.
		this.broadcastManager.registerReceiver(cardAddedReceiver, new IntentFilter(cardBroadcastAction));
		this.broadcastManager.registerReceiver(clientTokenReceiver, new IntentFilter("com.renmelia.consumer.broadcast.get_braintree_client_token"));
		
		beginFlow();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("save_key_card_broadcast_action", cardBroadcastAction);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.broadcastManager.unregisterReceiver(cardAddedReceiver);
		this.broadcastManager.unregisterReceiver(clientTokenReceiver);
	}

	private void beginFlow() {
		DialogUtils.showDialog(
				this,
				ProgressDialogFragment.newInstance(getString(R.string.android_processing), true, false, null),
				DIALOG_GET_BRAINTREE_CLIENT_TOKEN);

		// The progress dialog stays up until initBraintree() or one of the Braintree callbacks
		// dismisses it.
		if (!cache.hasSelectedBookingType()) {
			// Nothing cached yet; request a new client token.
			new GetClientTokenTask(application, "com.renmelia.consumer.broadcast.get_braintree_client_token").execute();
		} else {
			initBraintree();

		}
	}

	private void initBraintree() {
		// Checked again because this also runs from clientTokenReceiver once the task succeeds; if
		// still nothing is cached, the flow ends.
		if (!cache.hasSelectedBookingType()) {
			// Nothing to initialize Braintree with; give up.
			DialogUtils.dismissDialog(BraintreeHandlerActivity.this, DIALOG_GET_BRAINTREE_CLIENT_TOKEN);
			finish();
		} else {
			// Set when an error dialog is already shown and will finish the activity.
			boolean shouldFinish = false;
			// The fragment is created once; later calls reuse it and go straight to the PayPal
			// request.
			if (braintreeFragment == null) {
				try {
					braintreeFragment = BraintreeFragment.a(this, cache.getSelectedBookingType());
					if (braintreeFragment != null) {
						// Device-data mode returns before any PayPal request is made. The returned
						// extra may be null.
						if (flowMode == MODE_COLLECT_DATA) {
							final String deviceData = e.a(braintreeFragment);
							FileLogger.logDebug(logTag, "collected device data is " + (deviceData == null ? "null" : (deviceData.length() + " characters long")));
							DialogUtils.dismissDialog(BraintreeHandlerActivity.this, DIALOG_GET_BRAINTREE_CLIENT_TOKEN);
							setResult(RESULT_OK, new Intent().putExtra(EXTRA_KEY_DEVICE_DATA, deviceData));
							finish();
							return;
						}
					}
				} catch (g e) {
					FileLogger.logErrorException(logTag, "Initializing BraintreeFragment failed!", e);
					// Discard the cached value so it is not reused.
					cache.clearSelectedBookingType();
					DialogUtils.dismissDialog(BraintreeHandlerActivity.this, DIALOG_GET_BRAINTREE_CLIENT_TOKEN);
					DialogUtils.showDialog(this,
							GenericDialogFragment.newInstance(R.string.error, R.string.ios_we_re_experiencing_some_techni, new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(
												DialogInterface dialog) {
											finish();
										}
									}));
					shouldFinish = true;
				}
			}

			// Reached with a null fragment either after the exception or when creation returned
			// null.
			if (braintreeFragment == null) {
				DialogUtils.dismissDialog(BraintreeHandlerActivity.this, DIALOG_GET_BRAINTREE_CLIENT_TOKEN);
				if (!shouldFinish) {
					finish();
				}
			} else {
				// Request a PayPal billing agreement.
				com.braintreepayments.api.models.g paypalRequest = new com.braintreepayments.api.models.g();
				com.braintreepayments.api.g.a(braintreeFragment, paypalRequest);
			}
		}
	}

	/*
	 * Braintree transaction callbacks:
	 */
	// When a payment method nonce is created.
	@Override
	public void a(PaymentMethodNonce nonce) {
		DialogUtils.dismissDialog(this, DIALOG_GET_BRAINTREE_CLIENT_TOKEN);
		final String rawNonce = nonce.e();
		FileLogger.logDebug(logTag, "onPaymentMethodNonceCreated(), nonce is " + (rawNonce == null ? "null" : (rawNonce.length() + " characters long")));
		// Decide what to do based on mode.
		if (nonce instanceof PayPalAccountNonce) {
			PayPalAccountNonce paypalNonce = (PayPalAccountNonce)nonce;
			if (flowMode == MODE_PAYPAL_TOKEN) {
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_KEY_NONCE, paypalNonce));
				finish();
			} else {
				// Register the PayPal account as a card.
				final String email = paypalNonce.a();
				final PostalAddress address = paypalNonce.b();
				// The phone number is null when the account carries no postal address.
				final String phoneNumber = address != null ? address.f() : null;
				// The result comes back on cardBroadcastAction and is handled by
				// cardAddedReceiver.
				new AddCardTask(application, cardBroadcastAction, rawNonce, email, phoneNumber).execute();
				DialogUtils.showDialog(this,
						ProgressDialogFragment.newInstance(getString(R.string.android_registering_card), true, false, null), DIALOG_PROGRESS);
			}
			// Tracked in both modes, before the card is registered.
			MixpanelTracker.track(application, "Add PayPal Success", null);
		}
	}

	// When the flow is cancelled.
	@Override
	public void a(int requestCode) {
		FileLogger.logDebug(logTag, "PayPal requesting billing agreement cancelled, requestCode = " + requestCode);
		DialogUtils.dismissDialog(this, DIALOG_GET_BRAINTREE_CLIENT_TOKEN);
		// Finishing without setResult leaves the caller with RESULT_CANCELED.
		finish();
		MixpanelTracker.track(application, "Add PayPal Cancel", null);
	}

	// When an error occurred.
	@Override
	public void a(Exception e) {
		FileLogger.logErrorException(logTag, "PayPal requesting billing agreement - error occurred!", e);
		// Discard the cached value so it is not reused.
		cache.clearSelectedBookingType();
		DialogUtils.dismissDialog(BraintreeHandlerActivity.this, DIALOG_GET_BRAINTREE_CLIENT_TOKEN);
		DialogUtils.showDialog(this,
				GenericDialogFragment.newInstance(R.string.error, R.string.ios_we_re_experiencing_some_techni, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						}));
		MixpanelTracker.track(application, "Add PayPal Failure", null);
	}

	private void onCardAdded(String cardId) {
		ViewUtils.showToastRes(this, R.string.android_card_added);
		returnCardResult(cardId);
	}

	/**
	 * Opens the card settings for the new card, returns the card id as a result
	 * and finishes the current activity.
	 * @param cardId New card id.
	 */
	private void returnCardResult(String cardId) {
		// Opens the settings screen for the new card and also returns the card id to the caller
		// before finishing.
		this.startActivity(new Intent(BraintreeHandlerActivity.this, CardSettingsActivity.class).putExtra(CardSettingsActivity.EXTRA_CARD_INDEX_ID, cardId));
		setResult(RESULT_OK, new Intent().putExtra("card_index_id", cardId));
		BraintreeHandlerActivity.this.finish();
	}

}
