/*
 * A linear layout that builds one child view per item of a BaseAdapter, with no recycling or
 * scrolling, and sends child clicks to an AdapterView.OnItemClickListener. setAdapter detaches any
 * earlier observer, rebuilds the children, applies the layout's enabled state to them and
 * registers an AdapterObserver. When the adapter reports a change, the observer rebuilds
 * everything if the item count changed; otherwise it has the adapter rebind each existing child in
 * place.
 */
package com.renmelia.consumer.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

public class AdapterLinearLayout extends LinearLayoutCompat {

    private AdapterObserver adapterObserver;

    private AdapterView.OnItemClickListener itemClickListener;

    public AdapterLinearLayout(Context context) {
        super(context);
    }

    public AdapterLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(BaseAdapter adapter) {
        // Unregistering first stops an old adapter from refreshing this layout, and keeps a re-set
        // of the same adapter from refresh from registering it twice.
        if (adapterObserver != null) {
            adapterObserver.adapter.unregisterDataSetObserver(adapterObserver);
            adapterObserver = null;
        }
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final View view = adapter.getView(i, null, this);
            final int position = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The parent is null because this is not an AdapterView, and the id
                        // argument is the child view's id rather than the adapter's item id.
                        itemClickListener.onItemClick(null, view, position, view.getId());
                    }
                }
            });
            addView(view);
        }
        // New children take on the layout's current enabled state; the setEnabled override keeps
        // them in step afterwards.
        setChildrenEnabled(isEnabled());

        adapterObserver = new AdapterObserver(adapter);
        adapter.registerDataSetObserver(adapterObserver);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setChildrenEnabled(enabled);
    }

    private void setChildrenEnabled(boolean enabled) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private class AdapterObserver extends DataSetObserver {

        private BaseAdapter adapter;

        public AdapterObserver(BaseAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * If the new view count doesn't match the old view count, we re-set the adapter. This rebuilds the view, but
         * performs an optimisation if the number in the set has not changed.
         */
        private void refresh() {
            if (getChildCount() != adapter.getCount()) {
                setAdapter(adapter);
            } else {
                for (int i = 0; i < getChildCount(); i++) {
                    // getView's return value is ignored, so this rebinding only works with
                    // adapters that update the passed convertView rather than returning a new
                    // view.
                    adapter.getView(i, getChildAt(i), AdapterLinearLayout.this);
                }
            }
        }

        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onInvalidated() {
            refresh();
        }

    }

}
