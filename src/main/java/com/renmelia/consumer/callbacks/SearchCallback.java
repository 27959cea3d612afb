/*
 * Callback interface taking a possibly null SearchQueryListener and an isSearchView flag.
 */
package com.renmelia.consumer.callbacks;

import android.support.annotation.Nullable;

public interface SearchCallback {
    void onSearch(@Nullable SearchQueryListener listener, boolean isSearchView);
}
