/*
 * Shows the booking panel while a hail is being allocated or an urgent prebook is blocking the UI.
 * The panel has a service-type title with a progress bar, a collapsible area of rotating header
 * and body texts, an auto-scrolling pager that summarises the order, and a sliding alert header.
 * onCreateView picks prebook mode from the app's credits, finds the views and calls setupViews,
 * which resolves the order, styles the title, builds the pages and builds the text and alert
 * cyclers. onStart registers four local broadcast receivers and onStop unregisters them. The
 * receivers and the cancel dialog switch the shared ObservableFlag off (unlocking navigation) or
 * back on, and refresh the prebook state.
 */
package com.renmelia.consumer.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.control.a.ObservableFlag;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.entities.AllocationScreenConfig;
import com.renmelia.consumer.entities.BookingDetails;
import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.ServiceTypeSpec;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.requests.CancelTripTask;
import com.renmelia.consumer.trips.Trip;
import com.renmelia.consumer.trips.views.PickupDestinationView;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.AllocateColorMapper;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.CardUtils;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.widgets.ActionProgressBar;
import com.renmelia.consumer.widgets.AutoViewPager;
import com.renmelia.consumer.widgets.SeatsLayout;
import com.renmelia.consumer.widgets.SlidingLayout;
import com.renmelia.consumer.widgets.TextCycleHandler;
import com.renmelia.consumer.widgets.TimedMessageHandler;
import com.renmelia.consumer.widgets.ToggleLayout;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.async.task.BackgroundTask;
import com.renmelia.ui.PageIndicator;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Uses state ids 64 and 128 from the base class's stateMachine throughout. Being in either state,
 * or having credits, keeps the blocking UI; otherwise navigation is unlocked.
 */
public final class Home2TopBookingSwipeyFragment extends HomeBaseFragment {

    private static final String TAG = Home2TopBookingSwipeyFragment.class.getSimpleName();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView, so prebook mode
     * and its order survive recreation.
     */
    private static final String SAVE_KEY_IS_STARTED_FOR_PREBOOK = "SAVE_KEY_IS_STARTED_FOR_PREBOOK";
    private static final String SAVE_KEY_PREBOOK_ORDER_DETAILS = "SAVE_KEY_PREBOOK_ORDER_DETAILS";

    /**
     * Two seconds, so the pager advances one page every 2000 ms while auto-scrolling.
     */
    private static final long AUTOSCROLL_TIME_MS = TimeUnit.SECONDS.toMillis(2L);

    /**
     * Page type ids that PagesAdapter puts in its page list in this order: payment, addresses,
     * seats. createPageView and createHolder switch on these values.
     */
    private static final int PAGE_TYPE_PAYMENT = 1;
    private static final int PAGE_TYPE_ADDRESSES = 2;
    private static final int PAGE_TYPE_SEATS = 3;

    // Header/Alert
    private SlidingLayout slidingLayout;
    private TextView alertTitle;
    private TextView alertBody;
    private TextView alertClose;

    // Title/Progress
    private ImageView serviceTypeIcon;
    private TextView requestingLabel;
    private ActionProgressBar progressBar;

    // Panel
    private ToggleLayout toggleLayout;
    private TextSwitcher headerSwitcher;
    private TextSwitcher bodySwitcher;
    private AutoViewPager viewPager;
    private PageIndicator pageIndicator;
    private View cancelButton;
    /**
     * Set on the first opening of the toggle panel, so that listener starts auto-scroll only once.
     * onStart restarts it separately whenever the panel is not collapsed.
     */
    private boolean hasStartedAutoScroll;

    // Cyclers
    private TextCycleHandler textCycler;
    /**
     * Built in setupCycles together with textCycler. It shows and hides the alert header through
     * the callbacks passed to its builder.
     */
    private TimedMessageHandler messageHandler;

    /**
     * A fresh action per fragment instance. It is handed to CancelTripTask and used as the filter
     * for urgentErrorReceiver, so only this instance receives the results of its own cancel.
     */
    private final String broadcastAction = UniqueIdGenerator.generateId();
    private boolean isStartedForPrebook;
    /**
     * The prebook order last seen. getPrebookOrder keeps it unless the manager reports the same
     * job.
     */
    private OrderDetails prebookOrder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a fresh start, prebook mode means the app has credits. isStartedForPrebook must be
        // set before getPrebookOrder runs, because that method returns null when the flag is
        // false.
        if (savedInstanceState == null) {
            isStartedForPrebook = AppUtils.hasCredits(app);
            prebookOrder = getPrebookOrder();
        } else {
            isStartedForPrebook = savedInstanceState.getBoolean(SAVE_KEY_IS_STARTED_FOR_PREBOOK);
            prebookOrder = savedInstanceState.getParcelable(SAVE_KEY_PREBOOK_ORDER_DETAILS);
            // The saved bundle holds null when no order was known at save time, so the order is
            // looked up again from the prebook manager.
            if (prebookOrder  == null) {
                prebookOrder = getPrebookOrder();
            }
        }

