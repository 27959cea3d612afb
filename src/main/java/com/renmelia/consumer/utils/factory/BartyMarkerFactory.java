/*
 * Builds map marker bitmaps and their map descriptors from a bundle holding a state, service and
 * outfit, acting as a cache loader whose key is the inherited composeKey with this class's simple
 * name as prefix. The state picks the base drawable and how it is layered. An outfit with an entry
 * in the event table adds a top overlay, and some states use the service value itself as a
 * drawable resource id. Layered markers are drawn onto a fresh canvas the size of the base image.
 */
package com.renmelia.consumer.utils.factory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.SparseIntArray;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.renmelia.consumer.R;
import com.renmelia.consumer.utils.BundleCache;

public class BartyMarkerFactory extends MarkerFactory {

  /**
   * A mapping between our drawables and the event bundled within the outfit argument.
   */
  private static final SparseIntArray eventIcons = new SparseIntArray();


  static {

    // Keys are outfit codes as they arrive in the bundle and the numbering has gaps; lookups check
    // indexOfKey before get, so an outfit with no key simply gets no overlay.
    eventIcons.put(1, R.drawable.barty_hat_christmas);
    eventIcons.put(2, R.drawable.barty_easter);
    eventIcons.put(3, R.drawable.barty_heart_valentine);
    eventIcons.put(4, R.drawable.barty_stpatrick);
    eventIcons.put(5, R.drawable.barty_halloween);
    eventIcons.put(7, R.drawable.barty_election);
    eventIcons.put(9, R.drawable.barty_wimbledon);
    eventIcons.put(10, R.drawable.barty_new_year_2016);
    eventIcons.put(11, R.drawable.barty_hurling);
    eventIcons.put(12, R.drawable.barty_gaelic_football);
    eventIcons.put(13, R.drawable.barty_catalan);
    eventIcons.put(14, R.drawable.barty_fireworks);
    eventIcons.put(15, R.drawable.barty_breast_cancer);
    eventIcons.put(18, R.drawable.barty_stjordi);
    eventIcons.put(20, R.drawable.barty_san_isidro);
    eventIcons.put(21, R.drawable.barty_rugby);
    eventIcons.put(22, R.drawable.barty_daffodil);
    eventIcons.put(23, R.drawable.barty_eurocup);
    eventIcons.put(24, R.drawable.barty_gay_pride);
    eventIcons.put(25, R.drawable.barty_columbus);
    eventIcons.put(26, R.drawable.barty_star_wars);
    eventIcons.put(27, R.drawable.barty_wiseman);
    eventIcons.put(28, R.drawable.barty_cheltenham);
    eventIcons.put(29, R.drawable.barty_spain_3years);

  }

  /**
   *
   * @see com.renmelia.consumer.utils.BundleCache.CacheLoader#load(android.os.Bundle)
   */
  @Override
  public BundleCache.CacheEntry load(Bundle args) {
    // May return null, because buildMarker returns null rather than an empty result when args is
    // null.
    return buildMarker(args);
  }

  /**
   * Constructor method.
   *
   * @param context
   */
  public BartyMarkerFactory(Context context) {
    super(context);
  }

  /**
   * @see com.renmelia.consumer.utils.factory.MarkerFactory#getKeyPrefix()
   */
  @Override
  protected String getKeyPrefix() {
    // Cache key prefix, so state 22, service -1 and outfit 5 give the key
    // BartyMarkerFactory_22_-1_5.
    return BartyMarkerFactory.class.getSimpleName();
  }

