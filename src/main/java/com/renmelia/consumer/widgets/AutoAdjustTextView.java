package com.renmelia.consumer.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.renmelia.utils.FileLogger;

import java.lang.reflect.Field;

/**
 * A text view that automatically adjusts the size of its text in order to fit
 * within the bounds of the view. To set the minimum font size of the text use
 * {@link #setMinTextSize(float)}.
 */
public class AutoAdjustTextView extends TextView {

	// flag to indicate layout has changed
	private boolean needsResize = false;
	// minimum text size to use
	private float minTextSize = 8;
	// add multiplier for line spacing of text
	private float lineSpacingMult = 1.0f;
	// add extra padding for line spacing of text
	private float lineSpacingExtra = 0.0f;
	// auto padding amount in pixels, not applied by the fitting
	private int autoPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			5, getContext()
					.getResources().getDisplayMetrics());
	// the default text size in pixels
	private float baseTextSize;

	public AutoAdjustTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The super constructor can call setText and onTextChanged before this class's field
	 * initialisers run. baseTextSize is still 0 at that point, which the guards in onTextChanged
	 * and fitTextToSize rely on.
	 */
	public AutoAdjustTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// set the base text size
		this.baseTextSize = this.getTextSize();
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
	                             final int before, final int after) {
		// on text change the view needs to be resized
		needsResize = true;
		// resets the text size back to the original
		if (baseTextSize > 0) {
			// The size is set through super so that baseTextSize is not overwritten by the reset
			// itself.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		}
	}

	/**
	 * Before the first layout the width and height are 0, so autoFit returns early. needsResize,
	 * set by onTextChanged, makes onLayout do the fit later.
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		// pass through to super
		super.setText(text, type);
		// perform AutoFit
		autoFit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// if the width or height has changed the view needs to be resized
		if (w != oldw || h != oldh) {
			needsResize = true;
		}		
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		// Any explicit size, including the one fitTextToSize applies, becomes the size that
		// onTextChanged restores.
		this.baseTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		this.baseTextSize = getTextSize();
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		// set the value of the multiplitive modifer for line spacing
		this.lineSpacingMult = mult;
		// set the value of the additive modifier for line spacing
		this.lineSpacingExtra = add;
		// pass through to super
		super.setLineSpacing(add, mult);

	}

	/**
	 * Sets the minimum text size for this text view
	 */
	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		requestLayout();
		invalidate();
	}

	/**
	 * @return The minimum size to use for this text view
	 */
	public float getMinTextSize() {
		return minTextSize;
	}

	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// if the text or the view's dimensions changed redo fitting
		if (changed || needsResize) {
			// the text fitting calculation
			fitTextToSize(right - left - this.getPaddingLeft() - this.getPaddingRight(),
					bottom - top - this.getPaddingBottom() - this.getPaddingTop());	
		}
		// pass through to super
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	 * Recalculates the optimum text size to fit</br>
	 */
	public void autoFit() {
		// get height of autoFit area
		final int heightLimit = this.getHeight() - this.getPaddingBottom() - this.getPaddingTop();
		// get width of width area
		final int widthLimit = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
		// pass values to text to size method
		fitTextToSize(widthLimit, heightLimit);		
	}
	
	/**
	 * Recalculates the optimum text size required for the text to fit within
	 * the text view. Recalculation is performed based on the width and height
	 * passed as arguments.
	 * @param widthLimit - the width value to check for fit in.
	 * @param heightLimit - the height value to check for fit in.
	 */
	public void fitTextToSize(final int widthLimit, final int heightLimit) {
		// make a note of the text of the view
		final CharSequence text = this.getText();
		// if text is null or empty / view has no height or width / old text
		// size is not avaliable early out
		if (text == null || text.length() == 0 || heightLimit <= 0 || widthLimit <= 0 ||
				baseTextSize == 0) {
			return;
		}
		// get the max lines for the text
		final int maxLines = this.getMaxLines();
		final float textSize = findBestTextSize(widthLimit, heightLimit, maxLines, text);
		// set the text size to the max value that won't break size limits
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// reapply the line spacing
		this.setLineSpacing(lineSpacingExtra, lineSpacingMult);
		// the view will now not require resizing until it's size changes
		needsResize = false;
	}

	/**
	 * The view's paint is copied so trial sizes do not change the text that is displayed. The
	 * largest candidate is the height limit in pixels, and it drops 1px per step down to
	 * minTextSize. For example, with a limit of 120 and a minimum of 8, the tries go 120, 119, and
	 * so on, never below 8.
	 */
	private float findBestTextSize(final int widthLimit,
	                               final int heightLimit,
	                               final int maxLines,
	                               final CharSequence text) {
		// create text paint object to measure text
		TextPaint textPaintClone = new TextPaint(this.getPaint());
		// start size of the text
		float highestValid = heightLimit;

		// check if any lines are specified
		if (maxLines > 0) {
			// build the static layout object to check the number of lines
			Layout textFitLayout = buildLayout(text, textPaintClone, widthLimit, highestValid);

			int noLines = textFitLayout.getLineCount();
			int textHeight = textFitLayout.getHeight();

			// reduce text size until number of lines smaller than fill size and 
			// the text will fit in the height limit
			while ((noLines > maxLines || textHeight > heightLimit) && highestValid > minTextSize) {
				highestValid = Math.max(highestValid - 1, minTextSize ); 
				textFitLayout = buildLayout(text, textPaintClone, widthLimit, highestValid);

				noLines = textFitLayout.getLineCount();
				textHeight = textFitLayout.getHeight();
			}
		} else {
			// drop the text size until the height of the text falls within the set height size
			int textHeight = buildLayout(text, textPaintClone, widthLimit, highestValid).getHeight();

			while (textHeight > heightLimit && highestValid > minTextSize) {
				highestValid = Math.max(highestValid - 1, minTextSize);
				textHeight = buildLayout(text, textPaintClone, widthLimit, highestValid).getHeight();
			}
		}

		return highestValid;
	}

	private Layout buildLayout(final CharSequence text,
	                           final TextPaint textPaint,
	                           final int widthLimit,
	                           final float textSize) {
		// set test text size to measure with
		textPaint.setTextSize(textSize);
		// get a static layout object to check height and width of text
		return new StaticLayout(text, textPaint, widthLimit, Layout.Alignment.ALIGN_NORMAL,
				lineSpacingMult, lineSpacingExtra, false);
	}

	/**
	 * Use Runtime Reflection to discover the max lines that are supposed to be displayed.</br> This
	 * is done because the getMaxLines() of TextView is only supported in API Level 16 and above
	 * @return The max lines that are supposed to be shown.</br>
	 *         <b>Note:</b> The returned value -1 means no line limit could be determined
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public int getMaxLines() {
		int result = -1;
		// Below API 16 the limit is read through reflection. A mode of 1 means the limit counts
		// lines. Any other mode, or any exception, gives -1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { //API16
			result = super.getMaxLines();
		} else {
			try {
				Field mmaxMode = TextView.class.getDeclaredField("mMaxMode");
				Field mmaximum = TextView.class.getDeclaredField("mMaximum");
				if ((mmaxMode == null) || (mmaximum == null)) {
					return result;
				}
				boolean isMmaxModeAccessible = mmaxMode.isAccessible();
				if (!isMmaxModeAccessible) {
					mmaxMode.setAccessible(true);
				}
				boolean isMmaximumAccessible = mmaximum.isAccessible();
				if (!isMmaximumAccessible) {
					mmaximum.setAccessible(true);
				}
				try {
					int mmaxModeValue = mmaxMode.getInt(this);
					int mmaximumValue = mmaximum.getInt(this);
					result = ((mmaxModeValue == 1 /*LINES*/) ? mmaximumValue : -1);
				} finally {
					if (!isMmaxModeAccessible) {
						mmaxMode.setAccessible(false);
					}
					if (!isMmaximumAccessible) {
						mmaximum.setAccessible(false);
					}
				}
			} catch (Exception e) {
				// Failures are not logged in the layout editor.
				if (!this.isInEditMode()) {
					FileLogger.logErrorException("View", "Cannot complete getMaxLines() on "
							+ "VERSION_CODE=" + Build.VERSION.SDK_INT, e);
				}
			}
		}
		return result;
	}
}
