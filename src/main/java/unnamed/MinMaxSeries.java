/*
 * Extends XYSeries so each point carries a third value, kept in mValue in step with the parent's
 * points, and tracks the minimum and maximum of those values. The three-argument add appends to
 * both and widens the range. remove rescans only when the removed value was an extreme, and clear
 * resets the range. Entry k of mValue must match point k of the parent.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class MinMaxSeries extends XYSeries {
    private List<Double> mValue = new ArrayList<Double>();
    private double mMinValue;
    private double mMaxValue;

    public MinMaxSeries(String title) {
        super(title);
        // Starts inverted so the first updateRange sets both bounds to that value;
        // -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive double.
        mMinValue = Double.MAX_VALUE;
        mMaxValue = -Double.MAX_VALUE;
    }

    public synchronized void add(double x, double y, double value) {
        super.add(x, y);
        mValue.add(value);
        updateRange(value);
    }

    private void recalculateRange() {
        mMinValue = Double.MAX_VALUE;
        mMaxValue = -Double.MAX_VALUE;
        // Reads the parent's count, so it relies on mValue having the same size.
        int length = getItemCount();
        for (int k = 0; k < length; k++) {
            updateRange(getValue(k));
        }
    }

    private void updateRange(double value) {
        mMinValue = Math.min(mMinValue, value);
        mMaxValue = Math.max(mMaxValue, value);
    }

    @Override
    public synchronized void add(double x, double y) {
        // Records a value of 0, which pulls the tracked range to include 0.
        add(x, y, 0);
    }

    @Override
    public synchronized void remove(int index) {
        // The parent removes first and mValue second, so both sizes agree before recalculateRange
        // reads getItemCount.
        super.remove(index);
        double removedValue = mValue.remove(index);
        // Only removing a current extreme can shrink the range; with values 2, 5 and 9, removing 5
        // keeps 2..9, while removing 9 rescans to 2..5.
        if (removedValue == mMinValue || removedValue == mMaxValue) {
            recalculateRange();
        }
    }

    @Override
    public synchronized void clear() {
        super.clear();
        mValue.clear();
        // With no items left, the rescan restores the inverted bounds.
        recalculateRange();
    }

    public synchronized double getValue(int index) {
        return mValue.get(index);
    }

    public double getMinValue() {
        return mMinValue;
    }

    public double getMaxValue() {
        return mMaxValue;
    }
}
