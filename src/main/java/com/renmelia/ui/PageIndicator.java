/*
 * Draws one dot per page, centred in the view and sized from the screen density. setViewPager
 * registers the indicator as the pager's page listener and records the pager's current page. Each
 * selection moves the dark dot and redraws the view. Every pager event, selected or not, is also
 * passed on to the listener set through setOnPageChangeListener.
 */
package com.renmelia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of a ViewPager, with the current page's dot darker. It listens to
 * the pager itself and passes the page events on to the listener set here.
 */
public class PageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int SELECTED_COLOR = 0xFF555555;
    private static final int UNSELECTED_COLOR = 0xFFBBBBBB;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final float dotGap;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int count;
    private int current;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Turns dp into pixels. At density 2 the radius is 8 px and the gap is 16 px.
        float density = getResources().getDisplayMetrics().density;
        dotRadius = 4 * density;
        dotGap = 8 * density;
    }

    /**
     * Shows count dots for the pager and follows its pages.
     */
    public void setViewPager(ViewPager pager, int count) {
        // Detaches from the previous pager, so that pager's page changes no longer move these
        // dots.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        this.count = count;
        // Starts the dark dot at the page the pager already shows, since onPageSelected reports
        // only later changes.
        current = pager.getCurrentItem();
        pager.addOnPageChangeListener(this);
        // A new count changes the measured width, so the view is laid out again as well as
        // redrawn.
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        current = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row is count diameters plus count-1 gaps. For 3 dots at 8 px radius and a 16 px gap,
        // that is 48 + 32 = 80 px plus padding. A count of 0 gives 0 rather than a negative gap.
        int width = Math.round(count * 2 * dotRadius + Math.max(0, count - 1) * dotGap) + getPaddingLeft() + getPaddingRight();
        int height = Math.round(2 * dotRadius) + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an exact size from the parent win and caps this size at an at-most
        // limit.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float rowWidth = count * 2 * dotRadius + Math.max(0, count - 1) * dotGap;
        // Centres the row on the full view width and starts x at the first dot's centre.
        float x = (getWidth() - rowWidth) / 2 + dotRadius;
        // Centres the dots vertically between the top and bottom padding.
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? SELECTED_COLOR : UNSELECTED_COLOR);
            canvas.drawCircle(x, y, dotRadius, paint);
            // Moves one diameter plus one gap from one dot's centre to the next.
            x += 2 * dotRadius + dotGap;
        }
    }
}
