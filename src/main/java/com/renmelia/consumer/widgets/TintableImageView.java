/*
 * Tints the image with a color state list and picks the color again whenever the drawable state
 * changes, so states such as pressed or selected can each get their own color. A state with no
 * matching entry in the list uses transparent.
 */
package com.renmelia.consumer.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renmelia.consumer.R;

public class TintableImageView extends ImageView {

	private ColorStateList tint;

	/**
	 * This constructor reads no attributes, so tint stays null and nothing is tinted until
	 * setColorFilter(ColorStateList) is called.
	 */
	public TintableImageView(Context context) {
		super(context);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyle, 0);

		tint = a.getColorStateList(0);
		if (tint != null)
		{
			applyTint();
		}

		a.recycle();
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();

		// Only a stateful list can change color with state, so a fixed list is not applied again
		// here.
		if (tint != null && tint.isStateful())
		{
			applyTint();
		}
	}

	public void setColorFilter(ColorStateList colors)
	{
		tint = colors;
		int tintColor = tint.getColorForState(getDrawableState(), Color.TRANSPARENT);
		super.setColorFilter(tintColor);
	}

	private void applyTint()
	{
		int tintColor = tint.getColorForState(getDrawableState(), Color.TRANSPARENT);
		super.setColorFilter(tintColor);
	}

}
