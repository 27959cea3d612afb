/*
 * Binds one geocoded search result into a two-line row and bolds the parts that match the current
 * search term. The display address is split at its first comma into a main line and a remainder,
 * and the term is taken from the item's extras. When the remainder is missing or empty, the first
 * line may wrap to two lines; otherwise each line is held to one.
 */
package com.renmelia.consumer.adapters.holders;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.adapters.SectionedPairAdapter;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.consumer.utils.DebugUtils;
import com.renmelia.consumer.utils.TextSpanUtils;
import com.renmelia.entities.HailoGeocodeAddress;

public class SearchResultViewHolder
        extends DestinationSearchHolder<SectionedPairAdapter.SectionItem<HailoGeocodeAddress>> {

    public SearchResultViewHolder(LayoutInflater inflater,
            ViewGroup parent) {
        super(inflater, parent);
    }

    @Override
    public void bind(SectionedPairAdapter.SectionItem<HailoGeocodeAddress> item) {
        HailoApplication appInst = HailoApplication.from(line1TextView.getContext());
        String line2;
        HailoGeocodeAddress address = item.value;

        // Split into parts
        String colon2;
        String addressText = address.getDisplayAddress();
        // A split happens only at a comma after the first character. "10 Main St, London, UK"
        // gives "10 Main St" and "London, UK". Text with no comma, or with a leading comma, stays
        // whole in colon2 with no second line.
        int comma = addressText.indexOf(',');
        if (comma > 0) {
            colon2 = addressText.substring(0, comma).trim();
            line2 = addressText.substring(comma + 1, addressText.length())
                    .trim();
        } else {
            colon2 = addressText.trim();
            line2 = null;
        }
        // Style with search terms
        String term = item.extras.getString("search_term", "").trim();

        // The term comes from the search_term extra, defaults to empty and is trimmed. Each of the
        // two lines gets its own bold span for the match.
        Spannable styledLine1 = TextSpanUtils.highlightMatch(colon2, term,
                new StyleSpan(Typeface.BOLD));

        Spannable styledLine2 = TextSpanUtils.highlightMatch(line2, term,
                new StyleSpan(Typeface.BOLD));

        line1TextView.setText(styledLine1);
        // "Main St," yields an empty second line, so it is hidden here just as a null one is.
        if (styledLine2 == null || styledLine2.length() <= 0) {
            line2TextView.setVisibility(View.GONE);
            line1TextView.setSingleLine(false);
            line1TextView.setMaxLines(2);
        } else {
            line2TextView.setText(styledLine2);
            line2TextView.setVisibility(View.VISIBLE);
            line1TextView.setSingleLine(true);
            line1TextView.setMaxLines(1);
        }
        int colorId1 = R.color.hailo_grey_a;
        int colorId2 = R.color.hailo_grey_c;
        // Debug colors replace both greys only when debug flags are on and the setting asks for
        // them.
        if (DebugFlags.isEnabled() && appInst.getSettings().isDebugColorCodeAddresses()) {
            colorId1 = DebugUtils.colorForAddress(address, R.color.hailo_grey_a);
            colorId2 = DebugUtils.colorForAddress(address, R.color.hailo_grey_c);
        }
        line1TextView.setTextColor(appInst.getResources().getColor(colorId1));
        line2TextView.setTextColor(appInst.getResources().getColor(colorId2));
    }
}
