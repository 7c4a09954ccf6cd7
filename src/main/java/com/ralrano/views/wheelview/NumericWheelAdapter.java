/*
 * Maps an index to the value min+index, formatted with the pattern if one is given and as a plain
 * integer otherwise. For example, min 1, max 12 and "%02d" give 12 items, with index 0 giving
 * "01".
 */
package com.ralrano.views.wheelview;

/** The numbers min..max (inclusive), shown with a String.format pattern such as "%02d". */
public class NumericWheelAdapter implements WheelAdapter {

    private final int mMin;
    private final int mMax;
    private final String mFormat;

    public NumericWheelAdapter(int min, int max, String format) {
        mMin = min;
        mMax = max;
        mFormat = format;
    }

    @Override
    public int getItemsCount() {
        return mMax - mMin + 1;
    }

    @Override
    public String getItem(int index) {
        // Out-of-range indexes give null, and WheelView's onDraw skips null rows.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = mMin + index;
        return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
    }
}
