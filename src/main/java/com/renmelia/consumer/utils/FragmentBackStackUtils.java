/*
 * Reports whether a FragmentManager's back stack holds an entry with a given name, scanning from
 * index 0 and stopping at the first match.
 */
package com.renmelia.consumer.utils;

import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

public class FragmentBackStackUtils {

  private static final String logTag = FragmentBackStackUtils.class.getSimpleName();

  public static boolean hasBackStackEntry(FragmentManager fm, String name) {
    boolean hasEntry = false;
    // A null or empty name returns false without reading the back stack, and entries with a null
    // name never match, since equals is called on the given name.
    if (!TextUtils.isEmpty(name)) {
      int backStackCount = fm.getBackStackEntryCount();
      for (int i = 0; i < backStackCount; i++) {
        FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(i);
        if (name.equals(backStackEntry.getName())) {
          hasEntry = true;
          break;
        }
      }
    }
    return hasEntry;
  }

}
