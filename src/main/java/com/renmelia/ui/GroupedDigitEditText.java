package com.renmelia.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A number field that shows its digits in space-separated groups, e.g. "4111 1111 1111 1111".
 * Groups are 4 digits long unless other sizes are set; the last size repeats for any further
 * digits. Anything typed that is not a digit is dropped.
 */
public class GroupedDigitEditText extends EditText {

    /**
     * Told about the text just before its digits are regrouped, so it can change the group sizes.
     */
    public interface PreDigitsGroupingListener {
        void onPreDigitsGrouping(CharSequence digits);
    }

    private static final int[] DEFAULT_GROUPS_SIZES = {4};

    private int[] groupsSizes = DEFAULT_GROUPS_SIZES;
    private PreDigitsGroupingListener preDigitsGroupingListener;
    private boolean grouping;

    public GroupedDigitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Digits and the group spaces; a number-only listener would also strip the spaces.
        setKeyListener(DigitsKeyListener.getInstance("0123456789 "));
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!grouping) {
                    grouping = true;
                    regroup(s);
                    grouping = false;
                }
            }
        });
    }

    /**
     * Limits the shown text, spaces included.
     */
    public void setMaxLength(int maxLength) {
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setOnPreDigitsGroupingListener(PreDigitsGroupingListener listener) {
        preDigitsGroupingListener = listener;
    }

    public void setGroupsSizes(int[] sizes) {
        groupsSizes = sizes;
    }

    public void resetGroupsSizes() {
        groupsSizes = DEFAULT_GROUPS_SIZES;
    }

    /**
     * The digits without the spaces.
     */
    public String getDigits() {
        return extractDigits(getText());
    }

    public void setDigits(String digits) {
        setText(digits);
    }

    public static String extractDigits(CharSequence text) {
        StringBuilder digits = new StringBuilder();
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (Character.isDigit(text.charAt(i))) {
                    digits.append(text.charAt(i));
                }
            }
        }
        return digits.toString();
    }

    private void regroup(Editable text) {
        if (preDigitsGroupingListener != null) {
            preDigitsGroupingListener.onPreDigitsGrouping(text);
        }
        String digits = extractDigits(text);
        // The cursor stays behind the same number of digits.
        int cursor = Math.max(0, Selection.getSelectionEnd(text));
        int digitsBeforeCursor = extractDigits(text.subSequence(0, Math.min(cursor, text.length()))).length();

        StringBuilder grouped = new StringBuilder();
        int newCursor = 0;
        int group = 0;
        int inGroup = 0;
        for (int i = 0; i < digits.length(); i++) {
            int size = groupsSizes[Math.min(group, groupsSizes.length - 1)];
            if (inGroup == size) {
                grouped.append(' ');
                group++;
                inGroup = 0;
            }
            grouped.append(digits.charAt(i));
            inGroup++;
            if (i + 1 == digitsBeforeCursor) {
                newCursor = grouped.length();
            }
        }
        if (!grouped.toString().equals(text.toString())) {
            text.replace(0, text.length(), grouped);
            Selection.setSelection(text, Math.min(newCursor, text.length()));
        }
    }
}
