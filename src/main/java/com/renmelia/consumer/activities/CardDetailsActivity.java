/*
 * Collects payment card details (name, number, expiry, CVC and an optional address-verification
 * field), formats and checks them as the user types, and sends them through an AddCardTask whose
 * result comes back as a local broadcast. onCreate wires the field listeners and registers
 * addCardResultReceiver for the per-screen addCardAction, which onDestroy unregisters. submitCard
 * runs validateForm and hands that same action to the task, so only this screen receives its
 * result. A card.io scan started by scanCard fills the fields in onActivityResult, and
 * updateCvvFilter recomputes the CVC length and hint from the card type after a scan or when the
 * number field loses focus. onPause empties the number, expiry, CVC and AVS fields but leaves the
 * names, and in the card-only flow Back and Up show a card-required dialog instead of leaving.
 */
package com.renmelia.consumer.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.AddCardResult;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.consumer.services.requests.AddCardTask;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.CreditCardValidator;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.utils.WeakHandler;
import com.renmelia.ui.GroupedDigitEditText;
import com.renmelia.utils.StringUtils;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Inherits preferences, application, broadcastManager and getCityConfig from SubmitActivity, whose
 * onSubmit hook is routed to submitCard below.
 */
public class CardDetailsActivity extends SubmitActivity {

    private static final String TAG = CardDetailsActivity.class.getSimpleName();
    /**
     * Used only to write a scanned expiry back into the field; it uses the default locale, while
     * isValidExpiry parses with Locale.ENGLISH.
     */
    private static final SimpleDateFormat expiryFormat = new SimpleDateFormat("MM/yy");
    /**
     * Request code passed to startActivityForResult in scanCard and matched in onActivityResult.
     */
    private static final int CARD_IO = 57;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText expiryField;
    private EditText cvcField;
    private EditText avsField;
    private GroupedDigitEditText cardNumberField;
    /**
     * getTextSize returns pixels, so this value is restored with COMPLEX_UNIT_PX, while the
     * shrunken size is set in dip.
     */
    private float defaultCvcTextSize;
    /**
     * Compares the device language code with the code of Locale.JAPANESE; when true, the empty CVC
     * field is drawn at 14dp.
     */
    private boolean isJapanese = Locale.JAPANESE.toString().equalsIgnoreCase(Locale.getDefault().getLanguage());
    /**
     * Hint shown when the empty CVC field gains focus; updateCvvFilter switches it between the 3-
     * and 4-digit strings, and it is saved across recreation.
     */
    private int cvvHintResId;
    /**
     * Null means no address check, so the AVS field is hidden and both validateForm and submitCard
     * skip it.
     */
    private AvsInfo avsInfo;
    private TextView skipButton;

