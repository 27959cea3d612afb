/*
 * Builds the alert shown when a driver is confirmed with a vehicle type other than the one
 * requested, or returns null when no alert applies. create looks up the city's service types to
 * get display names for both types. It then picks the wording by whether free upgrades are on (the
 * cross-sell feature flag and the user's opt-in) and, if they are, whether the order was
 * prebooked.
 */
package com.renmelia.consumer.dialogs;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.ServiceTypeSpec;

import java.util.Map;

public class DriverConfirmedAlertDialogFragment extends GenericDialogFragment {

    public static HailoDialogFragment create(HailoApplication app, String cityCode, String requestedVehicleType,
                                        String allocatedVehicleType, DialogInterface.OnDismissListener dismissListener) {
        CityConfig config = CityRegistry.getCityConfig(cityCode);
        boolean isFreeUpgrades = app.getFeatureFlags().isCrossSellEnabled() && app.getSettings().isCrossSellOptin();

        boolean dontShow = false;
        String tigerText = null;
        String text = null;
        String okText = null;

        int imageId = -1;
        int badgeId = R.drawable.icon_ff_badge;

        // Every failed lookup sets dontShow, and create then returns null, so callers must handle
        // a null dialog.
        if (config == null) {
            dontShow = true;
        } else {
            Map<String, ServiceTypeSpec> spec = config.getServiceTypes();

            if (spec == null || TextUtils.isEmpty(requestedVehicleType)) {
                dontShow = true;
            } else {
                String requestedVehicleTypeName;

                ServiceTypeSpec requestedSpec = spec.get(requestedVehicleType);

                // A type missing from the city's service map yields no name, which suppresses the
                // alert.
                requestedVehicleTypeName = requestedSpec == null ? null : app.getString(requestedSpec.getSelectorLabelResId());


                if (requestedVehicleTypeName == null) {
                    dontShow = true;
                } else {
                    imageId = requestedSpec.getCircleCarIconResId();

                    okText = app.getString(R.string.ok);

                    // Only an allocated type that differs from the requested one (ignoring case)
                    // gets an alert; an empty or matching allocated type shows nothing.
                    if (!TextUtils.isEmpty(allocatedVehicleType) && !requestedVehicleType.equalsIgnoreCase(allocatedVehicleType)) {

                        String allocatedVehicleTypeName;
                        ServiceTypeSpec allocatedSpec = spec.get(allocatedVehicleType);
                        allocatedVehicleTypeName = allocatedSpec == null ? null : app.getString(allocatedSpec.getSelectorLabelResId());

                        if (allocatedVehicleTypeName == null) {
                            dontShow = true;
                        } else if (isFreeUpgrades) {
                            badgeId = -1;

                            boolean isPrebook = false;

                            OrderDetails details = app.getStateManager().getStateData().getOrderDetails();
                            if (details != null) {
                                // Only a prebook job origin switches the title string; missing
                                // order details count as not prebooked.
                                isPrebook = details.getJobOrigin() == OrderDetails.JobOrigin.PREBOOK;
                            }

                            tigerText = app.getString(isPrebook ? R.string.we_couldnt_get_you_a_s : R.string.sorry_no_s_accepted, allocatedVehicleTypeName);
                            text = app.getString(R.string.a_s_is_on_its_way_no_extra_cost, requestedVehicleTypeName);
                            okText = app.getString(R.string.got_it_button_title);

                        } else {
                            // Without free upgrades the names swap places: the title takes the
                            // requested type and the body the allocated type.
                            tigerText = app.getString(R.string.free_s_upgrade_format, requestedVehicleTypeName);
                            text = app.getString(R.string.same_price_as_s_format, allocatedVehicleTypeName);

                            badgeId = -1;
                        }
                    } else {
                        dontShow = true;
                    }
                }

            }
        }

        GenericDialogFragment answer;
        if (dontShow) {
            answer = null;
        } else {
            GenericDialogFragment.Builder builder = new GenericDialogFragment.Builder()
                    .setTitleSpec((new TextSpec.TextSpecBuilder()).setText(tigerText).setTextColorRes(R.color.hailo_leaf_a).build()).setBody(text)
                    .setPrimaryButton((new ButtonSpec.ButtonSpecBuilder()).setText(okText).build())
                    .setDismissListener(dismissListener);
            // -1 means unset; a centred image also gets the matching top background colour.
            if (imageId != -1) {
                builder.setSmallCenterImage(imageId);
                builder.setTopBackgroundColor(R.color.hailo_leaf_a);
            }
            if (badgeId != -1) {
                builder.setSmallBadgeImage(badgeId);
            }
            answer = builder.build();
        }

        return answer;
    }
}
