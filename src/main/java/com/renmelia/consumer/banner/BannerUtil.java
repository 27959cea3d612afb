/*
 * Records whether each named banner has been seen or dismissed, keeping one state per name in a
 * static map and writing it through to private SharedPreferences. Writes update the map first and
 * then store the enum name. Reads answer from the map and go to preferences only on a miss,
 * caching what they load. Because a name holds only one state, marking a seen banner dismissed
 * makes hasSeen return false.
 */
package com.renmelia.consumer.banner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of which banner has been viewed by user.
 * Has in-memory cache and the states are persisted to shared-preferences.
 */
public class BannerUtil {

  private static final String TAG = BannerUtil.class.getSimpleName();

  private static Handler handler = null;

  private static Map<Integer, Map<String, Object>> cache = new HashMap<Integer, Map<String, Object>>();

  private static SharedPreferences prefs;
  private static SharedPreferences.Editor editor;

  private static Map<String, BannerState> states = new HashMap<String, BannerState>();

  private BannerUtil() {
    throw new RuntimeException("Use static methods instead of trying to instantiate this util.");
  }

  public static void markHasSeen(Context ctx, String bannerName) {
    if (!TextUtils.isEmpty(bannerName)) {
      states.put(bannerName, BannerState.HAS_SEEN);
      saveState(ctx, bannerName, BannerState.HAS_SEEN);
    }
  }

  public static void markDismissed(Context ctx, String bannerName) {
    if (!TextUtils.isEmpty(bannerName)) {
      states.put(bannerName, BannerState.DISMISSED);
      saveState(ctx, bannerName, BannerState.DISMISSED);
    }
  }

  public static boolean hasSeen(Context ctx, String bannerName) {
    return getState(ctx, bannerName) == BannerState.HAS_SEEN;
  }

  public static boolean isDismissed(Context ctx, String bannerName) {
    return getState(ctx, bannerName) == BannerState.DISMISSED;
  }

  /**
   * Clears both the in-memory map and every stored entry, so all banners read back as INITIAL
   * afterwards.
   */
  public static void reset(Context context) {
    ensurePrefs(context);
    states.clear();
    editor.clear().apply();
  }

  private static BannerState getState(Context ctx, String bannerName) {
    return (!states.containsKey(bannerName))
      ? loadState(ctx, bannerName)
        : states.get(bannerName);
  }

  private static void saveState(Context ctx, String bannerName, BannerState state) {
    ensurePrefs(ctx);
    editor.putString(bannerName, state.name()).apply();
  }

  private static BannerState loadState(Context ctx, String bannerName) {
    ensurePrefs(ctx);
    // A missing key gives a default that matches no state name, so the banner loads as INITIAL,
    // and that result is cached like any other.
    final BannerState state = BannerState.fromName(prefs.getString(bannerName, ""));
    states.put(bannerName, state);
    return state;
  }

  private static void ensurePrefs(Context ctx) {
    if (prefs == null) {
      // Preferences are opened once, with the first Context passed in, and the same editor is
      // reused for every later write.
      prefs = ctx.getSharedPreferences(ctx.getPackageName() + ".BannerUtil", Context.MODE_PRIVATE);
      editor = prefs.edit();
    }
  }

  private static enum BannerState {
    INITIAL, HAS_SEEN, DISMISSED;

    /**
     * Matching ignores case, and any name that matches no constant falls back to INITIAL.
     */
    public static BannerState fromName(String name) {
      for (BannerState state : BannerState.values()) {
        if (state.name().equalsIgnoreCase(name)) {
          return state;
        }
      }
      return INITIAL;
    }
  }

}
