// Stands for MPAndroidChart 3.0.x (not served by any registry): a small working replacement, called members only.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.MPPointD;

/** Draws each entry as a bar from zero to its value, in the colour its data set gives for it. */
public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context) { super(context); }

    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public BarChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    protected float xPadding() { return mData.getBarWidth() / 2f; }

    @Override
    protected void drawData(Canvas c) {
        Paint paint = mRenderer.getPaintRender();
        paint.setStyle(Paint.Style.FILL);
        float half = mData.getBarWidth() / 2f;
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                MPPointD lt = pixelFor(e.getX() - half, Math.max(e.getY(), 0f));
                MPPointD rb = pixelFor(e.getX() + half, Math.min(e.getY(), 0f));
                paint.setColor(set.getColor(i));
                c.drawRect((float) lt.x, (float) lt.y, (float) rb.x, (float) rb.y, paint);
                drawValue(c, set, e, lt);
            }
        }
    }

    /**
     * Draws nothing here, whereas MPAndroidChart shades a highlighted bar with the data set's
     * highlight colour.
     */
    @Override
    protected void drawHighlights(Canvas c, Highlight[] highs) {
    }
}
