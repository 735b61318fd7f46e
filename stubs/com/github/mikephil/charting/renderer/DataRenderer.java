// Stands for MPAndroidChart 3.0.x (not served by any registry): a small working replacement, called members only.
package com.github.mikephil.charting.renderer;

import android.graphics.Paint;

/** Holds the paint the chart draws its lines and bars with; a shader set on it colours them. */
public class DataRenderer {
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Paint getPaintRender() { return mRenderPaint; }
}
