/*
 * A text view whose shadow colour follows its drawable state through a colour state list. The
 * offsets and radius come once from the attributes. applyShadow reapplies the shadow on every
 * drawable state change. With the context-only constructor, no attributes are read, so no shadow
 * is applied.
 */
package com.renmelia.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renmelia.R;

public class TextViewWithShadowSelector extends TextView {

    private ColorStateList shadowColors;

    private float shadowDx;

    private float shadowDy;

    private float shadowRadius;

    public TextViewWithShadowSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs);
    }

    public TextViewWithShadowSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public TextViewWithShadowSelector(Context context) {
        super(context);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TextViewViewWithShadowSelector);

        // Only attributes actually present are visited, so any missing offset or radius stays 0.
        final int attrCount = array.getIndexCount();
        for (int i = 0; i < attrCount; i++) {
            int attr = array.getIndex(i);

            if (attr == R.styleable.TextViewViewWithShadowSelector_shadowColors) {
                shadowColors = array.getColorStateList(attr);
            } else if (attr == R.styleable.TextViewViewWithShadowSelector_android_shadowDx) {
                shadowDx = array.getFloat(attr, 0f);
            } else if (attr == R.styleable.TextViewViewWithShadowSelector_android_shadowDy) {
                shadowDy = array.getFloat(attr, 0f);
            } else if (attr == R.styleable.TextViewViewWithShadowSelector_android_shadowRadius) {
                shadowRadius = array.getFloat(attr, 0f);
            }
        }

        array.recycle();

        applyShadow();
    }

    private void applyShadow() {
        // Without shadowColors, the view keeps whatever shadow the base view set.
        if (shadowColors != null) {
            // If the current state matches no entry, colour 0 is used.
            setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColors.getColorForState(getDrawableState(), 0));
            invalidate();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // This runs after each state change, such as pressed or focused, so the shadow colour
        // tracks the current state.
        applyShadow();
    }

}
