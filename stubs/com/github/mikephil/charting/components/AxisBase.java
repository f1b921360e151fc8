/*
 * Stand-in for the MPAndroidChart library, which no registry here serves: a plain renderer with
 * only the members this app calls. It draws each data set as a polyline or stacked bars in its
 * colours and reports a tapped entry; zoom, animation, axes, legend and description are not drawn.
 */
package com.github.mikephil.charting.components;

/** Axis settings are taken and not drawn: the stand-in draws no axis, grid or label. */
public class AxisBase {

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawLabels(boolean enabled) {
    }
}
