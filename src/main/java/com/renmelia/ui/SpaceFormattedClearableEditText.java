/*
 * An edit field that shows its text without whitespace while focused and caps it at the summed
 * group length. When focus or window focus is lost, it re-inserts a spacer after each configured
 * group. The constructor turns the comma-separated group sizes into a regex and a replacement
 * string. Example: "4,4" with one space gives "(.{4})(.{4})(.*)" and "$1 $2 $3", so "12345678"
 * becomes "1234 5678 " with a trailing spacer. Text shorter than all the groups, such as "12345",
 * does not match and stays unchanged.
 */
package com.renmelia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.renmelia.R;
import com.renmelia.utils.StringUtils;

import java.util.Arrays;

/**
 * Widget which shows the number as 9 9 9 9 unfocused, and as 9999 when focused
 */
public class SpaceFormattedClearableEditText extends ClearableEditText {

    // Regex and replacement pattern
    private final String formatPattern;
    private final String formatReplacement;

    private final String spacer;
    /**
     * This stays 0 when no group size is accepted, which turns truncation off.
     */
    private int maxLength;

    /**
     * Constructs a new field with the default layout and empty text.
     * 
     * @param context
     *            the view's context
     * @param attrs
     *            the xml attributes
     */
    public SpaceFormattedClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpaceFormattedClearableEditText);
        String subfieldsLength = a.getString(R.styleable.SpaceFormattedClearableEditText_subfieldsLength);
        // The spacer length defaults to one space.
        char[] spaces = new char[a.getInt(R.styleable.SpaceFormattedClearableEditText_spacesLength, 1)];
        Arrays.fill(spaces, ' ');
        spacer = new String(spaces);
        a.recycle();

        StringBuffer patternBuffer = new StringBuffer();
        StringBuffer replacementBuffer = new StringBuffer();

        int groupIndex = 0;
        int groupCount = 0;
        if (subfieldsLength != null) {
            String[] groups = subfieldsLength.split(",");

            for (groupIndex = 0; groupIndex < groups.length; groupIndex++) {
                // Entries rejected by StringUtils.isDigits are skipped. groupCount grows only for
                // accepted entries, so the back-references stay consecutive.
                if (StringUtils.isDigits(groups[groupIndex])) {
                    patternBuffer.append("(.{" + groups[groupIndex] + "})");
                    replacementBuffer.append("$" + (++groupCount) + spacer);
                    maxLength += Integer.valueOf(groups[groupIndex]);
                }
            }
        }

        // The catch-all final group keeps any characters beyond the configured groups.
        patternBuffer.append("(.*)");
        replacementBuffer.append("$" + (groupCount + 1));

        formatPattern = patternBuffer.toString();
        formatReplacement = replacementBuffer.toString();

    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Truncation applies only while focused, because the unfocused text contains spacers and
        // would exceed maxLength. Calling setText re-enters this method, but by then the length
        // equals maxLength, so it stops.
        if (maxLength > 0 && hasFocus() && hasWindowFocus() && getText().toString().length() > maxLength) {
            setText(getText().toString().substring(0, maxLength));
            setSelection(maxLength);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing window focus formats the text. Regaining it strips the spacers again only if the
        // view itself is focused.
        if (hasWindowFocus == false) {
            setText(getTextWithoutSpaces().toString().replaceFirst(formatPattern, formatReplacement));
        } else if (hasFocus()) {
            setText(getTextWithoutSpaces());
        }
    }

    @Override
    protected void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
        if (hasFocus) {
            setText(getTextWithoutSpaces());
        } else {
            setText(getTextWithoutSpaces().toString().replaceFirst(formatPattern, formatReplacement));
        }
    }

    public String getTextWithoutSpaces() {
        // This removes every whitespace character, including any the user typed.
        return getText().toString().replaceAll("\\s", "");
    }
}
