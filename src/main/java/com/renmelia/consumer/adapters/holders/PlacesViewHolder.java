/*
 * Base class for the place-list rows. A subclass supplies its view type and a bind step, and
 * setItem records the item before binding, so click callbacks report the item that was last bound.
 * A single click listener serves the holder. It is attached to the root only when the root's id is
 * the main layout, and subclasses attach it to their more icon.
 */
package com.renmelia.consumer.adapters.holders;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renmelia.consumer.R;

import java.lang.ref.WeakReference;

public abstract class PlacesViewHolder<T> extends RecyclerView.ViewHolder {

    private T item;

    /**
     * Held weakly, so a null or collected listener makes taps do nothing.
     */
    private final WeakReference<PlaceActionListener> listener;

    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isClickable()) {
                PlaceActionListener listener1 = listener.get();
                if (listener1 != null) {
                    // The tapped view's id picks the callback, and views with other ids are
                    // ignored. Each callback receives this holder's view type, so one listener can
                    // tell the rows apart.
                    switch (view.getId()) {
                        case R.id.more_indicator:
                            listener1.onMoreClick(getViewType(), view, item);
                            break;
                        case R.id.main_layout:
                            listener1.onItemClick(getViewType(), view, item);
                            break;
                    }
                }
            }
        }
    };

    PlacesViewHolder(@NonNull View itemView, @Nullable PlaceActionListener listener1) {
        super(itemView);
        listener = new WeakReference<PlaceActionListener>(listener1);
        if (itemView.getId() == R.id.main_layout) {
            itemView.setOnClickListener(clickListener);
        }
    }

    public final void setItem(@Nullable T t) {
        item = t;
        onBindItem(t);
    }

    public boolean isClickable() {
        return true;
    }

    abstract void onBindItem(@Nullable T t);

    public abstract int getViewType();

    public interface PlaceActionListener {
        void onMoreClick(int viewType, @NonNull View view, @Nullable Object item);

        void onItemClick(int viewType, @NonNull View view, @Nullable Object item);
    }
}
