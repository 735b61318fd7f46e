// Stands for timelineview (com.github.vipulasri:timelineview, not served by any registry): a small working
// replacement, called members only.
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A timeline step: a marker dot with a line above and below, the ends of the timeline leaving theirs out. */
public class TimelineView extends View {
    public static final class LineType {
        public static final int NORMAL = 0;
        public static final int BEGIN = 1;
        public static final int END = 2;
        public static final int ONLYONE = 3;
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawStartLine = true;
    private boolean drawEndLine = true;

    /**
     * Ignores the XML attributes, where the library reads the marker and line colour and size from
     * them; here the lines and dot are always gray and 2dp wide.
     */
    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** The line type of the item at position in a list of total items. */
    public static int getTimeLineViewType(int position, int total) {
        if (total == 1) return LineType.ONLYONE;
        if (position == 0) return LineType.BEGIN;
        if (position == total - 1) return LineType.END;
        return LineType.NORMAL;
    }

    /** Hides the line before the first step and after the last. */
    public void initLine(int viewType) {
        drawStartLine = viewType != LineType.BEGIN && viewType != LineType.ONLYONE;
        drawEndLine = viewType != LineType.END && viewType != LineType.ONLYONE;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(getWidth(), getHeight()) / 4f;
        if (drawStartLine) canvas.drawLine(cx, 0, cx, cy - r, paint);
        if (drawEndLine) canvas.drawLine(cx, cy + r, cx, getHeight(), paint);
        canvas.drawCircle(cx, cy, r, paint);
    }
}
