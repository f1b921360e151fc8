/*
 * Stand-in for the MPAndroidChart library, which no registry here serves: a plain renderer with
 * only the members this app calls. It draws each data set as a polyline or stacked bars in its
 * colours and reports a tapped entry; zoom, animation, axes, legend and description are not drawn.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<?>> extends View {

    /** Selects the paint of the text shown while the chart has no data. */
    public static final int PAINT_INFO = 7;

    private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHighlightPaint = new Paint();
    private final XAxis mXAxis = new XAxis();
    private final AxisBase mAxisLeft = new AxisBase();
    private final AxisBase mAxisRight = new AxisBase();
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private OnChartValueSelectedListener mListener;
    private Highlight mHighlight;
    private T mData;
    private float mOffsetLeft, mOffsetTop, mOffsetRight, mOffsetBottom;
    private float mMinX, mMaxX, mMinY, mMaxY;

    /** Room on each side of the x range, in x units; bars need half a bar. */
    protected float mXPadding;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInfoPaint.setColor(Color.GRAY);
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
        mHighlightPaint.setColor(Color.GRAY);
    }

    public Paint getPaint(int which) {
        return which == PAINT_INFO ? mInfoPaint : null;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public AxisBase getAxisLeft() {
        return mAxisLeft;
    }

    public AxisBase getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mOffsetLeft = left;
        mOffsetTop = top;
        mOffsetRight = right;
        mOffsetBottom = bottom;
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) {
        // No grid background is drawn.
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mListener = listener;
    }

    public T getData() {
        return mData;
    }

    /** Takes the value ranges of the new data; y always spans zero. */
    public void setData(T data) {
        mData = data;
        mHighlight = null;
        mMinX = Float.MAX_VALUE;
        mMaxX = -Float.MAX_VALUE;
        mMinY = 0;
        mMaxY = 0;
        if (data != null) {
            for (DataSet<?> set : data.getDataSets()) {
                for (Entry e : set.getEntries()) {
                    mMinX = Math.min(mMinX, e.getX());
                    mMaxX = Math.max(mMaxX, e.getX());
                    mMinY = Math.min(mMinY, e.getY());
                    mMaxY = Math.max(mMaxY, e.getY());
                }
            }
        }
        mMinX -= mXPadding;
        mMaxX += mXPadding;
        if (mMaxX <= mMinX) mMaxX = mMinX + 1;
        if (mMaxY == mMinY) mMaxY = mMinY + 1;
        invalidate();
    }

    /** Nothing is ever zoomed or panned, so the whole data always fits. */
    public void fitScreen() {
        invalidate();
    }

    public void highlightValue(Highlight highlight) {
        mHighlight = highlight;
        invalidate();
    }

    public void animateX(int durationMillis) {
        invalidate();
    }

    public void animateY(int durationMillis) {
        invalidate();
    }

    protected float toPixelX(float x) {
        float width = getWidth() - mOffsetLeft - mOffsetRight;
        return mOffsetLeft + (x - mMinX) / (mMaxX - mMinX) * width;
    }

    protected float toPixelY(float y) {
        float height = getHeight() - mOffsetTop - mOffsetBottom;
        return getHeight() - mOffsetBottom - (y - mMinY) / (mMaxY - mMinY) * height;
    }

    /** Draws every data set, placing values with toPixelX and toPixelY. */
    protected abstract void drawData(Canvas canvas, T data);

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null || mData.getEntryCount() == 0) {
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            return;
        }
        drawData(canvas, mData);
        if (mHighlight != null) {
            float x = toPixelX(mHighlight.getX());
            canvas.drawLine(x, 0, x, getHeight(), mHighlightPaint);
        }
    }

    /** A tap picks the entry whose x is nearest the tap's x and reports it to the listener. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null || mData.getEntryCount() == 0) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float width = getWidth() - mOffsetLeft - mOffsetRight;
            float x = width <= 0 ? mMinX : mMinX + (event.getX() - mOffsetLeft) / width * (mMaxX - mMinX);
            Entry nearest = null;
            for (DataSet<?> set : mData.getDataSets()) {
                for (Entry e : set.getEntries()) {
                    if (nearest == null || Math.abs(e.getX() - x) < Math.abs(nearest.getX() - x)) nearest = e;
                }
            }
            highlightValue(new Highlight(nearest.getX()));
            if (mListener != null) mListener.onValueSelected(nearest, mHighlight);
        }
        return true;
    }
}
