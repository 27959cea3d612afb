/*
 * Maps a configuration's screen-size bits to one of four constants whose codes equal Android's
 * size values.
 */
package com.renmelia.screen;

import android.content.res.Configuration;

public enum ScreenSize {
  LARGE(3, "LARGE"),
  SMALL(1, "SMALL"), 
  NORMAL(2, "NORMAL"), 
  UNDEFINED(0, "UNDEFINED");
  
  private int code;
  private String label;
  
  private ScreenSize(int code, String label) {
    this.code = code;
    this.label = label;
  }
  
  public String getLabel() {
    return label;
  }
  
  /**
   * Extra-large screens (size value 4) match no code and return UNDEFINED.
   */
  public static ScreenSize fromConfiguration(Configuration cfg) {    
    for (ScreenSize s : values()) {
      if ((cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == s.code) {
        return s;
      }
    }
    return UNDEFINED;
  }
}
