/*
 * Holds one city's configuration as plain mutable fields, filled through package-private setters
 * and read back through getters. Several getters expose one field under two names, for example
 * getPickupAddressFormat and getDisplayAddressFormat. Text held as resource ids is resolved on
 * each call through CityRegistry.context, which CityRegistry.init must already have set. getString
 * and getFormattedString first pass the id through resourceMap, so a city can swap a shared string
 * for its own, while getLocalizedName reads nameResId without that step. Getters return the stored
 * arrays, lists and maps themselves, so callers share them with this object.
 */
package com.renmelia.consumer.cities;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.renmelia.consumer.activities.CardDetailsActivity;
import com.renmelia.consumer.entities.CrossSellSpec;
import com.renmelia.consumer.entities.ServiceTypeSpec;
import com.renmelia.utils.LocationUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The values read from one city's XML resource by CityConfig.parseElement. Strings named by
 * resource id are resolved with the application context the registry holds.
 */
class CityData {

    private String cityCode;
    /**
     * False until setEnabled(true) is called.
     */
    private boolean enabled;
    private String language;
    private String countryIso;
    private String countryCctld;
    private String administrativeArea;
    private Locale locale;
    private TimeZone timeZone;
    private CardDetailsActivity.AvsInfo avsInfo;
    private String freeWaitingTimeMins;
    /**
     * An int in metres. It stays 0 until set.
     */
    private int centroidRadiusMeters;
    private String termsOfServiceLink;
    private String privacyPolicyLink;
    private String cancellationPolicyLink;
    private String addressFormatLine1;
    private String addressFormatLine2;
    private String pickupBasicFormat;
    private String pickupDetailFormat;
    private String pickupAddressFormat;
    private String pickupStreetFormat;
    private boolean cardOnly;
    private String helpUrl;
    /**
     * Stays 0 until set. 0 is never a valid Android resource id, so getLocalizedName would throw
     * Resources.NotFoundException before a name is set.
     */
    private int nameResId;
    private String englishName;
    private int defaultTipPercentage;
    /**
     * Kept as a LatLng. getCentroid converts it through LocationUtils.toLocation on every call.
     */
    private LatLng centroid;
    /**
     * Starts as an empty array, so getNonZeroTipPercentages and getFaceThresholds return a
     * zero-length array, not null, when a city sets no presets.
     */
    private int[] nonZeroTipPercentages = new int[0];
    private String[] baseEndpoints;
    private String[] messagingEndpoints;
    /**
     * Maps a shared resource id to this city's replacement id; ids without an entry resolve to
     * themselves. The field is final, so resetResourceMap empties this map rather than replacing
     * it.
     */
    private final Map<Integer, Integer> resourceMap = new HashMap<Integer, Integer>();
    private boolean hideCurrencyDecimal;
    private boolean hideAutoTip;
    private boolean disableCreditCardPrefill;
    private boolean addressLine1LeftTruncate;
    private boolean addressLine2LeftTruncate;
    /**
     * Read back only through isUseLocalName.
     */
    private boolean addressLine1DisplacedByDetail;
    private LatLngBounds regionRect;
    private List<LatLngBounds> detailRects;
    private Map<String, ServiceTypeSpec> serviceTypes;
    private CrossSellSpec crossSell;
    /**
     * Defaults to CITY, so a city that never calls setRegionType still has a type.
     */
    private CityConfig.RegionType regionType = CityConfig.RegionType.CITY;
    /**
     * Read back through getWelcomeResId. It stays 0 until set.
     */
    private int welcomeToAirportMessageResId;
    private boolean geocoderIgnorePostcodeImportance;
    private String supportEmail;
    private int multiBartyIconResId;
    private String migrationMoreUrl;
    private String migrationPrivacyUrl;
    private String migrationTermsUrl;

    String getCityCode() {
        return cityCode;
    }

