package com.renmelia.consumer.adapters;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

/**
 * Adapter over an array of (header, rows) pairs. Sections with no rows, or hidden by
 * isSectionVisible, are left out, and list section positions are mapped to indexes in the array.
 */
public abstract class SectionedPairAdapter<K, V> extends SectionedBaseAdapter {

    /**
     * The array is held, not copied. After changing it or its lists, call notifyDataSetChanged to
     * rebuild the mapping.
     */
    private final Pair<K, List<V>>[] sections;

    /**
     * Item id base of each visible section, counting one slot for its header.
     */
    private final long[]             sectionStartPositions;

    /**
     * Maps a visible section position to its index in sections. Only the first visibleSectionCount
     * entries are valid.
     */
    private final int[]              visibleSectionIndexes;
    private int                      visibleSectionCount;

    /**
     * Constructs the section pair based adapter
     * 
     * @param sections
     */
    public SectionedPairAdapter(final Pair<K, List<V>>[] sections) {
        if (sections == null) {
            throw new NullPointerException("WrapperSectionedAdapter is trying to wrap NULL! Check your code!");
        }
        this.sections = sections;

        this.sectionStartPositions = new long[sections.length];
        this.visibleSectionIndexes = new int[sections.length];

        // This builds the mapping, so isSectionVisible runs before any subclass constructor body
        // and must not rely on subclass fields.
        notifyDataSetChanged();
    }

    @Override
    public V getItem(int section, int position) {
        return itemAt(sectionIndexAt(section), position);
    }

    protected V itemAt(int sectionIndex, int position) {
        return sections[sectionIndex].second.get(position);
    }

    @Override
    public long getItemId(int section, int position) {
        return itemIdOf(sectionIndexAt(section), position);
    }

    protected final long itemIdOf(int sectionIndex, int position) {
        // For example, visible sections of 2 and 3 rows start at 0 and 3, so row 1 of the second
        // section gets id 4.
        return sectionStartPositions[sectionIndex] + position;
    }

    @Override
    public final int getSectionCount() {
        return visibleSectionCount;
    }

    @Override
    public final int getCountForSection(int section) {
        return rowCount(sectionIndexAt(section));
    }

    protected final int rowCount(int sectionIndex) {
        return sections[sectionIndex].second.size();
    }

    @SuppressWarnings("unchecked")
    /**
     * Get the view
     */
    @Override
    public final View getItemView(int section, int row, View convertView, ViewGroup parent) {
        final int sectionIndex = sectionIndexAt(section);
        final SectionViewHolder holder;
        // A recycled view must carry its SectionViewHolder as its tag, which the holder
        // constructor sets.
        if (convertView == null) {
            holder = newItemView(sectionIndex, row, parent);
            // newItemView must not return null.
            if (holder == null) {
                throw new IllegalArgumentException("newItemView(" + section + ",  " + row + ",  " + convertView + ",  "
                        + parent + ")");
            }
        } else {
            holder = (SectionViewHolder) convertView.getTag();
        }
        bindItem(sectionIndex, row, getItem(section, row), holder, parent);
        return holder.itemView;
    }

    /**
     * Get the new item view.
     * 
     * @param sectionIndex the section index
     * @param parent the parent
     * @return the holder
     */
    public abstract SectionViewHolder newItemView(int sectionIndex, int row, ViewGroup parent);

    @SuppressWarnings("unchecked")
    /**
     * Get the section header
     */
    @Override
    public final View getSectionHeaderView(int headerSection, View convertView, ViewGroup parent) {
        final int sectionIndex = sectionIndexAt(headerSection);
        final SectionViewHolder holder;
        if (convertView == null) {
            holder = newSectionHeaderView(sectionIndex, parent);
            if (holder == null) {
                throw new IllegalArgumentException("newSectionHeaderView(" + headerSection + ",  " + convertView
                        + ",  " + parent + ")");
            }
        } else {
            holder = (SectionViewHolder) convertView.getTag();
        }
        bindSectionHeader(sectionIndex, sections[sectionIndex].first, holder, parent);
        return holder.itemView;
    }

    /**
     * Get the new holder for section header view
     * 
     * @param sectionIndex the section index found
     * @param parent the parent view
     * @return the holder
     */
    public abstract SectionViewHolder newSectionHeaderView(final int sectionIndex, final ViewGroup parent);

