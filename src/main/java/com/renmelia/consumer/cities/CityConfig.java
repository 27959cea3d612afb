package com.renmelia.consumer.cities;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.CardDetailsActivity;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.HailoNotifications;
import com.renmelia.consumer.entities.CrossSellSpec;
import com.renmelia.consumer.entities.DriverDetails;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.ServiceTypeSpec;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.utils.LocationUtils;
import com.renmelia.consumer.utils.ResourceIdResolver;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.DateTimeUtils;
import com.renmelia.utils.FileLogger;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Provides access to city specific configuration, which is loaded from an XML resource.
 */
public abstract class CityConfig {

    private static final String TAG = CityConfig.class.getSimpleName();

    /**
     * Called once for each <item> start tag inside a group element.
     */
    private static interface ItemParser {
        void parse(XmlResourceParser xml);
    }

    protected CityData data;

    protected void loadConfig(Context context, int configResourceId) {

        // Each call replaces data with a fresh CityData, so nothing from an earlier load survives.
        data = new CityData();

        XmlResourceParser xml = context.getResources().getXml(configResourceId);

        try {
            // parseElement runs on every event, but only START_TAG does anything. Group elements
            // advance the parser inside parseItems, so the next() that follows starts after the
            // group's end tag.
            while (xml.getEventType() != XmlResourceParser.END_DOCUMENT) {
                parseElement(xml, data);
                xml.next();
            }
        } catch (Exception ex) {
            FileLogger.logErrorException(TAG, "Unexpected config file error.", ex);
        } finally {
            xml.close();
        }
    }

