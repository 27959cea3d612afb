package com.renmelia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A {@link android.widget.FrameLayout} that is always as wide as it is tall. Max size is obtained from the parent.
 * Individual child views are measured based on their layout params with the following notable exception:
 * <ul>
 * <li>Child views with <code>MATCH_PARENT</code> will use the size of this view as its size.
 * </ul>
 */
public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call measures against the parent's limits first. The result is then shrunk to
        // a square of the smaller inner side, with padding added back. Example: 300x200 with 10 px
        // padding on every side gives an inner 280x180, which becomes a 200x200 measured size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        // Account for padding in the measured width and height
        final int widthWithoutPaddings = measuredWidth - getPaddingLeft() - getPaddingRight();
        final int heightWithoutPaddings = measuredHeight - getPaddingTop() - getPaddingBottom();

        // Find the smaller of the width and height
        int size = 0;
        if (widthWithoutPaddings > heightWithoutPaddings) {
            size = heightWithoutPaddings;
        } else {
            size = widthWithoutPaddings;
        }

        // Set the dimensions to size + appropriate padding
        setMeasuredDimension(getPaddingLeft() + size + getPaddingRight(),
                getPaddingTop() + size + getPaddingBottom());

        // Children are measured again because the super call measured them against the larger,
        // non-square size.
        int count = getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                final ViewGroup.LayoutParams lp = child.getLayoutParams();
                // This cast relies on FrameLayout children carrying FrameLayout.LayoutParams,
                // which extend MarginLayoutParams.
                final ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) lp;

                int childWidthSpec = 0;
                if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                    // Children that are MATCH_PARENT are measured with the total size they may take
                    childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth()
                            - getPaddingLeft() - getPaddingRight() - margin.leftMargin - margin.rightMargin,
                            MeasureSpec.EXACTLY);
                } else {
                    // Not a special case: do normal framework measurements
                    childWidthSpec = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft()
                            + getPaddingRight() + margin.leftMargin + margin.rightMargin, lp.width);
                }

                // Same steps but on height dimension
                int childHeightSpec = 0;
                if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight()
                            - getPaddingTop() - getPaddingBottom() - margin.topMargin - margin.bottomMargin,
                            MeasureSpec.EXACTLY);
                } else {
                    childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom()
                            + margin.topMargin + margin.bottomMargin, lp.height);
                }

                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

}