    /**
     * Per-screen action string, kept across recreation: the receiver registered below only hears
     * results from AddCardTasks started by this screen.
     */
    private String addCardAction = UniqueIdGenerator.generateId();
    /**
     * Posts message 1 to show the soft keyboard; onDestroy removes any pending one.
     */
    private Handler keyboardHandler = new KeyboardHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the card entry window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.card_details);

        AccountDetails accountDetails = preferences.getAccountDetails();

        if (savedInstanceState != null) {
            cvvHintResId = savedInstanceState.getInt("extra_cvv_focus_hint_key", R.string.cvv_123);
            // Reusing the saved action keeps the receiver registered below matched to a task that
            // was started before recreation.
            addCardAction = savedInstanceState.getString("SAVE_KEY_ADD_CARD_ACTION", addCardAction);
            // The saved endpoint is written only when preferences hold no value for the current
            // release-type index, so an existing value is never overwritten.
            int index = preferences.getReleaseType();
            // Restore the saved secure API endpoint if none is set for this index
            if (!preferences.hasTertiaryString(index)) {
                preferences
                        .setTertiaryString(index,
                                savedInstanceState.getString("SAVE_KEY_SECURE_API_ENDPOINT"));
            }
        } else {
            cvvHintResId = R.string.cvv_123;
        }
        // The scan button appears only when both conditions hold: an armeabi-v7 device and a
        // camera.
        findView(R.id.scan_card_button).setVisibility(AppUtils.isArmeabiV7Device()
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ? View.VISIBLE : View.GONE);

        firstNameField = (EditText) findView(R.id.edittext_first_name);
        lastNameField = (EditText) findView(R.id.edittext_last_name);
        cardNumberField = (GroupedDigitEditText) findView(R.id.edittext_card_number);
        expiryField = (EditText) findView(R.id.edittext_expiry_date);
        avsField = (EditText) findView(R.id.edittext_avs);

        // The title depends on whether the screen was opened in the card-only flow.
        if (!getIntent().getBooleanExtra("extra_card_only_flow_key", false)) {
            getSupportActionBar().setTitle(R.string.card_details);
        } else {
            getSupportActionBar().setTitle(R.string.skip);
        }

        expiryField.addTextChangedListener(new TextWatcher() {
            // Length before each edit, so afterTextChanged can tell a deletion from typing.
            private int lastLength;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                lastLength = s.length();
            }

            // Each change to s re-enters this watcher. Typing "1" then "/" gives "1/", which
            // becomes "01/". Typing "12" after "1" (lastLength 1) becomes "12/". Backspacing "12/"
            // to "12" has lastLength 3, so no slash is re-added and deletion works. Pasting "1225"
            // has '2' at index 2 and becomes "12/25".
            @Override
            public void afterTextChanged(Editable s) {
                // Always reset colour to correct in case it was previously wrong
                // and they just fixed it.
                expiryField.setTextColor(application.getResources().getColor(R.color.profile_dark_blue_text));

                // For format mm/yy
                if (s.length() == 2 && s.toString().indexOf('/') == 1) {
                    // "a/" -> "0a/"
                    s.insert(0, "0");
                } else if (s.length() == 2 && lastLength != 3) {
                    // "ab" -> ab/
                    s.append('/');
                } else if (s.length() > 2 && s.charAt(2) != '/') {
                    // For format mm/yy, if a slash is not the 3rd character in
                    // the string i.e. "abc", insert a "/" to coerce to a mm/yy
                    // string
                    s.insert(2, "/");
                }

                // Five characters is a full mm/yy. A valid date moves focus to the CVC, an invalid
                // one turns the text red, and the colour reset at the top clears that on the next
                // edit.
                if (s.length() == 5) {
                    // Check date
                    if (isValidExpiry(s.toString())) {
                        // Valid card date, move focus to cvv
                        cvcField.requestFocus();
                    } else {
                        // Invalid date
                        expiryField.setTextColor(application.getResources()
                                .getColor(R.color.error_red));
                    }
                }
            }
        });

        // Only while empty: the format hint shows when focused and the label hint when not.
        expiryField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (TextUtils.isEmpty(expiryField.getText())) {
                    if (hasFocus) {
                        expiryField.setText(null);
                        expiryField.setHint(R.string.mm_yy);
                    } else {
                        expiryField.setHint(R.string.exp_date);
                    }
                }

            }
        });

        findView(R.id.button_padlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before the security dialog; that dialog's dismiss listener
                // brings it back through showKeyboardDelayed.
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                showSecurityInfo();
            }
        });

        firstNameField.setNextFocusDownId(R.id.edittext_last_name);
        cardNumberField.setNextFocusDownId(R.id.edittext_expiry_date);
        expiryField.setNextFocusDownId(R.id.edittext_cvc);

        // The expiry watcher above refers to cvcField, but it only runs on later text changes, so
        // the field is assigned by then.
        cvcField = (EditText) findView(R.id.edittext_cvc);
        defaultCvcTextSize = cvcField.getTextSize();

        // While empty on a Japanese device, the CVC text is 14dp; gaining focus restores the
        // original pixel size and losing focus while empty shrinks it again.
        if (isJapanese && cvcField.length() == 0) {
            cvcField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        }

        cvcField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (TextUtils.isEmpty(cvcField.getText())) {
                    if (hasFocus) {
                        cvcField.setHint(cvvHintResId);
                        cvcField.setText(null);
                        if (isJapanese) {
                            cvcField.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultCvcTextSize);
                        }
                    } else {
                        cvcField.setHint(R.string.cvc_cvv);
                        if (isJapanese && cvcField.length() == 0) {
                            cvcField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                        }
                    }
                }
            }
        });

        // Apply filters to CVC.
        cvcField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3), StringUtils.digitsOnlyFilter()});

        cardNumberField.setMaxLength(23);
        // While focused, the colour check is lenient; on leaving, it is strict and the CVC length
        // is fitted to the card type.
        cardNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateCardNumberColor(!hasFocus);
                if (!hasFocus) {
                    updateCvvFilter();
                }
            }
        });
        cardNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Passes false so that partly typed numbers are marked red only when their length
                // is already impossible.
                updateCardNumberColor(false);
            }
        });
        // Runs before digits are regrouped: Amex numbers take the grouping in
        // CreditCardValidator.prefixLengths, all others return to the default groups.
        cardNumberField.setOnPreDigitsGroupingListener(new GroupedDigitEditText.PreDigitsGroupingListener() {
            @Override
            public void onPreDigitsGrouping(CharSequence digits) {
                GroupedDigitEditText view = cardNumberField;
                CreditCardValidator.CardType cardType =
                        CreditCardValidator.getCardType(GroupedDigitEditText.extractDigits(digits));
                if (cardType == CreditCardValidator.CardType.HLOCreditCardTypeAmex) {
                    cardNumberField.setGroupsSizes(CreditCardValidator.prefixLengths);
                } else {
                    cardNumberField.resetGroupsSizes();
                }
            }
        });
        // Names come from the stored account unless the city configuration turns prefilling off.
        if (!getCityConfig().isDisableCreditCardPrefill()) {
            firstNameField.setText(accountDetails.getAccountFirstName());
            lastNameField.setText(accountDetails.getAccountLastName());
        }

        // Add a 'go' button listener to the last field.
        View.OnKeyListener onKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            submitCard();
                            return true;
                    }
                }

                return false;
            }
        };

        // Show the AVS field if required.
        avsInfo = getCityConfig().getAvsInfo();
        // With AVS on, the field takes its hint from the config, upper-cases input, and becomes
        // the CVC's next focus target.
        if (avsInfo != null) {
            avsField.setVisibility(View.VISIBLE);
            avsField.setHint(avsInfo.hintResId);
            avsField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            avsField.setOnKeyListener(onKeyListener);
            cvcField.setNextFocusDownId(R.id.edittext_avs);
        } else {
            avsField.setVisibility(View.GONE);
            cvcField.setOnKeyListener(onKeyListener);
        }

        skipButton = (TextView) findViewById(R.id.skip_button);
        skipButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The skip button, which just finishes the screen, is shown only when the screen was
        // opened from registration.
        if (getIntent().getBooleanExtra(
                "extra_add_card_from_registration", false)) {
            skipButton.setVisibility(View.VISIBLE);
        } else {
            skipButton.setVisibility(View.GONE);
        }

        // Listens only on this screen's unique action, which submitCard also gives to AddCardTask.
        broadcastManager.registerReceiver(addCardResultReceiver,
                new IntentFilter(addCardAction));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("extra_cvv_focus_hint_key", cvvHintResId);
        outState.putString("SAVE_KEY_ADD_CARD_ACTION", addCardAction);

        // Keep the secure API endpoint so it can be restored
        outState.putString("SAVE_KEY_SECURE_API_ENDPOINT", ApiRequest.getSecureBaseUrl(application));
    }

    /*
     * When we are typing show red only if the number does not match anything.
     * When we're done typing show red if it's invalid
     */
    private void updateCardNumberColor(boolean finishedTyping) {
        // Red needs all three conditions: a length valid for the detected type, a failed validity
        // check, and either finished typing or a length that is no longer plausible. Example: a
        // short Visa prefix still being typed stays blue; a full-length number that fails
        // validation turns red once focus leaves.
        String digits = cardNumberField.getDigits();
        CreditCardValidator.CardType cardType = CreditCardValidator.getCardType(digits);

        if (CreditCardValidator.hasValidLength(digits, cardType)
                && !CreditCardValidator.isValid(cardNumberField.getDigits())
                && (finishedTyping || !CreditCardValidator.isLengthPlausible(digits, cardType))) {
            cardNumberField.setTextColor(application.getResources()
                    .getColor(R.color.error_red));
        } else {
            cardNumberField.setTextColor(application.getResources().getColor(R.color.profile_dark_blue_text));
        }
    }

    /**
     * The progress dialog tag matches the one used in submitCard. A missing error extra reads as
     * -1 and takes the failure path, while only 0 counts as success. The result object is read
     * only on success, for its token.
     */
    final private BroadcastReceiver addCardResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogUtils.dismissDialog(CardDetailsActivity.this, "registering_card_dialog");
            int errorCode = intent.getIntExtra(
                    "com.renmelia.consumer.broadcast.broadcast_error_key", -1);
            AddCardResult data = intent
                    .getParcelableExtra("com.renmelia.consumer.broadcast.broadcast_object_key");

            if (errorCode == 0) {
                ViewUtils.showToastRes(CardDetailsActivity.this, R.string.android_card_added);

                // Reads account details fresh from preferences so the card just added is counted.
                if (shouldShowTipPrompt(preferences.getAccountDetails())) {
                    // Start activity to add a new tip
                    openAddTip();
                }

                // Finish the activity
                CardDetailsActivity.this.setResult(RESULT_OK, new Intent().putExtra(
                        CardSettingsActivity.EXTRA_CARD_INDEX_ID, data.getToken()));
                finish();
                MixpanelTracker.track(application, "Add Card Success",
                        MixpanelTracker.buildProperties("After Registration", getIntent().getBooleanExtra("extra_add_card_from_registration", false), "Is PayPal", false));
                AdjustEvent event = new AdjustEvent(getString(R.string.adjust_event_card_registration));
                Adjust.trackEvent(event);
            } else {
                showDialogWithTitle(errorCode, R.string.error_credit_card_general);
                MixpanelTracker.track(application, "Add Card Fail",
                        MixpanelTracker.buildProperties("Reason", errorCode, "Is PayPal", false));
            }
        }
    };

    @Override
    protected void onPause() {
        // Empties the number, expiry, CVC and AVS fields whenever the screen is paused; the names
        // stay. These setText calls also run the text watchers, which recolour the number field.
        cardNumberField.setText("");
        expiryField.setText("");
        cvcField.setText("");
        avsField.setText("");

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate and drops any pending keyboard message
        // so the handler does nothing after destruction.
        broadcastManager.unregisterReceiver(addCardResultReceiver);
        keyboardHandler.removeMessages(1);
    }

    /**
     * Only in the card-only flow: shows a dialog whose supplied listener opens HomeActivity and
     * returns true so the caller consumes the event; otherwise returns false and shows nothing.
     */
    public boolean showCardRequiredDialog() {
        boolean showDialog = false;
        if (getIntent().getBooleanExtra("extra_card_only_flow_key", false)) {
            DialogUtils.showDialog(CardDetailsActivity.this,
                    GenericDialogFragment.newInstance(
                            R.string.a_card_is_required,
                            R.string.android_add_card_to_confirm,
                            R.string.add_card, R.string.no_thanks,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    startActivity(new Intent(
                                            getApplicationContext(),
                                            HomeActivity.class));
                                }
                            }, null, null));

            showDialog = true;
        }
        return showDialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Show the card required dialog instead of leaving, if needed
            boolean showDialog = showCardRequiredDialog();
            if (showDialog) {
                // Do nothing
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The action bar Up button follows the same rule as Back.
        if (item.getItemId() == android.R.id.home) {
            boolean showDialog = showCardRequiredDialog();
            if (showDialog) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CARD_IO:
                // Ignores cancelled scans, which deliver no data or no scan result.
                if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                    CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                    cardNumberField.setDigits(scanResult.cardNumber);
                    // The scanned number never passes through the focus-loss listener, so the CVC
                    // length and hint are updated here instead.
                    updateCvvFilter(); // Update CVV filter when loading from card scan (based on card number)
                    if (scanResult.isExpiryValid()) {
                        Calendar calendar = Calendar.getInstance();
                        // Day 1 is set before the month so that, say, on the 31st a 30-day month
                        // cannot roll into the next one. Month 3 and year 2027 then format as
                        // "03/27", which goes through the expiry watcher like typed text.
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.MONTH, scanResult.expiryMonth - 1); // Calendar months are zero based
                        calendar.set(Calendar.YEAR, scanResult.expiryYear);
                        expiryField.setText(expiryFormat.format(calendar.getTime()));
                    }
                    if (scanResult.cvv != null) {
                        cvcField.setText(scanResult.cvv);
                    }
                    if (scanResult.postalCode != null) {
                        avsField.setText(scanResult.postalCode);
                    }
                    // Runs after the setText calls, so it overrides any focus move made by the
                    // expiry watcher.
                    focusFirstEmptyField();
                    MixpanelTracker.track(application, "Card Scan Completed", null);
                }
                break;
        }
    }

    /**
     * The number field is not checked because a scan has just filled it. Focus goes to the first
     * empty field in form order, and if none is empty it stays where it is.
     */
    private void focusFirstEmptyField() {
        if (TextUtils.isEmpty(firstNameField.getText())) {
            firstNameField.requestFocus();
        } else if (TextUtils.isEmpty(lastNameField.getText())) {
            lastNameField.requestFocus();
        } else if (TextUtils.isEmpty(expiryField.getText())) {
            expiryField.requestFocus();
        } else if (TextUtils.isEmpty(cvcField.getText())) {
            cvcField.requestFocus();
        } else if (TextUtils.isEmpty(avsField.getText())) {
            avsField.requestFocus();
        }
    }

    /**
     * The 100 ms delay lets the dismissed dialog release focus before the keyboard is requested
     * for the current view.
     */
    private final void showKeyboardDelayed() {
        // Show the keyboard through a delayed handler message.
        keyboardHandler.sendEmptyMessageDelayed(1, 100);
    }

    private void showSecurityInfo() {
        DialogUtils.showDialog(
                CardDetailsActivity.this,
                new GenericDialogFragment.Builder()
                        .setTitleRes(R.string.fully_secure)
                        .setBodyRes(R.string.your_card_details_are)
                        .setTopBackgroundColor(R.color.hailo_blue_e)
                        .setTopImage(R.drawable.img_card_secure)
                        .addButton(new GenericDialogFragment.ButtonSpec.ButtonSpecBuilder().setTextRes(R.string.ok).build())
                        .setDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                CardDetailsActivity.this.showKeyboardDelayed();
                            }
                        }).build());
    }

    @Override
    protected void onSubmit() {
        submitCard();
    }

    private void submitCard() {
        // Nothing is sent unless every check in validateForm passes.
        if (validateForm()) {
            // The "registering_card_dialog" tag is what addCardResultReceiver dismisses when the
            // result arrives.
            DialogUtils.showDialog(CardDetailsActivity.this,
                    ProgressDialogFragment.newInstance(getString(R.string.android_registering_card), true, false, null),
                    "registering_card_dialog");

            final String firstName = firstNameField.getEditableText().toString();
            final String lastName = lastNameField.getEditableText().toString();
            // The slash is removed, so "03/27" is sent as "0327".
            final String expiry = expiryField.getEditableText().toString().replace("/", "");
            // validateForm has already accepted these digits before they are parsed.
            final long cardNo = Long.parseLong(cardNumberField.getDigits());
            final String cvc = cvcField.getEditableText().toString();
            // AVS is sent as null when the city has no address check.
            final String avs = (avsInfo != null) ? avsField.getEditableText().toString() : null;

            new AddCardTask(application, addCardAction, cardNo, expiry, cvc, firstName, lastName, avs).execute(new Void[0]);
        } else {
            // Forces the strict colour check so an invalid number shows red next to the toast,
            // whose text validateForm just set.
            updateCardNumberColor(true);
            ViewUtils.showToast(CardDetailsActivity.this, errorMessage);
        }
    }

    /**
     * Per-city address-verification settings read from the config: the field hint, the label used
     * in the validation error, and a required flag.
     */
    public static class AvsInfo {
        int hintResId;
        int labelResId;
        boolean required;

        public AvsInfo(int hintResId, int labelResId, boolean required) {
            this.hintResId = hintResId;
            this.labelResId = labelResId;
            this.required = required;
        }
    }

    private void openAddTip() {
        Intent addTipActivity = new Intent(this, AddTipActivity.class);
        // Sends the city's default tip percentage to prefill the tip screen.
        addTipActivity.putExtra("extra_default_tip", getCityConfig().getDefaultTipPercentage());
        startActivity(addTipActivity);
    }

    private boolean shouldShowTipPrompt(final AccountDetails accountDetails) {
        // All four must hold: the account has exactly one card (the one just added), no tip
        // amount, and the city does not hide auto-tip.
        return accountDetails.hasCards() && accountDetails.getCards().size() == 1
                && accountDetails.getTipAmount() == 0
                && !getCityConfig().isHideAutoTip();
    }


    /**
     * Set by validateForm before every false return and shown by submitCard.
     */
    private String errorMessage;

    /**
     * Checks run in form order and stop at the first failure: the names, a non-empty number,
     * validity (a thrown exception counts as invalid), expiry, a non-empty CVC, then AVS. The CVC
     * is only required to be non-empty here; its filter caps the maximum length.
     */
    private boolean validateForm() {

        if (firstNameField.getEditableText().length() == 0) {
            errorMessage = getString(R.string.android_you_must_enter_a_first_last_name);
            return false;
        } else if (lastNameField.getEditableText().length() == 0) {
            errorMessage = getString(R.string.android_you_must_enter_a_first_last_name);
            return false;
        } else if (cardNumberField.getEditableText().length() == 0) {
            errorMessage = getString(R.string.android_invalid_card_number);
            return false;
        } else {
            // Check if the credit card number is valid
            String digits = cardNumberField.getDigits();
            try {
                if (!CreditCardValidator.isValid(digits)) {
                    errorMessage = getString(R.string.android_invalid_card_number);
                    return false;
                }
            } catch (Exception e1) {
                errorMessage = getString(R.string.android_invalid_card_number);
                return false;
            }

            // Expiry
            if (!isValidExpiry(expiryField.getEditableText().toString())) {
                errorMessage = getString(R.string.android_invalid_expiry);
                return false;
            } else if (cvcField.getEditableText().length() == 0) {
                errorMessage = getString(R.string.android_invalid_cvc);
                return false;
            } else if ((avsInfo != null) && avsField.getEditableText().toString().replaceAll("\\s", "").length() == 0) {
                errorMessage =
                        getString(R.string.you_must_enter_a_valid_avs,
                                getString(avsInfo.labelResId));
                return false;
            }
        }

        return true;
    }

    /**
     * Takes a View so it can act as a click handler. It asks card.io to capture the expiry but not
     * the CVV or postal code, and the result comes back in onActivityResult under CARD_IO.
     */
    public void scanCard(View view) {
        Intent scanIntent = new Intent(this, CardIOActivity.class);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        startActivityForResult(scanIntent, CARD_IO);
        MixpanelTracker.track(application, "Card Scan Pressed", null);
    }

    // //////////////////////////////////////////////
    // / Utility Methods
    // ///////////////////////////////////////////////

    private boolean isValidExpiry(String expiryDateAsString) {

        // check pattern
        final String EXPIRY_PATTERN = "^((0[1-9])|(1[0-2]))\\/(([0-9][0-9]))$";
        // After trimming, the input must be a month 01 to 12, a slash, then two digits; "13/25"
        // and "1/25" both fail here.
        if (!Pattern.matches(EXPIRY_PATTERN, expiryDateAsString.trim())) {
            return false;
        }

        // further input validation - checking if month has passed
        SimpleDateFormat format = new SimpleDateFormat("MM/yy", Locale.ENGLISH);
        Date expiryDate;
        try {
            // The two-digit year is placed by SimpleDateFormat within 80 years before and 20 years
            // after the present, and the date parses to the first of that month.
            expiryDate = format.parse(expiryDateAsString);
            Calendar prevMonth = Calendar.getInstance();
            // Comparing against a date one month back keeps the current month valid. Example: on
            // 15 Mar 2025 the cutoff is 15 Feb 2025; "03/25" (1 Mar) passes and "02/25" (1 Feb)
            // fails.
            prevMonth.add(Calendar.MONTH, -1);
            Date prevMonthDate = prevMonth.getTime();
            if (expiryDate.before(prevMonthDate)) {
                return false;
            }
        } catch (ParseException pe) {
            return false;
        }

        return true;
    }

    private void updateCvvFilter() {
        String digits = cardNumberField.getDigits();
        CreditCardValidator.CardType cardType = CreditCardValidator.getCardType(digits);
        // Amex takes a four-digit CVC and the 1234 hint, and every other type takes three. The new
        // hint appears the next time the empty field gains focus.
        if (cardType == CreditCardValidator.CardType.HLOCreditCardTypeAmex) {
            // Set defined max length for card type
            cvvHintResId = R.string.cvv_1234;
            // setFilters replaces the whole array, so the digits-only filter has to be supplied
            // again with each length filter.
            cvcField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4), StringUtils.digitsOnlyFilter()});
        } else {
            // Set default max length
            cvvHintResId = R.string.cvv_123;
            cvcField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3), StringUtils.digitsOnlyFilter()});
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity; it reaches the activity through
     * getTarget and checks for null before use.
     */
    private static final class KeyboardHandler extends WeakHandler<Activity> {

        public KeyboardHandler(Activity owner) {
            super(owner);
        }


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Activity cardDetailsActivity = getTarget();
                    if (cardDetailsActivity != null) {
                        InputMethodManager inputMgr = (InputMethodManager) cardDetailsActivity.getSystemService(INPUT_METHOD_SERVICE);
                        // Shows the keyboard for whichever view has focus when the delayed message
                        // arrives.
                        inputMgr.showSoftInput(cardDetailsActivity.getCurrentFocus(), 0);
                    }
                    break;
            }
        }
    }
}
