/*
 * Stand-in for the MPAndroidChart library, which no registry here serves: a plain renderer with
 * only the members this app calls. It draws each data set as a polyline or stacked bars in its
 * colours and reports a tapped entry; zoom, animation, axes, legend and description are not drawn.
 */
package com.github.mikephil.charting.data;

/** A stacked bar: its y is the sum of its values. */
public class BarEntry extends Entry {

    private final float[] mYVals;

    public BarEntry(float x, float[] yVals, Object data) {
        super(x, sum(yVals), data);
        mYVals = yVals;
    }

    private static float sum(float[] values) {
        float sum = 0;
        for (float value : values) sum += value;
        return sum;
    }

    public float[] getYVals() {
        return mYVals;
    }
}
