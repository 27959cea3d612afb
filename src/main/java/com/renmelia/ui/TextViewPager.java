package com.renmelia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextViewPager is a TextView that never reports that it can scroll horizontally.
 */
public class TextViewPager extends TextView {

    public TextViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Overriding canScrollHorizontally so that horizontal scrolling is never reported as possible.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        // A parent that asks its children before taking a horizontal drag, such as a pager, can
        // therefore always take it.
        return false;
    }

}
