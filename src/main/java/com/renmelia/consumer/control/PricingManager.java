package com.renmelia.consumer.control;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.entities.Charges;
import com.renmelia.consumer.entities.PricingInfo;
import com.renmelia.consumer.entities.ServicePricingInfo;
import com.renmelia.consumer.entities.responses.MinimumFare;
import com.renmelia.utils.FileLogger;

/**
 * Holds pricing info and charges in memory, loaded from settings at creation. Changes reach
 * settings only through savePricing or resetCharges.
 */
public class PricingManager {

  private static final String logTag = PricingManager.class.getSimpleName();

  private static PricingManager instance = null;

  private HailoApplication app;

  // pricing information
  private PricingInfo pricingInfo;
  private Charges charges;

  /**
   * The app passed on the first call is kept; later arguments are ignored.
   */
  public static PricingManager getInstance(HailoApplication app) {
      if (instance == null) {
          instance = new PricingManager(app);
      }
      return instance;
  }

  protected PricingManager(HailoApplication app) {
    this.app = app;
    loadPricing();
  }

  /**
   * Loads the pricing from preferences.
   */
  private void loadPricing() {
    pricingInfo = this.app.getSettings().getPricingInfo();
    charges = this.app.getSettings().getCharges();
  }

  /**
   * Saves all pricing information.
   */
  public void savePricing() {
    FileLogger.logDebug(logTag, "saving pricingInfo to preferences");
    this.app.getSettings().setPricingInfo(pricingInfo);
    this.app.getSettings().setCharges(charges);
  }

  public Charges getCharges() {
    return charges;
  }

  public void setCharges(Charges charges) {
    this.charges = charges;
  }

  /**
   * Sets charges for all services
   *
   * @param pricingInfo pricing info for various services
   */
  public void setPricingInfo(PricingInfo pricingInfo, CityConfig cityConfig) {
      this.pricingInfo = pricingInfo;
  }

  /**
   * Returns true if service with given tag is present in the list of services provided by a city.
   * 
   * @param tag - service type tag
   * @return true if service exists
   */
  public boolean hasService(String tag) {
    return getServicePricingInfo(tag) != null;
  }

  /**
   * Returns pricing information for service of given type (tag)
   * 
   * @param tag service type tag
   * @return pricing info
   */
  public ServicePricingInfo getServicePricingInfo(String tag) {
    return pricingInfo == null ? null : pricingInfo.getServicePricingInfo(tag);
  }

  /**
   * Returns price for requested service
   * 
   * @param tag service type tag
   * @return price for requested service
   */
  public double getPrice(String tag) {
    // Reads the booking charge minimum of the current charges; 0 when the tag has no pricing.
    ServicePricingInfo.Charges c = getChargesFor(tag);
    return c == null ? 0d : c.getBookingChargeMin();
  }

  /**
   * Returns surcharge for requested service
   * 
   * @param tag service type tag
   * @return surcharge for requested service
   */
  public double getSurcharge(String tag) {
    // Reads the booking charge maximum of the current charges; 0 when the tag has no pricing.
    ServicePricingInfo.Charges c = getChargesFor(tag);
    return c == null ? 0d : c.getBookingChargeMax();
  }

  /**
   * Returns whether a surcharge is defined for requested service
   * 
   * @param tag service type tag
   * @return surcharge defined flag for requested service
   */
  public boolean hasSurcharge(String tag) {
    ServicePricingInfo.Charges c = getChargesFor(tag);
    return c == null ? false : c.isBookingChargeValid();
  }

  /**
   * Returns minimum fare for requested service
   * 
   * @param tag service type tag
   * @return fare for requested service
   */
  public double getFare(String tag) {
    return getFareAmount(tag, false);
  }

  /**
   * Returns minimum fare for requested service, with configurable featureflag check for regulars
   * 
   * @param tag service type tag
   * @param ignoreFlag - if true, ignore the feature flag minimum fare for regular service
   * @return fare for requested service
   */
  public double getFareAmount(String tag, boolean ignoreFlag) {
    double fare = 0d;
    // For the tag "regular" in any case, unless ignoreFlag is set, only the feature-flag minimum
    // fare applies, scaled by the city fare multiplier. For example, 5.0 with a multiplier of 1.2
    // gives 6.0. If that fare is missing or disabled the result is 0, with no fallback to the
    // service charges.
    if (!ignoreFlag && "regular".equalsIgnoreCase(tag)) {
      FeaturesFlagsManager featureFlags = app.getFeatureFlags();
      final MinimumFare minimumFare = featureFlags.getMinimumFare();
      if (minimumFare != null && minimumFare.isEnabled()) {
        fare = minimumFare.getFare() * getCityConfig().getFareMultiplier();
      }
    } else {
      ServicePricingInfo.Charges c = getChargesFor(tag);
      if (c != null) {
        fare = c.getMinimumCharge();
      }
    }
    return fare;
  }

  /**
   * Returns discount for requested service
   * 
   * @param tag service type tag
   * @return discount for requested service
   */
  public double getDiscount(String tag) {
    ServicePricingInfo.Charges c = getChargesFor(tag);
    // Reads the prebook charge of the current charges; 0 when the tag has no pricing.
    return c == null ? 0d : c.getPrebookCharge();
  }

  /**
   * Returns description for requested service
   * 
   * @param tag service type tag
   * @return description for requested service
   */
  public String getDescription(String tag) {
    ServicePricingInfo si = getServicePricingInfo(tag);
    // Returns the current hash of the service pricing, or null when the tag has none.
    return si == null ? null : si.getCurrentHash();
  }

  private ServicePricingInfo.Charges getChargesFor(String tag) {
    ServicePricingInfo si = getServicePricingInfo(tag);
    return si == null ? null : si.getCurrent();
  }

  private CityConfig getCityConfig() {
      return CityRegistry.getInstance(app);
  }

  public void resetCharges() {
    charges = null;
    // Persists the cleared charges at once.
    app.getSettings().setCharges(charges);
  }

  public void resetPricingInfo() {
    // Clears only the in-memory copy; settings keep the old value until savePricing runs.
    pricingInfo = null;
  }

}
