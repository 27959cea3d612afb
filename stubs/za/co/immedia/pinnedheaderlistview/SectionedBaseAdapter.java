package za.co.immedia.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Stands in for the PinnedHeaderListView library's sectioned adapter: lays its sections out as
 * one flat list, each section a header row followed by its rows. Header views and row views get
 * view types of their own, so neither is ever recycled as the other.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    public int getItemViewType(int section, int position) {
        return 0;
    }

    public int getItemViewTypeCount() {
        return 1;
    }

    public int getSectionHeaderViewType(int section) {
        return 0;
    }

    public int getSectionHeaderViewTypeCount() {
        return 1;
    }

    /**
     * The section of a flat list position, and the row in it: -1 for the section's header.
     */
    int[] locate(int position) {
        int rest = position;
        for (int section = 0, sections = getSectionCount(); section < sections; section++) {
            int rows = getCountForSection(section);
            if (rest <= rows) {
                return new int[] {section, rest - 1};
            }
            rest -= rows + 1;
        }
        throw new IndexOutOfBoundsException("No row at position " + position);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0, sections = getSectionCount(); section < sections; section++) {
            count += 1 + getCountForSection(section);
        }
        return count;
    }

    /** The row's item, or null for a header. */
    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? null : getItem(at[0], at[1]);
    }

    /** The row's id, or -1 for a header. */
    @Override
    public long getItemId(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? -1 : getItemId(at[0], at[1]);
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? getItemViewTypeCount() + getSectionHeaderViewType(at[0]) : getItemViewType(at[0], at[1]);
    }

    @Override
    public int getViewTypeCount() {
        return getItemViewTypeCount() + getSectionHeaderViewTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        return at[1] < 0 ? getSectionHeaderView(at[0], convertView, parent)
                : getItemView(at[0], at[1], convertView, parent);
    }
}
