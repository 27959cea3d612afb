/*
 * Drives the bottom panel of the home screen: a service type selector, a pick-up button, an error
 * container with a try-again button, and one banner slot that shows one of four banner kinds at a
 * time. refreshState is the central path. It runs on create, on a service type change, and on each
 * of four local broadcasts, and it recomputes the error text, the button style, the selector
 * visibility and whether the panel and banner show. Banners are not filled in at once:
 * scheduleBannerUpdate posts a 500 ms delayed runnable on the shared Handler, which tries the
 * migration, pickup, prebook and help guide banners in that order. The banner container's tag
 * records which kind is up, and hideBanner reads it to persist a dismissal. Everything registered
 * in onCreateView is undone in onDestroyView, which also drops pending Handler posts.
 */
package com.renmelia.consumer.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.HelpTourActivity;
import com.renmelia.consumer.activities.migration.MigratedWithoutInstallingActivity;
import com.renmelia.consumer.activities.migration.MigrationInfoActivity;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.banner.BannerUtil;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.SessionManager;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.bridge.BridgeClient;
import com.renmelia.consumer.services.requests.ReverseGeocodePickupAddressTask;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.trips.views.UpcomingTripActivity;
import com.renmelia.consumer.utils.AnimationEndListener;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.MyTaxiHelper;
import com.renmelia.consumer.utils.SnapToIconMapper;
import com.renmelia.consumer.utils.TimestampFormatter;
import com.renmelia.consumer.utils.ViewAnimations;
import com.renmelia.consumer.utils.WebviewLauncher;
import com.renmelia.consumer.widgets.ServiceTypeSelectorLayout;
import com.renmelia.utils.ColorUtils;

public class Home2BottomNoJobFragment extends HomeBaseFragment {

  private ImageView bannerImage;
  private TextView bannerText, bannerSubtext;
  private View bannerContainer, bannerDismissButton;
  private ServiceTypeSelectorLayout serviceTypeSelector;
  private Button pickMeUpButton, tryAgainButton;
  private View failedSearchContainer, serviceTypesLayout;
  private TextView errorMessage;

  /**
   * Kept in a field so onDestroyView can remove the same instance it added.
   */
  private SessionManager.SessionListener regionChangeListener;

  /**
   * Built with the no-argument constructor, so it posts to the looper of the thread that creates
   * the fragment. It carries only the delayed banner updates, and hideBanner and onDestroyView
   * clear all of its pending posts.
   */
  private Handler handler = new Handler();

  /**
   * Stored as the tag of bannerContainer to mark which banner is showing. hideBanner picks a
   * dismissal key from it, and onPause checks it for HELP_GUIDE. MIGRATION has no dismissal
   * branch.
   */
  enum BannerState {
    SNAP,
    PREBOOK,
    HELP_GUIDE,
    MIGRATION
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Load service types
    cache.autoSelectVehicleType();

    // Inflate the layout for this fragment
    View v =
        inflater.inflate(R.layout.home2_bottom_nojob_fragment_layout, container, false);

    // The failed search container starts hidden, and updateServiceTypeVisibility later slides it
    // in or out.
    failedSearchContainer = findView(v, R.id.failed_search_container);
    errorMessage = findView(v, R.id.error_message);
    failedSearchContainer.setVisibility(View.GONE);

    serviceTypesLayout = findView(v, R.id.service_types_layout);