    /**
     * Each parsed value is applied to every CityData passed. Lists and maps built once per
     * element, such as detail rects and service types, are handed to all targets as the same
     * instance. Endpoint arrays and tip arrays are created per target.
     */
    protected void parseElement(XmlResourceParser xml, CityData... datas)
            throws IOException, XmlPullParserException {
        if (xml.getEventType() == XmlResourceParser.START_TAG) {
            String tagName = xml.getName();
            if ("city_code".equals(tagName)) {
                String value = xml.getAttributeValue(null, "value");
                for (CityData data : datas) {
                    data.setCityCode(value);
                }
            } else if ("enabled".equals(tagName)) {
                boolean value = xml.getAttributeBooleanValue(null, "value", false);
                for (CityData data : datas) {
                    data.setEnabled(value);
                }
            } else if ("locale".equals(tagName)) {
                String language = xml.getAttributeValue(null, "language");
                String countryIso = xml.getAttributeValue(null, "country_iso");
                String countryCctld = xml.getAttributeValue(null, "country_cctld");
                String administrativeArea = xml.getAttributeValue(null, "administrative_area");
                for (CityData data : datas) {
                    data.setLanguage(language);
                    data.setCountryIso(countryIso);
                    data.setCountryCctld(countryCctld);
                    data.setAdministrativeArea(administrativeArea);
                    // Locale(String, String) throws NullPointerException if language or
                    // country_iso is missing, which aborts the remaining load.
                    data.setLocale(new Locale(language, countryIso));
                }
            } else if ("timeZoneOlsonId".equals(tagName)) {
                String value = xml.getAttributeValue(null, "value");
                for (CityData data : datas) {
                    // TimeZone.getTimeZone returns GMT for an unrecognised id and throws on a
                    // missing attribute.
                    data.setTimeZone(TimeZone.getTimeZone(value));
                }
            } else if ("avs".equals(tagName)) {
                // readResourceId returns 0 when the attribute is missing or is not a resource
                // reference.
                int hint = readResourceId("hint", xml);
                int description = readResourceId("description", xml);
                boolean numbers = xml.getAttributeBooleanValue(null, "numbers", false);
                for (CityData data : datas) {
                    data.setAvsInfo(new CardDetailsActivity.AvsInfo(hint,description,numbers));
                }
            } else if ("free_waiting_time_mins".equals(tagName)) {
                String value = xml.getAttributeValue(null, "value");
                try {
                    // Values are written with a '.' decimal point and parsed with Locale.US. Only
                    // a fractional value (a Double) is reformatted for the device locale, so "1.5"
                    // becomes "1,5" under a German locale. Whole numbers come back as Long and
                    // keep the raw string. A parse failure, including a missing attribute, keeps
                    // the raw value and only logs.
                    Number num = NumberFormat.getInstance(Locale.US).parse(value);
                    if (num instanceof Double) {
                        value = NumberFormat.getInstance().format(num);
                    }
                } catch (Exception ex) {
                    FileLogger.logError(TAG, "free waiting time, applying current locale, exception = " + ex);
                }
                for (CityData data : datas) {
                    data.setFreeWaitingTimeMins(value);
                }
            } else if ("centroid_radius_meters".equals(tagName)) {
                int value = xml.getAttributeIntValue(null, "value", 0);
                for (CityData data : datas) {
                    data.setCentroidRadiusMeters(value);
                }
            } else if ("terms_of_service_link".equals(tagName)) {
                String value = xml.getAttributeValue(null, "value");
                for (CityData data : datas) {
                    data.setTermsOfServiceLink(value);
                }
            } else if ("privacy_policy_link".equals(tagName)) {
                String value = xml.getAttributeValue(null, "value");
                for (CityData data : datas) {
                    data.setPrivacyPolicyLink(value);
                }
            } else if ("cancellation_policy_link".equals(tagName)) {
                String value = xml.getAttributeValue(null, "value");
                for (CityData data : datas) {
                    data.setCancellationPolicyLink(value);
                }
            } else if ("addressFormatLine1".equals(tagName)) {
                String value = xml.getAttributeValue(null, "value");
                for (CityData data : datas) {
                    data.setAddressFormatLine1(value);
                }
            } else if ("addressFormatLine2".equals(tagName)) {
                String value = xml.getAttributeValue(null, "value");
                for (CityData data : datas) {
                    data.setAddressFormatLine2(value);
                }
            } else if ("pickupBasicFormat".equals(tagName)) {
                String value = xml.getAttributeValue(null, "value");
                for (CityData data : datas) {
                    data.setPickupBasicFormat(value);
                }
            } else if ("pickupDetailFormat".equals(tagName)) {
                String value = xml.getAttributeValue(null, "value");
                for (CityData data : datas) {
                    data.setPickupDetailFormat(value);
                }
            } else if ("pickupAddressFormat".equals(tagName)) {
                String value = xml.getAttributeValue(null, "value");
                for (CityData data : datas) {
                    data.setPickupAddressFormat(value);
                }
            } else if ("pickupStreetFormat".equals(tagName)) {
                String value = xml.getAttributeValue(null, "value");
                for (CityData data : datas) {
                    data.setPickupStreetFormat(value);
                }
            } else if ("is_card_only".equals(tagName)) {
                boolean value = xml.getAttributeBooleanValue(null, "value", false);
                for (CityData data : datas) {
                    data.setCardOnly(value);
                }
            } else if ("help_url".equals(tagName)) {
                String value = xml.getAttributeValue(null, "value");
                for (CityData data : datas) {
                    data.setHelpUrl(value);
                }
            } else if ("name_resource".equals(tagName)) {
                int value = readResourceId("value", xml);
                for (CityData data : datas) {
                    data.setNameResId(value);
                }
            } else if ("english_name".equals(tagName)) {
                String value = xml.getAttributeValue(null, "value");
                for (CityData data : datas) {
                    data.setEnglishName(value);
                }
            } else if ("default_tip_percentage".equals(tagName)) {
                // A missing value gives 0, which getDefaultTipPercentage reports as no default
                // tip.
                int value = xml.getAttributeIntValue(null, "value", 0);
                for (CityData data : datas) {
                    data.setDefaultTipPercentage(value);
                }
            } else if ("centroid".equals(tagName)) {
                // Missing coordinates default to 0.
                float lat = xml.getAttributeFloatValue(null, "lat", 0);
                float lon = xml.getAttributeFloatValue(null, "lon", 0);
                for (CityData data : datas) {
                    data.setCentroid(new LatLng(lat, lon));
                }
            } else if ("non_zero_tip_percentages".equals(tagName)) {
                final List<Integer> tips = new ArrayList<Integer>();
                parseItems(xml, "non_zero_tip_percentages", new ItemParser() {
                    @Override
                    public void parse(XmlResourceParser xml) {
                        // An item without a value adds 0.
                        tips.add(xml.getAttributeIntValue(null, "value", 0));
                    }
                });

                for (CityData data : datas) {
                    data.setNonZeroTipPercentages(toIntArray(tips));
                }
            } else if ("base_endpoints".equals(tagName)) {
                for (CityData data : datas) {
                    // Every target gets a fresh four-slot array before items are read. An
                    // environment with no item leaves its slot null, and an unknown env value is
                    // ignored.
                    data.setBaseEndpoints(new String[4]);
                }
                // Endpoint slots: 0 = DEV, 1 = STAGING, 2 = PROD, 3 = TEST.
                parseItems(xml, "base_endpoints", new ItemParser() {
                    @Override
                    public void parse(XmlResourceParser xml) {
                        String env = xml.getAttributeValue(null, "env");
                        String value = xml.getAttributeValue(null, "value");
                        for (CityData data : datas) {
                            if ("DEV".equals(env)) {
                                data.getBaseEndpoints()[0] = value;
                            } else if ("STAGING".equals(env)) {
                                data.getBaseEndpoints()[1] = value;
                            } else if ("PROD".equals(env)) {
                                data.getBaseEndpoints()[2] = value;
                            } else if ("TEST".equals(env)) {
                                data.getBaseEndpoints()[3] = value;
                            }
                        }
                    }
                });
            } else if ("messaging_endpoints".equals(tagName)) {
                for (CityData data : datas) {
                    data.setMessagingEndpoints(new String[4]);
                }
                parseItems(xml, "messaging_endpoints", new ItemParser() {
                    @Override
                    public void parse(XmlResourceParser xml) {
                        String env = xml.getAttributeValue(null, "env");
                        String value = xml.getAttributeValue(null, "value");
                        for (CityData data : datas) {
                            if ("DEV".equals(env)) {
                                data.getMessagingEndpoints()[0] = value;
                            } else if ("STAGING".equals(env)) {
                                data.getMessagingEndpoints()[1] = value;
                            } else if ("PROD".equals(env)) {
                                data.getMessagingEndpoints()[2] = value;
                            } else if ("TEST".equals(env)) {
                                data.getMessagingEndpoints()[3] = value;
                            }
                        }
                    }
                });
            } else if ("resource_map".equals(tagName)) {
                for (CityData data : datas) {
                    // Reset runs before the items are added, so the mappings come from this group
                    // only.
                    data.resetResourceMap();
                }
                parseItems(xml, "resource_map", new ItemParser() {
                    @Override
                    public void parse(XmlResourceParser xml) {
                        final int from = readResourceId("from", xml);
                        final int to = readResourceId("to", xml);
                        for (CityData data : datas) {
                            data.addResourceMapping(from, to);
                        }
                    }
                });
            } else if ("hide_currency_decimal".equals(tagName)) {
                boolean value = xml.getAttributeBooleanValue(null, "value", false);
                for (CityData data : datas) {
                    data.setHideCurrencyDecimal(value);
                }
            } else if ("hide_auto_tip".equals(tagName)) {
                boolean value = xml.getAttributeBooleanValue(null, "value", false);
                for (CityData data : datas) {
                    data.setHideAutoTip(value);
                }
            } else if (("disable_creditcard_prefill").equals(tagName)) {
                boolean value = xml.getAttributeBooleanValue(null, "value", false);
                for (CityData data : datas) {
                    data.setDisableCreditCardPrefill(value);
                }
            } else if ("addressLine1LeftTruncate".equals(tagName)) {
                boolean value = xml.getAttributeBooleanValue(null, "value", false);
                for (CityData data : datas) {
                    data.setAddressLine1LeftTruncate(value);
                }
            } else if ("addressLine2LeftTruncate".equals(tagName)) {
                boolean value = xml.getAttributeBooleanValue(null, "value", false);
                for (CityData data : datas) {
                    data.setAddressLine2LeftTruncate(value);
                }
            } else if ("addressLine1DisplacedByDetail".equals(tagName)) {
                boolean value = xml.getAttributeBooleanValue(null, "value", false);
                for (CityData data : datas) {
                    data.setAddressLine1DisplacedByDetail(value);
                }
            } else if ("regionRect".equals(tagName)) {
                float lat1 = xml.getAttributeFloatValue(null, "lat1", 0);
                float lon1 = xml.getAttributeFloatValue(null, "lon1", 0);
                float lat2 = xml.getAttributeFloatValue(null, "lat2", 0);
                float lon2 = xml.getAttributeFloatValue(null, "lon2", 0);
                // LatLngBounds takes the southwest corner first, so lat2 must be the southern and
                // lat1 the northern latitude, with lon1 west and lon2 east. For example,
                // lat1=51.7, lat2=51.3, lon1=-0.5, lon2=0.3 gives SW (51.3, -0.5) and NE (51.7,
                // 0.3). If the latitudes are swapped, LatLngBounds throws, and loadConfig's catch
                // then stops parsing every later element.
                final LatLngBounds bounds =
                        new LatLngBounds(new LatLng((double) lat2, lon1), new LatLng((double) lat1, lon2));

                for (CityData data : datas) {
                    data.setRegionRect(bounds);
                }
            } else if ("detailRects".equals(tagName)) {
                final List<LatLngBounds> rects = new ArrayList<LatLngBounds>();
                parseItems(xml, "detailRects", new ItemParser() {
                    @Override
                    public void parse(XmlResourceParser xml) {
                        float lat1 = xml.getAttributeFloatValue(null, "lat1", 0);
                        float lon1 = xml.getAttributeFloatValue(null, "lon1", 0);
                        float lat2 = xml.getAttributeFloatValue(null, "lat2", 0);
                        float lon2 = xml.getAttributeFloatValue(null, "lon2", 0);
                        // Same corner rule as regionRect: lat2/lon1 form the southwest corner and
                        // lat1/lon2 the northeast. A swapped latitude pair throws and ends the
                        // whole load.
                        LatLngBounds bounds =
                                new LatLngBounds(new LatLng((double) lat2, lon1), new LatLng((double) lat1, lon2));
                        rects.add(bounds);
                    }
                });
                for (CityData data : datas) {
                    data.setDetailRects(rects);
                }
            } else if ("serviceTypes".equals(tagName)) {
                // LinkedHashMap keeps config order, which getServiceTypeIdsString and
                // getServiceTypes rely on. A repeated id replaces the earlier spec but keeps its
                // original position.
                final Map<String, ServiceTypeSpec> specs =
                        new LinkedHashMap<String, ServiceTypeSpec>(16);
                parseItems(xml, "serviceTypes", new ItemParser() {
                    @Override
                    public void parse(XmlResourceParser xml) {
                        final String serviceId = xml.getAttributeValue(null, "id");
                        ServiceTypeSpec spec = new ServiceTypeSpec(serviceId);
                        // Missing icon or label attributes default to -1. The get...Or lookups
                        // treat any negative id as absent and return their fallback.
                        spec.setSelectorLabelResId(xml.getAttributeResourceValue(null, "selectorLabelStringKey", -1));
                        spec.setCircleCarIconResId(xml.getAttributeResourceValue(null, "circleIcon", -1));
                        spec.setMapJobSunnyDIconId(xml.getAttributeResourceValue(null, "mapJobSunnyDIcon", -1));
                        spec.setMapNoJobSunnyDIconId(xml.getAttributeResourceValue(null, "mapNoJobSunnyDIcon", -1));
                        spec.setVehicleIdLabel(xml.getAttributeResourceValue(null, "vehicleIdLabel", -1));
                        spec.setDriverIdLabel(xml.getAttributeResourceValue(null, "driverIdLabel", -1));
                        spec.setWheelchairAccessibilityEnabled(
                                xml.getAttributeBooleanValue(null, "isWheelchairAccessibilityEnabled", false));
                        // Seats are a comma list with no spaces, e.g. "2,4,6" gives [2, 4, 6]. "2,
                        // 4" or an empty attribute makes parseInt throw. Then setSeats is never
                        // called, the error is logged and the spec is still stored.
                        try {
                            final String seatsString = xml.getAttributeValue(null ,"seats");
                            final String[] seatStrings = seatsString != null ? seatsString.split(",") : null;
                            if (seatStrings != null && seatStrings.length > 0) {
                                final List<Integer> seats = new ArrayList<Integer>();
                                for (String s : seatStrings) {
                                    seats.add(Integer.parseInt(s));
                                }
                                spec.setSeats(seats);
                            }
                        } catch (NumberFormatException e) {
                            FileLogger.logErrorException(
                                                TAG,
                                                "Failed to parse \"seats\" for city : " + getCityKey(),
                                                e);
                        }
                        specs.put(serviceId, spec);
                    }
                });
                for (CityData data : datas) {
                    data.setServiceTypes(specs);
                }
            } else if ("crossSell".equals(tagName)) {
                // Unlike service type icons, missing cross sell resources default to 0.
                int interCityIcon = xml.getAttributeResourceValue(null,"interstitialIcon",0);
                int interCityTextStringKey =
                        xml.getAttributeResourceValue(null,"interstitialTextStringKey",0);
                for (CityData data : datas) {
                    data.setCrossSell(new CrossSellSpec(interCityIcon, interCityTextStringKey));
                }
            }
            else if ("regionType".equals(tagName)) {
                String regionTypeName = xml.getAttributeValue(null, "value");
                for (CityData data : datas) {
                    data.setRegionType(RegionType.fromName(regionTypeName));
                }
            }
            else if ("welcomeToAirportMessageStringKey".equals(tagName)) {
                final int value = readResourceId("value", xml);
                for (CityData data : datas) {
                    data.setWelcomeToAirportMessageResId(value);
                }
            }
            else if ("geocoderIgnorePostcodeImportance".equals(tagName)) {
                final boolean value = xml.getAttributeBooleanValue(null, "value", false);
                for (CityData data : datas) {
                    data.setGeocoderIgnorePostcodeImportance(value);
                }
            } else if ("supportEmail".equals(tagName)) {
                String value = xml.getAttributeValue(null, "value");
                for (CityData data: datas) {
                    data.setSupportEmail(value);
                }
            } else if ("multiBartyIcon".equals(tagName)) {
                String value = xml.getAttributeValue(null, "value");
                // multi_barty_int is passed to the resolver as the fallback drawable.
                final int drawableId = ResourceIdResolver.getDrawableIdOrDefault(value, R.drawable.multi_barty_int);
                for (CityData data: datas) {
                    data.setMultiBartyIconResId(drawableId);
                }
            } else if ("migration".equals(tagName)) {
                String moreUrl = xml.getAttributeValue(null, "moreUrl");
                String termsUrl = xml.getAttributeValue(null, "termsUrl");
                String privacyUrl = xml.getAttributeValue(null, "privacyUrl");
                for (CityData data: datas) {
                    data.setMigrationMoreUrl(moreUrl);
                    data.setMigrationPrivacyUrl(privacyUrl);
                    data.setMigrationTermsUrl(termsUrl);
                }
            }
        }
    }

