/*
 * Shows nearby merchants for the user to pick, above a header whose logo, label and select-car bar
 * shrink, fade and recolor as the list scrolls. On resume it registers a broadcast receiver and,
 * if the account has a usable card, starts a NearbyMerchantsTask for the pickup or current
 * location; the task's broadcast refills the shared merchants list that backs the adapter. Without
 * a card, a dialog sends the user to sign in, the wallet or card entry, or closes the host
 * activity, and any non-OK result from those screens also closes it. Tapping a row packs the
 * scroll listener's current header transforms and the merchant's data into a Bundle and passes it
 * to reportClickWithData.
 */
package com.renmelia.consumer.paywithhailo.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.CardDetailsActivity;
import com.renmelia.consumer.activities.WalletActivity;
import com.renmelia.consumer.analytics.AnalyticsTracker;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Checkin;
import com.renmelia.consumer.entities.responses.GetNearbyMerchantsResponse;
import com.renmelia.consumer.entities.responses.GetNearbyMerchantsResponse.MerchantTypeAndPolicy;
import com.renmelia.consumer.entities.responses.GetNearbyMerchantsResponse.NearbyMerchant;
import com.renmelia.consumer.fragments.BaseFragment;
import com.renmelia.consumer.paywithhailo.activity.PayWithHailoActivity;
import com.renmelia.consumer.services.requests.NearbyMerchantsTask;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.ImageListeners;
import com.renmelia.consumer.utils.LocationUtils;
import com.renmelia.consumer.utils.ResourceUtils;
import com.renmelia.consumer.utils.StringUtils;
import com.renmelia.consumer.utils.ViewAnimations;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.widgets.CustomSwipeRefreshLayout;
import com.renmelia.utils.ColorUtils;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Fragment that shows a list of nearby merchants (Car drivers).
 */
public class NearMerchantsFragment extends BaseFragment {

  /**
   * Tag for FileLogger entries, such as the missing-card error logged in onResume.
   */
  private static final String logTag = NearMerchantsFragment.class.getSimpleName();

  public static NearMerchantsFragment newInstance() {
    return new NearMerchantsFragment();
  }

