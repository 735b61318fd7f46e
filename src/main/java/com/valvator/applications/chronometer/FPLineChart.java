/*
 * Wraps the charting library's LineChart with settings read from XML and helpers that load one
 * data series. Construction from XML reads cubic smoothing, an optional highlight drawable and a
 * limit-line threshold. It also turns off dragging, scaling and zooming but keeps touch on. Both
 * setGraphData variants style the caller's series and add a transparent nine-point series below
 * zero to lower the y-axis floor. They then tint the highlight drawable and dot paint with the
 * last line color and replace the chart data.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import com.telnonex.band.AnalyticsSample;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A more conveniently-configured LineChart {@link android.view.View
 * View} implementation.
 */
public class FPLineChart extends LineChart {
    /**
     * Smoothing strength, applied to the series only when above zero.
     */
    private float   cubicIntensity     = 0.0f;
    private boolean cubicEnabled       = false;
    /**
     * -1 means no threshold was set; the data setters act only on a non-negative value.
     */
    private int     limitLineThreshold = -1;
    private Drawable highlightDrawable;
    private Paint dotPaint = new Paint();

    private final boolean zeroBasedYAxis = true;


    public FPLineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public FPLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Does not call init, so no XML attributes are read and the touch, drag and zoom settings stay
     * at the library defaults.
     */
    public FPLineChart(Context context) {
        super(context);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.FPLineChart);

        // Attributes are read by position in the FPLineChart styleable, each falling back to the
        // current field value or to -1.
        limitLineThreshold = arr.getInt(4, -1);
        cubicEnabled       = arr.getBoolean(0,
                                             cubicEnabled);
        cubicIntensity     = arr.getFloat(1,
                                          cubicIntensity);
        // -1 marks a missing resource, leaving highlightDrawable null.
        int drawable_id    = arr.getResourceId(2, -1);
        if (drawable_id != -1) {
            highlightDrawable = getResources().getDrawable(drawable_id);
        }

        setTouchEnabled(true);
        setDrawGridBackground(false);
        setDragEnabled(false);
        setScaleEnabled(false);
        setDoubleTapToZoomEnabled(false);
        dotPaint.setStyle(Paint.Style.FILL);