    /**
     * Bind the item at the given view Holder
     * 
     * @param sectionIndex the section index
     * @param item the item at the given section and row
     * @param holder the view holder to apply it to
     * @param parent the parent view list
     */
    public void bindItem(int sectionIndex, int rowIndex, V item, SectionViewHolder holder, ViewGroup parent) {
        // The default passes only the row item to the holder. Override to use the section or row
        // index.
        holder.bind(item);
    }

    /**
     * Bind the section header item given the section header item
     * 
     * @param sectionIndex the section index
     * @param headerItem the header item
     * @param holder the holder
     * @param parent the parent view list
     */
    public void bindSectionHeader(int sectionIndex, K headerItem, SectionViewHolder holder, ViewGroup parent) {
        holder.bind(headerItem);
    }

    @Override
    public final int getItemViewType(int section, int row) {
        return itemViewType(sectionIndexAt(section), row);
    }

    /**
     * Overridable
     * 
     * @param sectionIndex
     * @return
     */
    public int itemViewType(int sectionIndex, int rowIndex) {
        return 0;
    }

    @Override
    public final int getSectionHeaderViewType(int section) {
        return sectionHeaderType(sectionIndexAt(section));
    }

    /**
     * Overridable
     * 
     * @param sectionIndex
     * @return
     */
    public int sectionHeaderType(int sectionIndex) {
        return 0;
    }

    /**
     * Overridable
     * 
     * @param sectionIndex
     * @return
     */
    public boolean isSectionVisible(int sectionIndex) {
        // Called from notifyDataSetChanged. Empty sections are hidden regardless of this result.
        return true;
    }

    private final int sectionIndexAt(int section) {
        // section must be below getSectionCount().
        return visibleSectionIndexes[section];
    }

    @Override
    public final void notifyDataSetChanged() {
        // Entries past the new count keep stale values but are never read.
        visibleSectionCount = 0;
        int lastPosition = 0;

        for (int section = 0; section < sections.length; section++) {
            final Pair<K, List<V>> pair = sections[section];
            if (isSectionVisible(section) && !pair.second.isEmpty()) {
                sectionStartPositions[section] = lastPosition;
                // One slot for the header plus one per row; for example, 3 rows move the next
                // start by 4.
                lastPosition += (1 + pair.second.size());
                visibleSectionIndexes[visibleSectionCount++] = section;
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * Section view holder for each of the views.
     * 
     * @param <T>
     */
    public static abstract class SectionViewHolder<T> {

        public final View itemView;

        /**
         * Construct the view holder without attaching to root view
         * 
         * @param inflater
         * @param parent
         */
        public SectionViewHolder(LayoutInflater inflater, ViewGroup parent) {
            this(inflater, parent, false);
        }

        /**
         * Constructs the view holder with the given inflater, parent and root view
         * 
         * @param inflater
         * @param parent
         * @param attachToRoot
         */
        public SectionViewHolder(LayoutInflater inflater, ViewGroup parent, boolean attachToRoot) {
            // getLayoutId() is called from this constructor before subclass fields are set, so it
            // must not depend on them.
            this.itemView = inflater.inflate(getLayoutId(), parent, attachToRoot);
            // The tag lets getItemView and getSectionHeaderView reuse this holder from a recycled
            // view.
            this.itemView.setTag(this);
        }

        /**
         * Get the layout resource id for the view.
         * 
         * @return
         */
        protected abstract int getLayoutId();

        /**
         * Bind the given row item to the holder
         * 
         * @param item the item
         */
        public abstract void bind(T item);

    }

    /**
     * Section item to be used as a convenience wrapper
     * 
     * @param <V>
     */
    public static final class SectionItem<V> {

        public final int    id;
        public final V      value;
        public final Bundle extras;

        private SectionItem(int id, V value, Bundle extras) {
            this.id = id;
            this.value = value;
            this.extras = extras;
        }

        public static <V> SectionItem<V> of(int id, V value) {
            return of(id, value, null);
        }

        public static <V> SectionItem<V> of(int id, V value, Bundle extras) {
            // Null extras become Bundle.EMPTY, so extras is never null.
            return new SectionItem<V>(id, value, extras == null ? Bundle.EMPTY : extras);
        }
    }
}