    pickMeUpButton = findView(v, R.id.button_pick_me_up);
    pickMeUpButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // This matches the condition in updatePickupButton. When that condition turns the button
        // into "try again", the click is reported as try-again rather than pick-me-up.
        reportClick(isServiceTypeEnabled() && !AppUtils.isServiceTypeSelectable(app) ? R.id.button_try_again : R.id.button_pick_me_up);
      }
    });

    tryAgainButton = findView(v, R.id.button_try_again);
    tryAgainButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        reportClick(R.id.button_try_again);

      }
    });

    bannerContainer = findView(v, R.id.viewgroup_banner);
    bannerImage = findView(v, R.id.image_banner);
    bannerText = findView(v, R.id.text_banner);
    bannerSubtext = findView(v, R.id.subtext_banner);
    bannerDismissButton = findView(v, R.id.image_banner_dismiss);
    bannerDismissButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A forced hide also records the dismissal for the banner kind currently in the tag, so
        // that banner is not offered again.
        hideBanner(true);

      }
    });

    serviceTypeSelector = findView(v, R.id.service_type_selector);
    serviceTypeSelector.setOnServiceTypeChangedListener(new ServiceTypeSelectorLayout.ServiceTypeChangeListener() {

      @Override
      public void onChanged() {
        // Reported under the same id that handleEvent answers with refreshState.
        reportClick(R.id.selected_service_type_changed);
      }
    });

    // Runs before the session listener and receivers are registered, so the first state comes from
    // whatever the store and state machine hold now.
    refreshState();

    // On region change, refresh the available service types
    regionChangeListener = new SessionManager.SessionListener() {

      @Override
      public void onSessionEvent(SessionManager.SessionEvent event, Object data) {
        // Order matters: the old selection and views are cleared first, then a type is
        // auto-selected for the new region, and only then are the selector's entries rebuilt.
        if (event == SessionManager.SessionEvent.REGION_CHANGE) {
          // Clear the selected type and the old views before reloading, so the selector never keeps
          // entries from the previous region.
          cache.clearSelectedVehicleType();
          serviceTypeSelector.clearViews();
          cache.autoSelectVehicleType();
          // Load service types
          serviceTypeSelector.populateServiceTypes();
        }
      }
    };

    app.getSessionManager().addListener(regionChangeListener);

    // Each of the four receivers ends in refreshState. The pickup address receiver does so only
    // for the most recent geocode task.
    broadcastManager.registerReceiver(stateChangeReceiver, new IntentFilter(
        "com.renmelia.consumer.broadcast.state_change"));
    broadcastManager.registerReceiver(pickupAddressReceiver, new IntentFilter(
        "com.renmelia.consumer.broadcast.reverse_geocode_pickup_address"));
    broadcastManager.registerReceiver(forceAddressRefreshReceiver, new IntentFilter(
        "com.renmelia.consumer.broadcast.force_adress_refresh"));
    broadcastManager.registerReceiver(customerReceiver, new IntentFilter(
        "com.renmelia.consumer.broadcast.get_customer"));

    return v;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    app.getSessionManager().removeListener(regionChangeListener);

    broadcastManager.unregisterReceiver(stateChangeReceiver);
    broadcastManager.unregisterReceiver(pickupAddressReceiver);
    broadcastManager.unregisterReceiver(forceAddressRefreshReceiver);
    broadcastManager.unregisterReceiver(customerReceiver);
    // Drops any queued banner update so it cannot touch this view after it is destroyed.
    handler.removeCallbacksAndMessages(null);
  }

  @Override
  public void onResume() {
    super.onResume();
    // showBanner needs isResumed, so it is called here, after super.onResume, where that check can
    // pass.
    showBanner();
    serviceTypeSelector.updateVisibility();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Only the help guide banner is marked dismissed when the fragment pauses while it is showing.
    // Other kinds are hidden without a record and can come back.
    if (isBannerVisible() && bannerContainer.getTag() == BannerState.HELP_GUIDE) {
      hideBanner(true); // the help guide banner is not shown again
    }
    // Fades the whole panel out and hides the banner without recording a dismissal.
    hideBannerAnimated();
  }

  @Override
  public void handleEvent(int eventId, Object eventData) {
    super.handleEvent(eventId, eventData);
    switch (eventId) {
      case R.id.selected_service_type_changed: {
        refreshState();
        break;
      }

      case R.id.map_move_started: {
        // Clearing nextTrip blocks the prebook banner and its click handler until a trip is set
        // again.
        nextTrip = null;
        hideBannerAnimated();
        break;
      }

      case R.id.pickup_location_selected: {
        // Pickup selection and a new upcoming trip both only queue the delayed banner pass.
        scheduleBannerUpdate();
        break;
      }

      case R.id.next_upcoming_trip: {
        scheduleBannerUpdate();
        break;
      }

      case R.id.urgent_prebook_blocking_ui_displayed:
      case R.id.urgent_prebook_blocking_ui_dismissed: {
        // Both ids share this branch. The outcome depends on isBlockingUiShown at this moment, not
        // on which id arrived.
        if (isBlockingUiShown) {
          hideBannerAnimated();
        } else {
          showBanner();
        }
        break;
      }
    }
  }

  private boolean isBannerVisible() {
    // INVISIBLE counts as visible here. Only GONE frees the slot for a new banner.
    return bannerContainer.getVisibility() != View.GONE;
  }

  private void scheduleBannerUpdate() {
    // Each call queues another runnable, and earlier ones are not removed. Each show method
    // returns early while the container is visible, so the order below sets priority: migration,
    // then pickup, then prebook, then help guide.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        showMigrationBanner();
        showPickupBanner();
        showPrebookBanner();
        showHelpGuideBanner();
      }
    }, 500L);
  }

  private void showMigrationBanner() {

    // Account details are read before the isAdded check, so the store is consulted even when the
    // fragment is detached.
    AccountDetails accountDetails = store.getAccountDetails();

    if (!isAdded() || isBannerVisible() || isMapMoving || !accountDetails.isMigrationEligible()) {
      return;
    }

    // Text choice, traced: migrated with the app installed gives the "successfully migrated" title
    // and "open" subtext. Migrated without install gives the same title with "download" subtext.
    // Needing migration only gives the "migrating" title with "find out more" subtext.
    if (accountDetails.needsMigration(app) || isMigratedWithoutInstall() || isMigratedWithInstall()) {
      bannerImage.setVisibility(View.VISIBLE);
      bannerImage.setImageResource(R.drawable.ic_mytaxi_later_banner);
      bannerText.setText((isMigratedWithoutInstall() || isMigratedWithInstall()) ? R.string.you_re_successfully_migrated
          : R.string.we_re_migrating_into_mytaxi);
      bannerText.setVisibility(View.VISIBLE);
      bannerSubtext.setText(isMigratedWithoutInstall() ? R.string.download_my_taxi_now
          : isMigratedWithInstall() ? R.string.open_my_taxi : R.string.find_out_more_reminder);
      bannerSubtext.setVisibility(View.VISIBLE);
      // The color is set on every show because the prebook and help banners turn the subtext grey.
      bannerSubtext.setTextColor(getResources().getColor(R.color.hailo_blue_a));
      bannerContainer.setTag(BannerState.MIGRATION);
      bannerContainer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // A click routes to the same three cases the text was picked from, re-evaluated at click
          // time.
          MixpanelTracker.track(app, "mytaxi Later Hint Pressed", null);
          if (isMigratedWithoutInstall()) {
            Intent downloadMyTaxiIntent =
                new Intent(getActivity(), MigratedWithoutInstallingActivity.class);
            startActivity(downloadMyTaxiIntent);
          } else if (isMigratedWithInstall()) {
            MyTaxiHelper.openMyTaxi(app);
          } else {
            Intent migrationInfoIntent =
                new Intent(getActivity(), MigrationInfoActivity.class);
            migrationInfoIntent.putExtra("extra_migration_flow_source", "Later");
            startActivity(migrationInfoIntent);
          }
        }
      });
      bannerContainer.setClickable(true);
      bannerContainer.setEnabled(true);
      // No dismiss button, and hideBanner has no MIGRATION branch, so this banner cannot be
      // permanently dismissed.
      bannerDismissButton.setVisibility(View.GONE);
      ViewAnimations.slideUpFrom(bannerContainer, 200, true, null, 2.f);

    }
  }

  /**
   * Both helpers require isMigrated and differ only on whether the other app is installed, so at
   * most one of them is true.
   */
  private boolean isMigratedWithoutInstall() {
    return store.getAccountDetails().isMigrated(app)
        && !MyTaxiHelper.isMyTaxiInstalled(app);
  }

  private boolean isMigratedWithInstall() {
    return (!store.getAccountDetails().isMigrated(app)) ? false : MyTaxiHelper.isMyTaxiInstalled(app);
  }

  private void showPickupBanner() {
    // The dismissal key is the pickup location type name, so dismissing once hides the banner for
    // every location of that type, not just this one.
    if (isAdded() && !isBannerVisible() && pickupLocation != null && !isMapMoving
        && !BannerUtil.isDismissed(getActivity(), pickupLocation.getType().name())
        && AppUtils.isServiceTypeSelectable(app)) {

      int icon = SnapToIconMapper.getPickupMarker(pickupLocation);

      // A marker of -1 means no icon for this location, so the image is removed rather than left
      // showing an older icon.
      if (icon == -1) {
        bannerImage.setVisibility(View.GONE);
      } else {
        bannerImage.setImageResource(icon);
        bannerImage.setVisibility(View.VISIBLE);
      }
      bannerText.setText(R.string.hailo_pickup_point);
      bannerText.setVisibility(View.VISIBLE);
      // Directions decide three things together: whether the subtext shows, whether a click
      // listener is set, and whether the container is enabled.
      boolean enabled = pickupLocation.hasDirections();
      bannerSubtext.setVisibility(enabled ? View.VISIBLE : View.GONE);
      if (enabled) {
        bannerSubtext.setText(R.string.get_directions);
        bannerSubtext.setTextColor(getResources().getColor(R.color.hailo_blue_a));
      }
      bannerContainer.setTag(BannerState.SNAP);
      bannerContainer.setOnClickListener(!enabled ? null : new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Rechecked because pickupLocation can change or be cleared between showing the banner
          // and the click.
          if (isAdded() && pickupLocation != null && pickupLocation.hasDirections()) {
            WebviewLauncher.openWebPage(getActivity(), pickupLocation.getDirections());
            MixpanelTracker.track(app, "View Pickup Directions ND", null);
          }
        }
      });
      bannerContainer.setClickable(true);
      bannerContainer.setEnabled(enabled);
      bannerDismissButton.setVisibility(View.VISIBLE);

      // The first showing slides up and later showings fade in. Unlike the prebook and help
      // banners, it is marked seen at once rather than when the animation ends.
      if (BannerUtil.hasSeen(getActivity(), pickupLocation.getType().name())) {
        ViewAnimations.fadeIn(bannerContainer, 200, false, null);
      } else {
        ViewAnimations.slideUpFrom(bannerContainer, 200, true, null, 2.f);
      }

      BannerUtil.markHasSeen(getActivity(), pickupLocation.getType().name());
    }
  }

  private String getPrebookKey(Trip trip) {
    // Keyed per trip reference, so dismissing or seeing one trip's banner does not affect another
    // trip. For example, reference ABC gives "PrebookIsSoon_ABC".
    return "PrebookIsSoon_" + trip.getReference();
  }

  private void showPrebookBanner() {
    // States 2 and 4 are the same two in which updateBannerVisibility lets the banner show. The
    // lead-time check asks the prebook manager whether nextTrip is close enough.
    if (isAdded() && !isBannerVisible() && nextTrip != null && !isMapMoving
        && featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_PREBOOKING)
        && app.getPreBookManager().isWithinLeadTime(nextTrip)
        && !BannerUtil.isDismissed(getActivity(), getPrebookKey(nextTrip))
        && stateMachine.isInState(new int[]{2, 4})) {

      bannerImage.setImageResource(R.drawable.icon_prebook_active);
      bannerImage.setVisibility(View.VISIBLE);
      bannerText.setText(R.string.banner_prebook_is_soon_title);
      bannerText.setVisibility(View.VISIBLE);
      bannerSubtext.setText(getString(R.string.banner_prebook_is_soon_subtitle,
          String.valueOf(TimestampFormatter.formatTimestamp(app, nextTrip.getTimestamp()))));
      bannerSubtext.setTextColor(getResources().getColor(R.color.hailo_grey_c));
      bannerSubtext.setVisibility(View.VISIBLE);
      bannerContainer.setTag(BannerState.PREBOOK);
      bannerContainer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // nextTrip is read at click time, and a map move sets it to null, so a stale banner
          // click does nothing.
          if (nextTrip != null) {
            MixpanelTracker.track(app, "PB View Details", null);
            Intent i = new Intent(getActivity(), UpcomingTripActivity.class);
            i.putExtra("extra_key_reference", nextTrip.getReference());
            getActivity().startActivity(i);
          }
        }
      });
      bannerContainer.setClickable(true);
      bannerContainer.setEnabled(true);
      bannerDismissButton.setVisibility(View.VISIBLE);

      // Captured as a final local so the callback marks the trip that was shown, even if nextTrip
      // changes or becomes null before the animation ends.
      final String prebookKey = getPrebookKey(nextTrip);
      AnimationEndListener callback = new AnimationEndListener() {

        @Override
        public void onAnimationEnd(Animation a) {
          BannerUtil.markHasSeen(getActivity(), prebookKey);
        }
      };

      if (BannerUtil.hasSeen(getActivity(), getPrebookKey(nextTrip))) {
        ViewAnimations.fadeIn(bannerContainer, 200, false, callback);
      } else {
        ViewAnimations.slideUpFrom(bannerContainer, 200, true, callback, 2.f);
      }
    }
  }

  private void showHelpGuideBanner() {
    // Offered only to a new customer for whom the help tour class flag is not yet set and the
    // banner was never dismissed.
    if (isAdded() && !isBannerVisible() && !isMapMoving
        && store.isNewCustomer()
        && !store.isClassFlagSet(HelpTourActivity.class)
        && !BannerUtil.isDismissed(getActivity(), BannerState.HELP_GUIDE.name())
        && AppUtils.isServiceTypeSelectable(app)) {

      bannerImage.setImageResource(R.drawable.icon_bulb);
      bannerImage.setVisibility(View.VISIBLE);
      // This banner has no title, so the title text is cleared and removed.
      bannerText.setText(null);
      bannerText.setVisibility(View.GONE);
      // The guide prompt is an HTML string whose placeholder receives a hex form of the blue
      // color, which is then parsed into styled text.
      bannerSubtext.setText(Html.fromHtml(getString(R.string.android_hailo_guide_prompt,
          ColorUtils.colorToHex(getActivity(), R.color.hailo_blue_a, true))));
      bannerSubtext.setTextColor(getResources().getColor(R.color.hailo_grey_c));
      bannerSubtext.setVisibility(View.VISIBLE);
      bannerContainer.setTag(BannerState.HELP_GUIDE);
      bannerContainer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Forced, so opening the tour also records the help guide banner as dismissed.
          hideBanner(true);

          Activity activity = getActivity();
          activity.startActivity(HelpTourActivity.Builder.create(activity)
              .setEnterAnim(R.anim.slide_in_from_bottom)
              .setExitAnim(R.anim.slide_out_to_bottom)
              .build());
        }
      });
      bannerContainer.setClickable(true);
      bannerContainer.setEnabled(true);
      bannerDismissButton.setVisibility(View.VISIBLE);

      AnimationEndListener callback = new AnimationEndListener() {

        @Override
        public void onAnimationEnd(Animation a) {
          BannerUtil.markHasSeen(getActivity(), BannerState.HELP_GUIDE.name());
        }
      };

      if (BannerUtil.hasSeen(getActivity(), BannerState.HELP_GUIDE.name())) {
        ViewAnimations.fadeIn(bannerContainer, 200, false, callback);
      } else {
        ViewAnimations.slideUpFrom(bannerContainer, 200, true, callback, 2.f);
      }
    }
  }

  private void hideBanner(boolean force) {
    // Pending banner updates are cancelled first, so a queued pass cannot bring the banner
    // straight back after it is hidden.
    handler.removeCallbacksAndMessages(null);

    ViewAnimations.fadeOut(bannerContainer, 200, true, false, null);

    // The tag is not cleared on hide, so it still names the last banner shown. A non-forced hide
    // records nothing.
    BannerState bannerState = (BannerState) bannerContainer.getTag();
    if (force && bannerState == BannerState.SNAP && pickupLocation != null) {
      BannerUtil.markDismissed(getActivity(), pickupLocation.getType().name());
    } else if (force && bannerState == BannerState.PREBOOK && nextTrip != null) {
      BannerUtil.markDismissed(getActivity(), getPrebookKey(nextTrip));
    } else if (force && bannerState == BannerState.HELP_GUIDE) {
      BannerUtil.markDismissed(getActivity(), BannerState.HELP_GUIDE.name());
    }
  }

  private void refreshState() {
    // updateErrorState runs first and in turn calls updateServiceTypeVisibility and
    // updatePickupButton. The selector's updateSelection runs only when updateVisibility returns
    // true.
    updateErrorState();
    updateBannerVisibility();
    if (this.serviceTypeSelector.updateVisibility()) {
      serviceTypeSelector.updateSelection();
    }
  }

  private void updateBannerVisibility() {

    if (getActivity() == null) {
      return;
    }

    // The pickup is treated as stale only when the address is unusable and the reverse geocode
    // result is also stale.
    boolean isStale = !stateData.isPickupAddressUsable() && ReverseGeocodePickupAddressTask.isPickupStale();
    // The panel shows in state 2 with a fresh pickup, in state 4, or whenever payment is blocked.
    // For example, state 2 with a stale pickup hides it unless payment is blocked.
    boolean showBanner =
        (stateMachine.isInState(new int[]{2}) && !isStale)
            || stateMachine.isInState(new int[]{4})
            || featureFlags.isPaymentBlocked();
    if (showBanner) {
      showBanner();
    } else {
      hideBannerAnimated();
    }
  }

  private boolean canShowBanner() {
    // The panel and banner show only while the map is still, no blocking UI is up, and the
    // fragment is resumed.
    return !isMapMoving && !isBlockingUiShown && isResumed();
  }

  private void showBanner() {
    if (canShowBanner()) {
      // Fades in the whole fragment view, then queues the delayed banner pass rather than showing
      // a banner immediately.
      ViewAnimations.fadeIn(getView(), 200, false, null);
      scheduleBannerUpdate();
    }
  }

  private void hideBannerAnimated() {
    ViewAnimations.fadeOut(getView(), 200, true, false, null);
    hideBanner(false);
  }

  private void updateServiceTypeVisibility() {
    if (getActivity() == null) {
      return;
    }

    // The failed search container shows, and service types hide, when payment is blocked. It also
    // shows in state 4 when the home screen service type flag is off and no service type is
    // selectable. Every other case slides it away.
    if ((stateMachine.isInState(new int[]{4})
        && !featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_SERVICE_TYPE_ON_HOME_SCREEN)
        && !AppUtils.isServiceTypeSelectable(app))
        || featureFlags.isPaymentBlocked()) {
      ViewAnimations.slideUp(failedSearchContainer, 300, false, null);
      serviceTypesLayout.setVisibility(View.GONE);
    } else {
      ViewAnimations.slideDown(failedSearchContainer, 150, true, false, null);
      serviceTypesLayout.setVisibility(View.VISIBLE);
    }
  }

  private void updateErrorState() {
    if (getActivity() == null) {
      return;
    }

    boolean isConnected = BridgeClient.isNetworkAvailable(app);
    updateServiceTypeVisibility();

    // A payment block overrides the per-state texts entirely, and the per-state switch is skipped.
    if (featureFlags.isPaymentBlocked()) {
      errorMessage.setText(R.string.blocking_ui_home_error_message);
      tryAgainButton.setText(R.string.blocking_ui_home_button_label);
    } else {

      switch (stateData.getState()) {
        case 2: {
          // In state 2 a stale pickup hides the service types, overriding the VISIBLE just set by
          // updateServiceTypeVisibility.
          boolean isStale = !stateData.isPickupAddressUsable() && ReverseGeocodePickupAddressTask.isPickupStale();
          updatePickupButton();
          serviceTypesLayout.setVisibility(isStale ? View.GONE : View.VISIBLE);
          break;
        }

        case 4: {

          // In state 4 the message and button label depend on network availability: "no drivers"
          // when online, "no internet" when offline.
          if (isConnected) {
            errorMessage.setText(R.string.sorry_no_drivers_currently_available);
            tryAgainButton.setText(R.string.try_again);
          } else {
            errorMessage.setText(R.string.android_no_internet_connection);
            tryAgainButton.setText(R.string.home_network_down_text);
          }
          updatePickupButton();
          break;
        }

        case 1:
        default:
          // State 1, and any state not listed, hides the service types.
          serviceTypesLayout.setVisibility(View.GONE);
          break;
      }
    }
  }

  private void updatePickupButton() {

    // The default is the yellow "set pickup" style. Background, text color and label are all set
    // on every call, so switching back restores the yellow look.
    int buttonTextId = R.string.set_pickup;

    // A white "try again" button replaces the yellow "set pickup" one when no drivers of the
    // selected service type are near.
    if (isServiceTypeEnabled() && !AppUtils.isServiceTypeSelectable(app)) {
      buttonTextId = R.string.try_again;
      pickMeUpButton.setBackgroundResource(R.drawable.button_white_full_width);
      pickMeUpButton.setTextColor(getResources().getColorStateList(
          R.color.button_white_text_color_blue));
    } else {
      pickMeUpButton.setBackgroundResource(R.drawable.button_yellow_full_width);
      pickMeUpButton.setTextColor(getResources().getColorStateList(
          R.color.button_yellow_text_color));
    }

    pickMeUpButton.setText(buttonTextId);
  }

  /**
   * True only when the flag is on and no drivers of the selected service type are near.
   */
  private boolean isServiceTypeEnabled() {
    // For example, with the flag on, a selected type with 0 drivers gives true and one with 3
    // drivers gives false.
    return featureFlags.isEnabled(FeaturesFlagsManager.FlagId.ENABLE_SERVICE_TYPE_ON_HOME_SCREEN)
        && cache.countDriversOfType(cache.getSelectedVehicleType()) == 0;
  }

  private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshState();
    }
  };

  private BroadcastReceiver pickupAddressReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing extra yields -1. Only the result of the most recent geocode task refreshes the
      // panel, so replies from superseded tasks are ignored.
      int taskId =
          intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_task_id_key", -1);

      if (taskId == ReverseGeocodePickupAddressTask.getRecentTaskId()) {
        refreshState();
      }
    }
  };

  private BroadcastReceiver forceAddressRefreshReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshState();
    }
  };

  private BroadcastReceiver customerReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshState();
    }
  };
}
