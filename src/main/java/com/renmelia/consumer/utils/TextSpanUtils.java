/*
 * Span and sizing helpers: one marks the first case-insensitive occurrence of a string with a
 * given span, the other searches for the largest text size that fits a width.
 */
package com.renmelia.consumer.utils;

import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;

import java.util.Locale;

public class TextSpanUtils {

  public static Spannable highlightMatch(String text, String match, Object highlightSpan) {
    Spannable result = null;
    if (text != null) {
      result = new SpannableString(text);
      // Both sides are lowercased with Locale.US, so the match ignores case independent of the
      // device locale.
      int index = text.toLowerCase(Locale.US).indexOf(match.toLowerCase(Locale.US));
      // When there is no match, index is -1, and the index >= 0 check below skips the span.
      int end = Math.min(index + match.length(), result.length());
      if ((index < end)) {
        if ((index >=0 ) && (index< result.length())) {
          result.setSpan(highlightSpan, index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }
    }
    return result;
  }

  public static float fitTextSize(String text, Paint paint, float maxTextSize, float minTextSize,
      int targetWidth) {
    float result = minTextSize;
    float min = minTextSize;
    float max = maxTextSize;
    // binary search for the largest size whose text stays below the target width
    while (((max - min) > 0.5)) {
      result = (max + min) / 2;
      paint.setTextSize(result);
      if (paint.measureText(text) >= targetWidth) {
        max = result;
      } else {
        min = result;
        result = max;
      }
    }
    // min is the largest probed size that measured narrower than the target, or minTextSize if
    // none did. For sizes 10 to 20 where 15 fits and 17.5 does not, the search narrows between
    // those two values.
    return min;
  }

}
