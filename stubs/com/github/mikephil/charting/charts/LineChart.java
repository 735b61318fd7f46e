// Stands for MPAndroidChart 3.0.x (not served by any registry): a small working replacement, called members only.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointD;

/** Draws each data set as a line through its entries, with optional fill and circles. */
public class LineChart extends BarLineChartBase<LineData> {
    private final Paint mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) { super(context); }

    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public LineChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public LineData getLineData() { return mData; }

    @Override
    protected void drawData(Canvas c) {
        Paint line = mRenderer.getPaintRender();
        for (ILineDataSet s : mData.getDataSets()) {
            LineDataSet set = (LineDataSet) s;
            if (set.getEntryCount() == 0) continue;
            Path path = new Path();
            MPPointD prev = null;
            for (int i = 0; i < set.getEntryCount(); i++) {
                MPPointD p = pixelFor(set.getEntryForIndex(i).getX(), set.getEntryForIndex(i).getY());
                if (prev == null) path.moveTo((float) p.x, (float) p.y);
                else if (set.mode == LineDataSet.Mode.STEPPED) {
                    path.lineTo((float) p.x, (float) prev.y);
                    path.lineTo((float) p.x, (float) p.y);
                } else if (set.mode == LineDataSet.Mode.LINEAR) path.lineTo((float) p.x, (float) p.y);
                else {
                    float dx = (float) (p.x - prev.x) * set.cubicIntensity;
                    path.cubicTo((float) prev.x + dx, (float) prev.y, (float) p.x - dx, (float) p.y, (float) p.x, (float) p.y);
                }
                prev = p;
            }
            if (set.drawFilled) drawFill(c, set, path);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(set.lineWidth);
            line.setColor(set.getColor(0));
            c.drawPath(path, line);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                MPPointD p = pixelFor(e.getX(), e.getY());
                if (set.drawCircles && set.circleRadius > 0) {
                    mShapePaint.setStyle(Paint.Style.FILL);
                    mShapePaint.setColor(set.circleColor);
                    c.drawCircle((float) p.x, (float) p.y, set.circleRadius, mShapePaint);
                    if (set.drawCircleHole) {
                        mShapePaint.setColor(set.circleHoleColor);
                        c.drawCircle((float) p.x, (float) p.y, set.circleRadius / 2, mShapePaint);
                    }
                }
                drawValue(c, set, e, p);
            }
        }
    }

    private void drawFill(Canvas c, LineDataSet set, Path line) {
        Path fill = new Path(line);
        // The fill always reaches down to the left axis minimum, whereas the library's default
        // fill formatter fills to zero when the data cross it and up to the axis maximum when
        // every value is negative.
        float bottom = (float) pixelFor(0, mAxisLeft.mAxisMinimum).y;
        fill.lineTo((float) pixelFor(set.getEntryForIndex(set.getEntryCount() - 1).getX(), 0).x, bottom);
        fill.lineTo((float) pixelFor(set.getEntryForIndex(0).getX(), 0).x, bottom);
        fill.close();
        if (set.fillDrawable != null) {
            int save = c.save();
            c.clipPath(fill);
            set.fillDrawable.setBounds(0, 0, getWidth(), getHeight());
            set.fillDrawable.draw(c);
            c.restoreToCount(save);
        } else {
            mShapePaint.setStyle(Paint.Style.FILL);
            mShapePaint.setColor((set.fillAlpha << 24) | (set.fillColor & 0xffffff));
            c.drawPath(fill, mShapePaint);
        }
    }

    /** The highlight lines through each highlighted value. */
    @Override
    protected void drawHighlights(Canvas c, Highlight[] highs) {
        for (Highlight h : highs) {
            Entry e = mData.getEntryForHighlight(h);
            if (e == null) continue;
            LineDataSet set = (LineDataSet) mData.getDataSets().get(h.getDataSetIndex());
            MPPointD p = pixelFor(e.getX(), e.getY());
            mShapePaint.setStyle(Paint.Style.STROKE);
            mShapePaint.setColor(set.highLightColor);
            mShapePaint.setStrokeWidth(set.highlightLineWidth);
            if (set.drawVerticalHighlight) c.drawLine((float) p.x, 0, (float) p.x, getHeight(), mShapePaint);
            if (set.drawHorizontalHighlight) c.drawLine(0, (float) p.y, getWidth(), (float) p.y, mShapePaint);
        }
    }
}
