/*
 * Callback interface that receives a search query string, which may be null.
 */
package com.renmelia.consumer.callbacks;

import android.support.annotation.Nullable;

public interface SearchQueryListener {
    void onQuery(@Nullable String query);
}
