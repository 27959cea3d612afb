/*
 * Drives the confirmation screen for paying a driver or vendor from the user's account.
 * onActivityCreated reads the check-in type from the arguments and builds a CheckInStrategy from
 * them. It then validates that strategy, binds the driver details, picks a card and wires the
 * buttons. On a first start it replays the entry animation from the start values that ArgsBuilder
 * put in the arguments. Paying runs through payWithAccount, an optional cost-centre screen and
 * submitCheckIn, which starts a CheckinTask; checkInReceiver handles the task's broadcast and
 * passes the outcome to the host through reportClick.
 */
package com.renmelia.consumer.paywithhailo.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.WalletActivity;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.entities.Checkin;
import com.renmelia.consumer.fragments.BaseFragment;
import com.renmelia.consumer.paywithhailo.strategy.CheckInStrategy;
import com.renmelia.consumer.paywithhailo.strategy.CheckInStrategyFactory;
import com.renmelia.consumer.paywithhailo.strategy.CheckInType;
import com.renmelia.consumer.paywithhailo.activity.PayWithHailoActivity;
import com.renmelia.consumer.services.requests.CheckinTask;
import com.renmelia.consumer.utils.CardUtils;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.ImageListeners;
import com.renmelia.consumer.utils.LocationUtils;
import com.renmelia.consumer.utils.PolicyUtils;
import com.renmelia.consumer.utils.ResourceUtils;
import com.renmelia.consumer.utils.StringUtils;
import com.renmelia.consumer.utils.ViewAnimations;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.wallet.ConfirmCostCentreActivity;
import com.renmelia.consumer.wallet.CostCentre;
import com.renmelia.location.LocationProvider;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.PreDrawRunner;

/**
 * The host must be a PayWithHailoActivity, because onAttach casts the activity to that type.
 * Fields are filled in onCreateView and onActivityCreated. card and checkInInfo are the state that
 * the pay path and the broadcast receiver both read.
 */
public class CheckInFragment extends BaseFragment {

    private static final String TAG = CheckInFragment.class.getSimpleName();

    /**
     * Bundle key under which onSaveInstanceState keeps the chosen card's id, so a recreated screen
     * looks up that card instead of picking the account's default again.
     */
    private static final String KEY_CARD_ID = "save_key_card_id";

    private View driverInfoPanel;
    /**
     * Set in onAttach and cleared in onDetach, so code that uses it checks for null first.
     */
    private PayWithHailoActivity payActivity;
    private TextView driverName;
    private RatingBar ratingBar;
    private ImageView paymentIcon;
    private TextView plusText;
    private ImageView creditsIcon;
    private View paymentOptions;
    private View notDriverView;
    private View dismissButton;
    private TextView paymentText;
    private View divider;
    private TextView plateText;
    private TextView plateLabel;
    private TextView badgeNumberText;
    private TextView badgeNumberLabel;
    private TextView feeText;

    /**
     * Pixel size the driver photo is requested at. Both are set from the same dimension in
     * onActivityCreated, so the request is square.
     */
    private int imageWidth;
    private int imageHeight;
    private Drawable defaultPhoto;
    private Button cardButton;
    /**
     * Built from the arguments for the check-in type. It supplies the driver details, merchant
     * extras, charging policy and merchant type used both for display and for the check-in
     * request.
     */
    private CheckInStrategy checkInInfo;
    /**
     * Card the payment will use. It starts as the account's first valid or default card, or the
     * card restored from saved state, and a choice from the wallet screen replaces it. It can be
     * null; the payment label is then left unchanged and credits are hidden.
     */
    private Card card;
    private View logoContainer;
    private View logoView;
    private View pwhLabel;
    private View selectCarLabel;
    private View driverImage;


    /**
     * Copies all extras into a fresh Bundle and stores the type as its ordinal. The type read back
     * in onActivityCreated therefore depends on the order of CheckInType's constants. Extras from
     * ArgsBuilder carry the animation start values; null extras give a bundle holding only the
     * type.
     */
    public static CheckInFragment newInstance(CheckInType type, Bundle extras) {
        CheckInFragment f = new CheckInFragment();
        Bundle args = new Bundle();

        if (extras != null) {
            args.putAll(extras);
        }

        args.putInt("com.renmelia.consumer.paywithhailo.fragment.KEY_TYPE", type.ordinal());

        f.setArguments(args);
        return f;
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        payActivity = (PayWithHailoActivity) activity;
    }

