// Stands for MPAndroidChart 3.0.x (not served by any registry): a small working replacement, called members only.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** A line's entries and its look. */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public enum Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    // read by LineChart when it draws

    public Mode mode = Mode.LINEAR;
    public float lineWidth = 1f;
    public float circleRadius = 4f;
    public int circleColor = Color.rgb(140, 234, 255);
    public int circleHoleColor = Color.WHITE;
    public boolean drawCircles = true;
    public boolean drawCircleHole = true;
    public float cubicIntensity = 0.2f;
    public boolean drawFilled;
    public int fillColor = Color.rgb(140, 234, 255);
    public int fillAlpha = 85;
    public Drawable fillDrawable;
    public int highLightColor = Color.rgb(255, 187, 115);
    public float highlightLineWidth = 0.5f;
    public boolean drawVerticalHighlight = true;
    public boolean drawHorizontalHighlight = true;

    public LineDataSet(List<Entry> values, String label) { super(values, label); }

    public void setMode(Mode mode) { this.mode = mode; }
    /**
     * Stores the width as given, where the library clamps it to 0–10 and converts it from dp to
     * pixels.
     */
    public void setLineWidth(float width) { lineWidth = width; }
    /**
     * Stores the radius as given, where the library converts it from dp to pixels and ignores
     * values below 1.
     */
    public void setCircleSize(float radius) { circleRadius = radius; }
    public void setCircleColor(int color) { circleColor = color; }
    public void setCircleColorHole(int color) { circleHoleColor = color; }
    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }
    public void setDrawCircleHole(boolean enabled) { drawCircleHole = enabled; }
    public void setCubicIntensity(float intensity) { cubicIntensity = Math.max(0.05f, Math.min(1f, intensity)); }
    public void setDrawFilled(boolean filled) { drawFilled = filled; }
    public void setFillColor(int color) { fillColor = color; fillDrawable = null; }
    public void setFillAlpha(int alpha) { fillAlpha = alpha; }
    public void setFillDrawable(Drawable drawable) { fillDrawable = drawable; }
    public void setHighLightColor(int color) { highLightColor = color; }
    public void setHighlightLineWidth(float width) { highlightLineWidth = width; }
    public void setDrawVerticalHighlightIndicator(boolean enabled) { drawVerticalHighlight = enabled; }
    public void setDrawHorizontalHighlightIndicator(boolean enabled) { drawHorizontalHighlight = enabled; }
}
