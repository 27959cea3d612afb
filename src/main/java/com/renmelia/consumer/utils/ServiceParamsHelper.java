/*
 * Fills an ApiRequest with booking parameters: payment, pickup time, pickup address, coordinates,
 * destination and fare. Each add method takes the request, adds its own group of parameters and
 * returns the same request, so calls can be chained. Values that depend on the city or on feature
 * flags are read through the application object obtained from the Context.
 */
package com.renmelia.consumer.utils;

import static com.renmelia.utils.StringUtils.formatDouble;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Card;
import com.renmelia.consumer.entities.FareDetails;
import com.renmelia.consumer.entities.PickupTime;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.entities.HailoGeocodeAddress;

public class ServiceParamsHelper {
    /**
     * Adds the payment params.
     *
     * @param c           The context.
     * @param r           The API request to add the params to.
     * @param paymentType The payment type.
     * @param cardOption  The card option if paymentType is CARD.
     */
    public static ApiRequest addPaymentParams(@NonNull Context c,
             @NonNull ApiRequest r,
             @NonNull StateData.PaymentType paymentType,
             @Nullable String cardOption,
             @Nullable String costCentre,
             @Nullable String reference) {
        HailoApplication application = HailoApplication.from(c);
        CustomerPreferences settings = application.getSettings();
        AccountDetails accountDetails = settings.getAccountDetails();
        // payment_type is added for every type; card, costcentre, reference and organization only
        // for CARD.
        r.addParam("payment_type", paymentType.getTypeName());
        if (paymentType == StateData.PaymentType.CARD) {
            r.addParam("card", cardOption);
            r.addParam("costcentre", costCentre);
            r.addParam("reference", reference);

            // organization is added only when CardUtils.findCard returns a card for this option;
            // otherwise card is still sent without it.
            Card card = CardUtils.findCard(cardOption, accountDetails);
            if (card != null) {
                r.addParam("organization", card.getOrganizationId());
            }

        }

        return r;
    }

    /**
     * Adds the pickup time to an {@link ApiRequest}.
     *
     * @param r          The API request to add the pickup time to.
     * @param pickupTime The pickup time to add.
     */
    public static ApiRequest addPickupTime(@NonNull ApiRequest r, @NonNull PickupTime pickupTime) {
        // A dated pickup sends pickup_time from getTimeSeconds, otherwise pickup_delta; never
        // both.
        if (pickupTime.hasDate()) {
            r.addParam("pickup_time", pickupTime.getTimeSeconds());
        } else {
            r.addParam("pickup_delta", pickupTime.getDelta());
        }
        return r;
    }

    public static ApiRequest addAddressNames(@NonNull ApiRequest r,
                                             @Nullable HailoGeocodeAddress source,
                                             @Nullable HailoGeocodeAddress destination) {
        // Sends only the coordinates of the two addresses through addCoordinates; a null address
        // skips its parameter.
        return addCoordinates(r, source != null ? source.getLatLng() : null,
                destination != null ? destination.getLatLng() : null);
    }

    public static ApiRequest addCoordinates(@NonNull ApiRequest r, @Nullable LatLng source,
                                            @Nullable LatLng destination) {
        if (source != null) {
            // Each point goes as one parameter: formatDouble of the latitude, a comma, then
            // formatDouble of the longitude.
            r.addParam("coord", formatDouble(source.latitude) + "," + formatDouble(source.longitude));
        }
        if (destination != null) {
            r.addParam("dest_coord", formatDouble(destination.latitude) + "," + formatDouble(
                    destination.longitude));
        }

        return r;
    }

    public static String getPlaceTypeName(AppUtils.AddressType addressType) {
        // Only HOME and WORK have names; any other type sends an empty string.
        switch (addressType) {
            case HOME:
                return "home";
            case WORK:
                return "work";
            default:
                return "";
        }
    }

