/*
 * Stand-in for the MPAndroidChart library, which no registry here serves: a plain renderer with
 * only the members this app calls. It draws each data set as a polyline or stacked bars in its
 * colours and reports a tapped entry; zoom, animation, axes, legend and description are not drawn.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public abstract class DataSet<E extends Entry> {

    private final List<E> mEntries;
    private int[] mColors = { Color.BLUE };

    public DataSet(List<E> entries, String label) {
        mEntries = entries;
    }

    public List<E> getEntries() {
        return mEntries;
    }

    public void setColor(int color) {
        mColors = new int[] { color };
    }

    public void setColors(int[] colors) {
        mColors = colors;
    }

    /** Colours repeat when there are more stack values than colours. */
    public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    public void setDrawValues(boolean enabled) {
        // Values are never written beside the points.
    }
}
