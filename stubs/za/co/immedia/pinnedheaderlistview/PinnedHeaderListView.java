package za.co.immedia.pinnedheaderlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

/**
 * Stands in for the PinnedHeaderListView library's list: a ListView over a
 * SectionedBaseAdapter, whose section headers scroll with the rows (they are not pinned).
 */
public class PinnedHeaderListView extends ListView {

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Click listener that tells header clicks from row clicks, by section. Clicks on the list's
     * own header and footer views are not passed on.
     */
    public static abstract class OnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int listPosition, long id) {
            Adapter adapter = parent.getAdapter();
            int position = listPosition;
            if (adapter instanceof HeaderViewListAdapter) {
                position -= ((HeaderViewListAdapter) adapter).getHeadersCount();
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            if (!(adapter instanceof SectionedBaseAdapter) || position < 0 || position >= adapter.getCount()) {
                return;
            }
            int[] at = ((SectionedBaseAdapter) adapter).locate(position);
            if (at[1] < 0) {
                onSectionClick(parent, view, at[0], id);
            } else {
                onItemClick(parent, view, at[0], at[1], id);
            }
        }

        public abstract void onItemClick(AdapterView<?> parent, View view, int section, int position, long id);

        public abstract void onSectionClick(AdapterView<?> parent, View view, int section, long id);
    }
}
