package net.simonvt.numberpicker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stands in for the simonvt NumberPicker widget: picks a value in a range with an up and a
 * down button around the shown value. The values can be shown as given labels, and a label
 * that is not enabled is shown in the disabled text colour. Stepping past either end wraps
 * around. The listener hears of every change the user makes.
 */
public class NumberPicker extends LinearLayout {

    /** Listener for value changes made by the user. */
    public interface h {
        void a(NumberPicker picker, int oldVal, int newVal);
    }

    /** A label shown for a value, and whether that value is enabled. */
    public static class f {
        final String text;
        final boolean enabled;

        public f(String text, boolean enabled) {
            this.text = text;
            this.enabled = enabled;
        }
    }

    private final TextView label;
    private int minValue;
    private int maxValue;
    private int value;
    private f[] displayedValues;
    private h listener;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        addView(stepButton(context, android.R.drawable.arrow_up_float, 1));
        addView(label);
        addView(stepButton(context, android.R.drawable.arrow_down_float, -1));
        showValue();
    }

    private ImageButton stepButton(Context context, int image, final int step) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(image);
        button.setOnClickListener(v -> stepBy(step));
        return button;
    }

    private void stepBy(int step) {
        if (maxValue < minValue) {
            return;
        }
        int range = maxValue - minValue + 1;
        int newValue = minValue + Math.floorMod(value - minValue + step, range);
        int oldValue = value;
        setValue(newValue);
        if (listener != null && value != oldValue) {
            listener.a(this, oldValue, value);
        }
    }

    public void setOnValueChangedListener(h listener) {
        this.listener = listener;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        setValue(value);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        setValue(value);
    }

    public int getValue() {
        return value;
    }

    /** Sets the value, kept within the range, without telling the listener. */
    public void setValue(int value) {
        this.value = Math.max(minValue, Math.min(maxValue, value));
        showValue();
    }

    /** The labels of the values from the minimum up, or null when the numbers are shown. */
    public f[] getDisplayedValues() {
        return displayedValues;
    }

    public void setDisplayedValues(f[] displayedValues) {
        this.displayedValues = displayedValues;
        showValue();
    }

    public void setTextColor(ColorStateList color) {
        label.setTextColor(color);
    }

    private void showValue() {
        int index = value - minValue;
        if (displayedValues != null && index >= 0 && index < displayedValues.length) {
            label.setText(displayedValues[index].text);
            label.setEnabled(displayedValues[index].enabled);
        } else {
            label.setText(String.valueOf(value));
            label.setEnabled(true);
        }
    }
}