        View view = inflater.inflate(R.layout.home2_top_booking_swipey_fragment_layout, container, false);

        slidingLayout = findView(view, R.id.root_layout);

        toggleLayout = findView(view, R.id.toggle_container);
        headerSwitcher = findView(view, R.id.textswitcher_header);
        cancelButton = findView(view, R.id.button_cancel);
        bodySwitcher = findView(view, R.id.textswitcher_body);
        viewPager = findView(view, R.id.viewpager);
        pageIndicator = findView(view, R.id.page_indicator);

        progressBar = findView(view, R.id.progress_bar);
        // Enabled from the start so the bar animates while the request is pending.
        progressBar.setEnabled(true);

        alertTitle = findView(view, R.id.alert_title);
        alertBody = findView(view, R.id.alert_body);
        alertClose = findView(view, R.id.alert_close);

        // find the title views
        serviceTypeIcon = findView(view, R.id.service_type_icon);
        requestingLabel = findView(view, R.id.requesting_label);

        // The cancel button is null-checked and may be absent from the layout; the alert views
        // below are used without a check.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Every label is chosen when the button is clicked, from prebook mode: prebook
                    // wording versus hail-request wording.
                    String title = getString(isStartedForPrebook ? R.string.cancel_prebook_q : R.string.cancel_request_q);
                    String body = getString(isStartedForPrebook ? R.string.allocation_cancel_prebook_popup_body : R.string.if_you_keep_this_request);
                    String negButton = getString(isStartedForPrebook ? R.string.cancel : R.string.cancel_hail);
                    String posButton = getString(isStartedForPrebook ? R.string.keep_trying : R.string.keep_going);

