/*
 * Turns a duration in milliseconds into text by splitting it into whole hours and leftover
 * minutes, then choosing one of five string resources, each set through a chained setter. The
 * chosen resource text is used as a format pattern filled with the hour and minute counts. A
 * resource left unset gives empty text.
 */
package com.renmelia.consumer.utils.time;

import android.content.Context;
import android.text.TextUtils;

/**
 * Takes a millis duration and returns it in a string format.
 */
public class DurationFormatter {

  private final Context context;
  private final long durationMillis;

  /**
   * -1 means unset; the text helpers use a resource only when its id is positive, and otherwise
   * the matching fallback or empty text.
   */
  private int minutesRes = -1, oneHourRes = -1, hoursRes = -1, oneHourMinutesRes = -1,
      hoursMinutesRes = -1;

  private String minutesFallback = "", oneHourFallback = "", hoursFallback = "",
      oneHourMinutesFallback = "", hoursMinutesFallback = "";

  public DurationFormatter(Context context, long durationMillis) {
    this.context = context;
    this.durationMillis = durationMillis;
  }

  public DurationFormatter setMinutesRes(int res) {
    minutesRes = res;
    return this;
  }

  public DurationFormatter setOneHourRes(int res) {
    oneHourRes = res;
    return this;
  }

  public DurationFormatter setHoursRes(int res) {
    hoursRes = res;
    return this;
  }

  public DurationFormatter setOneHourMinutesRes(int res) {
    oneHourMinutesRes = res;
    return this;
  }

  public DurationFormatter setHoursMinutesRes(int res) {
    hoursMinutesRes = res;
    return this;
  }

  private String minutesText() {
    return minutesRes > 0 ? context.getString(minutesRes)
        : ((TextUtils.isEmpty(minutesFallback) == false) ? minutesFallback : "");
  }

  private String oneHourText() {
    return oneHourRes > 0 ? context.getString(oneHourRes)
        : ((TextUtils.isEmpty(oneHourFallback) == false) ? oneHourFallback : "");
  }

  private String hoursText() {
    return hoursRes > 0 ? context.getString(hoursRes)
        : ((TextUtils.isEmpty(hoursFallback) == false) ? hoursFallback : "");
  }

  private String oneHourMinutesText() {
    return oneHourMinutesRes > 0 ? context.getString(oneHourMinutesRes)
        : ((TextUtils.isEmpty(oneHourMinutesFallback) == false) ? oneHourMinutesFallback : "");
  }

  private String hoursMinutesText() {
    return hoursMinutesRes > 0 ? context.getString(hoursMinutesRes)
        : ((TextUtils.isEmpty(hoursMinutesFallback) == false) ? hoursMinutesFallback : "");
  }

  public String format() {

    // Seconds are dropped: 5,400,000 ms gives 1 hour and 30 minutes, and 7,200,000 ms gives 2
    // hours and 0 minutes. Negative input gives negative counts, since Java division truncates
    // toward zero.
    final long diffHours = durationMillis / (60l * 60 * 1000);
    final long diffMinutes = (durationMillis % (60l * 60 * 1000)) / (60l * 1000);

    String text;
    if (diffMinutes == 0) {
      if (diffHours == 0) {
        // A duration under a minute still uses the minutes text, filled with 0.
        text = minutesText();
        if (TextUtils.isEmpty(text) == false) {
          text = String.format(text, String.valueOf(diffMinutes));
        } else {
          text = "";
        }
      } else if (diffHours == 1) {
        // Exactly one hour uses its text unformatted.
        text = oneHourText();
      } else {
        text = hoursText();
        if (TextUtils.isEmpty(text) == false) {
          text = String.format(text, String.valueOf(diffHours));
        } else {
          text = "";
        }
      }
    } else {
      if (diffHours == 0) {
        text = minutesText();
        if (TextUtils.isEmpty(text) == false) {
          text = String.format(text, String.valueOf(diffMinutes));
        } else {
          text = "";
        }
      } else if (diffHours == 1) {
        // This text gets only the minute count, so 1 hour 30 minutes fills it with 30.
        text = oneHourMinutesText();
        if (TextUtils.isEmpty(text) == false) {
          text = String.format(text, String.valueOf(diffMinutes));
        } else {
          text = "";
        }
      } else {
        text = hoursMinutesText();
        if (TextUtils.isEmpty(text) == false) {
          // Hours come first and minutes second, so the pattern must take them in that order.
          text = String.format(text, String.valueOf(diffHours), String.valueOf(diffMinutes));
        } else {
          text = "";
        }
      }
    }
    return text;
  }
}
