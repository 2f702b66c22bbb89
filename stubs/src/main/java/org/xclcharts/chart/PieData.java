package org.xclcharts.chart;

/**
 * Stand-in for XCL-Charts' PieData (a library no registry serves): one slice of a pie or donut
 * chart, its share in percent and its colour.
 */
public class PieData {
    private final String mLabel;
    private final double mPercentage;
    private final int mSliceColor;

    public PieData(String key, String label, double percentage, int sliceColor) {
        mLabel = label;
        mPercentage = percentage;
        mSliceColor = sliceColor;
    }

    public String getLabel() {
        return mLabel;
    }

    public double getPercentage() {
        return mPercentage;
    }

    public int getSliceColor() {
        return mSliceColor;
    }
}
