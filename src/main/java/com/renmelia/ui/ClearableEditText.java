package com.renmelia.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that shows a clear button at its end while it is focused and holds text. Tapping
 * the button empties the field.
 */
public class ClearableEditText extends EditText {

    private Drawable clearIcon;

    /**
     * The end drawable set in XML, shown while the clear button is not.
     */
    private Drawable endDrawable;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        endDrawable = getCompoundDrawables()[2];
        clearIcon = context.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        int size = Math.round(getTextSize() * 1.5f);
        clearIcon.setBounds(0, 0, size, size);
        updateClearIcon();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clearIcon != null && getCompoundDrawables()[2] == clearIcon
                && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getCompoundPaddingRight()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void updateClearIcon() {
        // onTextChanged already runs inside the super constructor, before the icon exists.
        if (clearIcon == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        Drawable end = isFocused() && length() > 0 ? clearIcon : endDrawable;
        if (drawables[2] != end) {
            setCompoundDrawables(drawables[0], drawables[1], end, drawables[3]);
        }
    }
}