                    // The tag "DIALOG_TAG_CANCEL" is the one cancelRequest and unlockNavigation
                    // use to dismiss this dialog if it is still showing.
                    DialogUtils.showDialog(
                            getChildFragmentManager(),
                            GenericDialogFragment.newInstance(title, body, negButton, posButton, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // isStartedForPrebook is read when the dialog's listener
                                    // fires, so it decides between cancelling the prebook trip and
                                    // cancelling the hail request.
                                    if (isStartedForPrebook) {
                                        cancelPrebook();
                                    } else {
                                        cancelRequest();
                                    }
                                }
                            }, null, null),
                            "DIALOG_TAG_CANCEL"
                    );
                }
            });
        }

        alertClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideAlert();
            }
        });

        toggleLayout.setListener(new ToggleLayout.OnToggleListener() {

            @Override
            public void onOpening() {
                // Auto-scroll begins the first time the panel opens. Later openings leave the
                // pager as the user or onStart left it.
                if (!hasStartedAutoScroll) {
                    hasStartedAutoScroll = true;
                    viewPager.startAutoScroll(AUTOSCROLL_TIME_MS);
                }
                // An open panel gets no rounded corners on the bar; a closed one gets only the
                // last two corner flags set.
                progressBar.setCorners(false, false, false, false);
            }

            @Override
            public void onClosed() {
                progressBar.setCorners(false, false, true, true);
            }
        });

        // Must run after every view above is found. It creates textCycler and messageHandler,
        // which onViewCreated starts next.
        setupViews();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVE_KEY_IS_STARTED_FOR_PREBOOK, isStartedForPrebook);
        outState.putParcelable(SAVE_KEY_PREBOOK_ORDER_DETAILS, prebookOrder);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Outside states 64 and 128 with no credits, nothing is blocking, so navigation is
        // unlocked at once.
        boolean hasCredits = AppUtils.hasCredits(app);
        if (!stateMachine.isInState(new int[]{64, 128})
                && !hasCredits) {
            unlockNavigation();
        } else {
            if (!stateMachine.isInState(new int[]{64, 128})
                    && !AppUtils.hasCredits(app)) {
                unlockNavigation();
            }
            // The first-panic-prebook popup appears only with credits and no saved state, so
            // recreating the fragment does not show it again.
            if (hasCredits && savedInstanceState == null) {
                // popup for first panic prebook
                DialogUtils.showDialog(
                        getChildFragmentManager(),
                        GenericDialogFragment.newInstance(
                                R.string.panic_prebook_alloc_screen_popup_title,
                                R.string.panic_prebook_alloc_screen_popup_body,
                                R.string.ok,
                                null
                        )
                );
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs after onCreateView, so setupViews has already built both handlers by
        // this point.
        textCycler.restart();
        messageHandler.scheduleAll();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Repeats the unlock check on every start. While the screen stays blocking, the shared
        // flag is enabled here and disabled again in onStop.
        boolean hasCredits = AppUtils.hasCredits(app);
        if (!stateMachine.isInState(new int[]{64, 128})
                && !hasCredits) {
            unlockNavigation();
        } else {
            ObservableFlag.getInstance().setEnabled(true);
            // In prebook mode this starts the app's prebook watcher and re-checks whether the
            // prebook still needs the blocking UI. It then records that this job's blocking UI has
            // been seen.
            if (isStartedForPrebook) {
                app.startPreBooksWatcher();
                refreshPrebookState();
                OrderDetails prebookOrder = getPrebookOrder();
                if (prebookOrder != null) {
                    store.setSeenUrgentPrebookBlockingUi(prebookOrder.getJobId(), true);
                }
            }
        }

        // Each receiver registered here is unregistered in onStop, so broadcasts are handled only
        // between start and stop.
        broadcastManager.registerReceiver(stateChangeReceiver, new IntentFilter("com.renmelia.consumer.broadcast.state_change"));
        broadcastManager.registerReceiver(urgentErrorReceiver, new IntentFilter(broadcastAction));
        broadcastManager.registerReceiver(prebookChangeReceiver, new IntentFilter("com.renmelia.consumer.broadcast.db_prebook_trips_change"));
        broadcastManager.registerReceiver(cancelOrderReceiver, new IntentFilter("com.renmelia.consumer.broadcast.cancel_order"));

        // Auto-scroll resumes only when the panel is expanded; onStop stopped it.
        if (!toggleLayout.isCollapsed()) {
            viewPager.startAutoScroll(AUTOSCROLL_TIME_MS);
        }
        // Resumes text rotation that onStop paused with cancelPending.
        textCycler.scheduleNext();
    }

    @Override
    public void onStop() {
        super.onStop();

        broadcastManager.unregisterReceiver(stateChangeReceiver);
        broadcastManager.unregisterReceiver(urgentErrorReceiver);
        broadcastManager.unregisterReceiver(prebookChangeReceiver);
        broadcastManager.unregisterReceiver(cancelOrderReceiver);

        // Leaving the screen clears the shared flag; onStart sets it again if the UI still has to
        // block.
        ObservableFlag.getInstance().setEnabled(false);
        viewPager.stopAutoScroll();
        textCycler.cancelPending();
    }

    @Override
    public void onDestroyView() {
        // The handlers are stopped before the views are torn down, so no pending rotation or alert
        // touches a destroyed view.
        textCycler.reset();
        messageHandler.cancelAll();
        super.onDestroyView();
    }

    @Nullable
    private OrderDetails getPrebookOrder() {
        // Outside prebook mode there is no prebook order, even when the manager has one.
        if (!isStartedForPrebook) return null;

        // Adopts the manager's current order when none is cached, or when its job id matches the
        // cached one ignoring case. Example: cached job "A" with manager job "B" keeps "A"; cached
        // "A" with manager "a" takes the manager's newer copy.
        final OrderDetails order = preBookManager.getCurrentDetails();
        if (order != null && (prebookOrder == null
                || prebookOrder.getJobId().equalsIgnoreCase(order.getJobId()))) {
            prebookOrder = order;
        }

        return prebookOrder;
    }

    @Nullable
    private OrderDetails getBookingOrder() {
        if (isStartedForPrebook) return getPrebookOrder();

        // For a hail request, the order comes from stateData. Without one, an order is rebuilt
        // from the last booking saved in app state.
        OrderDetails bookingOrder = stateData.getOrderDetails();

        // Tries to load last booking
        if (bookingOrder == null) {
            BookingDetails bookingDetails = BookingDetails.createFromState(app);
            bookingOrder = OrderDetails.fromBookingDetails(app, bookingDetails);
        }

        return bookingOrder;
    }

    /**
     * Chooses one of three text setups. Prebook mode gets fixed hailing texts. With no configured
     * messages, fixed "won't be long" texts are used. Otherwise, messages and alerts come from the
     * allocation screen config.
     */
    private void setupCycles() {
        TextCycleHandler.TextCycleBuilder cycleBuilder = new TextCycleHandler.TextCycleBuilder(this, Looper.getMainLooper(), store);
        // The config comes from the cached nearest-drivers response and is null when the response
        // or its payload is missing.
        AllocationScreenConfig config = cache.getNearestDriversResponse() != null && cache.getNearestDriversResponse().getPayload() != null
                ? cache.getNearestDriversResponse().getPayload().getAllocationScreenConfig() : null;
        TimedMessageHandler.TimedMessageBuilder messageBuilder = new TimedMessageHandler.TimedMessageBuilder(this, Looper.getMainLooper(), new TimedMessageHandler.MessageCallback() {
            @Override
            public void onShow(String title, String body) {
                showAlert(title, body);
            }

            @Override
            public void onHide() {
                hideAlert();
            }
        });

        final boolean useCarStrings = featureFlags.isEnabled(FeaturesFlagsManager.FlagId.USE_CAR_STRINGS);

        // The prebook branch and the no-config branch add no alerts, so messageBuilder is built
        // empty there. The second addText argument is given 0 for the header and Integer.MAX_VALUE
        // for the body.
        if (isStartedForPrebook) {
            cycleBuilder
                    .addSwitcher(headerSwitcher)
                    .addText(getString(R.string.hailing),
                            0,
                            getResources().getColor(R.color.hailo_yellow_a),
                            getResources().getDimensionPixelSize(R.dimen.allocation_hailing_text_size_header));

            cycleBuilder
                    .addSwitcher(bodySwitcher)
                    .addText(getString(useCarStrings ? R.string.panic_prebook_alloc_screen_info_car : R.string.panic_prebook_alloc_screen_info_taxi),
                            Integer.MAX_VALUE,
                            getResources().getColor(R.color.hailo_grey_d),
                            getResources().getDimensionPixelSize(R.dimen.allocation_hailing_text_size_body));
        } else if (config == null || config.getMessages() == null || config.getMessages().isEmpty()) {
            // no cycle config
            cycleBuilder
                    .addSwitcher(headerSwitcher)
                    .addText(getString(R.string.wont_be_long_now),
                            0,
                            getResources().getColor(R.color.hailo_yellow_a),
                            getResources().getDimensionPixelSize(R.dimen.allocation_hailing_text_size_header));

            cycleBuilder
                    .addSwitcher(bodySwitcher)
                    .addText(getString(R.string.finding_your_closest_driver),
                            Integer.MAX_VALUE,
                            getResources().getColor(R.color.hailo_grey_d),
                            getResources().getDimensionPixelSize(R.dimen.allocation_hailing_text_size_body));
        } else {
            final TextCycleHandler.SwitcherEntryBuilder headerSwitcherBuilder = cycleBuilder.addSwitcher(headerSwitcher);
            final TextCycleHandler.SwitcherEntryBuilder bodySwitcherBuilder = cycleBuilder.addSwitcher(bodySwitcher);

            // Each message may add a header text, a body text, both or neither. The header uses
            // the message's getTimeDisplayedInterval, and every body text gets 0.
            for (AllocationScreenConfig.Message msg : config.getMessages()) {
                if (msg.getTitle() != null) {
                    int textColor = Color.WHITE;
                    try {
                        // The config colour has no '#', so one is prepended: "FFCC00" becomes
                        // "#FFCC00". Any parse failure, including a null value, leaves the text
                        // white.
                        textColor = Color.parseColor("#" + msg.getTitle().getTextColor());
                    } catch (Throwable ignored) {
                    }
                    headerSwitcherBuilder.addText(msg.getTitle().getText(), msg.getTimeDisplayedInterval(), textColor, getResources().getDimensionPixelSize(R.dimen.allocation_hailing_text_size_header));
                }
                if (msg.getBody() != null) {
                    int textColor = Color.WHITE;
                    try {
                        textColor = Color.parseColor("#" + msg.getBody().getTextColor());
                    } catch (Throwable ignored) {
                    }
                    bodySwitcherBuilder.addText(msg.getBody().getText(), 0, textColor, getResources().getDimensionPixelSize(R.dimen.allocation_hailing_text_size_body));
                }
            }

            // Every alert is queued with its display-after and displayed intervals. messageHandler
            // shows it through showAlert and hides it through hideAlert.
            for (AllocationScreenConfig.Alert alt : config.getAlerts()) {
                messageBuilder.add(
                        alt.getTitle().getText(),
                        alt.getBody().getText(),
                        alt.getDisplayAfterInterval(),
                        alt.getTimeDisplayedInterval()
                );
            }
        }

        textCycler = cycleBuilder.build();
        messageHandler = messageBuilder.build();
    }

    private void showAlert(String title, String body) {
        alertTitle.setText(title);
        alertBody.setText(body);

        // Sliding to the last child brings the alert into view; hideAlert slides back to the
        // first.
        slidingLayout.slideToLast(true).execute();
    }

    private void hideAlert() {
        slidingLayout.slideToFirst(true).execute();
    }

    private void applyServiceTypeSpec(@NonNull ServiceTypeSpec spec) {
        int iconResId = spec.getCircleCarIconResId();
        // A negative resource id leaves the layout's default icon in place.
        if (iconResId > -1) {
            serviceTypeIcon.setImageDrawable(getResources().getDrawable(iconResId));
        }

        // The bar's colour is looked up from the same icon resource id. A result of 0 means no
        // mapping, and the bar keeps its current colour.
        int actionColor = AllocateColorMapper.getAllocateColor(getActivity(), spec.getCircleCarIconResId());
        if (actionColor != 0) {
            progressBar.setColor1(actionColor);
        }
    }

    private void setupPages(@Nullable OrderDetails order) {
        // Without an order there is nothing to summarise, so the pager and its indicator are
        // hidden rather than left empty.
        if (order == null) {
            viewPager.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);
        } else {
            PagesAdapter pagesAdapter = new PagesAdapter(getActivity(), order);
            viewPager.setAdapter(pagesAdapter);
            pageIndicator.setViewPager(viewPager, pagesAdapter.getCount());
            viewPager.setVisibility(View.VISIBLE);
            pageIndicator.setVisibility(View.VISIBLE);

            // Any touch on the pager or the indicator stops auto-scroll for good until onStart
            // restarts it. Returning false lets the pager still handle the swipe.
            View.OnTouchListener touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    viewPager.stopAutoScroll();
                    return false;
                }
            };

            viewPager.setOnTouchListener(touchListener);
            pageIndicator.setOnTouchListener(touchListener);
        }
    }

    @NonNull
    private static String getServiceTypeName(@Nullable OrderDetails order) {
        // A null order or an empty service type falls back to "regular".
        String serviceTypeName = order != null ? order.getRequestedServiceType() : null;
        if (TextUtils.isEmpty(serviceTypeName)) {
            serviceTypeName = "regular";
        }
        return serviceTypeName;
    }

    private static ServiceTypeSpec findServiceTypeSpec(@NonNull String serviceTypeName, @NonNull CityConfig cityConfig) {
        // An unknown service type name uses the city's "regular" spec instead.
        ServiceTypeSpec spec = cityConfig.getServiceTypes().get(serviceTypeName);
        if (spec == null) {
            spec = cityConfig.getServiceTypes().get("regular");
        }
        return spec;
    }

    private void setupViews() {
        // The order decides the service type, so it is resolved first. The pages and cyclers are
        // built after the title styling.
        OrderDetails order = getBookingOrder();

        String serviceTypeName = getServiceTypeName(order);
        CityConfig cityConfig = getCityConfig();

        ServiceTypeSpec serviceTypeSpec = findServiceTypeSpec(serviceTypeName, cityConfig);
        applyServiceTypeSpec(serviceTypeSpec);

        setupPages(order);
        setupCycles();
    }

    private void cancelRequest() {
        // Closes the confirmation dialog, shows the cancelled look, clears the shared flag and
        // reports the cancel_booking id through reportClick.
        DialogUtils.dismissDialog(getChildFragmentManager(), "DIALOG_TAG_CANCEL");
        showCancelledState();
        ObservableFlag.getInstance().setEnabled(false);
        reportClick(R.id.cancel_booking);
    }

    /**
     * Unlocks navigation by clearing the shared flag and reporting ui_navigation_flow_unlocked. It
     * also dismisses any open cancel dialog, since there is nothing left to cancel.
     */
    private void unlockNavigation() {
        DialogUtils.dismissDialog(getChildFragmentManager(), "DIALOG_TAG_CANCEL");
        ObservableFlag.getInstance().setEnabled(false);
        reportClick(R.id.ui_navigation_flow_unlocked);
    }

    @SuppressLint("StringFormatMatches")
    private void showCancelledState() {
        // Callers include broadcast receivers and dialog callbacks, so the fragment may no longer
        // be attached.
        if (!isAdded()) return;

        // The format argument is left blank and the result is trimmed, so no stray spaces remain
        // around the missing service type.
        String cancelMsg = getString(isStartedForPrebook ? R.string.allocation_cancel_service_type : R.string.allocation_cancel_service_type, "").trim();
        requestingLabel.setText(cancelMsg);

        headerSwitcher.setVisibility(View.GONE);
        bodySwitcher.setVisibility(View.GONE);
        // Collapsing the panel hides the pager and switchers' container, leaving only the
        // cancelled title.
        toggleLayout.collapse();
    }

    /**
     * Undoes the switcher hiding from showCancelledState. It does not expand the collapsed panel
     * again.
     */
    private void showRequesting() {
        if (!isAdded()) return;

        requestingLabel.setText(R.string.allocation_requesting);
        headerSwitcher.setVisibility(View.VISIBLE);
        bodySwitcher.setVisibility(View.VISIBLE);
    }

    private void cancelPrebook() {
        // Does nothing without a current prebook trip. The cancel task is given broadcastAction,
        // which is the action urgentErrorReceiver listens for.
        Trip trip = preBookManager.getCurrentTrip();
        if (trip != null) {
            MixpanelTracker.track(app, "PB Cancel Pressed", null);
            MixpanelTracker.track(app, "PB Cancel Confirm", null);
            new CancelTripTask(app, broadcastAction, trip).execute();
            showCancelledState();
        }
    }

    private void refreshPrebookState() {
        // With no credits, or no current prebook order, the blocking UI is dismissed straight
        // away.
        final OrderDetails order = AppUtils.hasCredits(app) ? preBookManager.getCurrentDetails() : null;
        if (order == null) {
            FileLogger.logInfo(TAG, "dismissing Urgent Prebook Blocking UI");
            ObservableFlag.getInstance().setEnabled(false);
            reportClick(R.id.update_home_views);
        } else {
            new BackgroundTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    // The trip is loaded off the main thread. The UI stays blocked only when the
                    // stored trip exists and is charged; a missing or uncharged trip clears the
                    // prebook manager and unblocks.
                    final Trip trip = app.getTripStore().loadTrip(order.getJobId());
                    return trip == null || !trip.isCharged();
                }

                @Override
                protected void onPostExecute(Boolean updatePrebooksFromDB) {
                    if (updatePrebooksFromDB) {
                        FileLogger.logInfo(TAG, "dismissing Urgent Prebook Blocking UI for jobId = " + order.getJobId());
                        ObservableFlag.getInstance().setEnabled(false);
                        preBookManager.clear();
                        reportClick(R.id.update_home_views);
                    }
                }
            }.execute();
        }
    }

    private final BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any intent whose action is not the state-change action it was registered
            // for.
            if (!"com.renmelia.consumer.broadcast.state_change".equals(intent.getAction())) return;
            if (!isAdded()) return;

            boolean hasCredits = AppUtils.hasCredits(app);
            // In state 64 or 128, or with credits, the rotating texts stay visible. Otherwise the
            // texts are hidden, and navigation is unlocked only if the flag is still enabled, so
            // repeated broadcasts do not report the unlock again.
            if (stateMachine.isInState(new int[]{64, 128}) || hasCredits) {
                headerSwitcher.setVisibility(View.VISIBLE);
                bodySwitcher.setVisibility(View.VISIBLE);
            } else {
                if (ObservableFlag.getInstance().getEnabled()) {
                    unlockNavigation();
                }
                headerSwitcher.setVisibility(View.GONE);
                bodySwitcher.setVisibility(View.GONE);
            }
        }
    };

    private final BroadcastReceiver urgentErrorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) return;

            // A missing extra reads as -1. Only 0 is treated as a successful cancel, which clears
            // the prebook manager and dismisses the blocking UI.
            int error = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
            if (error == 0) {
                final Trip trip = preBookManager.getCurrentTrip();
                FileLogger.logInfo(TAG, "dismissing Urgent Prebook Blocking UI for jobId = " + (trip != null ? trip.getReference() : "?"));
                ObservableFlag.getInstance().setEnabled(false);
                preBookManager.clear();
                reportClick(R.id.update_home_views);
            } else {
                ((BaseActivity) getActivity()).showErrorDialog(error);
            }
        }
    };

    private final BroadcastReceiver cancelOrderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A cancelled order while in state 64 or 128 means a request is still active, so the
            // flag is enabled again and the requesting texts return.
            if (stateMachine.isInState(new int[]{64, 128})) {
                ObservableFlag.getInstance().setEnabled(true);
                showRequesting();
            }
        }
    };

    private final BroadcastReceiver prebookChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any change to the stored prebook trips re-runs the check that decides whether the
            // blocking UI stays.
            refreshPrebookState();
        }
    };

    /**
     * Serves a fixed list of three summary pages for one order. Each page is a view with a
     * PageHolder in its tag.
     */
    private static final class PagesAdapter extends PagerAdapter {

        private final HailoApplication application;
        private final List<Integer> pageIds;
        /**
         * Holds the views currently attached, keyed by position. destroyItem removes the entry, so
         * a page that scrolls out is inflated again when it returns.
         */
        private final SparseArray<View> cachedViews;
        private final LayoutInflater inflater;
        private final OrderDetails details;

        private PagesAdapter(Context context, @NonNull OrderDetails details) {
            application = HailoApplication.from(context);
            this.details = details;
            pageIds = new ArrayList<Integer>();
            pageIds.add(PAGE_TYPE_PAYMENT);
            pageIds.add(PAGE_TYPE_ADDRESSES);
            pageIds.add(PAGE_TYPE_SEATS);
            cachedViews = new SparseArray<View>(pageIds.size());

            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return pageIds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its view, so identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            int page = pageIds.get(position);

            View page_view = cachedViews.get(position);
            PageHolder pageHolder;
            // A new view is inflated and its holder stored in the view's tag. An existing view
            // reuses the holder from its tag.
            if (page_view == null) {
                page_view = createPageView(page, container);
                pageHolder = createHolder(page, page_view);
                page_view.setTag(pageHolder);
            } else {
                pageHolder = (PageHolder) page_view.getTag();
            }

            // The holder is bound on every instantiation, so the page shows the order's current
            // values.
            pageHolder.bind();

            container.addView(page_view, 0);
            cachedViews.put(position, page_view);

            return page_view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            cachedViews.remove(position);
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * Only the three page types are handled; any other value yields no layout and no holder.
         */
        private View createPageView(int pageType, ViewGroup container) {
            View layout = null;
            switch (pageType) {
                case Home2TopBookingSwipeyFragment.PAGE_TYPE_PAYMENT:
                    layout = inflater.inflate(R.layout.allocation_page_payment, container, false);
                    break;
                case Home2TopBookingSwipeyFragment.PAGE_TYPE_ADDRESSES:
                    layout = inflater.inflate(R.layout.allocation_page_addresses, container, false);
                    break;
                case Home2TopBookingSwipeyFragment.PAGE_TYPE_SEATS:
                    layout = inflater.inflate(R.layout.allocation_page_options, container, false);
                    break;
            }
            return layout;
        }

        private PageHolder createHolder(int pageType, View page) {
            PageHolder holder = null;
            switch (pageType) {
                case Home2TopBookingSwipeyFragment.PAGE_TYPE_PAYMENT:
                    holder = new PaymentHolder(page, application, details);
                    break;
                case Home2TopBookingSwipeyFragment.PAGE_TYPE_ADDRESSES:
                    holder = new AddressesHolder(page, application, details);
                    break;
                case Home2TopBookingSwipeyFragment.PAGE_TYPE_SEATS:
                    holder = new SeatsHolder(page, application, details);
                    break;
            }
            return holder;
        }
    }

    /**
     * Shared base for the pages. It holds the app, its preferences, the order and the city config
     * used to format it.
     */
    private abstract static class PageHolder {

        protected final HailoApplication application;
        protected final CustomerPreferences prefs;
        protected final OrderDetails details;
        protected final CityConfig cityConfig;

        protected PageHolder(@NonNull HailoApplication application, @NonNull OrderDetails details) {
            this.application = application;
            this.prefs = application.getSettings();
            this.details = details;
            // Uses the order's own city when it has one, otherwise the app's current city.
            this.cityConfig = details.getCity() != null ? details.getCity() : CityRegistry.getCurrent(application);
        }

        protected abstract void bind();
    }

    private static final class AddressesHolder extends PageHolder {

        final PickupDestinationView pickupDestinationView;

        private AddressesHolder(View view, @NonNull HailoApplication application, @NonNull OrderDetails details) {
            super(application, details);
            pickupDestinationView = ViewUtils.findViewIn(view, R.id.pickup_destination);
        }

        @Override
        protected void bind() {
            // Home and work addresses get that icon at 14dp; generic ones get the pickup icon at
            // 12dp. The pickup gets filled icons and the destination outline icons. Any
            // non-generic type other than HOME gets the work icon.
            HailoGeocodeAddress pickup = details.getPickupAddress();
            HailoGeocodeAddress destination = details.getDestinationAddress();

            // parse and set content
            pickupDestinationView.setPickupAddress(pickup, cityConfig);
            pickupDestinationView.setDestinationAddress(destination, cityConfig);

            AppUtils.AddressType pType = AppUtils.getAddressType(application, pickup);
            AppUtils.AddressType dType = AppUtils.getAddressType(application, destination);

            if (pType != AppUtils.AddressType.GENERIC) {
                int resId = (pType == AppUtils.AddressType.HOME ? R.drawable.icon_home_filled : R.drawable.icon_work_filled);
                pickupDestinationView.setPickupIconResource(resId);
                pickupDestinationView.setIconsSizeDp(14);
            } else {
                pickupDestinationView.setPickupIconResource(R.drawable.icon_pickup_full);
                pickupDestinationView.setIconsSizeDp(12);
            }

            // This branch calls setIconsSizeDp after the pickup branch did.
            if (dType != AppUtils.AddressType.GENERIC) {
                int resId = (dType == AppUtils.AddressType.HOME ? R.drawable.icon_home_ouline : R.drawable.icon_work_outline);
                pickupDestinationView.setDestinationIconResource(resId);
                pickupDestinationView.setIconsSizeDp(14);
            } else {
                pickupDestinationView.setDestinationIconResource(R.drawable.icon_pickup_ouline);
                pickupDestinationView.setIconsSizeDp(12);
            }

            pickupDestinationView.setPickupIconColor(pickupDestinationView.getContext().getResources().getColor(R.color.hailo_grey_b));
            pickupDestinationView.setArrowVisibility(View.GONE);
        }
    }

    private static final class PaymentHolder extends PageHolder {

        final TextView paymentText;
        final ImageView paymentImage;

        private PaymentHolder(View view, @NonNull HailoApplication application, @NonNull OrderDetails details) {
            super(application, details);
            paymentText = ViewUtils.findViewIn(view, R.id.text_payment);
            paymentImage = ViewUtils.findViewIn(view, R.id.image_payment);
        }

        @Override
        protected void bind() {
            // Card, card type, organisation and cost centre are read only for CARD payment; for
            // every other payment type they are passed as null.
            final StateData.PaymentType paymentType = details.getPaymentType();
            final Card card = paymentType == StateData.PaymentType.CARD
                    ? details.getCard(prefs.getAccountDetails()) : null;
            final String cardType = paymentType == StateData.PaymentType.CARD
                    ? details.getCardType() : null;

            final String orgName = paymentType == StateData.PaymentType.CARD
                    ? details.getOrganizationName() : null;

            final String costCenter = paymentType == StateData.PaymentType.CARD
                    ? details.getCostCentreName() : null;

            CardUtils.showPaymentMethod(paymentImage, paymentText, paymentType, card, cardType,
                    orgName, costCenter);
        }
    }

    private static final class SeatsHolder extends PageHolder {

        final SeatsLayout seatsLayout;
        final TextView optionsText;

        private SeatsHolder(View view, @NonNull HailoApplication application, @NonNull OrderDetails details) {
            super(application, details);
            seatsLayout = ViewUtils.findViewIn(view, R.id.view_seats);
            optionsText = ViewUtils.findViewIn(view, R.id.text_options);
        }

        @Override
        protected void bind() {
            // An accessible order shows the wheelchair label whatever the passenger count.
            // Otherwise a count of 0 shows "any" and any other count shows the seats label.
            seatsLayout.setSeats(details.getPassengersNumber(), details.isAccessible());

            if (details.isAccessible()) {
                optionsText.setText(R.string.seating_wheelchair);
            } else {
                optionsText.setText(details.getPassengersNumber() == 0 ? R.string.any : R.string.seats_uc);
            }
        }
    }
}
