/*
 * Builds a horizontally scrolling row of service-type tabs from the types listed in the feature
 * flags, keeping only those the current city defines, with equal-width items and a sliding
 * underline. The selected type lives in the shared cache: tapping a new tab stores it there,
 * recolours the tabs, moves the underline and notifies the listener, while tapping the selected
 * tab opens the city's pricing page. updateSelection first rebuilds the row if the set of types
 * has changed, then colours each tab as selected, available or without drivers. The whole row is
 * hidden unless at least two types exist and the home-screen flag is on.
 */
package com.renmelia.consumer.widgets;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.entities.Cache;
import com.renmelia.consumer.entities.ServiceTypeSpec;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.utils.WebviewLauncher;
import com.renmelia.utils.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceTypeSelectorLayout extends HorizontalScrollView {

    private static final String TAG = ServiceTypeSelectorLayout.class.getSimpleName();

    private HailoApplication app;

    private Cache cache;

    private FeaturesFlagsManager featureFlags;

    private View indicator;

    private ServiceTypeChangeListener listener;

    private Toast toast;

    private List<ServiceTypeSpec> serviceTypes;

    private String selectedServiceType;

    /**
     * Maps each type name to its label view; updateSelection walks only these, so a tab absent
     * from the map is never recoloured.
     */
    private Map<String, TextView> typeViews = new HashMap<String, TextView>();

    /**
     * Set in populateServiceTypes and zero until it has run.
     */
    private int margin, selectedColor, unselectedColor, disabledColor;

    public ServiceTypeSelectorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.service_type_selector_layout, this);
        if (!isInEditMode()) {
            // otherwise NPE throws in designer view

            app = HailoApplication.from(context);
            cache = app.getCache();
            featureFlags = app.getFeatureFlags();

            populateServiceTypes();
        }
    }

    /**
     * Creates and populates the layout with the available service types as per the current city
     * and vehicles available in that city.
     */
    public void populateServiceTypes() {

        // Get the current list of service types supported in this city
        List<String> currentServiceTypes = featureFlags.getServiceTypes();
        // Only shows or hides the row; the tabs are built either way.
        updateVisibility();

        final CityConfig cityConfig = CityRegistry.getCurrentCity(app);

        Map<String, ServiceTypeSpec> stSpec = cityConfig.getServiceTypes();
        serviceTypes = new ArrayList<ServiceTypeSpec>(currentServiceTypes.size());
        // Keeps the flag order; a type the city has no spec for is logged and skipped, so
        // serviceTypes can be shorter than the flag list.
        for (int i = 0; i < currentServiceTypes.size(); i++) {
            ServiceTypeSpec spec = stSpec.get(currentServiceTypes.get(i));
            if (spec != null) {
                serviceTypes.add(spec);
            } else {
                FileLogger.logError(TAG, "city = " + cityConfig.getCityKey() +
                        ", currentServiceTypes = " + currentServiceTypes +
                        ", stSpec = " + stSpec);
            }
        }
        FileLogger.logDebug(TAG, "serviceTypes = " + serviceTypes +
                ", currentServiceTypes = " + currentServiceTypes +
                ", stSpec = " + stSpec);
        WindowManager wm = (WindowManager) app
                .getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        Resources resources = app.getResources();

        float itemMinWidth = resources.getDimension(R.dimen.service_type_item_min_width);
        // Splits the screen width evenly but never below the minimum: 1080 px across 3 types gives
        // 360 each, 7 types give 154 by integer division unless the minimum is larger; with no
        // types the full width is used.
        int itemWidth = serviceTypes.size() > 0 ?
                (int) Math.max(itemMinWidth, size.x / serviceTypes.size())
                : size.x;

        selectedColor = resources.getColor(R.color.hailo_blue_a);
        unselectedColor = resources.getColor(R.color.hailo_grey_a);
        disabledColor = resources.getColor(R.color.hailo_grey_d);

        ViewGroup container = (ViewGroup) findViewById(R.id.service_type_container);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Create an item for each service type
        for (int i = 0; i < serviceTypes.size(); i++) {
            // Inflating against the container without attaching gives the item layout params of
            // the container's type, so they can be resized before addView.
            View serviceTypeView = inflater.inflate(R.layout.service_type_item_layout, container,
                    false);
            ViewGroup.LayoutParams viewParams = serviceTypeView.getLayoutParams();
            viewParams.width = itemWidth;
            serviceTypeView.setLayoutParams(viewParams);

            final ServiceTypeSpec serviceType = serviceTypes.get(i);
            TextView nameView = (TextView) serviceTypeView.findViewById(R.id.service_type_name);
            nameView.setText(serviceType.getSelectorLabelResId());
            // A name repeated in the flag list replaces its earlier map entry, though both views
            // stay in the container.
            typeViews.put(serviceType.getTypeName(), nameView);

            container.addView(serviceTypeView);
            serviceTypeView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Compares against the cache, not selectedServiceType, so a selection made
                    // elsewhere is respected.
                    String currentService = cache.getSelectedVehicleType();
                    // Check if the service type has changed.
                    if (!serviceType.getTypeName().equals(currentService)) {
                        cache.setSelectedVehicleType(serviceType.getTypeName());
                        updateSelection();
                        // Fire the selection change event
                        if (listener != null) {
                            listener.onChanged();
                        }
                        // Any earlier toast is cancelled first, so at most one is tracked at a
                        // time.
                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }

                        // Counted after the change, so the toast tells the user the new type has
                        // no drivers right now.
                        int driversAvailable = cache.countDriversOfType(serviceType.getTypeName());
                        if (driversAvailable == 0) {
                            // let users know if no vehicle is available.
                            toast =
                                    ViewUtils.showOffsetToast(((Activity) getContext()),
                                            app.getString(R.string.no_s_currently_available, app.getString(
                                                    serviceType.getSelectorLabelResId())), 125);
                        }

                    } else {
                        // same service type selected again: show the pricing page
                        MixpanelTracker.track(app, "View Pricing Screen From Switcher", null);
                        WebviewLauncher.openPricingWebview(getContext(), cityConfig);
                    }
                }
            });
        }

        // The same margin shortens the indicator and offsets it in updateSelection.
        margin = (int) resources.getDimension(R.dimen.margin_12);

        indicator = findViewById(R.id.service_type_indicator);
        ViewGroup.LayoutParams indicatorParams = indicator.getLayoutParams();
        // Leave a margin on either side of the text content
        indicatorParams.width = itemWidth - margin * 2;
        indicator.setLayoutParams(indicatorParams);

        View layout = findViewById(R.id.service_type_indicator_layout);
        ViewGroup.LayoutParams gridParams = layout.getLayoutParams();
        // The indicator track spans every item, so its width is the item count times the item
        // width.
        gridParams.width = serviceTypes.size() * itemWidth;
        gridParams.height = (int) resources.getDimension(R.dimen.margin_4);
        layout.setLayoutParams(gridParams);

        // Cleared after a build; updateSelection fills it again from the cache.
        selectedServiceType = null;
    }

    /**
     * Removes only the tabs and their map entries; the indicator and its track are resized by the
     * next populateServiceTypes.
     */
    public void clearViews() {
        ViewGroup container = (ViewGroup) findViewById(R.id.service_type_container);
        container.removeAllViews();
        typeViews.clear();
    }

    /**
     * True when the flag list, less types the current city has no spec for, differs from the
     * built views in count or in members. Order is not compared.
     */
    private boolean needsRebuild() {
        // Example: flags a, b, c with no spec for c and built views a and b give a count of 2
        // equal to 2, both names present, so no rebuild.
        List<String> currentServiceTypes = featureFlags.getServiceTypes();
        Map<String, ServiceTypeSpec> stSpec = CityRegistry.getCurrentCity(app).getServiceTypes();
        int buildableCount = 0;
        for (String serviceType : currentServiceTypes) {
            if (stSpec.get(serviceType) != null) {
                buildableCount++;
            }
        }
        if (buildableCount != typeViews.size()) {
            return true;
        }
        for (String serviceType : typeViews.keySet()) {
            if (!currentServiceTypes.contains(serviceType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the currently selected service icon.
     */
    public void updateSelection() {
        // The rebuild comes first so the colouring loop below walks views that match the current
        // types.
        if (needsRebuild()) {
            clearViews();
            populateServiceTypes();
        }
        selectedServiceType = cache.getSelectedVehicleType();

        TextView selectedView;
        for (String serviceType : typeViews.keySet()) {
            boolean isSelected = serviceType.equals(selectedServiceType);
            selectedView = typeViews.get(serviceType);
            // Selected tabs take the selected colour; others are grey when the cache counts any
            // drivers of that type and the disabled colour when it counts none.
            selectedView.setTextColor(isSelected ? selectedColor : cache.countDriversOfType(
                    serviceType) > 0 ? unselectedColor : disabledColor);

            if (isSelected) {
                // Get the view width and calculate the corresponding translation to allow it to
                // underline the text.
                ObjectAnimator translateAnimator =
                        ObjectAnimator.ofFloat(indicator, "translationX",
                                selectedView.getX() + margin).setDuration(200);
                translateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                translateAnimator.start();
            }
        }
    }

    public boolean updateVisibility() {
        boolean shown = false;
        List<String> serviceTypes = featureFlags.getServiceTypes();
        // Hidden for a null list, fewer than two types, or the home-screen flag off; the return
        // value tells the caller whether the row is shown.
        if (serviceTypes == null || serviceTypes.size() < 2 ||
                !featureFlags.isEnabled(
                        FeaturesFlagsManager.FlagId.ENABLE_SERVICE_TYPE_ON_HOME_SCREEN)) {
            setVisibility(View.GONE);
        } else {

            setVisibility(View.VISIBLE);
            shown = true;
        }
        return shown;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (toast != null) {
            toast = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Set a callback to be invoked when a service type is selected.
     *
     * @param listener The callback that will be run.
     */
    public void setOnServiceTypeChangedListener(ServiceTypeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Interface definition for a callback to be invoked when a service type is/has been selected.
     */
    public interface ServiceTypeChangeListener {

        /**
         * Called after a service type has been selected.
         */
        void onChanged();

    }

}
