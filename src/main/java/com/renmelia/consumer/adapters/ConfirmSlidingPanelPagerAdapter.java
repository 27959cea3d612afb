/*
 * Builds one pager page per service type key, showing that type's ETA, minimum fare and price
 * quote, and through a() a small label-and-icon view per key. Each page is inflated in
 * instantiateItem, gets a PageViewHolder stored as its view tag, and is filled once by updateEta
 * and bindMinimumFare. The public refresh, clear and bind methods later walk the pager's current
 * children, read each holder back from its tag and rewrite the same views, skipping children that
 * fail. Amounts from PricingManager and FareDetails are divided by the city config's scale before
 * formatting. Prebooking state, meaning the flag plus a set pickup time, switches the ETA display
 * and enables discounts.
 */
package com.renmelia.consumer.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.FeaturesFlagsManager.FlagId;
import com.renmelia.consumer.control.OrderStateMachine;
import com.renmelia.consumer.control.PricingManager;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.BookingDetails;
import com.renmelia.consumer.entities.Cache;
import com.renmelia.consumer.entities.FareDetails;
import com.renmelia.consumer.entities.ServiceTypeSpec;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.PriceFormatter;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.widgets.ViewPagerWrappingHeight;
import com.renmelia.ui.ShapeProgressBar;
import com.renmelia.utils.DateTimeUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A {@link PagerAdapter} for the confirm sliding panel.
 */
public class ConfirmSlidingPanelPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.c {

    /** view pager that holds the adapter */
    private final ViewPagerWrappingHeight pager;
    /** service type specs */
    private final Map<String, ServiceTypeSpec> serviceTypeSpecs;
    /** service type keys */
    private final List<String> serviceTypeKeys;
    /** how many items to show */
    private int count = 0;
    /** context */
    private final Context context;
    /** app singleton */
    private final HailoApplication app;
    /** city configuration */
    private final CityConfig currency;
    /** order state manager */
    private final OrderStateMachine stateManager;
    /** state data */
    private final StateData stateData;
    /** cache */
    private final Cache cache;
    /** features flags */
    private final FeaturesFlagsManager featureFlags;

    /** booking details */
    private final BookingDetails bookingDetails;

    /** pricing manager / fare info */
    private final PricingManager pricingManager;

    /**
     * Receives ETA taps from every page; it may stay null, in which case taps are ignored.
     */
    private OnEtaClickListener listener;

    /**
     * Construct the adapter
     * 
     * @param context calling context.
     * @param bookingDetails booking details.
     * @param activeServiceTypes service type specifications
     * @param serviceTypeKeys selected service type keys.
     * @param pager the view pager that holds this adapter.
     */
    public ConfirmSlidingPanelPagerAdapter(final Context context, final BookingDetails bookingDetails,
            final Map<String, ServiceTypeSpec> activeServiceTypes, final List<String> serviceTypeKeys,
            final ViewPagerWrappingHeight pager) {
        // The app singleton, current city config, state data, cache, flags and pricing manager are
        // fetched once here, so every page and later refresh reads the same instances. count is
        // taken from the key list's size now and never recomputed, so getCount keeps this value
        // even if the list changes later.
        this.context = context;
        this.app = (HailoApplication) context.getApplicationContext();
        this.currency = CityRegistry.getCurrentCity(app);
        this.stateManager = app.getStateManager();
        this.stateData = stateManager.getStateData();
        this.cache = app.getCache();
        this.featureFlags = app.getFeatureFlags();
        this.pricingManager = app.getPricingManager();
        this.count = serviceTypeKeys.size();
        this.bookingDetails = bookingDetails;
        this.serviceTypeSpecs = activeServiceTypes;
        this.serviceTypeKeys = serviceTypeKeys;
        this.pager = pager;
    }