        arr.recycle();
    }

    protected void drawDebug(Canvas c) {
        Paint mDebugPaint = new Paint();
        mDebugPaint.setColor(Color.RED);
        mDebugPaint.setStyle(Paint.Style.STROKE);
        mDebugPaint.setStrokeWidth(1.0f);
    }

    protected void setupLayoutEditor() {
        ArrayList<Entry> input = new ArrayList<Entry>();
        ArrayList<String> xVals = new ArrayList<String>();
        float[] those = {10, 90, 80, 20, 80, 30, 70, 40, 60};

        for (int i = 0; i < those.length; i++) {
            input.add(new Entry(i, those[i]));
        }
        int[] colors = new int[] {Color.BLACK, 0xffaaaa00};
        setGraphData(input, xVals, colors);
        // For a non-negative rand() result and nine entries, 1 + r % 7 picks an index from 1 to 7,
        // never the first or last point.
        highlightValue(1 + (ChronometerUtils.rand() % (input.size() - 2)), 0);
    }


    /**
     * lineColors must hold at least one color, since its last entry tints the dot paint and the
     * highlight drawable.
     */
    public void setGraphData(final ArrayList<Entry> xy, ArrayList<String> xVals, int[] lineColors) {
        final int CIRCLE_COLOR = getResources().getColor(R.color.fp_line_circle_color);

        new AnalyticsSample();
        LineDataSet xySet = new LineDataSet(xy, null);
        xySet.setCircleSize(2.5f);
        xySet.setLineWidth(1.2f);
        if (cubicIntensity > 0.0f) xySet.setCubicIntensity(cubicIntensity);


        xySet.setColors(lineColors);
        xySet.setCircleColor(CIRCLE_COLOR);

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        final ArrayList<Entry> yVals = new ArrayList<Entry>();
        float min = 0;
        float max = xySet.getYMax();

        // The pad below zero is a fifth of the largest y value, at least 20: max 250 gives 50,
        // while max 60 gives 12, which is raised to 20.
        Float yAxisSpacer = (max - min) / 5.0f;
        if (yAxisSpacer < 20.0f)
            yAxisSpacer = 20.0f;
        final float mockminimum = min - yAxisSpacer;

        // Nine points at x 0..8 sit at the negative pad; as a transparent series without circles
        // they stay invisible but pull the y-axis minimum below zero, whatever the number of real
        // points.
        for (int i = 0; i < 9; i++) {
            yVals.add(new Entry(i, mockminimum));
            Log.e("do", "ANALYTICS yVals:" + yVals );
        }


        final LineDataSet dynamicSet = new LineDataSet(yVals, null);
        dynamicSet.setCircleSize(0.0f);
        dynamicSet.setColor(Color.TRANSPARENT);

        dataSets.add(xySet);
        dataSets.add(dynamicSet);
        if (limitLineThreshold >= 0) {
            LimitLine line = new LimitLine(limitLineThreshold);
            line.setLineColor(CIRCLE_COLOR);
            line.setLineWidth(1.0f);
            line.enableDashedLine(5.0f, 5.0f, 0.0f);
        }
        dotPaint.setColor(lineColors[lineColors.length - 1]);
        // mutate gives this drawable its own state, so the MULTIPLY tint does not reach other
        // drawables loaded from the same resource.
        if (highlightDrawable != null) highlightDrawable.mutate().setColorFilter(lineColors[lineColors.length - 1], PorterDuff.Mode.MULTIPLY);

        // Existing data is cleared before the new LineData is set.
        clear();
        setData(new LineData(dataSets));
    }
    
    
    /**
     * Builds the same two-series data as setGraphData, but logs each input entry instead of the
     * hidden points.
     */
    public void setGraphDataHybrid(final ArrayList<Entry> xy, ArrayList<String> xVals, int[] lineColors)
    {
        final int CIRCLE_COLOR = getResources().getColor(R.color.fp_line_circle_color);

        List<Integer> colorList = new ArrayList<Integer>();
        List<Float> modList = new ArrayList<Float>();
        
        for (int i = 0; i < xy.size(); i++)
        {
        	Log.e("do", "ANALYTICS entries:" + xy.get(i) );
        }
        
        ArrayList<Entry> xyNew = new ArrayList<Entry>();
        ArrayList<Integer> xyColors = new ArrayList<Integer>();
        ArrayList<Float> colorModList = new ArrayList<Float>();
        for (int i = 0; i < xy.size(); i++)
        {
        }

        new LineDataSet(xyNew, null);
        final LineDataSet xySet = new LineDataSet(xy, null);
        xySet.setCircleSize(2.5f);
        xySet.setLineWidth(1.2f);
        if (cubicIntensity > 0.0f) xySet.setCubicIntensity(cubicIntensity);


        xySet.setColors(lineColors);
        xySet.setCircleColor(CIRCLE_COLOR);

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        final ArrayList<Entry> yVals = new ArrayList<Entry>();
        float min = 0;
        float max = xySet.getYMax();

        Float yAxisSpacer = (max - min) / 5.0f;
        if (yAxisSpacer < 20.0f)
            yAxisSpacer = 20.0f;
        final float mockminimum = min - yAxisSpacer;

        for (int i = 0; i < 9; i++) {
            yVals.add(new Entry(i, mockminimum));
        }


        final LineDataSet dynamicSet = new LineDataSet(yVals, null);
        dynamicSet.setCircleSize(0.0f);
        dynamicSet.setColor(Color.TRANSPARENT);

        dataSets.add(xySet);
        dataSets.add(dynamicSet);
        if (limitLineThreshold >= 0) {
            LimitLine line = new LimitLine(limitLineThreshold);
            line.setLineColor(CIRCLE_COLOR);
            line.setLineWidth(1.0f);
            line.enableDashedLine(5.0f, 5.0f, 0.0f);
        }
        dotPaint.setColor(lineColors[lineColors.length - 1]);
        if (highlightDrawable != null) highlightDrawable.mutate().setColorFilter(lineColors[lineColors.length - 1], PorterDuff.Mode.MULTIPLY);

        clear();
        setData(new LineData(dataSets));
    }

}
