package com.renmelia.consumer.utils.factory;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.renmelia.consumer.utils.BundleCache;

/**
 * Base for marker loaders whose cache key is built only from the state, service and outfit in the
 * argument bundle.
 */
public abstract class MarkerFactory implements BundleCache.CacheLoader {

  protected final Context context;

  protected MarkerFactory(Context context) {
    this.context = context;
  }

  /**
   * Marker state.
   */
  private static final String K_STATE = "com.renmelia.consumer.utils.factory.KEY_STATE";

  /**
   * Marker service.
   */
  private static final String K_SERVICE = "com.renmelia.consumer.utils.factory.KEY_SERVICE";

  /**
   * Marker outfit.
   */
  private static final String K_OUTFIT = "com.renmelia.consumer.utils.factory.KEY_OUTFIT";

  /**
   * Builds the argument bundle for marker factories.
   */
  public static class BundleBuilder {

    /**
     * Enclosed bundle.
     */
    private Bundle bundle;

    /**
     * Private constructor method.
     */
    private BundleBuilder() {
      bundle = new Bundle();
    }

    /**
     * @return new instance.
     */
    public static BundleBuilder create() {
      return new BundleBuilder();
    }

    /**
     * @param state
     * @return this
     */
    public BundleBuilder setState(final int state) {
      bundle.putInt(K_STATE, state);
      return this;
    }

    /**
     * @param service
     * @return this
     */
    public BundleBuilder setService(final int service) {
      bundle.putInt(K_SERVICE, service);
      return this;
    }

    /**
     * @param outfit
     * @return this
     */
    public BundleBuilder setOutfit(final int outfit) {
      bundle.putInt(K_OUTFIT, outfit);
      return this;
    }

    /**
     * @return built bundle.
     */
    public Bundle build() {
      // Returns the enclosed bundle itself, so setters called after build still change it.
      return bundle;
    }

  }

  /**
   * Class representing a calculation of dynamic drawable for specific outfit.
   */
  public static class MarkerResult extends Pair<Bitmap, BitmapDescriptor> implements
      BundleCache.CacheEntry {

    /**
     * @param bitmap
     *
     * @param result
     */
    public MarkerResult(final Bitmap bitmap, final BitmapDescriptor result) {
      super(bitmap, result);
    }

    /**
     * An entry is usable only when both the bitmap and the map descriptor exist.
     */
    @Override
    public boolean isValid() {
      return first != null && second != null;
    }

  }

  @Override
  public Object key(final Bundle args) {
    return composeKey(args);
  }

  /**
   * @return key prefix.
   */
  protected abstract String getKeyPrefix();

  /**
   * @param args
   * @return state contained within the bundle of arguments.
   */
  public static int getState(Bundle args) {
    // A missing key or a null bundle reads as -1.
    return args != null ? args.getInt(K_STATE, -1) : -1;
  }

  /**
   * @param args
   * @return service contained within the bundle of arguments.
   */
  public static int getService(Bundle args) {
    return args != null ? args.getInt(K_SERVICE, -1) : -1;
  }

  /**
   * @param args
   * @return outfit contained within the bundle of arguments.
   */
  public static int getOutfit(Bundle args) {
    return args != null ? args.getInt(K_OUTFIT, -1) : -1;
  }

  /**
   * Keys have the form prefix_state_service_outfit, with -1 for absent values. For example, state
   * 22 and outfit 5 with no service give "BartyMarkerFactory_22_-1_5". Prefixes keep different
   * factories' keys apart.
   */
  public String composeKey(final Bundle args) {
    final String prefix = getKeyPrefix();
    final int state = getState(args);
    final int service = getService(args);
    final int outfit = getOutfit(args);

    final StringBuilder sb = new StringBuilder(prefix);
    sb.append("_").append(state);
    sb.append("_").append(service);
    sb.append("_").append(outfit);

    return sb.toString();
  }

}
