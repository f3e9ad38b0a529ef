// Stand-in for shawnlin's NumberPicker: holds a value within [min, max] and shows it, or its
// displayed string when displayed values are set. setValue is a program change and tells no
// one; pick(int) is the user scrolling to a value and tells the OnValueChangeListener.
package com.shawnlin.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class NumberPicker extends TextView {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    private int minValue;
    private int maxValue;
    private int value;
    private String[] displayedValues;
    private OnValueChangeListener listener;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        show();
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        if (maxValue < minValue) {
            maxValue = minValue;
        }
        setValue(value);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        if (minValue > maxValue) {
            minValue = maxValue;
        }
        setValue(value);
    }

    /** Sets the strings shown for min..max; there must be at least one per value. */
    public void setDisplayedValues(String[] displayedValues) {
        if (displayedValues != null && displayedValues.length < maxValue - minValue + 1) {
            throw new IllegalArgumentException("The length of the displayed values array must be"
                    + " at least max - min + 1 = " + (maxValue - minValue + 1));
        }
        this.displayedValues = displayedValues;
        show();
    }

    public String[] getDisplayedValues() {
        return displayedValues;
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    /** Sets the value, kept within [min, max]; the listener is not told. */
    public void setValue(int value) {
        this.value = Math.max(minValue, Math.min(maxValue, value));
        show();
    }

    public int getValue() {
        return value;
    }

    /**
     * The user scrolls the wheel to a value (for tests). The value must lie within [min, max];
     * if it differs from the current one the listener gets (this, old, new).
     */
    public void pick(int newValue) {
        if (newValue < minValue || newValue > maxValue) {
            throw new IllegalArgumentException(newValue + " is outside " + minValue + ".." + maxValue);
        }
        int oldValue = value;
        setValue(newValue);
        if (oldValue != newValue && listener != null) {
            listener.onValueChange(this, oldValue, newValue);
        }
    }

    private void show() {
        int index = value - minValue;
        if (displayedValues != null && index < displayedValues.length) {
            setText(displayedValues[index]);
        } else {
            setText(String.valueOf(value));
        }
    }
}