    private int readResourceId(String name, XmlResourceParser xml) {
        return xml.getAttributeResourceValue(null, name, 0);
    }

    /**
     * Creates a new array on each call, so each target gets its own copy.
     */
    private int[] toIntArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i).intValue();
        }
        return result;
    }

    private void parseItems(XmlResourceParser xml, String groupName, ItemParser parser)
            throws IOException, XmlPullParserException {
        // Consumes events until the END_TAG whose name equals groupName, leaving the parser on
        // that end tag so loadConfig's next() moves past the group. Tags inside the group other
        // than "item" are skipped and never reach parseElement. A nested element with the same
        // name as the group ends the loop early.
        while (xml.getEventType() != XmlResourceParser.END_TAG || !groupName.equals(xml.getName())) {
            if (xml.getEventType() == XmlResourceParser.START_TAG && "item".equals(xml.getName())) {
                parser.parse(xml);
            }
            xml.next();
        }
    }

    /**
     * Returns the tip percentage to apply by default. Returns 0 if no percentage should be
     * applied by default.
     */
    public int getDefaultTipPercentage() {
        return data().getDefaultTipPercentage();
    }

    /**
     * Provides the terms of service link.
     */
    public String getTermsOfServiceLink() {
        return data().getTermsOfServiceLink();
    }

    /**
     * Provides a city specific string, given a string resource id.
     */
    public String getString(int resId) {
        return data().getString(resId);
    }

    /**
     * Provides a city specific formatted string, given a string resource id.
     */
    public String getFormattedString(int resourceId) {
        return data().getFormattedString(resourceId);
    }

    /**
     * Returns the ISO country code.
     */
    public String getCountryCode() {
        // Comes from the registry entry for the city code, not from the country_iso attribute.
        return getPhoneNumber().getCountryCode();
    }

    /**
     * Returns the string resource id of the city's name.
     */
    public int getNameResId() {
        return data().getNameResId();
    }

    /**
     * Returns the localised name.
     */
    public String getLocalizedName() {
        return data().getLocalizedName();
    }

    /**
     * Returns the central GPS location for this city.
     */
    public Location getCentroid() {
        return data().getCentroid();
    }

    /**
     * Returns the maximum estimated radius of this city, in meters.
     */
    public int getCentroidRadiusMeters() {
        return data().getCentroidRadiusMeters();
    }

    /**
     * Returns the sorted seat counts offered by the given service types, always including 0.
     */
    public List<Integer> getServiceTypeIdsFor(List<String> serviceTypeIds) {
        Map<String,ServiceTypeSpec> serviceTypes = getServiceTypes();
        List<Integer> allServiceTypes = new ArrayList<Integer>();
        // 0 is always present. For example, requested types with seats [4, 2] and [2, 6] give [0,
        // 2, 4, 6]. Ids unknown to this city are skipped, and duplicates are added once.
        allServiceTypes.add(0);
        for (String id : serviceTypeIds) {
            ServiceTypeSpec spec = serviceTypes.get(id);
            if (spec != null) {
                for (int seatType : spec.getSeats()) {
                    if (!allServiceTypes.contains(seatType)) {
                        allServiceTypes.add(seatType);
                    }
                }
            }
        }
        Collections.sort(allServiceTypes);

        return allServiceTypes;
    }

    /**
     * Given a list of available service types validates and returns the closest matching service
     * type. The result is persisted in the customer preferences.
     */
    public int selectServiceType(CustomerPreferences customerData, List<Integer> availableServiceTypes) {
        if (availableServiceTypes != null) {
            // If no available type is at or above the current one, the first list entry is kept.
            // An empty list throws IndexOutOfBoundsException.
            int bestServiceType = availableServiceTypes.get(0).intValue();

            // Pick the smallest service type that is not below the current one.
            int lastDiff = Integer.MAX_VALUE;
            int currentServiceType = customerData.getVehicleType();
            // With available [0, 4, 6] and current 5 the result is 6. With current 7 nothing
            // qualifies, so the first entry, 0, is used.
            for (Integer price : availableServiceTypes) {
                int diff = price - currentServiceType;
                if ((diff >= 0) && (diff < lastDiff)) {
                    lastDiff = diff;
                    bestServiceType = price.intValue();
                }
            }
            // Preferences are written only when the choice differs from the stored type. A null
            // list returns 0 without saving.
            if (bestServiceType != currentServiceType) {
                saveVehicleType(customerData, bestServiceType);
            }

            return bestServiceType;
        }

        return 0;
    }

    /**
     * Saves the service type into the preferences.
     */
    public void saveVehicleType(CustomerPreferences customerData, int serviceType) {
        customerData.setVehicleType(serviceType);
    }

    /** Resets the stored service type to 0. */
    public void resetVehicleType(CustomerPreferences customerData) {
        saveVehicleType(customerData, 0);
    }

    /**
     * Provides the city's key.
     */
    public String getCityKey() {
        return data().getCityKey();
    }

    /**
     * Provides the region code.
     */
    public String getRegionCode() {
        return getPhoneNumber().getRegionCode();
    }

    /**
     * Formats the first line of the address, or returns null if no such format exists.
     */
    public String formatLine1(HailoGeocodeAddress address) {
        String format = this.data().getFormatLine1();
        return (format == null) ? null : address.format(format);
    }

    public String formatLine2(HailoGeocodeAddress address) {
        return address.format(this.data().getFormatLine2());
    }

    public String formatLine3(HailoGeocodeAddress address) {
        return address.format(this.data().getFormatLine3());
    }

    public String formatLine4(HailoGeocodeAddress address) {
        return address.format(this.data().getFormatLine4());
    }

    public String formatPickupBasic(HailoGeocodeAddress address) {
        if (address == null) return "";

        boolean useLocalName = data().isUseLocalName();
        String basicFormat = data().getBasicPickupFormat();
        String localName = null;
        String pickup;
        // Order of preference: the line-2 local name when enabled and non-empty, then the basic
        // format, then the full address when the result is empty.
        if (useLocalName) {
            localName = formatLine2(address);
            if (localName != null && localName.length() > 0) {
                pickup = localName;
            } else {
                pickup = address.format(basicFormat);
            }
        } else {
            pickup = address.format(basicFormat);
        }

        if (pickup == null || pickup.length() <= 0) {
            pickup = address.getDisplayAddress();
        }
        return pickup;
    }

    public String formatPickupDetail(HailoGeocodeAddress address) {
        boolean useLocalName = data().isUseLocalName();
        String basicFormat = data().getBasicPickupFormat();
        String detailFormat = data().getDetailedPickupFormat();
        String pickup;
        String localName;
        // When the local name is used, formatPickupBasic already shows it, so the detail line
        // falls back to the basic format. Unlike formatPickupBasic, a null address is not checked
        // here.
        if (useLocalName) {
            localName = formatLine2(address);
            if (localName != null && localName.length() > 0) {
                pickup = address.format(basicFormat);
            } else {
                pickup = address.format(detailFormat);
            }
        } else {
            pickup = address.format(detailFormat);
        }
        return pickup;
    }

    public String getPickupAddressFormat() {
        return data().getPickupAddressFormat();
    }

    public String getPickupStreetFormat() {
        return data().getPickupStreetFormat();
    }

    public String getPickupDetailFormat() {
        return data().getPickupDetailFormat();
    }

    public String getDisplayAddressFormat() {
        return data().getDisplayAddressFormat();
    }

    /**
     * Returns whether this city is enabled.
     */
    public boolean isEnabled() {
        return data().isEnabled();
    }

    /**
     * Provides the set of range thresholds that can be used for choosing an appropriate
     * face icon.
     *
     * The thresholds yield:
     *  - Face 01: below T0.
     *  - Face 02: T0 (inclusive) to T1 (exclusive).
     *  - Face 03: T1 (inclusive) to T2 (exclusive).
     *  - Face 04: anything else.
     */
    public int[] getFaceThresholds() {
        return data().getFaceThresholds();
    }

    /**
     * Returns a smile icon resource, given a threshold value.
     *
     * @param value The value that should be mapped to one of the faces.
     * @param large True if you want large icon, false if you want a smaller one.
     */
    public int getFaceDrawable(int value, boolean large) {
        int[] thresholds = getFaceThresholds();

        // Each test also checks the array length, so a short array skips the later faces. With
        // thresholds [10], a value of 15 gets face 04. An empty array always gives face 04. With
        // [10, 20, 30], the values 5, 10, 25 and 30 give faces 01, 02, 03 and 04.
        if (thresholds.length > 0 && value < thresholds[0]) {
            return large ? R.drawable.icon_face_large_01 : R.drawable.face_01;
        }
        else if (thresholds.length > 1 && value < thresholds[1]) {
            return large ? R.drawable.icon_face_large_02 : R.drawable.face_02;
        }
        else if (thresholds.length > 2 && value < thresholds[2]) {
            return large ? R.drawable.icon_face_large_03 : R.drawable.face_03;
        }
        else {
            return large ? R.drawable.icon_face_large_04 : R.drawable.face_04;
        }
    }

    /**
     * Returns whether the value maps to the last face icon.
     */
    public boolean isLargestFace(int value) {
        // Relies on getFaceDrawable returning face_04 as the last small icon.
        return getFaceDrawable(value, false) == R.drawable.face_04;
    }

    /**
     * Provides the city id.
     */
    public int getCityId() {
        return getCityIdValue();
    }

    /**
     * @param serviceTypeIds
     * @return true if any of the supplied service ids is known to this city and has its flag set.
     */
    public boolean hasAnyServiceTypeWithFlag(List<String> serviceTypeIds) {
        Map<String, ServiceTypeSpec> specs = getServiceTypes();
        for(String id : serviceTypeIds) {
            ServiceTypeSpec spec = specs.get(id);
            // The flag checked is wheelchair accessibility. Unknown ids are ignored.
            if (spec != null && spec.isWheelchairAccessibilityEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether cross sell is enabled for this city.
     */
    public boolean isCrossSellEnabled() {
        return data().isCrossSellEnabled();
    }


    /**
     * Returns the drawable resource id for the map job icon for the given
     * service type id, or -1 if there is no association.
     *
     * @param serviceTypeId Id of service type we're looking up.
     * @return Resource Id of drawable.
     */
    public int getMapJobIcon(String serviceTypeId) {
        return getMapJobIconOr(serviceTypeId, -1);
    }

    /**
     * Returns the string resource id that corresponds to specified vehicle Id for a given
     * service type id.
     * If the service type id is not found or the vehicle id doesn't have a label for the
     * service type id, then the resId for pwh_vehicle_id_generic will be returned.
     *
     * @param serviceTypeId Id of service type we're looking up.
     * @return Resource Id of label.
     */
    public int getVehicleIdLabelOrGeneric(String serviceTypeId) {
        return getVehicleIdLabelOr(serviceTypeId, R.string.pwh_vehicle_id_generic);
    }

    /**
     * Returns the string resource id that corresponds to specified vehicle Id for a given
     * service type id.
     * If the service type id is not found or the vehicle id doesn't have a label for the
     * service type id, then the given resId will be returned.
     *
     * @param serviceTypeId Id of service type we're looking up.
     * @return Resource Id of label.
     */
    public int getVehicleIdLabelOr(String serviceTypeId, int notFoundResId) {
        final Map<String, ServiceTypeSpec> specs = data().getServiceTypes();
        // A null map, null id or unknown id all yield notFoundResId.
        final ServiceTypeSpec spec = (specs == null || serviceTypeId == null) ? null : specs.get(serviceTypeId);
        final int resId = (spec == null) ? -1 : spec.getVehicleIdLabel();
        return (resId >= 0) ? resId : notFoundResId;
    }

    /**
     * Returns the string resource id that corresponds to specified driver Id for a given
     * service type id.
     * If the service type id is not found or the driver id doesn't have a label for the
     * service type id, then the resId for pwh_driver_id_generic will be returned.
     *
     * @param serviceTypeId Id of service type we're looking up.
     * @return Resource Id of label.
     */
    public int getDriverIdLabel(String serviceTypeId) {
        return getDriverIdLabelOr(serviceTypeId, R.string.pwh_driver_id_generic);
    }

    /**
     * Returns the string resource id that corresponds to specified driver Id for a given
     * service type id.
     * If the service type id is not found or the driver id doesn't have a label for the
     * service type id, then the given resId will be returned.
     *
     * @param serviceTypeId Id of service type we're looking up.
     * @return Resource Id of label.
     */
    public int getDriverIdLabelOr(String serviceTypeId, int notFoundResId) {
        final Map<String, ServiceTypeSpec> specs = data().getServiceTypes();
        final ServiceTypeSpec spec = (specs == null || serviceTypeId == null) ? null : specs.get(serviceTypeId);
        final int resId = (spec == null) ? -1 : spec.getDriverIdLabel();
        return (resId >= 0) ? resId : notFoundResId;
    }

    /**
     * Returns the drawable resource id for regular map job icon for the given
     * service type id. Returns notFoundResId if there is no association.
     *
     * @param serviceTypeId Id of service type we're looking up.
     * @return Resource Id of drawable.
     */
    public int getMapJobIconOr(String serviceTypeId, int notFoundResId) {
        final Map<String, ServiceTypeSpec> specs = data().getServiceTypes();
        final ServiceTypeSpec spec = (specs == null || serviceTypeId == null) ? null : specs.get(serviceTypeId);
        final int resId = (spec == null) ? -1 : spec.getMapJobSunnyDIconId();
        return (resId >= 0) ? resId : notFoundResId;
    }

    /**
     * Returns the drawable resource id that corresponds to map nojob icon
     * for a given service type id.
     * If the service type id is not found or the drawable resource id that
     * corresponds to map nojob icon doesn't have a label for the
     * service type id, then -1 will be returned.
     *
     * @param serviceTypeId Id of service type we're looking up.
     * @return Resource Id of drawable.
     */
    public int getMapNoJobIcon(String serviceTypeId) {
        return getMapNoJobIconOr(serviceTypeId, -1);
    }

    /**
     * Returns the drawable resource id that corresponds to map nojob icon
     * for a given service type id.
     * If the service type id is not found or the drawable resource id that
     * corresponds to map nojob icon doesn't have a label for the
     * service type id, then the given notFoundResId will be returned.
     *
     * @param serviceTypeId Id of service type we're looking up.
     * @return Resource Id of drawable.
     */
    public int getMapNoJobIconOr(String serviceTypeId, int notFoundResId) {
        final Map<String, ServiceTypeSpec> specs = data().getServiceTypes();
        final ServiceTypeSpec spec = (specs == null || serviceTypeId == null) ? null : specs.get(serviceTypeId);
        final int resId = (spec == null) ? -1 : spec.getMapNoJobSunnyDIconId();
        return (resId >= 0) ? resId : notFoundResId;
    }

    /**
     * Maps a resource id to its city specific counterpart.
     */
    public int mapResourceId(int resourceId) {
        return data().mapResourceId(resourceId);
    }

    /**
     * Must match the endpoint slot layout used when parsing base_endpoints and
     * messaging_endpoints, where PROD is slot 2.
     */
    public int getProdIndex() {
        return 2;
    }
    /**
     * Must equal the size of the endpoint arrays created during parsing.
     */
    public int getEnvCount() {
        return 4;
    }

    /**
     * Returns the API base URL of the given release type's endpoint slot.
     */
    public String getApiBaseUrl(int releaseType) {
        return data().getBaseEndpoints()[releaseType];
    }

    /**
     * Returns the messaging (bridge) base URL of the given release type's endpoint slot.
     */
    public String getBaseUrl(int releaseType) {
        return data().getMessagingEndpoints()[releaseType];
    }

    /**
     * Returns the tip percentages offered besides no tip, in config order.
     */
    public int[] getTipPercentages() {
        return data().getNonZeroTipPercentages();
    }

    /**
     * Returns the ISO 4217 code of the currency of the city's country.
     */
    public String getCurrencyCode() {
        return getPhoneNumber().getCurrencyCode();
    }

    /**
     * Returns the symbol of the city's currency as written in the city's locale, e.g. "S$".
     */
    public String getCurrencySymbol() {
        return Currency.getInstance(getCurrencyCode()).getSymbol(getLocale());
    }

    /**
     * Whether a long first address line is shortened at its start rather than its end.
     */
    public boolean prefersAddressStartEllipsis() {
        return data().isAddressLine1LeftTruncate();
    }

    /**
     * Provides the privacy policy link.
     */
    public String getPrivacyPolicyLink() {
        return data().getPrivacyPolicyLink();
    }

    /**
     * Returns the radius limit in meters; a city may return -1 for no limit.
     */
    public int getRadiusLimit() {
        return getCentroidRadiusMeters();
    }

    /**
     * Returns the fewest passengers a booking may state.
     */
    public int getMinPassengers() {
        return 1;
    }

    /**
     * Factor the minimum fare is multiplied by in this city.
     */
    public double getFareMultiplier() {
        return 1d;
    }

    /**
     * Minutes after the driver's arrival at which the first waiting reminder fires; 0 or less
     * sends none.
     */
    public int getFirstReminderMinutes() {
        return 2;
    }

    /**
     * Minutes after the driver's arrival at which the second waiting reminder fires.
     */
    public int getSecondReminderMinutes() {
        return 5;
    }

    /**
     * Returns whether this city is card only.
     */
    public boolean isCardOnly() {
        return data().isCardOnly();
    }

    /**
     * Returns the city code.
     */
    public String getCityCode() {
        return data().getCityCode();
    }

    /**
     * Looks up the entry registered for this city's code.
     */
    public PhoneNumber getPhoneNumber() {
        // Country code, region code and scale all depend on this lookup by city code.
        return CityRegistry.lookup(getCityCode());
    }

    /**
     * Returns the help page (if any) available for use in this city, or null.
     */
    public String getHelpUrl() {
        return data().getHelpUrl();
    }

    /**
     * Returns the support email (if any) available for this city.
     *
     * @return the support email address
     */
    public String getSupportEmail() {
        return data().getSupportEmail();
    }

    /**
     * Returns the locale for the city.
     */
    public Locale getLocale() {
        return data().getLocale();
    }

    /**
     * Returns the language code geocoding and place searches ask for, e.g. "en".
     */
    public String getLanguage() {
        return data().getLanguage();
    }

    /**
     * Returns the country's top level domain that biases geocoding results, e.g. "sg".
     */
    public String getCountryCctld() {
        return data().getCountryCctld();
    }

    /**
     * Returns the administrative area geocoding results are limited to, or null.
     */
    public String getAdministrativeArea() {
        return data().getAdministrativeArea();
    }

    /**
     * Returns the English name of the city.
     */
    public String getEnglishName() {
        return data().getEnglishName();
    };

    public CardDetailsActivity.AvsInfo getAvsInfo() {
        return data().getAvsInfo();
    }

    /**
     * Returns whether we should hide the currency decimal points.
     */
    public boolean isHideCurrencyDecimal() {
        return data().isHideCurrencyDecimal();
    }

    /**
     * Returns whether we should hide the tipping controls.
     */
    public boolean isHideAutoTip() {
        return data().isHideAutoTip();
    }

    /**
     * When true, card details pre-fill has to be disabled.
     */
    public boolean isDisableCreditCardPrefill() {
        return data().isDisableCreditCardPrefill();
    }

    /**
     * Returns an instance of a LatLngBounds that encloses the ROI city boundaries.
     */
    public LatLngBounds getRegionRect() {
        return data().getRegionRect();
    }

    /**
     * The details rects denote inner rects that can be used to see if we are
     * in a "human readable" area.
     */
    public List<LatLngBounds> getDetailRects() {
        return data().getDetailRects();
    }

    /**
     * Returns the scale for this city.
     */
    public double getScale() {
        return getPhoneNumber().getCurrencyScale();
    }

    /**
     * Returns the service types supported by this city, keyed by id, in config order.
     */
    public Map<String, ServiceTypeSpec> getServiceTypes() {
        return data().getServiceTypes();
    }

    /**
     * Returns the service type IDs for this city as a comma separated string.
     */
    public String getServiceTypeIdsString() {
        Map<String,ServiceTypeSpec> serviceTypeIds = getServiceTypes();
        if (serviceTypeIds != null && !serviceTypeIds.isEmpty()) {
            StringBuilder buf = new StringBuilder();
            boolean first = true;
            for (String id : serviceTypeIds.keySet()) {
                if (!first) {
                    buf.append(",");
                }
                buf.append(id);
                first = false;
            }
            return buf.toString();
        } else {
            return "";
        }
    }

    /**
     * Returns whether this city config has cross sell properties or not.
     */
    public boolean hasCrossSell() {
        // A cross sell spec that is present but not enabled counts as no cross sell.
        return getCrossSell() != null && getCrossSell().isValid();
    }

    /**
     * Returns the cross sell specification.
     */
    public CrossSellSpec getCrossSell() {
        return data().getCrossSell();
    }

    /**
     * Returns the region type.
     */
    public RegionType getRegionType() {
        return data().getRegionType();
    }

    /**
     * Returns a value identifying this city implementation.
     */
    public abstract int getCityIdValue();

    /*
     * Region type; unknown names fall back to CITY.
     */
    public enum RegionType {

        CITY,
        COUNTRY,
        ADMINISTRATIVEAREA;
    
        public static RegionType fromName(String name) {
            for (RegionType type : RegionType.values()) {
                // Case-insensitive match. A missing or unknown name returns CITY because
                // equalsIgnoreCase(null) is false.
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return RegionType.CITY;
        }
    }

    /**
     * Retrieves a resource ID for the Welcome message to the airport.
     */
    public int getWelcomeResId() {
        return data().getWelcomeResId();
    }

    /**
     * Returns the timezone that the city belongs to.
     */
    public TimeZone getTimeZone() {
        return data().getTimeZone();
    }

    /**
     * Returns whether the geocoder should ignore postcode importance.
     */
    public boolean isGeocoderIgnorePostcodeImportance() {
        return data().isGeocoderIgnorePostcodeImportance();
    }

    /**
     * Returns the cancellation policy link.
     */
    public String getCancellationPolicyLink() {
        return data().getCancellationPolicyLink();
    }

    /**
     * Returns the resource id of the multibarty icon.
     */
    @DrawableRes
    public int getMultiBartyIconResId() {
        return data().getMultiBartyIconResId();
    }

    /**
     * URL for the more screen (optional).
     */
    public String getMigrationMoreUrl() {
        return data().getMigrationMoreUrl();
    }

    /**
     * URL for the privacy policy during migration.
     */
    public String getMigrationPrivacyUrl() {
        return data().getMigrationPrivacyUrl();
    }

    /**
     * URL for the terms & conditions during migration.
     */
    public String getMigrationTermsUrl() {
        return data().getMigrationTermsUrl();
    }

    /**
     * Returns the object that specifies how to show a notify driver arrival message on mobile.
     *
     * @param context the context used to resolve strings.
     * @param driverName the driver name.
     * @param isVehicleIdMissing selects the car strings when true, the taxi strings otherwise.
     */
    public HailoNotifications.NotificationContent getArrivedNotificationContent(Context context, String driverName, boolean isVehicleIdMissing) {
        // Both strings go through mapResourceId so a city can substitute its own wording. The
        // ticker text is used for both the first and third fields.
        String tickerNotification = context.getString(mapResourceId((isVehicleIdMissing) ? R.string.android_car_arrived_with_license : R.string.android_taxi_arrived_with_license), driverName) ;
        String vehicleRegMissingMsg = context.getString(mapResourceId((isVehicleIdMissing) ? R.string.car_arrived_without_license : R.string.taxi_arrived_without_license));
        return new HailoNotifications.NotificationContent(tickerNotification, vehicleRegMissingMsg, tickerNotification);
    }

    /**
     * Returns the message to show when the driver arrives.
     */
    public String getDriverArrivedMessage(HailoApplication application, @NonNull OrderDetails currentOrder) {

        DriverDetails driverDetails = currentOrder.getDriverDetails();
        // Falls back to the current time when the order has no arrival time.
        final long time = (currentOrder.hasArrivedTimestamp() ? currentOrder.getArrivedTimestamp() : System.currentTimeMillis());
        String driverName = driverDetails.getLocalizedDriverName(application);
        String driverArrivalMessage;

        if (currentOrder.getJobOrigin() == OrderDetails.JobOrigin.PREBOOK) {
            // The prebook message takes no format arguments.
            int resourceId = R.string.prebook_driver_arrived_popup_body;
            driverArrivalMessage = application.getString(mapResourceId(resourceId));
        } else {
            final int stringResId = application.getFeatureFlags().isEnabled(FeaturesFlagsManager.FlagId.USE_CAR_STRINGS) ?
                    R.string.android_use_call_button_cars : R.string.android_use_call_button;
            // Argument order, namely time, city name, driver name and registration, must match the
            // placeholders of both call-button strings.
            driverArrivalMessage = application.getString(mapResourceId(stringResId),
                                                         DateTimeUtils.formatTime(application, time),
                                                         getLocalizedName(),
                                                         driverName,
                                                         driverDetails.getVehicleRegistration());
        }

        return driverArrivalMessage;
    }

    /**
     * data is null until loadConfig has run, so every accessor here depends on that call.
     */
    protected CityData data() {
        return data;
    }
}
