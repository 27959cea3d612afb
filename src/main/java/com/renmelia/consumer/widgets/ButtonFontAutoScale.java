/*
 * Button that resizes its text so it fits the width inside its padding, between a minimum size and
 * the size it had when created. Text changes, width changes and changes to the minimum all go
 * through fitText. fitText measures with a private copy of the view's paint through
 * TextSpanUtils.fitTextSize and applies the result in pixels.
 */
package com.renmelia.consumer.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.renmelia.consumer.R;
import com.renmelia.consumer.utils.TextSpanUtils;

public class ButtonFontAutoScale extends Button {

    private float minTextSize;
    /**
     * Upper bound, captured once from the text size at construction. fitText never updates it, so
     * each fit starts from this size rather than from the last fitted one.
     */
    private float maxTextSize;

    // For performance reasons, allocate resources once
    private Paint paint = new Paint();

    public ButtonFontAutoScale(Context context) {
        this(context, null);
    }

    public ButtonFontAutoScale(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonFontAutoScale(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewFontAutoScale,
                defStyle, 0);
        try {
            // The value is in pixels, and the 10.0f fallback is used unconverted, so it means 10
            // px.
            minTextSize = a.getDimension(0, 10.0f);
        } finally {
            a.recycle();
        }

        // The initial text size is the maximum size
        maxTextSize = getTextSize();
    }

    public void setMinTextSize(float minTextSize) {
        if (this.minTextSize != minTextSize) {
            this.minTextSize = minTextSize;
            fitText(getText().toString(), getWidth());
        }
    }

    private void fitText(String text, int viewWidth) {
        // Width is 0 before the first layout. Text set while the superclass constructor runs
        // therefore returns here before the paint field has been assigned.
        if (viewWidth <= 0 || text == null || text.length() == 0) {
            return;
        }
        // For example, 200 px wide with 16 px of padding on each side gives 168 px.
        int availableWidth = viewWidth - this.getPaddingLeft() - this.getPaddingRight();
        paint.set(this.getPaint());
        float size = TextSpanUtils.fitTextSize(text, paint, maxTextSize, minTextSize, availableWidth);

        // The PX unit is used because both bounds are pixel values.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        fitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        if (width != oldwidth) {
            fitText(getText().toString(), width);
        }
    }
}