    void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    /**
     * The city code doubles as the key that names the city in logs.
     */
    String getCityKey() {
        return cityCode;
    }

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    String getLanguage() {
        return language;
    }

    void setLanguage(String language) {
        this.language = language;
    }

    String getCountryIso() {
        return countryIso;
    }

    void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    String getCountryCctld() {
        return countryCctld;
    }

    void setCountryCctld(String countryCctld) {
        this.countryCctld = countryCctld;
    }

    String getAdministrativeArea() {
        return administrativeArea;
    }

    void setAdministrativeArea(String administrativeArea) {
        this.administrativeArea = administrativeArea;
    }

    Locale getLocale() {
        return locale;
    }

    void setLocale(Locale locale) {
        this.locale = locale;
    }

    TimeZone getTimeZone() {
        return timeZone;
    }

    void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    CardDetailsActivity.AvsInfo getAvsInfo() {
        return avsInfo;
    }

    void setAvsInfo(CardDetailsActivity.AvsInfo avsInfo) {
        this.avsInfo = avsInfo;
    }

    void setFreeWaitingTimeMins(String freeWaitingTimeMins) {
        this.freeWaitingTimeMins = freeWaitingTimeMins;
    }

    int getCentroidRadiusMeters() {
        return centroidRadiusMeters;
    }

    void setCentroidRadiusMeters(int centroidRadiusMeters) {
        this.centroidRadiusMeters = centroidRadiusMeters;
    }

    String getTermsOfServiceLink() {
        return termsOfServiceLink;
    }

    void setTermsOfServiceLink(String termsOfServiceLink) {
        this.termsOfServiceLink = termsOfServiceLink;
    }

    String getPrivacyPolicyLink() {
        return privacyPolicyLink;
    }

    void setPrivacyPolicyLink(String privacyPolicyLink) {
        this.privacyPolicyLink = privacyPolicyLink;
    }

    String getCancellationPolicyLink() {
        return cancellationPolicyLink;
    }

    void setCancellationPolicyLink(String cancellationPolicyLink) {
        this.cancellationPolicyLink = cancellationPolicyLink;
    }

    String getFormatLine1() {
        return addressFormatLine1;
    }

    void setAddressFormatLine1(String addressFormatLine1) {
        this.addressFormatLine1 = addressFormatLine1;
    }

    String getFormatLine2() {
        return addressFormatLine2;
    }

    void setAddressFormatLine2(String addressFormatLine2) {
        this.addressFormatLine2 = addressFormatLine2;
    }

    /**
     * City files define two address lines only; the formatter turns a null format into "".
     */
    String getFormatLine3() {
        return null;
    }

    /**
     * Like getFormatLine3, this always returns null.
     */
    String getFormatLine4() {
        return null;
    }

    String getBasicPickupFormat() {
        return pickupBasicFormat;
    }

    void setPickupBasicFormat(String pickupBasicFormat) {
        this.pickupBasicFormat = pickupBasicFormat;
    }

    /**
     * Returns the same field as getPickupDetailFormat.
     */
    String getDetailedPickupFormat() {
        return pickupDetailFormat;
    }

    String getPickupDetailFormat() {
        return pickupDetailFormat;
    }

    void setPickupDetailFormat(String pickupDetailFormat) {
        this.pickupDetailFormat = pickupDetailFormat;
    }

    String getPickupAddressFormat() {
        return pickupAddressFormat;
    }

    /**
     * An address is displayed in the same form as a pickup address.
     */
    String getDisplayAddressFormat() {
        return pickupAddressFormat;
    }

    void setPickupAddressFormat(String pickupAddressFormat) {
        this.pickupAddressFormat = pickupAddressFormat;
    }

    String getPickupStreetFormat() {
        return pickupStreetFormat;
    }

    void setPickupStreetFormat(String pickupStreetFormat) {
        this.pickupStreetFormat = pickupStreetFormat;
    }

    boolean isCardOnly() {
        return cardOnly;
    }

    void setCardOnly(boolean cardOnly) {
        this.cardOnly = cardOnly;
    }