  /**
   * @param args
   * @return marker result.
   */
  public MarkerResult buildMarker(Bundle args) {

    MarkerResult result = null;

    if (args != null) {

      // Each getter returns -1 when its key is absent, so a missing outfit never matches the event
      // table and a missing service fails the service <= 0 check below.
      final int state = getState(args);
      final int service = getService(args);
      final int outfit = getOutfit(args);

      switch (state) {
        case 22:
        case 23:
          // Load arm up/down versions
          int drawable;
          if (state == 23) {
            drawable = R.drawable.mapicon_new_barty_arm_down;
          } else {
            drawable = R.drawable.mapicon_new_barty_arm_up;
          }

          if (eventIcons.indexOfKey(outfit) >= 0) {
            // Passing 0 as the bottom overlay skips that layer, so only the event icon is drawn
            // over the arm image.
            result = composeBitmap(drawable, 0, eventIcons.get(outfit));
          } else {
            final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawable);
            result = new MarkerResult(bitmap, toMapDescriptor(bitmap));
          }
          break;
        case 24:
          int hatDrawable = 0;
          if (eventIcons.indexOfKey(outfit) >= 0) {
            hatDrawable = eventIcons.get(outfit);
          }
          // Service is read as a drawable id drawn beneath the base; 0 or less skips that layer,
          // and hatDrawable stays 0 when the outfit has no event icon.
          result = composeBitmap(R.drawable.mapicon_new_barty_pob, service, hatDrawable);
          break;
        case 25:
        case 26:
          // Service is decoded directly as the marker image; without a positive id the empty
          // result fails MarkerResult.isValid.
          if (service <= 0) {
            result = new MarkerResult(null, null);
            break;
          }
          final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), service);
          result = new MarkerResult(bitmap, toMapDescriptor(bitmap));
          break;
        default:
          result = new MarkerResult(null, null);
          break;
      }
    }

    return result;
  }

  /**
   * Compose bitmap with all drawables.
   *
   * @param baseId
   * @param overlayBottomId
   *
   * @param overlayTopId
   * @return marker result (empty if the base bitmap could not be decoded).
   */
  private MarkerResult composeBitmap(final int baseId, final int overlayBottomId,
      final int overlayTopId) {

    // ARGB_8888 without dithering keeps the overlays' transparency when they are drawn onto the
    // ARGB_8888 canvas.
    final BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inDither = false;
    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

    final Bitmap baseBmp = BitmapFactory.decodeResource(context.getResources(), baseId, opts);

    if (baseBmp == null) {
      return new MarkerResult(null, null);
    } else {
      // The canvas takes the base image's size, so overlays larger than the base are clipped at
      // its edges.
      final Bitmap result = Bitmap.createBitmap(baseBmp.getWidth(),
          baseBmp.getHeight(), Bitmap.Config.ARGB_8888);
      final Canvas canvas = new Canvas(result);
      if (overlayBottomId > 0) {
        final Bitmap overlayBmp = BitmapFactory.decodeResource(context.getResources(), overlayBottomId, opts);
        if (overlayBmp != null) {
          // Centred horizontally and aligned to the bottom edge, and drawn before the base so the
          // base covers it: a 40x30 overlay on a 100x120 base lands at x=30, y=90.
          canvas.drawBitmap(overlayBmp, (result.getWidth() - overlayBmp.getWidth()) / 2, result.getHeight() - overlayBmp.getHeight(), null);
          overlayBmp.recycle();
        }
      }
      // The base is recycled only after it has been drawn onto the canvas.
      canvas.drawBitmap(baseBmp, 0, 0, null);
      baseBmp.recycle();
      if (overlayTopId > 0) {
        final Bitmap overlayBmp = BitmapFactory.decodeResource(context.getResources(), overlayTopId, opts);
        if (overlayBmp != null) {
          // Centred and aligned to the top edge, drawn last so it sits above the base: a
          // 40-pixel-wide overlay on a 100-pixel base lands at x=30, y=0.
          canvas.drawBitmap(overlayBmp, (result.getWidth() - overlayBmp.getWidth()) / 2, 0, null);
          overlayBmp.recycle();
        }
      }
      return new MarkerResult(result, toMapDescriptor(result));
    }
  }

  /**
   * Convert bitmap to map descriptor.
   *
   * @param bitmap
   * @return map descriptor, or null if the conversion fails.
   */
  private BitmapDescriptor toMapDescriptor(final Bitmap bitmap) {
    BitmapDescriptor descriptor = null;
    try {
      // Any exception leaves the descriptor null, which makes the resulting MarkerResult invalid.
      descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
    } catch (Exception e) {
      // descriptor stays null
    }
    return descriptor;
  }
}
