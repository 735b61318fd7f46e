// Stands for MPAndroidChart 3.0.x (not served by any registry): a small working replacement, called members only.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.utils.MPPointD;

/**
 * A chart view: holds its data and highlights, draws the data plainly with a marker at each
 * highlighted value, and highlights the value nearest a touch.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends ViewGroup {
    public static final int PAINT_GRID_BACKGROUND = 4;

    protected T mData;
    protected Highlight[] mIndicesToHighlight;
    protected MarkerView mMarker;
    protected OnChartValueSelectedListener mSelectionListener;
    protected final DataRenderer mRenderer = new DataRenderer();
    protected Paint mGridBackgroundPaint = new Paint();
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private boolean mTouchEnabled = true;
    private Highlight mLastHighlighted;

    public Chart(Context context) { this(context, null, 0); }

    public Chart(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        mLastHighlighted = null;
        invalidate();
    }

    public T getData() { return mData; }

    public void clear() {
        mData = null;
        mIndicesToHighlight = null;
        mLastHighlighted = null;
        invalidate();
    }

    /**
     * The description and legend are kept for their setters but are never drawn here, whereas
     * MPAndroidChart draws both by default.
     */
    public Description getDescription() { return mDescription; }

    public Legend getLegend() { return mLegend; }

    public DataRenderer getRenderer() { return mRenderer; }

    /**
     * Only the grid background paint is taken and other values of which are ignored, whereas the
     * library also accepts paints such as the info and description ones.
     */
    public void setPaint(Paint p, int which) {
        if (which == PAINT_GRID_BACKGROUND) mGridBackgroundPaint = p;
    }

    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { mSelectionListener = l; }

    public void setMarker(MarkerView marker) { mMarker = marker; }

    public void setMarkerView(MarkerView marker) { setMarker(marker); }

    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    public void highlightValue(float x, int dataSetIndex) {
        if (mData == null || dataSetIndex < 0 || dataSetIndex >= mData.getDataSets().size()) highlightValue(null, true);
        else highlightValue(new Highlight(x, dataSetIndex, -1), true);
    }

    /** Highlights one value (null clears), and tells the listener if asked. */
    public void highlightValue(Highlight h, boolean callListener) {
        Entry e = h == null || mData == null ? null : mData.getEntryForHighlight(h);
        mIndicesToHighlight = e == null ? null : new Highlight[]{h};
        if (callListener && mSelectionListener != null) {
            if (e == null) mSelectionListener.onNothingSelected();
            else mSelectionListener.onValueSelected(e, h);
        }
        invalidate();
    }

    public abstract Highlight getHighlightByTouchPoint(float x, float y);

    /** Pixel position of a value. */
    protected abstract MPPointD pixelFor(float x, float y);

    /** Sets the value ranges from the data before drawing. */
    protected abstract void calcMinMax();

    protected abstract void drawData(Canvas c);

    protected abstract void drawHighlights(Canvas c, Highlight[] highs);

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data nothing is drawn here, whereas MPAndroidChart writes its no-data text in
        // the middle of the view.
        if (mData == null) return;
        calcMinMax();
        drawData(canvas);
        if (mIndicesToHighlight == null) return;
        drawHighlights(canvas, mIndicesToHighlight);
        if (mMarker == null) return;
        for (Highlight h : mIndicesToHighlight) {
            Entry e = mData.getEntryForHighlight(h);
            if (e == null) continue;
            MPPointD p = pixelFor(e.getX(), e.getY());
            mMarker.refreshContent(e, h);
            mMarker.draw(canvas, (float) p.x, (float) p.y);
        }
    }

    /** A tap highlights the nearest value (or clears it when tapped again); a drag follows the finger. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) return false;
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) return true;
        calcMinMax();
        Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
        if (action == MotionEvent.ACTION_DOWN && (h == null || h.equalTo(mLastHighlighted))) {
            mLastHighlighted = null;
            highlightValue(null, true);
        } else if (h != null && !h.equalTo(mLastHighlighted)) {
            mLastHighlighted = h;
            highlightValue(h, true);
        }
        return true;
    }
}