    public static ApiRequest addPickupAddress(@NonNull Context c, @NonNull ApiRequest r,
            @NonNull HailoGeocodeAddress source) {
        HailoApplication application = HailoApplication.from(c);

        CityConfig city = CityRegistry.getCityConfig(application);

        // The city's pickup address format decides the shape: when it yields text, four structured
        // fields are sent; when it yields nothing, only the address's own formatted string goes as
        // pickup_address.
        String nameAddress = source.format(city.getPickupAddressFormat());
        if (!TextUtils.isEmpty(nameAddress)) {
            r.addParam("pickup_street", source.format(city.getPickupStreetFormat()));
            r.addParam("pickup_address", nameAddress);
            r.addParam("pickup_detail", source.format(city.getPickupDetailFormat()));
            r.addParam("pickup_basic", city.formatPickupBasic(source));
        } else {
            r.addParam("pickup_address", source.getFormattedAddress());
        }
        // These four parameters are added in both branches.
        r.addParam("pickup_xs", source.getField("closest_xstreet"));
        r.addParam("pickup_latitude", formatDouble(source.getLatitude()));
        r.addParam("pickup_longitude", formatDouble(source.getLongitude()));
        AppUtils.AddressType addressType = AppUtils.getAddressType(application, source);
        r.addParam("origin_type", ServiceParamsHelper.getPlaceTypeName(addressType));

        return r;
    }

    public static ApiRequest addPickupNameAndDirections(@NonNull ApiRequest r,
            @Nullable String pickupName, @Nullable String pickupDirections) {
        r.addParam("pickup_name", pickupName);
        r.addParam("pickup_directions", pickupDirections);

        return r;
    }

    public static ApiRequest addDestinationAndFare(@NonNull Context c, @NonNull ApiRequest r,
            @Nullable HailoGeocodeAddress destination, @Nullable FareDetails fare,
            @NonNull String serviceType) {
        HailoApplication application = HailoApplication.from(c);
        CityConfig city = CityRegistry.getCityConfig(application);

        FeaturesFlagsManager features = application.getFeatureFlags();

        // Becomes true only when ffdest is sent, which then suppresses destination_latitude and
        // destination_longitude below, so the destination position is sent once.
        boolean needsDestination = false;
        if (fare != null) {
            boolean isFixedFare = features.isFixedFare(serviceType);
            boolean isFareRequired = features.isServiceTypeFlagEnabled(
                    FeaturesFlagsManager.FlagId.SERVICE_TYPE_FARE_REQUIRED, serviceType);

            boolean hasFare = features.hasFare(serviceType);
            boolean hasEstimate = features.hasFareEstimate(serviceType);

            // hasFare is checked first, so getFareEstimate wins over getFareMinimum; with neither
            // flag the value stays 0 and is not sent.
            double indicativeFare = 0;
            if (hasFare) {
                indicativeFare = features.getFareEstimate(serviceType);
            } else if (hasEstimate) {
                indicativeFare = features.getFareMinimum(serviceType);
            }

            // When a fare is required, ffdest also needs hasFare or hasEstimate. Example:
            // fixed-fare service, destination set, fare required, neither flag: no ffdest, so
            // destination_latitude and destination_longitude are sent instead when the location is
            // valid.
            if (isFixedFare && destination != null && (!isFareRequired || hasFare || hasEstimate)) {
                needsDestination = true;
                r.addParam("ffdest", formatDouble(destination.getLatitude()) + "," + formatDouble(
                        destination.getLongitude()));
            }

            if (hasFare || hasEstimate) {
                // Double.toString keeps the decimal part, so 1250 is sent as "1250.0".
                r.addParam("indicativeFareCents", Double.toString(indicativeFare));
                r.addParam("fareType", features.getFareType(serviceType).getName());
            }

            // fareHash goes with any non-null fare, even when no other fare field is added.
            r.addParam("fareHash", fare.getHash());
        }

        if (destination != null) {
            // The destination text is built for the city by ViewUtils.AddressText and sent only
            // when it has primary text.
            ViewUtils.AddressText formattedAddress = new ViewUtils.AddressText(destination,
                    ViewUtils.AddressText.AddressKind.DESTINATION, city, true, false);
            if (formattedAddress.hasPrimaryText()) {
                r.addParam("destination_address", formattedAddress.getPrimaryText());
            }

            // A null fare leaves needsDestination false, so a destination with a valid location
            // always gets its latitude and longitude here.
            if (!needsDestination && destination.hasValidLocation()) {
                r.addParam("destination_latitude", formatDouble(destination.getLatitude()));
                r.addParam("destination_longitude", formatDouble(destination.getLongitude()));
            }

            // destination_type uses the same name mapping as origin_type in addPickupAddress.
            AppUtils.AddressType addressType = AppUtils.getAddressType(application, destination);
            r.addParam("destination_type", ServiceParamsHelper.getPlaceTypeName(addressType));
        }

        return r;
    }
}
