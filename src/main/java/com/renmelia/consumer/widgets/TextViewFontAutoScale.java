/*
 * Resizes the text to fit the width inside the padding, choosing a size between a minimum taken
 * from the attributes and the size the view had when it was constructed. It refits whenever the
 * text, the width or the minimum changes.
 */
package com.renmelia.consumer.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.utils.TextSpanUtils;

public class TextViewFontAutoScale extends TextView {

	/**
	 * Scratch copy of the view's paint, so that size fitting measures with a copy rather than with
	 * the paint used for drawing.
	 */
	private Paint paint = new Paint();
	private float minTextSize;
	private float maxTextSize;

	public TextViewFontAutoScale(Context context) {
		this(context, null);
	}

	public TextViewFontAutoScale(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextViewFontAutoScale(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewFontAutoScale, defStyle,
				0);
		try {
			minTextSize = a.getDimension(0, 10);
		} finally {
			a.recycle();
		}

		// This is captured once, so later fits never grow the text beyond the size set at
		// inflation.
		maxTextSize = getTextSize();
	}

	public void setMinTextSize(float minTextSize) {
		if (this.minTextSize != minTextSize) {
			this.minTextSize = minTextSize;
			fitText(getText().toString(), getWidth());
		}
	}

	private void fitText(String text, int width) {
		// Before layout, getWidth() is 0, so early calls return here and onSizeChanged performs
		// the first fit once a width exists.
		if (width <= 0 || text == null || text.length() == 0) {
			return;
		}

		final int availableWidth = width - getPaddingLeft() - getPaddingRight();

		paint.set(getPaint());
		setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSpanUtils.fitTextSize(text, paint, maxTextSize,
				minTextSize, availableWidth));
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before,
			final int after) {
		fitText(text.toString(), getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			fitText(getText().toString(), w);
		}
	}

}
