/*
 * Runs a LineChart and a BarChart under Robolectric at a fixed 100×100 size. The line test checks
 * data bounds, maps a value to pixels and back through touch points, and follows tap selection and
 * deselection through the listener. It also checks that a programmatic highlight reaches the
 * marker when the chart draws. The bar test checks colour wrapping, the baseline pixel, a touch
 * lookup and a touch after clear().
 */
package com.github.mikephil.charting.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The chart replacement turns data sets into what the chart screens read: bounds, touched entries, markers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * This fixes the pixel positions the assertions rely on. Both tests call it after setData.
     */
    private static void size(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 100, 100);
    }

    @Test
    public void lineChartFindsTouchedEntryAndDrawsMarkerAtHighlight() {
        List<Entry> entries = new ArrayList<>();
        float[] steps = {10, 30, 20, 50, 40};
        // Only the entry at x 3 carries a payload, 7, so getData shows which entry a touch
        // resolved to.
        for (int i = 0; i < steps.length; i++) entries.add(new Entry(i, steps[i], i == 3 ? 7 : null));
        LineDataSet set = new LineDataSet(entries, null);
        LineChart chart = new LineChart(context);
        chart.setData(new LineData(new ArrayList<ILineDataSet>(Arrays.<ILineDataSet>asList(set))));
        size(chart);
        // The bounds come from the y values: the maximum of 50 is at x 3 and the minimum of 10 is
        // at x 0.
        assertEquals(50f, chart.getLineData().getYMax(), 0f);
        assertEquals(10f, set.getYMin(), 0f);

        // x 3 of 0..4 is at 75 px; y 50 of the axis 6..54 is near the top
        float y = (float) chart.getPixelForValues(3, 50, YAxis.AxisDependency.LEFT).y;
        // The touch lands at x 76 instead of 75 and 2 px below the pixel for (3, 50). It still
        // resolves to that entry, so the lookup picks the nearest point and does not need an exact
        // hit.
        Highlight h = chart.getHighlightByTouchPoint(76, y + 2);
        assertEquals(3f, h.getX(), 0f);
        assertEquals(50f, h.getY(), 0f);
        Entry touched = chart.getEntryByTouchPoint(76, y + 2);
        assertEquals(7, touched.getData());
        // The data set holds the very Entry objects that were passed in, not copies.
        assertSame(entries.get(2), chart.getLineData().getDataSets().get(0).getEntryForIndex(2));

        final List<Object> selected = new ArrayList<>();
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override public void onValueSelected(Entry e, Highlight h) { selected.add(e); }
            @Override public void onNothingSelected() { selected.add("none"); }
        });
        long t = SystemClock.uptimeMillis();
        // Two identical taps are sent at x 26, which is nearest to x 1 at 25 px. The first tap
        // selects entries.get(1). The second tap hits the same highlight and is expected to
        // deselect it, reporting onNothingSelected.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 26, 95, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 26, 95, 0));
        assertEquals(Arrays.<Object>asList(entries.get(1), "none"), selected);

        // a screen's highlight by x, data set and stack index puts the marker on that entry
        final List<Entry> marked = new ArrayList<>();
        chart.setMarker(new MarkerView(context, android.R.layout.simple_list_item_1) {
            @Override public void refreshContent(Entry e, Highlight highlight) {
                marked.add(e);
                super.refreshContent(e, highlight);
            }
        });
        // The stack index of 19 lies far beyond anything a line set holds, yet entries.get(4) is
        // still marked. Drawing into a bitmap is what triggers refreshContent.
        chart.highlightValues(new Highlight[]{new Highlight(4, 0, 19)});
        chart.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(Arrays.asList(entries.get(4)), marked);
    }

    @Test
    public void barChartColoursBarsByIndexAndGivesItsBaseline() {
        List<BarEntry> entries = Arrays.asList(new BarEntry(0, 1), new BarEntry(1, 2), new BarEntry(2, 3));
        BarDataSet set = new BarDataSet(entries, "sleep");
        // There are two colours for three bars. getColor wraps by index, so bar 2 gets the first
        // colour again.
        set.setColors(0xff000001, 0xff000002);
        BarData data = new BarData(new ArrayList<IBarDataSet>(Arrays.<IBarDataSet>asList(set)));
        data.setBarWidth(1f);
        BarChart chart = new BarChart(context);
        // The left axis minimum is pinned at 0 before setData, so value 0 sits on the bottom edge,
        // at y 100.
        chart.getAxisLeft().setAxisMinimum(0f);
        chart.setData(data);
        size(chart);
        assertEquals(3f, data.getYMax(), 0f);
        assertEquals(0xff000001, set.getColor(2));
        assertEquals(100.0, chart.getPixelForValues(0, 0, YAxis.AxisDependency.LEFT).y, 0.01);
        // x 50 is the middle of the 100 px width, where the middle bar with value 2 lies.
        assertEquals(2f, chart.getEntryByTouchPoint(50, 90).getY(), 0f);
        chart.clear();
        // With the data cleared, a touch returns null and does not throw.
        assertNull(chart.getHighlightByTouchPoint(50, 50));
    }
}