    @Override public void onDetach() {
        super.onDetach();
        payActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.checkin_layout, container, false);

        driverInfoPanel = findView(root, R.id.driver_info_panel);
        dismissButton = findView(root, R.id.button_dismiss_pwh);
        notDriverView = findView(root, R.id.not_your_driver);
        logoContainer = findView(root, R.id.pwh_logo_container);
        logoView = findView(root, R.id.pwh_logo);
        pwhLabel = findView(root, R.id.pwh_label);
        selectCarLabel = findView(root, R.id.pwh_select_current_car_label);
        driverImage = findView(root, R.id.driver_image);

        // Driver details
        driverName = (TextView) findView(root, R.id.driver_name);
        ratingBar = (RatingBar) findView(root, R.id.rating_bar);
        divider = findView(root, R.id.divider);
        plateLabel = (TextView) findView(root, R.id.registration_plate_label);
        plateText = (TextView) findView(root, R.id.registration_plate);
        badgeNumberLabel = (TextView) findView(root, R.id.badge_number_label);
        badgeNumberText = (TextView) findView(root, R.id.badge_number);

        // Card details
        paymentIcon = (ImageView) findView(root, R.id.image_payment);
        plusText = (TextView) findView(root, R.id.text_plus_between_card_credits);
        creditsIcon = (ImageView) findView(root, R.id.image_credits);
        paymentText = (TextView) findView(root, R.id.text_payment);
        paymentOptions = findView(root, R.id.group_payment_options);
        feeText = (TextView) findView(root, R.id.convenience_fee);

