/*
 * Shows text in a TextView with the part between the first and last '#' turned into a tappable
 * link that opens WebviewActivity with the given url and title id. The text before the first '#'
 * is set first, then the link span and the text after the last '#' are appended in that order, and
 * LinkMovementMethod is installed so taps reach the span.
 */
package com.renmelia.consumer.utils;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.renmelia.consumer.activities.WebviewActivity;
import com.renmelia.utils.FileLogger;

public class ClickableTextHelper {

  private static final String TAG = ClickableTextHelper.class.getSimpleName();

  public static void setClickableLink(final Context context, final TextView view, final String text, final String url, final int actTitleId, final View.OnClickListener onClickListener) {

    // Any null argument logs a warning and leaves the view untouched.
    if(context == null || view == null || text == null || url == null){
      FileLogger.logWarn(TAG, "Invalid parameters for setClickableTest method. Not setting anything on textView");
      return;
    }

    String linkText = null;
    final int tokenFirst = text.indexOf("#");
    final int tokenLast = text.lastIndexOf("#");

    // With no '#' both indexes are -1, and with one '#' they are equal, so the else branch shows
    // the text with every '#' removed. "Read #terms# now" gives "Read ", the link "terms", then "
    // now". With "a#b#c#d" the link text is "b#c", because inner '#' marks are kept.
    if (tokenFirst != tokenLast) {
      linkText = text.substring(tokenFirst + 1, tokenLast);
      view.setText(text.substring(0, tokenFirst));

      final SpannableString link = new SpannableString(linkText);
      final ClickableSpan clickableSpan = new ClickableSpan() {

        @Override
        public void onClick(View widget) {
          // The extra listener runs before the web view activity is started.
          if (onClickListener != null) {
            onClickListener.onClick(widget);
          }
          // user clicked on the link. Open webview activity to display the
          // linked page.
          final Intent linkIntent = new Intent(context, WebviewActivity.class)
            .putExtra("extra_key_url", url)
            .putExtra("extra_key_activity_title", actTitleId);
          context.startActivity(linkIntent);
        }
      };
      link.setSpan(clickableSpan, 0, link.length(), 0);
      view.append(link);
      view.append(text.substring(tokenLast + 1));
      view.setMovementMethod(LinkMovementMethod.getInstance());

    } else {
      view.setText(text.replaceAll("#", ""));
    }
  }
}