    String getHelpUrl() {
        return helpUrl;
    }

    void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    int getNameResId() {
        return nameResId;
    }

    void setNameResId(int nameResId) {
        this.nameResId = nameResId;
    }

    /**
     * Looks nameResId up directly, without mapResourceId, so a resource mapping never changes the
     * city's name. A null CityRegistry.context causes a NullPointerException here.
     */
    String getLocalizedName() {
        return CityRegistry.context.getString(nameResId);
    }

    String getEnglishName() {
        return englishName;
    }

    void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    int getDefaultTipPercentage() {
        return defaultTipPercentage;
    }

    void setDefaultTipPercentage(int defaultTipPercentage) {
        this.defaultTipPercentage = defaultTipPercentage;
    }

    /**
     * The conversion runs on each call; the stored LatLng itself is not changed.
     */
    Location getCentroid() {
        return LocationUtils.toLocation(centroid);
    }

    void setCentroid(LatLng centroid) {
        this.centroid = centroid;
    }

    /**
     * Returns the stored array itself, the same object that getFaceThresholds returns. Writing
     * into it changes both results.
     */
    int[] getNonZeroTipPercentages() {
        return nonZeroTipPercentages;
    }

    /**
     * Stores the caller's array as given. Later changes the caller makes show through both
     * getters, and passing null removes the empty-array default.
     */
    void setNonZeroTipPercentages(int[] nonZeroTipPercentages) {
        this.nonZeroTipPercentages = nonZeroTipPercentages;
    }

    /**
     * The tip presets split the faces: below the first preset is face 01, at or above the last
     * is face 04.
     */
    int[] getFaceThresholds() {
        return nonZeroTipPercentages;
    }

    String[] getBaseEndpoints() {
        return baseEndpoints;
    }

    void setBaseEndpoints(String[] baseEndpoints) {
        this.baseEndpoints = baseEndpoints;
    }

    String[] getMessagingEndpoints() {
        return messagingEndpoints;
    }

    void setMessagingEndpoints(String[] messagingEndpoints) {
        this.messagingEndpoints = messagingEndpoints;
    }

    /**
     * Removes every mapping. Calling it before a fresh round of addResourceMapping drops entries
     * from an earlier load that the new data no longer lists.
     */
    void resetResourceMap() {
        resourceMap.clear();
    }

    /**
     * A second call with the same from id replaces the earlier target, because this is a HashMap
     * put. For example, (A,B) then (A,C) leaves A mapped to C.
     */
    void addResourceMapping(int from, int to) {
        resourceMap.put(from, to);
    }

    /**
     * Follows one step only. With A→B and B→C added, mapResourceId(A) gives B, not C; an id X with
     * no entry gives X.
     */
    int mapResourceId(int resourceId) {
        // get returns null for an id with no entry; the null check then returns the id unchanged
        // instead of unboxing null.
        Integer mapped = resourceMap.get(resourceId);
        return mapped == null ? resourceId : mapped;
    }

    /**
     * Resolves the mapped id through the context that CityRegistry.init stored, so this throws if
     * it is called before init.
     */
    String getString(int resId) {
        return CityRegistry.context.getString(mapResourceId(resId));
    }

    /**
     * The city's localised name fills the string's first placeholder.
     */
    String getFormattedString(int resourceId) {
        // Only the format string's id is mapped. The name passed as the argument comes from
        // getLocalizedName, so it is never remapped.
        return CityRegistry.context.getString(mapResourceId(resourceId), getLocalizedName());
    }

    boolean isHideCurrencyDecimal() {
        return hideCurrencyDecimal;
    }

    void setHideCurrencyDecimal(boolean hideCurrencyDecimal) {
        this.hideCurrencyDecimal = hideCurrencyDecimal;
    }

    boolean isHideAutoTip() {
        return hideAutoTip;
    }

    void setHideAutoTip(boolean hideAutoTip) {
        this.hideAutoTip = hideAutoTip;
    }

