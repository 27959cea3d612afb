/*
 * SwipeRefreshLayout whose check for whether its content can still scroll up can come from a
 * registered AbsListView. Without one, the default check applies.
 */
package com.renmelia.consumer.widgets;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.AbsListView;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    private AbsListView listView;

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        if(listView != null) {
            // True when the first row is off screen or partly above the top. An empty list returns
            // false, so the pull starts a refresh.
            return listView.getChildCount() > 0 && (listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0).getTop() < 0);
        } else {
            return super.canChildScrollUp();
        }
    }

    public void setAbsListView(AbsListView listView) {
        this.listView = listView;
    }
}
