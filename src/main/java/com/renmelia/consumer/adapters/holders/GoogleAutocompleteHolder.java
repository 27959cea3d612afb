/*
 * Shows one place autocomplete prediction as a two-line address row and bolds the part that
 * matched the query. The match offset and length refer to the whole prediction text. bind applies
 * them directly to the first term, and subtracts the second term's offset to apply them to the
 * remaining terms. Label colours are fixed greys unless debug colour coding is enabled.
 */
package com.renmelia.consumer.adapters.holders;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.adapters.SectionedPairAdapter.SectionItem;
import com.renmelia.consumer.persistence.GoogleAutocompleteResult;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.consumer.utils.DebugUtils;
import com.renmelia.utils.FileLogger;

/**
 * View holder for Google address results
 * 
 */
public class GoogleAutocompleteHolder extends DestinationSearchHolder<SectionItem<GoogleAutocompleteResult>> {

    private static final String TAG = GoogleAutocompleteHolder.class.getSimpleName();

    public GoogleAutocompleteHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent);
    }

    @Override
    public void bind(SectionItem<GoogleAutocompleteResult> sectionedItem) {

        HailoApplication app = HailoApplication.from(line1TextView.getContext());

        GoogleAutocompleteResult autocompleteResult = sectionedItem.value;

        String primaryText = autocompleteResult.getFirstTerm();
        String secondaryText = autocompleteResult.getSecondToLastTerms();
        // With no first term, the remaining terms move up to line one and line two is dropped.
        if (primaryText == null || primaryText.length() <= 0) {
            primaryText = secondaryText;
            secondaryText = null;
        }

        Spannable highlight1 = new SpannableString(primaryText);
        Spannable highlight2 = null;
        if (secondaryText != null) {
            highlight2 = new SpannableString(secondaryText);
        }

        // Any exception while computing or applying spans is logged, and the text is still shown,
        // only without bold.
        try {
            int start = autocompleteResult.getMatchOffset();
            int end = start + autocompleteResult.getMatchLength();
            int term2start = autocompleteResult.getSecondTermOffset();
            // A negative offset or a zero or negative length means there is no match to highlight.
            if (start >= 0 && start < end) {
                // The end is clamped to line one's length; for example, offset 0 and length 12 on
                // an 8-character first term bolds characters 0 to 8.
                if (start < highlight1.length()) {
                    highlight1.setSpan(new StyleSpan(Typeface.BOLD), start,
                            Math.min(end, highlight1.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Line two starts at term2start in the full text, so positions shift by that
                // amount; with term2start 10, offset 8 and length 6, the match ends at 14 and
                // characters 0 to 4 of line two are bolded.
                if (highlight2 != null && end > term2start) {
                    highlight2.setSpan(new StyleSpan(Typeface.BOLD), Math.max(0, start
                            - term2start),
                            Math.min(end - term2start, highlight2.length()),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

        } catch (Exception e) {
            FileLogger.logErrorException(TAG, "autocompleteResult = " + sectionedItem, e);
        }

        line1TextView.setText(highlight1);
        // With a second line present, line one is held to a single line; without one, line one may
        // wrap onto two lines so a long single-term result is not cut short.
        if (highlight2 != null && highlight2.length() > 0) {
            line2TextView.setText(highlight2);
            line2TextView.setVisibility(View.VISIBLE);
            line1TextView.setSingleLine(true);
            line1TextView.setMaxLines(1);
        } else {
            line2TextView.setVisibility(View.GONE);
            line1TextView.setSingleLine(false);
            line1TextView.setMaxLines(2);
        }

        // In debug colour mode the resource id comes from colorForSource with the grey as its
        // fallback argument; otherwise it is the grey itself, and either id is resolved through
        // getColor.
        line1TextView
                .setTextColor(app.getResources().getColor(
                        ((DebugFlags.isEnabled() && app.getSettings().isDebugColorCodeAddresses()) ? DebugUtils
                                .colorForSource("googlePlaces", R.color.hailo_grey_a)
                                : R.color.hailo_grey_a)));
        line2TextView
                .setTextColor(app.getResources().getColor(
                        ((DebugFlags.isEnabled() && app.getSettings().isDebugColorCodeAddresses()) ? DebugUtils
                                .colorForSource("googlePlaces", R.color.hailo_grey_c)
                                : R.color.hailo_grey_c)));
    }
}