    boolean isDisableCreditCardPrefill() {
        return disableCreditCardPrefill;
    }

    void setDisableCreditCardPrefill(boolean disableCreditCardPrefill) {
        this.disableCreditCardPrefill = disableCreditCardPrefill;
    }

    boolean isAddressLine1LeftTruncate() {
        return addressLine1LeftTruncate;
    }

    void setAddressLine1LeftTruncate(boolean addressLine1LeftTruncate) {
        this.addressLine1LeftTruncate = addressLine1LeftTruncate;
    }

    void setAddressLine2LeftTruncate(boolean addressLine2LeftTruncate) {
        this.addressLine2LeftTruncate = addressLine2LeftTruncate;
    }

    void setAddressLine1DisplacedByDetail(boolean addressLine1DisplacedByDetail) {
        this.addressLine1DisplacedByDetail = addressLine1DisplacedByDetail;
    }

    /**
     * When the local name (address line 2) displaces line 1, the pickup shows that name.
     */
    boolean isUseLocalName() {
        return addressLine1DisplacedByDetail;
    }

    LatLngBounds getRegionRect() {
        return regionRect;
    }

    void setRegionRect(LatLngBounds regionRect) {
        this.regionRect = regionRect;
    }

    List<LatLngBounds> getDetailRects() {
        return detailRects;
    }

    void setDetailRects(List<LatLngBounds> detailRects) {
        this.detailRects = detailRects;
    }

    Map<String, ServiceTypeSpec> getServiceTypes() {
        return serviceTypes;
    }

    void setServiceTypes(Map<String, ServiceTypeSpec> serviceTypes) {
        this.serviceTypes = serviceTypes;
    }

    CrossSellSpec getCrossSell() {
        return crossSell;
    }

    void setCrossSell(CrossSellSpec crossSell) {
        this.crossSell = crossSell;
    }

    /**
     * The null check comes first, so a city with no cross-sell spec returns false instead of
     * throwing.
     */
    boolean isCrossSellEnabled() {
        return crossSell != null && crossSell.isValid();
    }

    CityConfig.RegionType getRegionType() {
        return regionType;
    }

    void setRegionType(CityConfig.RegionType regionType) {
        this.regionType = regionType;
    }

    /**
     * Returns welcomeToAirportMessageResId under a shorter name.
     */
    int getWelcomeResId() {
        return welcomeToAirportMessageResId;
    }

    void setWelcomeToAirportMessageResId(int welcomeToAirportMessageResId) {
        this.welcomeToAirportMessageResId = welcomeToAirportMessageResId;
    }

    boolean isGeocoderIgnorePostcodeImportance() {
        return geocoderIgnorePostcodeImportance;
    }

    void setGeocoderIgnorePostcodeImportance(boolean geocoderIgnorePostcodeImportance) {
        this.geocoderIgnorePostcodeImportance = geocoderIgnorePostcodeImportance;
    }

    String getSupportEmail() {
        return supportEmail;
    }

    void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    int getMultiBartyIconResId() {
        return multiBartyIconResId;
    }

    void setMultiBartyIconResId(int multiBartyIconResId) {
        this.multiBartyIconResId = multiBartyIconResId;
    }

    String getMigrationMoreUrl() {
        return migrationMoreUrl;
    }

    void setMigrationMoreUrl(String migrationMoreUrl) {
        this.migrationMoreUrl = migrationMoreUrl;
    }

    String getMigrationPrivacyUrl() {
        return migrationPrivacyUrl;
    }

    void setMigrationPrivacyUrl(String migrationPrivacyUrl) {
        this.migrationPrivacyUrl = migrationPrivacyUrl;
    }

    String getMigrationTermsUrl() {
        return migrationTermsUrl;
    }

    void setMigrationTermsUrl(String migrationTermsUrl) {
        this.migrationTermsUrl = migrationTermsUrl;
    }
}
