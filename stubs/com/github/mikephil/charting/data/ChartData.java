/*
 * Stand-in for the MPAndroidChart library, which no registry here serves: a plain renderer with
 * only the members this app calls. It draws each data set as a polyline or stacked bars in its
 * colours and reports a tapped entry; zoom, animation, axes, legend and description are not drawn.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<D extends DataSet<? extends Entry>> {

    private final List<D> mDataSets = new ArrayList<>();

    public void addDataSet(D dataSet) {
        mDataSets.add(dataSet);
    }

    public List<D> getDataSets() {
        return mDataSets;
    }

    public int getEntryCount() {
        int count = 0;
        for (D set : mDataSets) count += set.getEntries().size();
        return count;
    }
}
