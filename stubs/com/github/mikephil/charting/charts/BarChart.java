/*
 * Stand-in for the MPAndroidChart library, which no registry here serves: a plain renderer with
 * only the members this app calls. It draws each data set as a polyline or stacked bars in its
 * colours and reports a tapped entry; zoom, animation, axes, legend and description are not drawn.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends Chart<BarData> {

    private final Paint mBarPaint = new Paint();

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mXPadding = 0.5f;
    }

    /** Each entry is a bar one x unit wide, less a gap, with its values stacked from zero up. */
    @Override
    protected void drawData(Canvas canvas, BarData data) {
        float halfWidth = (toPixelX(1) - toPixelX(0)) * 0.4f;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                float x = toPixelX(e.getX()), bottom = 0;
                float[] values = e.getYVals();
                for (int i = 0; i < values.length; i++) {
                    mBarPaint.setColor(set.getColor(i));
                    canvas.drawRect(x - halfWidth, toPixelY(bottom + values[i]), x + halfWidth, toPixelY(bottom), mBarPaint);
                    bottom += values[i];
                }
            }
        }
    }
}