    /**
     * May be set before or after pages exist, because each page's click handler reads this field
     * at click time rather than capturing its value.
     */
    public void setListener(OnEtaClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * Pages are the inflated views themselves, as returned by instantiateItem, so an identity
     * comparison is enough to match them.
     */
    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    /**
     * Casts the container to ViewGroup and delegates, so a container that is not a ViewGroup
     * throws ClassCastException.
     */
    @Override
    public Object instantiateItem(View pager, int position) {
        return instantiateItem((ViewGroup) pager, position);
    }

    /**
     * Inflates the label-and-icon view for the key at index, taking the label text and icon from
     * that key's spec.
     */
    @Override
    public View a(ViewGroup viewPager, int index) {
        // A null key list, a null key or a missing spec yields an empty label and icon resource 0
        // instead of failing; an index outside the list still throws.
        final String key = serviceTypeKeys == null ? null : serviceTypeKeys.get(index);
        final ServiceTypeSpec spec = serviceTypeSpecs == null || key == null ? null : serviceTypeSpecs.get(key);

        final String tabLabel = spec == null ? "" : context.getString(spec.getSelectorLabelResId());
        final int iconId = spec == null ? 0 : spec.getCircleCarIconResId();

        final View fragmentView = LayoutInflater.from(context).inflate(R.layout.tab_service_type_layout, viewPager,
                false);
        final TextView tabTextView = (TextView) fragmentView.findViewById(R.id.textview_service_type);
        final ImageView tabImageView = (ImageView) fragmentView.findViewById(R.id.imageview_service_type);

        tabTextView.setText(tabLabel);
        tabImageView.setImageResource(iconId);
        return fragmentView;
    }

    @Override
    public Object instantiateItem(ViewGroup containerView, int position) {
        // Inflated without attaching; the view is added explicitly at the end, once fully bound.
        final View fragmentView = LayoutInflater.from(context).inflate(R.layout.page_confirm_sliding_panel,
                containerView, false);

        final String key = serviceTypeKeys.get(position);
        final PageViewHolder holder = new PageViewHolder(fragmentView, key);
        // The holder is kept as the view's tag so refreshPrebookEtas, clearQuotes, bindQuotes and
        // refreshMinimumFares can find it by walking the pager's children.
        fragmentView.setTag(holder);

        // Position 2, for example, gives the tag "prebook_eta_2"; Locale.US keeps the digits ASCII
        // whatever the device locale.
        holder.etaPrebookText.setTag(String.format(Locale.US, "prebook_eta_%s", position));

        // The ETA is set first, then the minimum fare, which also hides the quote views and
        // progress bar until quotes are bound.
        updateEta(holder);
        bindMinimumFare(holder);

        // show the service type if it's the only one enabled
        if ((featureFlags.getServiceTypes() != null && featureFlags.getServiceTypes().size() == 1)
                || (serviceTypeKeys.size() < 2 && !featureFlags
                        .isEnabled(FeaturesFlagsManager.FlagId.ENABLE_SERVICE_TYPE_ON_HOME_SCREEN))) {
            // Reached when the flags list exactly one service type, or when there are fewer than
            // two keys and the home-screen service type flag is off; the label comes from this
            // page's spec.
            final ServiceTypeSpec spec = serviceTypeSpecs.get(key);
            holder.serviceText.setText(context.getString(spec.getSelectorLabelResId()));
            holder.serviceText.setVisibility(View.VISIBLE);
        }

        // Every page reports the same view id, R.id.text_eta_prebook, so the listener cannot tell
        // pages apart from the argument.
        holder.etaPrebookText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEtaClicked(R.id.text_eta_prebook);
                }
            }
        });

        // Inserting at index 0 means child order in the pager does not follow position; the
        // refresh loops rely only on tags, not on order.
        containerView.addView(fragmentView, 0);
        return fragmentView;
    }

    /**
     * Removes the page view returned by instantiateItem; the container must be a ViewPager for the
     * cast.
     */
    @Override
    public void destroyItem(View pager, int position, Object obj) {
        ((ViewPager) pager).removeView((View) obj);
    }

    /**
     * update the ETAs of all pages
     */
    public void refreshPrebookEtas() {
        // Walks only the children currently attached, so pages the pager has already destroyed are
        // not touched. A child with a null tag is skipped, and one whose tag is not a
        // PageViewHolder throws on the cast, which the catch swallows.
        for (int index = 0; index < pager.getChildCount(); index++) {
            try {
                final PageViewHolder holder = (PageViewHolder) pager.getChildAt(index).getTag();
                if (holder != null) {
                    updateEta(holder);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Update the ETA
     * 
     * @param holder the view pager page holder
     */
    private void updateEta(PageViewHolder holder) {
        // The flag is read through the app on every call, so a flag change shows up on the next
        // refresh.
        final boolean isPrebookEnabled = app.getFeatureFlags().isEnabled(FlagId.ENABLE_PREBOOKING);

        TextView etaView;

        // Exactly one of the two ETA views is visible: the prebook one when prebooking is enabled,
        // the plain one otherwise.
        if (isPrebookEnabled) {
            etaView = holder.etaPrebookText;
            holder.etaPrebookText.setVisibility(View.VISIBLE);
            holder.etaText.setVisibility(View.GONE);
        } else {
            etaView = holder.etaText;
            holder.etaText.setVisibility(View.VISIBLE);
            holder.etaPrebookText.setVisibility(View.GONE);
        }
        // A set pickup time only matters while prebooking is enabled; the formatted pickup day and
        // time then replace the ETA, with prebook and dropdown icons.
        if (isPrebookEnabled && bookingDetails.getPickupTime().isSet()) {
            // Pre-booking detail bar
            etaView.setText(DateTimeUtils.formatDayMonthAndTime(app, bookingDetails.getPickupTime().getTimeMillis()));
            etaView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_prebook, 0, R.drawable.ic_dropdown, 0);
        } else {
            // getEtaMinutes returns -1 when no average ETA applies, so that case falls into the
            // branches below for values of 0 or less.
            final int et = getEtaMinutes(holder);

            // When the HIDE_INITIAL_ETA flag's int value is 1, both views say pickup now and the
            // ETA is ignored.
            if (app.getFeatureFlags().getIntValue(FlagId.HIDE_INITIAL_ETA) == 1) {
                holder.etaText.setText(R.string.pickup_time_now);
                holder.etaPrebookText.setText(R.string.pickup_time_now);
            } else {
                // Both views get text although only one is visible, so switching visibility later
                // never shows stale text; for example, et 3 selects the plural form for 3 in each
                // format.
                if (et > 0) {
                    holder.etaText.setText(context.getResources().getQuantityString(R.plurals.eta_x_mins_uc_format, et, et));
                    holder.etaPrebookText.setText(context.getResources().getQuantityString(R.plurals.eta_x_minutes_format, et, et));
                } else if (!AppUtils.isServiceTypeSelectable(app) || featureFlags.isServiceTypeFlagEnabled(FlagId.SERVICE_TYPE_BLOCK_HAILING_WHEN_NO_DRIVERS, holder.serviceType)) {
                    holder.etaText.setText(context.getString(R.string.x_mins_format, context.getString(R.string.no_mins)));
                    holder.etaPrebookText.setText(R.string.no_cars_minutes);
                } else {
                    holder.etaText.setText(R.string.pickup_time_now);
                    holder.etaPrebookText.setText(R.string.pickup_time_now);
                }
            }
            // Only the prebook view gets icons in this branch; the plain ETA view keeps whatever
            // drawables its layout defines.
            if (isPrebookEnabled) {
                etaView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_eta2, 0, R.drawable.ic_dropdown, 0);
            }
        }
    }

    /**
     * Get ETA in minutes
     * 
     * @param holder the page view holder.
     * @return ETA in minutes, or -1 if none
     */
    private int getEtaMinutes(PageViewHolder holder) {
        // The average ETA for this page's service type is used only when one exists and either the
        // state manager is in neither state 1 nor 4 or service types are selectable; otherwise the
        // result is -1.
        final int et;
        if ((!stateManager.isInState(new int[]{1, 4}) || AppUtils.isServiceTypeSelectable(app))
                && stateData.hasAverageEtaForServiceType(holder.serviceType)) {
            et = stateData.getAverageEtaForServiceType(holder.serviceType);
        } else {
            et = -1;
        }
        return et;
    }

    /**
     * Clear the current price quotes.
     */
    public void clearQuotes() {
        // Each clear is posted to the pager's message queue, so it runs after this method returns
        // and after anything already queued, not immediately.
        for (int index = 0; index < pager.getChildCount(); index++) {
            try {
                final PageViewHolder holder = (PageViewHolder) pager.getChildAt(index).getTag();
                if (holder != null) {
                    pager.post(new Runnable() {
                        @Override
                        public void run() {
                            clearQuote(holder);
                        }
                    });
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Clear the quote state for the given page and show the progress bar.
     * 
     * @param holder the page holder
     */
    private void clearQuote(PageViewHolder holder) {
        // Hides the minimum fare and every quote view and starts the progress animation; bindQuote
        // and bindMinimumFare stop it again.
        if (holder != null) {
            holder.minimumFareText.setVisibility(View.INVISIBLE);
            holder.minimumFareText.setText("");
            holder.quoteLabel.setVisibility(View.GONE);
            holder.quoteValue.setVisibility(View.GONE);
            holder.inclFeesText.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.startAnimation();
        }
    }

    /**
     * Bind the given set of quotes.
     * 
     * @param quotes the quotes, may be null
     */
    public void bindQuotes(FareDetails quotes) {
        for (int index = 0; index < pager.getChildCount(); index++) {
            try {
                // A null tag makes the next line throw, and the catch turns that into skipping
                // this child.
                final PageViewHolder holder = (PageViewHolder) pager.getChildAt(index).getTag();
                final String serviceType = holder.serviceType;
                final boolean isFixedFare = featureFlags.isFixedFare(serviceType);
                final boolean isMeterAppliesServiceType = featureFlags.isServiceTypeFlagEnabled(FeaturesFlagsManager.FlagId.SERVICE_TYPE_SHOW_METER_APPLIES,
                        serviceType);
                // A quote total is used only when it exists for this type and the type is either
                // not marked meter-applies or has a fixed fare, so a meter-applies type without a
                // fixed fare never shows a quote total.
                final boolean hasQuotes = quotes != null && quotes.hasTotal(serviceType)
                        && (!isMeterAppliesServiceType || isFixedFare);

                // The discount is non-zero only while prebooking is active; it decides whether the
                // incl fees text appears and whether the meter text gets a fee suffix.
                final double discount = isPrebookingActive() ? (pricingManager.getDiscount(holder.serviceType) / currency
                        .getScale()) : 0;

                if (hasQuotes) {
                    // do the quotes
                    double total = quotes.getTotal(serviceType);
                    // The total is scaled before display, so 1250 with a scale of 100 becomes
                    // 12.5, shown under the fixed price or the estimate label.
                    bindQuoteLabel(holder, currency, total / currency.getScale(), isFixedFare ? R.string.fixed_price_t : R.string.estimate_t, discount > 0);
                } else if (isMeterAppliesServiceType && pricingManager.hasSurcharge(serviceType)) {
                    // Without a usable quote, a meter-applies type with a surcharge shows the
                    // booking fee text built from its scaled price and surcharge.
                    showBookingFee(holder, pricingManager.getPrice(serviceType) / currency.getScale(), pricingManager.getSurcharge(serviceType) / currency.getScale());
                } else {
                    // no quote: show the meter text or that no quote is available
                    showMessage(holder, isMeterAppliesServiceType ? meterText(discount)
                            : context.getString(R.string.sorry_quote_unavailable));
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Set the quote text
     * 
     * @param holder the view holder
     * @param city the city
     * @param quote the quote
     * @param quoteTypeId string resource of the quote label
     * @param showFeesText show the fees text?
     */
    private void bindQuoteLabel(PageViewHolder holder, CityConfig city, double quote, int quoteTypeId, boolean showFeesText) {
        // The amount is formatted to two decimals with the city config, then the label and value
        // are bound together.
        final String quoteLabel = app.getString(quoteTypeId);

        final String quoteText = PriceFormatter.formatDecimalSmart(quote, city, 2);
        bindQuote(holder, quoteLabel, quoteText, showFeesText);
    }

    /**
     * Show the given message
     * 
     * @param holder the page holder
     * @param message the message
     */
    private void showMessage(PageViewHolder holder, String message) {
        // The message goes into the label view, with an empty value and no fees text.
        bindQuote(holder, message, "", false);
    }

    /**
     * Show the booking fee message
     * 
     * @param holder the page holder
     * @param price the price
     * @param surcharge the surcharge
     */
    private void showBookingFee(PageViewHolder holder, double price, double surcharge) {
        // Uses the same fee wording as bindMinimumFare, but places it in the quote label while the
        // minimum fare view is hidden.
        String quoteLabel = bookingFeeText(price, surcharge);
        bindQuote(holder, quoteLabel, "", false);
    }

    /**
     * Bind the quote labels.
     * 
     * @param holder the holder
     * @param quoteLabel the quote label
     * @param quoteValue the quote value
     * @param showFeesText show the fees text?
     */
    private void bindQuote(PageViewHolder holder, String quoteLabel, String quoteValue, boolean showFeesText) {
        if (holder != null) {
            // The minimum fare and the quote share the page, so binding a quote blanks the minimum
            // fare text, and INVISIBLE keeps its space in the layout.
            holder.minimumFareText.setVisibility(View.INVISIBLE);
            holder.minimumFareText.setText("");
            ViewUtils.setTextOrHide(holder.quoteLabel, quoteLabel, View.GONE);
            ViewUtils.setTextOrHide(holder.quoteValue, quoteValue, View.GONE);
            holder.inclFeesText.setVisibility(showFeesText ? View.VISIBLE : View.GONE);
            // Ends the loading state that clearQuote started.
            holder.progressBar.setVisibility(View.GONE);
            holder.progressBar.stopAnimation();
        }
    }

    /**
     * Refresh the minimum fares of all pages.
     */
    public void refreshMinimumFares() {
        // Uses the same child walk and the same skipping of failing children as
        // refreshPrebookEtas.
        for (int index = 0; index < pager.getChildCount(); index++) {
            try {
                final PageViewHolder holder = (PageViewHolder) pager.getChildAt(index).getTag();
                if (holder != null) {
                    bindMinimumFare(holder);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Bind the minimum fare
     * 
     * @param holder the page holder
     */
    private void bindMinimumFare(PageViewHolder holder) {
        if (holder != null) {
            // Resets the quote area first, so only the minimum fare line can show.
            holder.quoteLabel.setVisibility(View.GONE);
            holder.quoteValue.setVisibility(View.GONE);
            holder.inclFeesText.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.progressBar.stopAnimation();

            // A stored fare of 500 with a scale of 100, for example, gives 5.0.
            final double minimumFare = pricingManager.getFare(holder.serviceType) / currency.getScale();
            final double discount = isPrebookingActive() ? (pricingManager.getDiscount(holder.serviceType) / currency
                    .getScale()) : 0;

            // The checks run in order: a positive minimum fare, then a surcharge shown as booking
            // fee text, then the meter-applies text with any discount. If none applies, the line
            // is INVISIBLE and keeps its height.
            if (minimumFare > 0) {
                holder.minimumFareText.setText(context.getString(R.string.s_minimum_fare,
                        PriceFormatter.formatDecimalSmart(minimumFare, currency, 2)));
                holder.minimumFareText.setVisibility(View.VISIBLE);
            } else if (pricingManager.hasSurcharge(holder.serviceType)) {
                String bookingFeeText = bookingFeeText(pricingManager.getPrice(holder.serviceType) / currency.getScale(),
                        pricingManager.getSurcharge(holder.serviceType) / currency.getScale());
                holder.minimumFareText.setText(bookingFeeText);
                holder.minimumFareText.setVisibility(View.VISIBLE);
            } else if (featureFlags.isMeterAppliesFor(holder.serviceType)) {
                holder.minimumFareText.setText(meterText(discount));
                holder.minimumFareText.setVisibility(View.VISIBLE);
            } else {
                holder.minimumFareText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Output the meter text for the given configuration
     * 
     * @param discount the discount (if present)
     * @return meter text for the discount
     */
    private String meterText(final double discount) {
        // A discount of 0 yields just the meter-applies string; a discount of 1.5 appends " + "
        // and the fee label filled with the formatted 1.5.
        final StringBuilder sb = new StringBuilder(context.getString(R.string.meter_applies));
        if (discount > 0) {
            sb.append(" + ").append(
                    context.getString(R.string._fee_label_format,
                            PriceFormatter.formatDecimalSmart(discount, currency, 2)));
        }
        return sb.toString();
    }

    private boolean isPrebookingActive() {
        // Both the prebooking flag and a set pickup time are required; either one alone leaves
        // every discount at 0.
        return featureFlags.isEnabled(FlagId.ENABLE_PREBOOKING) && bookingDetails.getPickupTime().isSet();
    }

    /**
     * Output the booking fee text
     * 
     * @param price the price
     * @param surcharge the surcharge
     * @return the booking fee text
     */
    private String bookingFeeText(final double price, final double surcharge) {
        String priceText = PriceFormatter.formatDecimalSmart(price, currency, 2);
        String feeText;
        // A surcharge above the price makes a range, so price 2 and surcharge 5 give both
        // formatted values joined by " - "; a surcharge equal to or below the price shows only the
        // price.
        if (surcharge > price) {
            feeText = priceText + " - " + PriceFormatter.formatDecimalSmart(surcharge, currency, 2);
        } else {
            feeText = priceText;
        }

        return context.getString(R.string.s_booking_fee_applies, feeText);
    }

    /**
     * View holder to find all views on a page of the view pager.
     */
    private static final class PageViewHolder {
        /** the service type */
        private final String serviceType;
        /** service text */
        @SuppressWarnings("unused")
        private final TextView serviceText;
        /** EtaText */
        @SuppressWarnings("unused")
        private final TextView etaText;
        /** eta text for prebook */
        private final TextView etaPrebookText;
        /** minimum fare */
        private final TextView minimumFareText;
        /** quote label */
        private final TextView quoteLabel;
        /** quote value */
        private final TextView quoteValue;
        /** quote fees inclusive */
        private final TextView inclFeesText;
        /** the pricing group */
        private final View pricingGroup;
        /** progress bar */
        private ShapeProgressBar progressBar;

        /**
         * Constructs the view holder 
         * 
         * @param mainView
         * @param serviceType
         */
        private PageViewHolder(View mainView, String serviceType) {
            // Every view is looked up once per page, and the refresh methods reuse these
            // references instead of searching the view tree again.
            this.serviceType = serviceType;
            this.serviceText = (TextView) ViewUtils.findViewIn(mainView, R.id.text_service);
            this.etaText = (TextView) ViewUtils.findViewIn(mainView, R.id.text_eta);
            this.etaPrebookText = (TextView) ViewUtils.findViewIn(mainView, R.id.text_eta_prebook);
            this.minimumFareText = (TextView) ViewUtils.findViewIn(mainView, R.id.text_minimum_fare);
            this.quoteLabel = (TextView) ViewUtils.findViewIn(mainView, R.id.text_quote_label);
            this.quoteValue = (TextView) ViewUtils.findViewIn(mainView, R.id.text_quote_value);
            this.inclFeesText = (TextView) ViewUtils.findViewIn(mainView, R.id.text_incl_fees);
            this.pricingGroup = ViewUtils.findViewIn(mainView, R.id.group_pricing);
            this.progressBar = (ShapeProgressBar) ViewUtils.findViewIn(mainView, R.id.progressbar_quote);
        }
    }

    /**
     * Listening to the ETA clicks
     */
    public interface OnEtaClickListener {
        /**
         * Receives the view id of the tapped ETA text; each page passes R.id.text_eta_prebook.
         */
        void onEtaClicked(int etaTextViewId);
    }
}
