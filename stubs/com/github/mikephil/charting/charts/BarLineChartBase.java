// Stands for MPAndroidChart 3.0.x (not served by any registry): a small working replacement, called members only.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Utils;

/**
 * A chart with x and y axes. Values map linearly onto the whole view: x from the axis minimum
 * (left edge) to its maximum (right edge), y from the left axis minimum (bottom) to its maximum (top).
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    protected final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mDrawGridBackground = true;
    private int mBorderColor = Color.BLACK;

    public BarLineChartBase(Context context) { super(context); }

    public BarLineChartBase(Context context, AttributeSet attrs) { super(context, attrs); }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public XAxis getXAxis() { return mXAxis; }

    public YAxis getAxisLeft() { return mAxisLeft; }

    public YAxis getAxisRight() { return mAxisRight; }

    /**
     * These three setters ignore their argument, so this chart never drags or zooms, whereas
     * MPAndroidChart supports dragging, pinch scaling and double-tap zoom.
     */
    public void setDragEnabled(boolean enabled) { }

    public void setScaleEnabled(boolean enabled) { }

    public void setDoubleTapToZoomEnabled(boolean enabled) { }

    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }

    public void setBorderColor(int color) { mBorderColor = color; }

    /** Extra x room at each end (half a bar for bar charts). */
    protected float xPadding() { return 0f; }

    @Override
    protected void calcMinMax() {
        boolean empty = mData == null || mData.getEntryCount() == 0;
        float pad = xPadding();
        mXAxis.calculate(empty ? 0f : mData.getXMin() - pad, empty ? 1f : mData.getXMax() + pad);
        mAxisLeft.calculate(empty ? 0f : mData.getYMin(), empty ? 1f : mData.getYMax());
        mAxisRight.calculate(empty ? 0f : mData.getYMin(), empty ? 1f : mData.getYMax());
    }

    public MPPointD getPixelForValues(float x, float y, YAxis.AxisDependency axis) {
        calcMinMax();
        return pixelFor(x, y, axis == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft);
    }

    @Override
    protected MPPointD pixelFor(float x, float y) { return pixelFor(x, y, mAxisLeft); }

    private MPPointD pixelFor(float x, float y, YAxis axis) {
        double px = (x - mXAxis.mAxisMinimum) / (mXAxis.mAxisMaximum - mXAxis.mAxisMinimum) * getWidth();
        double py = getHeight() - (y - axis.mAxisMinimum) / (axis.mAxisMaximum - axis.mAxisMinimum) * getHeight();
        return new MPPointD(px, py);
    }

    /** The value nearest the touch: per data set the entry closest on x, of those the nearest in pixels. */
    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null) return null;
        calcMinMax();
        float xValue = mXAxis.mAxisMinimum + x / Math.max(1, getWidth()) * (mXAxis.mAxisMaximum - mXAxis.mAxisMinimum);
        Highlight best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < mData.getDataSets().size(); i++) {
            IDataSet<? extends Entry> set = mData.getDataSets().get(i);
            if (!set.isHighlightEnabled()) continue;
            Entry e = set.getEntryForXValue(xValue);
            if (e == null) continue;
            MPPointD p = pixelFor(e.getX(), e.getY());
            double distance = Math.hypot(p.x - x, p.y - y);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new Highlight(e.getX(), e.getY(), (float) p.x, (float) p.y, i);
            }
        }
        return best;
    }

    public Entry getEntryByTouchPoint(float x, float y) {
        Highlight h = getHighlightByTouchPoint(x, y);
        return h == null ? null : mData.getEntryForHighlight(h);
    }

    /**
     * Draws only the left axis's top and bottom labels and one baseline for the x axis, whereas
     * MPAndroidChart also draws grid lines, the labels in between and the right axis.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawGridBackground) canvas.drawRect(0, 0, getWidth(), getHeight(), mGridBackgroundPaint);
        super.onDraw(canvas);
        if (mData == null) return;
        mValuePaint.setTextSize(Utils.convertDpToPixel(10f));
        mValuePaint.setColor(mBorderColor);
        if (mAxisLeft.isEnabled()) {
            canvas.drawText(mAxisLeft.getFormattedLabel(mAxisLeft.mAxisMaximum), 0, mValuePaint.getTextSize(), mValuePaint);
            canvas.drawText(mAxisLeft.getFormattedLabel(mAxisLeft.mAxisMinimum), 0, getHeight(), mValuePaint);
        }
        if (mXAxis.isEnabled()) canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, mValuePaint);
    }

    /** Draws a value's number above it if its data set asks for values. */
    protected void drawValue(Canvas c, IDataSet<?> set, Entry e, MPPointD p) {
        if (set.isDrawValuesEnabled()) {
            mValuePaint.setTextSize(Utils.convertDpToPixel(9f));
            c.drawText(String.valueOf(Math.round(e.getY())), (float) p.x, (float) p.y - 4, mValuePaint);
        }
    }
}