  private View logo;
  private View label;
  private TextView selectCarLabel;
  private ListView listView;
  private CustomSwipeRefreshLayout refreshLayout;
  private View dismissButton;
  private MerchantAdapter adapter;
  /**
   * Set in onAttach and cleared in onDetach; the adapter checks it for null before using its image
   * loader, so rows bound while detached get no photo.
   */
  private PayWithHailoActivity payActivity;
  /**
   * Created in onActivityCreated once the views exist, and read again on item click to copy the
   * header's current transforms into the selection Bundle.
   */
  private ScrollListener scrollListener;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast throws ClassCastException if the fragment is attached to any other activity type.
    payActivity = (PayWithHailoActivity) activity;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    payActivity = null;
  }

  /**
   * Scroll listener
   *
   * Listens to the list view whilst scrolling and update other view elements accordingly
   *
   */
  private class ScrollListener implements AbsListView.OnScrollListener {

    /**
     * Set only when the header sits exactly at top 0, and true when every item fits on screen
     * (visible count equals total). In that case a partly scrolled header keeps the logo and label
     * at full size and only tints the bar.
     */
    private boolean atTop;

    /**
     * Last values applied by the animate methods; the getters return them so the selection Bundle
     * matches what is on screen.
     */
    private float logoTranslationY = 0;
    private float logoScale = 0;
    /** Offset from top for already scrolled view (logo) */
    private final float logoScrolledOffset;
    /**
     * The label rises by this full margin when the header is scrolled away, while the logo rises
     * by only 80% of it.
     */
    private final float logoMarginTop;

    private float labelTranslationY = 0;
    private float labelAlpha = 1;

    private float selectLabelTranslationY = 0;
    private int selectLabelColor = 0;
    /** Offset from top for already scrolled view (selectLabel) */
    private final float selectLabelScrolledOffset;
    private final int barBackgroundColor;
    /**
     * An int color of zero is fully transparent, so the bar has no background while the header is
     * at rest.
     */
    private final int selectLabelInitialColor = 0;

    /** CTOR */
    private ScrollListener() {
      // Reads the logo's layout params, so it needs the views from onCreateView; with a 50px top
      // margin the logo rises at most 40px.
      logoScrolledOffset =
          ((ViewGroup.MarginLayoutParams) logo.getLayoutParams()).topMargin * 0.8F;
      logoMarginTop = ((ViewGroup.MarginLayoutParams) logo.getLayoutParams()).topMargin;
      // The bar rises by 45% of its height once collapsed, so a 100px bar moves up 45px.
      selectLabelScrolledOffset =
          getResources().getDimension(R.dimen.select_car_height) * 0.45F;
      barBackgroundColor = getResources().getColor(R.color.pwh_bar_background);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
      // Position 0 is the header view added in onActivityCreated, so child 0 is that header while
      // it is visible.
      if (firstVisibleItem == 0) {
        View item = listView.getChildAt(0);
        if (item != null) {
          // Top and bottom are relative to the list, so top goes negative and bottom shrinks
          // toward zero as the header scrolls up.
          float top = item.getTop();
          float bottom =  item.getBottom();

          // Header at rest: full-size logo, opaque label and a transparent bar.
          if (top == 0) {
            atTop = (visibleItemCount == totalItemCount);
            animateLogo(0F, 1F);
            animateLabel(0F, 1F);
            animateSelectLabel(0F, selectLabelInitialColor);
          } else if (bottom == 0) {
            animateLogo(-logoScrolledOffset, 0.75F);
            animateLabel(-logoMarginTop, 0F);
            animateSelectLabel(-selectLabelScrolledOffset, barBackgroundColor);
          } else {
            // Fraction of the header still visible. A 200px header with top -50 and bottom 150
            // gives 150/200 = 0.75, so the logo scales to 0.75 + 0.25 * 0.75 = 0.9375 and moves up
            // by a quarter of logoScrolledOffset.
            float ratio = bottom / (bottom - top);

            float largeRatio = (0.75F + 0.25F * ratio);
            if (atTop) {
              animateLogo(0F, 1F);
              animateLabel(0F, 1F);
              animateSelectLabel(0F, ColorUtils.scaleAlpha(barBackgroundColor, ratio));
            } else {
              animateLogo(-(logoScrolledOffset - logoScrolledOffset * ratio), largeRatio);
              animateLabel(-(logoMarginTop - logoMarginTop * ratio), ratio);
              animateSelectLabel(-(selectLabelScrolledOffset - selectLabelScrolledOffset * ratio),
                  ColorUtils.scaleAlpha(barBackgroundColor, ratio));
            }
          }
        }
      } else if (firstVisibleItem > 0) {
        // Header fully off screen: apply the collapsed state.
        animateLogo(-logoScrolledOffset, 0.75F);
        animateLabel(-logoMarginTop, 0F);
        animateSelectLabel(-selectLabelScrolledOffset, barBackgroundColor);
      }
    }

    private void animateLogo(float translation, float scale) {
      // Values are stored before animating so the getters always match the last state applied.
      logoTranslationY = translation;
      logoScale = scale;

      // Zero-duration animators set the properties at once on every scroll callback instead of
      // easing toward them.
      Animator translationYAnim =
          ObjectAnimator.ofFloat(logo, "translationY", translation).setDuration(0L);
      Animator scaleXAnim = ObjectAnimator.ofFloat(logo, "scaleX", scale).setDuration(0L);
      Animator scaleYAnim = ObjectAnimator.ofFloat(logo, "scaleY", scale).setDuration(0L);

      AnimatorSet animatorSet = new AnimatorSet().setDuration(0L);
      animatorSet.playTogether(translationYAnim, scaleXAnim, scaleYAnim);
      animatorSet.start();
    }

    private void animateLabel(float translation, float alpha) {
      labelTranslationY = translation;
      labelAlpha = alpha;

      Animator translationYAnim =
          ObjectAnimator.ofFloat(label, "translationY", translation).setDuration(0L);
      Animator alphaAnim =
          ObjectAnimator.ofFloat(label, "alpha", alpha).setDuration(0L);

      AnimatorSet animatorSet = new AnimatorSet().setDuration(0L);
      animatorSet.playTogether(translationYAnim, alphaAnim);
      animatorSet.start();
    }

    /**
     * Only the translation goes through an animator; the background color is set directly.
     */
    private void animateSelectLabel(float translation, int color) {
      selectLabelTranslationY = translation;
      selectLabelColor = color;

      Animator selectLabelTranslationAnim =
          ObjectAnimator.ofFloat(selectCarLabel, "translationY", translation).setDuration(0L);
      selectLabelTranslationAnim.start();

      selectCarLabel.setBackgroundColor(color);
    }

    /**
     * Read by the item click listener when building the CheckInFragment arguments.
     */
    public float getLogoTranslationY() {
      return logoTranslationY;
    }

    public int getSelectLabelColor() {
      return selectLabelColor;
    }

    public float getSelectLabelTranslationY() {
      return selectLabelTranslationY;
    }

    public float getLabelAlpha() {
      return labelAlpha;
    }

    public float getLabelTranslationY() {
      return labelTranslationY;
    }

    public float getLogoScale() {
      return logoScale;
    }
  }

  /** The list of merchants to display */
  private final List<NearbyMerchant> merchants = new ArrayList<NearbyMerchant>();

  // Receives merchants that are nearby
  private BroadcastReceiver merchantReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Stops the spinner that loadNearbyMerchants started, on success and failure alike.
      refreshLayout.setRefreshing(false);

      // A missing error extra reads as -1, so only an explicit 0 counts as success.
      int error = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
      GetNearbyMerchantsResponse extra =
          intent.getParcelableExtra("com.renmelia.consumer.broadcast.broadcast_object_key");
      // Cleared before the result is checked, so a failed or empty response leaves an empty list
      // and shows the no-drivers text.
      merchants.clear();

      if (error == 0 && extra != null
          && extra.getMerchantsByPolicy().size() > 0) {

        // Merchants arrive grouped by type and policy and are flattened into one list, in the
        // order the HashMap iterates its keys, which HashMap does not define.
        HashMap<MerchantTypeAndPolicy, List<NearbyMerchant>> merchantsType =
            extra.getMerchantsByPolicy();
        if (merchantsType != null) {
          Set<MerchantTypeAndPolicy> merchantsKeys = merchantsType.keySet();
          for (MerchantTypeAndPolicy key : merchantsKeys) {
            List<NearbyMerchant> nearbyTaxis = merchantsType.get(key);
            for (NearbyMerchant taxi : nearbyTaxis) {
              merchants.add(taxi);
            }
          }
        }
      }

      // The adapter wraps this same list object, so notifying it is enough to redraw the rows.
      adapter.notifyDataSetChanged();
      if (merchants.isEmpty()) {
        selectCarLabel.setText(R.string.no_drivers_found);
      } else {
        selectCarLabel.setText(R.string.pwh_select_car);
      }
      // The label and the list both fade in over 300ms after every result.
      ViewAnimations.fadeInFromStart(selectCarLabel, 300, false, null);

      ViewAnimations.fadeInFromStart(listView, 300, false, null);
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {

    View layout = inflater.inflate(R.layout.pwh_near_merchants_layout, container, false);
    logo = findView(layout, R.id.pwh_logo);
    label = findView(layout, R.id.pwh_label);
    selectCarLabel = (TextView) findView(layout, R.id.pwh_select_current_car_label);
    // The list is found under the platform android.R.id.list id, so the layout must declare it
    // under that id.
    listView = (ListView) findView(layout, android.R.id.list);
    refreshLayout = (CustomSwipeRefreshLayout) findView(layout, R.id.swipe_refresh);
    dismissButton = findView(layout, R.id.button_dismiss_pwh);
    return layout;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // When content draws behind the status bar, the list and header views are pushed down by its
    // height. This runs before the ScrollListener reads the logo's top margin, so any margin added
    // here is part of the offsets it computes.
    if (getResources().getBoolean(R.bool.translucent_decor_enabled)) {
      ViewUtils.addMarginsToAll(0, ResourceUtils.getStatusBarHeight(getActivity()), 0, 0, listView,
          logo, label, selectCarLabel, dismissButton);

    }

    refreshLayout.setAbsListView(listView);

    scrollListener = new ScrollListener();
    listView.setOnScrollListener(scrollListener);
    dismissButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dismiss button only reports its id; closing is left to whatever handles reportClick.
        reportClick(v.getId());
      }
    });
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Pull-to-refresh reruns the same query, and the receiver then replaces the list contents.
        loadNearbyMerchants();
      }
    });

    refreshLayout.setOverScrollMode(View.OVER_SCROLL_NEVER);

    // Set header at top of list view
    View headerView =
        LayoutInflater.from(getActivity()).inflate(R.layout.item_header_pwh, listView, false);
    // Added before setAdapter and marked not selectable, so the header takes position 0 and taps
    // on it are not delivered as item clicks.
    listView.addHeaderView(headerView, null, false);

    // Set list adapter
    adapter = new MerchantAdapter(getActivity(), merchants);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // -1 for position because of header
        NearbyMerchant merchant = adapter.getItem(position - 1);
        // The Bundle carries the stored header transforms and the tapped row's top, followed by
        // the merchant's charging policy, details, type and extras under fixed keys.
        if (merchant != null) {
          AnalyticsTracker.track(app, "PwH Vendor Selected", null);
          Bundle args = CheckInFragment.ArgsBuilder.builder()
              .setLogoTransform(scrollListener.getLogoTranslationY(), scrollListener.getLogoScale())
              .setPwhTransform(scrollListener.getLabelTranslationY(), scrollListener.getLabelAlpha())
              .setSelectTransform(scrollListener.getSelectLabelTranslationY(),
                  scrollListener.getSelectLabelColor())
              .setDriverPanelTop(view.getTop()).build();
          args.putParcelable("extra_charging_policy", merchant.getChargingPolicy());
          args.putParcelable("extra_merchant_details", merchant.getDetails());
          args.putInt("extra_merchant_type", merchant.getType());
          args.putBundle("extra_merchant_extras", merchant.getExtras());
          reportClickWithData(R.id.merchant_manually_selected, args);
        }
      }
    });

    // Ensure we have a login
    if (!store.isLoggedIn()) {
      // Request code 23. The error click is reported right away, and any non-OK result from the
      // sign-in screen later finishes the host in onActivityResult.
      startActivityForResult(new Intent(app, AppUtils.getAuthActivityClass(store)), 23);
      reportClick(R.id.pwh_error_occurred);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registered with the local broadcast manager the task sends on, in onResume, and unregistered
    // in onPause. Results broadcast while the fragment is paused are missed.
    app.getBroadcastManager().registerReceiver(merchantReceiver,
        new IntentFilter("com.renmelia.consumer.broadcast.get_nearby_merchants"));

    // Read once here and captured by the dialog callback, so the wallet gets the same card rule
    // used for the check below.
    final boolean preventJobsH4bEnabled =
        featureFlags.isEnabled(FeaturesFlagsManager.FlagId.PREVENT_PWH_JOBS_WITH_H4B_CARDS);

    // Check if we have a card to pay with
    AccountDetails accountDetails = store.getAccountDetails();

    // With the flag on, only a valid card counts (getFirstValidCard is non-null); with it off, any
    // card on the account counts.
    boolean hasCard = preventJobsH4bEnabled
        ? accountDetails.getFirstValidCard() != null
        : accountDetails.hasCards();

    if (hasCard) {
      loadNearbyMerchants();
    } else {
      // No card means no query is started; the list stays empty until the user returns with a card
      // and onResume runs again.
      FileLogger.logError(logTag, "No authorised card is found");
      DialogUtils.showDialog(getActivity(), GenericDialogFragment.newInstance(R.string.pay_with_hailo,
          R.string.pwh_to_continue_add_card, R.string.add_card, R.string.cancel,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The dialog can outlive the fragment, so each callback checks isAdded before
              // touching it.
              if (isAdded()) {
                if (!store.isLoggedIn()) {
                  startActivityForResult(
                      new Intent(app, AppUtils.getAuthActivityClass(store)), 23);
                } else if (featureFlags
                    .isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PAYPAL_PAYMENT)) {
                  // The wallet opens in selection mode with cash and the credits switch hidden,
                  // and forces non-H4b cards only when the flag above is on.
                  Intent walletIntent =
                      new WalletActivity.Builder(getActivity()).setTitleResId(R.string.pay_with_title)
                          .setPaymentSelectionMode(true)
                          .setShowSelectionTick(true)
                          .setPaymentType(StateData.PaymentType.CASH, null)
                          .setForceNonH4bCards(preventJobsH4bEnabled)
                          .setHideUseCreditsSwitch(true)
                          .setHideCash(true)
                          .build();

                  // Request code 24 shares the result handling of 23: any result other than OK
                  // closes the host.
                  startActivityForResult(walletIntent, 24);
                } else {
                  startActivityForResult(new Intent(app, CardDetailsActivity.class), 24);
                }
              }
            }
          },
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (isAdded() && getActivity() != null) {
                // Declining to add a card, like cancelling the dialog below, closes the whole host
                // activity.
                getActivity().finish();
              }
            }
          }, null,
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (isAdded() && getActivity() != null) {
                getActivity().finish();
              }
            }
          }));
    }

  }

  @Override
  public void onPause() {
    super.onPause();
    // Matches the registration in onResume, so no receiver stays registered while the fragment is
    // paused.
    app.getBroadcastManager().unregisterReceiver(merchantReceiver);
  }

  private void loadNearbyMerchants() {
    // Determine the location to use for querying merchants
    Location latlng = null;
    // A pickup location from the shared state wins; the device's current location is used only
    // when no pickup is set.
    if (stateData.getPickupLatLng() == null) {
      latlng = app.getCurrentLocation();
    } else {
      latlng = LocationUtils.toLocation(stateData.getPickupLatLng());
    }

    // With no location at all, an error dialog is shown and no task starts, so the refresh spinner
    // is not turned on; the error is reported when the dialog is dismissed.
    if (latlng == null) {
      GenericDialogFragment dialog = GenericDialogFragment.newInstance(R.string.sorry,
          R.string.ios_sorry_invalid_location, R.string.ok, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              reportClick(R.id.pwh_error_occurred);
            }
          });

      DialogUtils.showDialog(getActivity(), dialog);
    } else {
      // Request for nearby drivers
      NearbyMerchantsTask taskMerchants =
          new NearbyMerchantsTask(app, "com.renmelia.consumer.broadcast.get_nearby_merchants", latlng);
      // Runs with no varargs, since the location is passed through the constructor.
      taskMerchants.execute(new Void[0]);

      // Turned off again only by the receiver.
      refreshLayout.setRefreshing(true);
    }
  }

  /**
   * Adapter for the list of nearby merchants
   *
   */
  private class MerchantAdapter extends ArrayAdapter<NearbyMerchant> {

    private LayoutInflater inflater;
    /**
     * Both image dimensions come from one dimension resource and are passed to the image loader as
     * the requested size.
     */
    private final int imageSize;
    private final int imageSizeCopy;
    private Drawable placeholderDrawable;

    public MerchantAdapter(Context context, List<NearbyMerchant> merchants) {
      super(context, R.layout.item_driver_panel, merchants);
      inflater = LayoutInflater.from(context);
      imageSize = context.getResources().getDimensionPixelSize(R.dimen.driver_image_size);
      imageSizeCopy = imageSize;
      placeholderDrawable =
          NearMerchantsFragment.this.getResources().getDrawable(R.drawable.driverphoto_circle);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Reuses recycled rows and their cached ViewHolder, inflating and tagging a new row only
      // when none is given.
      View cv = convertView;

      ViewHolder holder;
      if (cv == null) {
        cv = inflater.inflate(R.layout.item_driver_panel, parent, false);
        holder = new ViewHolder(cv);
        cv.setTag(holder);
      } else {
        holder = (ViewHolder) cv.getTag();
      }

      NearbyMerchant merchant = getItem(position);

      // Display drivers personal details
      Checkin.PersonalDetails details = merchant.getDetails();
      Bundle extras = merchant.getExtras();
      // The photo request uses the same placeholder drawable for both drawables passed to
      // createImageListener.
      if (payActivity != null) {
        // Load the driver image
        payActivity.getImageLoader().get(details.getImageUrl(),
            ImageListeners.createImageListener(holder.driverImage, placeholderDrawable, placeholderDrawable),
            imageSizeCopy, imageSize);
      }

      // Name
      holder.driverName.setText(details.getName());

      // Rating
      if (!extras.containsKey("driver_rating")) {
        // Each branch sets visibility explicitly because a recycled row may still carry the
        // previous merchant's state.
        holder.ratingBar.setVisibility(View.GONE);
      } else {
        holder.ratingBar.setVisibility(View.VISIBLE);
        // Parse the rating as an integer, defaulting to 0
        holder.ratingBar
            .setRating(StringUtils.parseIntOr(extras.getString("driver_rating"), 0));
      }

      // Labels & Details
      String serviceType = extras.getString("service_type");
      boolean showDivider = true;

      // An empty or missing vehicle id hides both the label and the value; the label text comes
      // from the city config for this service type.
      if (!TextUtils.isEmpty(extras.getString("vehicle_id"))) {
        holder.registrationPlateLabel.setVisibility(View.VISIBLE);
        holder.registrationPlate.setVisibility(View.VISIBLE);
        holder.registrationPlateLabel
            .setText(getCityConfig().getVehicleIdLabelOrGeneric(serviceType));
        holder.registrationPlate.setText(extras.getString("vehicle_id"));
      } else {
        holder.registrationPlateLabel.setVisibility(View.GONE);
        holder.registrationPlate.setVisibility(View.GONE);
        // Clearing the flag in either branch hides the divider whenever the plate or the badge is
        // missing.
        showDivider = false;
      }
      // Same pattern for the driver id, whose label also depends on the service type.
      if (!TextUtils.isEmpty(extras.getString("driver_id"))) {
        holder.badgeNumberLabel.setVisibility(View.VISIBLE);
        holder.badgeNumber.setVisibility(View.VISIBLE);
        holder.badgeNumberLabel.setText(getCityConfig().getDriverIdLabel(serviceType));
        holder.badgeNumber.setText(extras.getString("driver_id"));
      } else {
        holder.badgeNumberLabel.setVisibility(View.GONE);
        holder.badgeNumber.setVisibility(View.GONE);
        showDivider = false;
      }

      // Divider only shown when both plate and badge are present
      holder.divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);

      return cv;
    }

    /**
     * Holds a row's child views, looked up once per inflated row and stored in the row's tag.
     */
    class ViewHolder {

      private View driverImage;

      private TextView driverName;

      private RatingBar ratingBar;

      private View divider;

      private TextView registrationPlateLabel;

      private TextView registrationPlate;

      private TextView badgeNumberLabel;

      private TextView badgeNumber;

      ViewHolder(View parent) {
        driverImage = ViewUtils.findViewIn(parent, R.id.driver_image);
        driverName = (TextView) ViewUtils.findViewIn(parent, R.id.driver_name);
        ratingBar = (RatingBar) ViewUtils.findViewIn(parent, R.id.rating_bar);
        divider = ViewUtils.findViewIn(parent, R.id.divider);
        registrationPlateLabel = (TextView) ViewUtils.findViewIn(parent, R.id.registration_plate_label);
        registrationPlate = (TextView) ViewUtils.findViewIn(parent, R.id.registration_plate);
        badgeNumberLabel = (TextView) ViewUtils.findViewIn(parent, R.id.badge_number_label);
        badgeNumber = (TextView) ViewUtils.findViewIn(parent, R.id.badge_number);
      }
    }

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The request code is not checked, so any result other than RESULT_OK from sign-in, wallet or
    // card entry, including backing out, finishes the host activity.
    super.onActivityResult(requestCode, resultCode, data);

    // Finish if the launched activity did not return OK
    if (getActivity() != null && (resultCode != Activity.RESULT_OK)) {
      getActivity().finish();
    }
  }


}
