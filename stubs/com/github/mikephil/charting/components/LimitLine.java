// Stands for MPAndroidChart 3.0.x (not served by any registry): a small working replacement, called members only.
package com.github.mikephil.charting.components;

/** A horizontal line at a value. */
public class LimitLine extends ComponentBase {
    private final float limit;
    private int lineColor;
    private float lineWidth = 2f;
    private float[] dash;

    public LimitLine(float limit) { this.limit = limit; }

    public float getLimit() { return limit; }

    public void setLineColor(int color) { lineColor = color; }

    public void setLineWidth(float width) { lineWidth = width; }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dash = new float[]{lineLength, spaceLength, phase};
    }
}