        cardButton = (Button) findView(root, R.id.button_card);
        return root;
    }

    /**
     * Does the whole setup once the views exist. For an invalid strategy the method returns early
     * after the error is reported, so no listeners, receiver or driver details are set up. A null
     * card shows a dialog instead of wiring the pay buttons.
     */
    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With a translucent status bar the top views would sit under it, so each one gets a top
        // margin equal to the status bar height.
        if (getResources().getBoolean(R.bool.translucent_decor_enabled)) {
            int statusHeight = ResourceUtils.getStatusBarHeight(getActivity());
            ViewUtils.addMarginsToAll(0, statusHeight, 0, 0, logoContainer, pwhLabel,
                                      selectCarLabel, dismissButton);
        }

        final AccountDetails accountDetails = store.getAccountDetails();
        final Bundle args = getArguments();
        CheckInType checkInType = CheckInType.values()[args.getInt(
                "com.renmelia.consumer.paywithhailo.fragment.KEY_TYPE", 0)];
        // A missing type key reads as ordinal 0, which is the first CheckInType constant. The
        // factory receives the full argument bundle, and the strategy takes its driver and
        // merchant data from it.
        checkInInfo = CheckInStrategyFactory.create(checkInType, args);
        // Set only for a valid beacon check-in when the autopay flag is on and the stored auto
        // check-in setting is true. It makes the screen pay as soon as a card is found, with no
        // button press.
        boolean autoPay = false;

        switch (checkInType) {
            case IBEACON:
                if (!checkInInfo.isValid()) {
                    FileLogger.logError(TAG, "Did not get the expected driver details!");
                    reportClick(R.id.pwh_error_occurred);
                    return;
                }

                if (featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PWH_AUTOPAY) &&
                    store.isInAppPayAutoCheckin()) {
                    autoPay = true;
                }

                // How many people press notification after received
                boolean startedFromNotification =
                        getArguments().getBoolean("extra_started_from_notification", false);
                // Tracked only when the notification opened the screen; the flag defaults to
                // false.
                if (startedFromNotification) {
                    MixpanelTracker.track(app, "PwH Notification Open Pressed", null);
                }
                // Elapsed time since the notification arrived. If the time extra is missing it
                // defaults to 0, so the difference is the whole current epoch time. That is far
                // above the 600000 ms (10 minute) limit, so the event below is not tracked.
                long timeSinceNotificationReceived =
                        System.currentTimeMillis() - getArguments().getLong(
                                "extra_notification_time_millis", 0L);

                // How many people open app within 10 mins of receiving notification?
                if (timeSinceNotificationReceived < 600000L) {
                    MixpanelTracker.track(app, "PwH App Opened Within 10 Minutes of Notification",
                                          null);
                }
                break;
            case MANUAL:
                // Unlike the beacon case, a manual check-in first shows a no-drivers dialog and
                // reports the error only once the user dismisses it.
                if (!checkInInfo.isValid()) {
                    FileLogger.logError(TAG, "Did not get the expected driver details!");
                    DialogUtils.showDialog(getActivity(),
                                           GenericDialogFragment.newInstance(R.string.sorry,
                                                                             R.string.no_drivers_found,
                                                                             R.string.ok,
                                                                             new DialogInterface.OnDismissListener() {
                                                                                 @Override
                                                                                 public void onDismiss(
                                                                                         DialogInterface dialog) {
                                                                                     reportClick(
                                                                                             R.id.pwh_error_occurred);
                                                                                 }
                                                                             }));
                    return;
                }
                break;
            default:
                break;
        }

        // Dismiss and not-your-driver both forward their own view id through reportClick, and the
        // host decides what happens next.
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                reportClick(v.getId());
            }
        });

        notDriverView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                MixpanelTracker.track(app, "PwH Vendor Selected", null);
                reportClick(v.getId());
            }
        });

        Resources res = getResources();
        // Placeholder shown while the driver photo loads and if the load fails. bindDriverDetails
        // below needs it and the image size to be set first.
        defaultPhoto = res.getDrawable(R.drawable.driverphoto_circle);
        imageWidth = imageHeight = res.getDimensionPixelSize(R.dimen.driver_image_size);

        bindDriverDetails();

        // Listen to request completing
        app.getBroadcastManager().registerReceiver(checkInReceiver,
                                 new IntentFilter("com.renmelia.consumer.broadcast.create_checkin"));

        // On a first start the card comes from the account. After recreation it is looked up by
        // the id that onSaveInstanceState saved.
        if (savedInstanceState == null) {
            // Prevent PwH job with H4B card
            boolean preventH4bCards =
                    featureFlags.isEnabled(FeaturesFlagsManager.FlagId.PREVENT_PWH_JOBS_WITH_H4B_CARDS);

            // With this flag on, the first valid card is taken instead of the default card. The
            // wallet result handler also drops business cards under the same flag.
            if (preventH4bCards) {
                card = accountDetails.getFirstValidCard();
            } else {
                // PayPal is excluded from the default card choice unless its payment flag is on.
                boolean excludePaypal = !featureFlags.isEnabled(
                        FeaturesFlagsManager.FlagId.ENABLE_PAYPAL_PAYMENT);
                card = accountDetails.getDefaultCard(excludePaypal);
            }
        } else {
            card = CardUtils.findCard(savedInstanceState.getString(KEY_CARD_ID), accountDetails);
        }

        // With no card nothing can be paid. The pay button gets no listener, no entry animation
        // runs, and the user is sent back through pwh_error_occurred once the dialog is dismissed.
        if (card == null) {
            FileLogger.logError(TAG, "No authorised card is found");
            DialogUtils.showDialog(getActivity(), GenericDialogFragment.newInstance(
                    R.string.pay_with_hailo, R.string.pwh_to_continue_add_card, R.string.ok,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            reportClick(R.id.pwh_error_occurred);
                        }
                    }));
        } else {
            // Autopay starts the payment here, before the buttons are wired. For a card with a
            // mandatory cost centre this still opens the cost-centre screen first.
            if (autoPay) {
                payWithAccount();
            }
            // Location settings are checked first, with 192 passed to the check as its request
            // code. Payment goes ahead only when the settings report OK and a location fix exists;
            // any other state leaves the screen as it is.
            cardButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    final LocationProvider locationProvider = app.getLocationProvider();
                    LocationUtils.checkLocationAccess(locationProvider, getActivity(),
                                                      192, true,
                                                      new LocationProvider.ResolutionCallback() {
                                                          @Override public void onStatusChanged(
                                                                  LocationProvider.SettingsState state) {
                                                              if (state == LocationProvider.SettingsState.OK &&
                                                                  locationProvider.getLocation() !=
                                                                  null) {
                                                                  payWithAccount();
                                                              }
                                                          }
                                                      });
                }
            });

            // Opens the wallet in selection mode with the current card ticked and with cash and
            // the credits switch hidden. The chosen card comes back in onActivityResult under
            // request code 1.
            paymentOptions.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Prevent PwH job with H4B card
                    boolean preventH4bCards =
                            featureFlags.isEnabled(FeaturesFlagsManager.FlagId.PREVENT_PWH_JOBS_WITH_H4B_CARDS);

                    final Intent intent =
                            new WalletActivity.Builder(getActivity()).setTitleResId(R.string.pay_with_title)
                                                                     .setPaymentSelectionMode(true)
                                                                     .setShowSelectionTick(true)
                                                                     .setPaymentType(StateData.PaymentType.CARD,
                                                                        card)
                                                                     .setForceNonH4bCards(preventH4bCards)
                                                                     .setHideUseCreditsSwitch(true)
                                                                     .setHideCash(true)
                                                                     .build();

                    startActivityForResult(intent, 1);
                }
            });

            // The fee wording comes from the strategy's charging policy together with the city
            // configuration.
            feeText.setText(PolicyUtils.getConvenienceFeeText(getActivity(),
                                                              checkInInfo.getChargingPolicy(),
                                                              getCityConfig()));

            MixpanelTracker.track(app, "View PwH Confirm Screen", null);

            // Entry animations run only on a first start. After recreation, the views that would
            // fade in are made visible directly in the else branch.
            if (savedInstanceState == null) {
                // Do animations on start if we have values
                if (args.containsKey("com.renmelia.consumer.pwh.ui.anim.KEY_LOGO_TRANSLATE_Y")) {
                    float translate = args.getFloat("com.renmelia.consumer.pwh.ui.anim.KEY_LOGO_TRANSLATE_Y", 0);
                    float scale = args.getFloat("com.renmelia.consumer.pwh.ui.anim.KEY_LOGO_SCALE", 1f);
                    animateLogo(translate, scale, 0);
                }
                if (args.containsKey("com.renmelia.consumer.pwh.ui.anim.KEY_PWH_TRANSLATE_Y")) {
                    float translate = args.getFloat("com.renmelia.consumer.pwh.ui.anim.KEY_PWH_TRANSLATE_Y", 0);
                    float alpha = args.getFloat("com.renmelia.consumer.pwh.ui.anim.KEY_PWH_ALPHA", 1f);
                    animatePwh(translate, alpha, 0);
                }
                if (args.containsKey("com.renmelia.consumer.pwh.ui.anim.KEY_SELECT_TRANSLATE_Y")) {
                    float translate = args.getFloat("com.renmelia.consumer.pwh.ui.anim.KEY_SELECT_TRANSLATE_Y", 0);
                    int bg = args.getInt("com.renmelia.consumer.pwh.ui.anim.KEY_SELECT_BACKGROUND", 0);
                    animateSelect(translate, bg, 0);
                }

                // Animate driver info panel
                PreDrawRunner.PreDrawBuilder.of(driverInfoPanel).setAction(new Runnable() {
                    // Runs once the panel has been laid out, because getTop only has a meaningful
                    // value after layout.
                    @Override public void run() {
                        // Without a saved top, the default is the panel's own top, which gives a
                        // difference of 0 and so no slide.
                        int top = args.getInt("com.renmelia.consumer.pwh.ui.anim.KEY_DRIVER_PANEL_TOP",
                                              driverInfoPanel.getTop());
                        // Slides the panel from the previous screen's position. Example: a saved
                        // top of 900 and a current top of 600 give diff 300, so the panel moves
                        // from 300 px below its place to 0 over 400 ms and overshoots slightly at
                        // the end.
                        int diff = top - driverInfoPanel.getTop();
                        Animator anim = ObjectAnimator.ofFloat(driverInfoPanel, "translationY", diff,
                                                               0f)
                                                      .setDuration(400L);
                        ((ObjectAnimator) anim).setInterpolator(new OvershootInterpolator());
                        anim.start();

                        // Handle other views
                        ViewAnimations.fadeInFromStart(notDriverView, 400, false, null);
                        ViewAnimations.fadeInFromStart(cardButton, 400, false, null);
                        ViewAnimations.fadeInFromStart(feeText, 400, false, null);

                        // The same keys that set the start values decide which header views
                        // animate back. The logo and the label return to no offset and to full
                        // scale or alpha.
                        if (args.containsKey("com.renmelia.consumer.pwh.ui.anim.KEY_LOGO_TRANSLATE_Y")) {
                            animateLogo(0, 1f, 400);
                        }
                        if (args.containsKey("com.renmelia.consumer.pwh.ui.anim.KEY_PWH_TRANSLATE_Y")) {
                            animatePwh(0, 1f, 400);
                        }
                        if (args.containsKey("com.renmelia.consumer.pwh.ui.anim.KEY_SELECT_TRANSLATE_Y")) {
                            // The select label keeps the saved background colour while it slides
                            // back and fades out; animateSelect hides it when the fade ends.
                            animateSelect(0, args.getInt("com.renmelia.consumer.pwh.ui.anim.KEY_SELECT_BACKGROUND",
                                                         args.getInt("com.renmelia.consumer.pwh.ui.anim.KEY_SELECT_BACKGROUND",
                                                                     0)),
                                          400);
                        }
                    }
                }).enableWaitForDraw().execute();
            } else {
                notDriverView.setVisibility(View.VISIBLE);
                cardButton.setVisibility(View.VISIBLE);
                feeText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null when no card is chosen, so the restore lookup then receives a null id.
        outState.putString(KEY_CARD_ID, (card == null) ? null : card.getId());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The payment label and credits are refreshed on every resume, because the wallet screen
        // can change the card or the credit settings while this screen is paused.
        app.getNotifications().cancelSecondaryNotification();

        // Update label and credits
        updatePaymentLabel();
        updateCreditsVisibility();
    }

    @Override
    public void onDestroy() {
        // Balances the receiver registered in onActivityCreated, so a later broadcast does not
        // reach a destroyed fragment.
        app.getBroadcastManager().unregisterReceiver(checkInReceiver);
        MixpanelTracker.track(app, "PwH Confirm Screen Cancel", null);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the wallet picker opened from paymentOptions; request code 2 is the
        // cost-centre screen opened by payWithAccount.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Only a result that carries a selected card id changes the card; any other
                    // result keeps the current one.
                    if (data.hasExtra("selected_card_id")) {
                        // Prevent PwH job with H4B card
                        boolean preventH4bCards =
                                featureFlags.isEnabled(FeaturesFlagsManager.FlagId.PREVENT_PWH_JOBS_WITH_H4B_CARDS);

                        card = CardUtils.findCard(data.getStringExtra("selected_card_id"),
                                                  store.getAccountDetails());

                        // Business cards are dropped when they are not allowed
                        if (card != null && preventH4bCards && card.isBusinessCard()) {
                            // Under the flag, a business card chosen in the wallet is not kept.
                            // That leaves card null, which also hides the credits indicator.
                            card = null;
                        }

                        updatePaymentLabel();
                        updateCreditsVisibility();
                    }
                }
                break;

            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // Continues payWithAccount for cards that need a cost centre. The chosen cost
                    // centre id and reference go into the shared state data, the back stack is
                    // popped, and then the request is sent.
                    CostCentre costCentre = data.getParcelableExtra("cost_centre");
                    String reference = data.getStringExtra("reference");

                    // Store the selected cost centre and reference
                    stateData.setCostCentreId(costCentre.getId());
                    stateData.setReference(reference);

                    // Remove the fragment
                    getFragmentManager().popBackStack();

                    // Go ahead to make the request
                    submitCheckIn();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Moves the logo container and scales the logo view from their current values to the given
     * ones; a duration of 0 applies them at once. The translation runs on its own animator,
     * started alongside the scale set.
     */
    private void animateLogo(float translationY, float scale, long duration) {
        Animator trAnim = ObjectAnimator.ofFloat(logoContainer, "translationY", translationY)
                                        .setDuration(duration);
        Animator scaleXAnim = ObjectAnimator.ofFloat(logoView, "scaleX", scale).setDuration(
                duration);
        Animator scaleYAnim = ObjectAnimator.ofFloat(logoView, "scaleY", scale).setDuration(
                duration);

        AnimatorSet set = new AnimatorSet().setDuration(duration);
        set.playTogether(scaleXAnim, scaleYAnim);

        trAnim.start();
        set.start();
    }

    /**
     * Moves and fades the label from its current values to the given ones. It is called with
     * duration 0 to set the start pose and with 400 to return.
     */
    private void animatePwh(float translationY, float alpha, long duration) {
        Animator trAnim = ObjectAnimator.ofFloat(pwhLabel, "translationY", translationY)
                                        .setDuration(duration);
        Animator alphaAnim = ObjectAnimator.ofFloat(pwhLabel, "alpha", alpha).setDuration(duration);

        AnimatorSet set = new AnimatorSet().setDuration(duration);
        set.playTogether(trAnim, alphaAnim);

        set.start();
    }

    /**
     * With duration 0 only the offset is applied and the label stays visible. With a positive
     * duration the label also fades from opaque to transparent and is set to GONE when the fade
     * ends, so it no longer takes up space.
     */
    private void animateSelect(float translationY, int background, long duration) {
        // The colour is applied at once, not animated. The default of 0, used when the key is
        // missing, is a fully transparent colour int.
        selectCarLabel.setBackgroundColor(background);
        Animator trAnim = ObjectAnimator.ofFloat(selectCarLabel, "translationY", translationY)
                                        .setDuration(duration);

        if (duration > 0) {
            Animator alphaAnim = ObjectAnimator.ofFloat(selectCarLabel, "alpha", 1f, 0f)
                                               .setDuration(duration);
            alphaAnim.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    selectCarLabel.setVisibility(View.GONE);
                }
            });

            AnimatorSet set = new AnimatorSet().setDuration(duration);
            set.playTogether(trAnim, alphaAnim);

            set.start();
        } else {
            trAnim.start();
        }
    }

    /**
     * Fills the driver panel from the strategy: photo, name, rating, plate and badge number. The
     * labels are worded by the city configuration for the service type. It runs only after the
     * type-specific validity check has passed.
     */
    private void bindDriverDetails() {
        Checkin.PersonalDetails details = checkInInfo.getPersonalDetails();
        Bundle params = checkInInfo.getMerchantExtras();

        // Binds driver picture
        if (payActivity != null) {
            // The photo is loaded only while a host is attached, because the image loader comes
            // from the host activity. The default photo is shown during the load and on error.
            payActivity.getImageLoader().get(details.getPhotoUrl(),
                                           ImageListeners.createImageListener(driverImage,
                                                                              defaultPhoto,
                                                                              defaultPhoto), imageWidth,
                                           imageHeight);
        }

        // Set driver name
        driverName.setText(details.getName());

        // Show rating
        if (!params.containsKey("driver_rating")) {
            // The rating bar is shown only when the extras contain a driver_rating key. That value
            // is a string parsed to an int, with 0 passed as the fallback.
            ratingBar.setVisibility(View.GONE);
        } else {
            ratingBar.setVisibility(View.VISIBLE);
            ratingBar.setRating(StringUtils.parseIntOr(
                    params.getString("driver_rating"), 0));
        }

        // Services
        String serviceType = params.getString("service_type");
        // Stays true only if both the plate and the badge number are present. If either one is
        // missing it is cleared, so a single visible row never shows a divider.
        boolean showDivider = true;

        // Show plate number
        if (!TextUtils.isEmpty(params.getString("vehicle_id"))) {
            plateLabel.setVisibility(View.VISIBLE);
            plateText.setVisibility(View.VISIBLE);
            // The label wording comes from the city configuration for the service type, so the
            // same row can read differently for each service.
            plateLabel.setText(getCityConfig().getVehicleIdLabelOrGeneric(serviceType));
            plateText.setText(params.getString("vehicle_id"));
        } else {
            plateLabel.setVisibility(View.GONE);
            plateText.setVisibility(View.GONE);
            showDivider = false;
        }

        // Show driver id / badge number
        if (!TextUtils.isEmpty(params.getString("driver_id"))) {
            badgeNumberLabel.setVisibility(View.VISIBLE);
            badgeNumberText.setVisibility(View.VISIBLE);
            badgeNumberLabel.setText(getCityConfig().getDriverIdLabel(serviceType));
            badgeNumberText.setText(params.getString("driver_id"));
        } else {
            badgeNumberLabel.setVisibility(View.GONE);
            badgeNumberText.setVisibility(View.GONE);
            showDivider = false;
        }

        // Show divider only if both the plate and the badge number are shown
        divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
    }

    /**
     * Picks the text for the selected card in order of priority. A business card with an
     * organisation shows the organisation name, and PayPal with an email shows the email. Any
     * other card shows its type name plus the last four digits when those are known, or the bare
     * type name otherwise. With no card, the icon and the text are left as they are.
     */
    private void updatePaymentLabel() {
        if (card != null) {
            CharSequence cardTypeName = getString(CardUtils.getCardLabelResId(card));

            if (card.isBusinessCard() && card.hasOrganization()) {
                cardTypeName = card.getOrganizationName();
            } else if (card.isPaypal() && !TextUtils.isEmpty(card.getEmail())) {
                cardTypeName = card.getEmail();
            } else if (!card.isPaypal() && card.hasLastFour()) {
                // Example: a card whose label is Visa and whose last four are 1234 reads as Visa
                // followed by the card_last_four string filled with 1234.
                cardTypeName = cardTypeName + " " + getString(R.string.card_last_four,
                                                              card.getLastFour());
            }

            CardUtils.setCardImage(paymentIcon, card);
            paymentText.setText(cardTypeName);
        }
    }

    /**
     * Public, so it can be called from outside this fragment. Credits show only when the account
     * uses credits, a card is chosen and the app reports credits. The icon then uses the off image
     * when areCreditsClear is true and the on image otherwise.
     */
    public void updateCreditsVisibility() {
        AccountDetails accountDetails = store.getAccountDetails();

        // Credits show when the user is eligible and a card is selected
        boolean hasCredits = accountDetails.isUseCredits() && ((card != null) &&
                                                    AppUtils.hasCredits(getActivity()));

        plusText.setVisibility((hasCredits) ? View.VISIBLE : View.GONE);
        creditsIcon.setVisibility((hasCredits) ? View.VISIBLE : View.GONE);

        if (hasCredits) {
            creditsIcon.setImageResource(accountDetails.areCreditsClear() ? R.drawable.icon_credit_off
                                                                    : R.drawable.icon_credit_on);
        }
    }


    /**
     * Entry point for paying, reached from the pay button or from autopay. A card whose
     * organisation is mandatory first goes to ConfirmCostCentreActivity with request code 2, and
     * onActivityResult sends the request afterwards. Any other card sends it straight away.
     */
    protected void payWithAccount() {
        MixpanelTracker.track(app, "PwH Account Pay Button Pressed", null);

        // Check if need to set cost centre
        if ((card != null) && card.isOrganizationMandatory()) {
            Intent intent = new Intent(getActivity(), ConfirmCostCentreActivity.class);
            intent.putExtra("card_id", card.getId());

            // Start cost centre activity
            startActivityForResult(intent, 2);
        } else {
            // Go ahead and perform the request
            submitCheckIn();
        }
    }

    /**
     * Shows a progress dialog under the tag that the receiver later uses to dismiss it. It then
     * starts the CheckinTask, which is given the same action string the receiver was registered
     * for.
     */
    private void submitCheckIn() {
        final AccountDetails accountDetails = store.getAccountDetails();
        String vendorShortcode = null;
        DialogUtils.showDialog(getActivity(),
                               ProgressDialogFragment.newInstance(
                                       getString(R.string.checkin_in_progress), true, false, null),
                               "check_in_progress_dialog");

        // The vendor shortcode stays null when there are no personal details, and a missing
        // charging policy is sent as an empty id. The display name is the account's first and last
        // name formatted through the firstname_lastname string.
        if (checkInInfo.getPersonalDetails() != null) {
            vendorShortcode = checkInInfo.getPersonalDetails().getShortcode();
        }
        // Start checkin task
        new CheckinTask(app, "com.renmelia.consumer.broadcast.create_checkin",
                        card.getId(), vendorShortcode,
                        accountDetails.getMobileNumber(),
                        getString(R.string.firstname_lastname, accountDetails.getAccountFirstName(),
                                  accountDetails.getAccountLastName()),
                        accountDetails.getEmailAddress(),
                        checkInInfo.getChargingPolicy() == null ? ""
                                : checkInInfo.getChargingPolicy().getId(), checkInInfo.getMerchantType())
                .execute(new Void[0]);
    }

    /**
     * Handles the check-in result. It first dismisses the progress dialog, then tags the outcome
     * Beacon or Manual from the strategy's type for analytics. Error code 0 means success and
     * reports pwh_success to the host; any other code shows an error dialog and tracks a failure.
     */
    private BroadcastReceiver checkInReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Dismiss progress dialog
            DialogUtils.dismissDialog(getActivity(), "check_in_progress_dialog");

            // Determine if mode is manual or beacon
            String mode =
                    (CheckInStrategyFactory.typeOf(checkInInfo) == CheckInType.IBEACON) ? "Beacon"
                                                                                        : "Manual";

            // A missing error extra reads as -1, so it is treated as a failure, not a success.
            int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key",
                                               -1);
            switch (errorCode) {
                case 0:
                    MixpanelTracker.track(app, "PwH Check-in Success",
                                          MixpanelTracker.buildProperties("Mode", mode));
                    reportClick(R.id.pwh_success);
                    break;

                default:
                    if (payActivity != null) {
                        // Error code 11 is shown as -8. Every other code, including -1 for a
                        // missing extra, is passed on unchanged.
                        payActivity.showErrorDialog(((errorCode == 11)
                                               ? -8
                                               : errorCode));
                    }

                    MixpanelTracker.track(app, "PwH Check-in Fail",
                                          MixpanelTracker.buildProperties("Reason",
                                                                          Integer.valueOf(errorCode),
                                                                          "Mode",
                                                                          mode));
                    break;
            }
        }
    };


    /**
     * Builds the extras passed to newInstance, holding the start poses of the previous screen's
     * views so this screen can animate from them. Each setter writes keys that onActivityCreated
     * checks, and a view whose values are left unset is not animated.
     */
    public static class ArgsBuilder {

        private final Bundle args;

        private ArgsBuilder(Bundle bundle) {
            // A null bundle is replaced by an empty one; builder() always passes null.
            this.args = (bundle == null) ? new Bundle() : bundle;
        }

        public static ArgsBuilder builder() {
            return new ArgsBuilder(null);
        }

        /**
         * Both values are written together, but onActivityCreated checks only the translation key
         * and reads the scale with a default of 1.
         */
        public ArgsBuilder setLogoTransform(float transformY, float scale) {
            args.putFloat("com.renmelia.consumer.pwh.ui.anim.KEY_LOGO_TRANSLATE_Y", transformY);
            args.putFloat("com.renmelia.consumer.pwh.ui.anim.KEY_LOGO_SCALE", scale);
            return this;
        }

        /**
         * As with the logo, only the translation key decides whether the label animates; the alpha
         * is read with a default of 1.
         */
        public ArgsBuilder setPwhTransform(float transformY, float alpha) {
            args.putFloat("com.renmelia.consumer.pwh.ui.anim.KEY_PWH_TRANSLATE_Y", transformY);
            args.putFloat("com.renmelia.consumer.pwh.ui.anim.KEY_PWH_ALPHA", alpha);
            return this;
        }

        /**
         * The colour is read back both for the start pose and for the slide back, and it stays on
         * the label afterwards.
         */
        public ArgsBuilder setSelectTransform(float transformY, int color) {
            args.putFloat("com.renmelia.consumer.pwh.ui.anim.KEY_SELECT_TRANSLATE_Y", transformY);
            args.putInt("com.renmelia.consumer.pwh.ui.anim.KEY_SELECT_BACKGROUND", color);
            return this;
        }

        /**
         * Read in the pre-draw action. Without it the saved top equals the current one, so the
         * driver panel does not slide.
         */
        public ArgsBuilder setDriverPanelTop(int driverPanelTop) {
            args.putInt("com.renmelia.consumer.pwh.ui.anim.KEY_DRIVER_PANEL_TOP", driverPanelTop);
            return this;
        }

        /**
         * Returns the builder's own bundle, not a copy, so later setter calls on this builder
         * still change it.
         */
        public Bundle build() {
            return args;
        }
    }

}
