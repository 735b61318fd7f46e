/*
 * Draws a circular progress ring with an optional thumb and reports finger drags along it as a
 * clockwise fraction of a turn. Each constructor sets default sizes and colors, and XML attributes
 * then override them when an AttributeSet is given. drawPath, the override hook of AbstractRing,
 * fits a circle inside the usable area and paints the background track. It then paints a gradient
 * arc from 12 o'clock whose length is progress, and finally the thumb. Touch moves become an angle
 * passed to the listener; the dial does not change its own progress, so the listener must call
 * setProgress.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;

public class Dial extends AbstractRing
{
    private final static String kMe = "Dial";

    /**
     * Optional marker placed at the end of the progress arc; when null, nothing is positioned or
     * drawn for it.
     */
    private Drawable        thumb;
    /**
     * Thumb edge length in pixels; zero or less falls back to the drawable's intrinsic size, and
     * it also sets how far from the ring a drag may land and still be reported.
     */
    private int             thumbSize;
    /**
     * Stroke widths of the background track and the progress arc; half of the larger one is taken
     * off the radius so neither stroke is clipped.
     */
    private float  backWidth;
    private float  foreWidth;
    private int    startColor;
    private int    endColor;
    /**
     * Fraction of a full clockwise turn from 12 o'clock, kept in 0..1 by clampProgress; 0.625 puts
     * the arc end at about half past seven.
     */
    private float         progress           = 0.625f;
    private DialDragListener    listener;
    /**
     * When true, the gradient color fractions for arcs longer than a quarter turn are divided by
     * progress, so endColor is reached at the arc end rather than at a fixed angle.
     */
    private boolean endColorAtProgressEnd = true;

    /**
     * Uses the default widths and colors only; no XML attributes are read.
     */
    public Dial(Context context)
    {
        super(context);
        this.backWidth   = 8.0f;
        this.foreWidth   = 32.0f;
        this.startColor  = 0xff777777;
        this.endColor    = 0xffff0000;
    }

    public Dial(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.backWidth   = 8.0f;
        this.foreWidth   = 32.0f;
        this.startColor  = 0xff777777;
        this.endColor    = 0xffff0000;
        // Defaults are assigned first so that only attributes present in XML replace them.
        initFromAttrs(context, attrs);
    }

    public Dial(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.backWidth   = 8.0f;
        this.foreWidth   = 32.0f;
        this.startColor  = 0xff777777;
        this.endColor    = 0xffff0000;
        initFromAttrs(context, attrs);
    }

    @Override
    protected void drawPath(Canvas canvas)
    {
        float         radius;
        int           thumbX;
        int           thumbY;
        float         x;
        float         y;
        float         c;
        float         _x;
        float         _y;

        x = this.getUsableWidth();
        y = this.getUsableHeight();
        Paint pathPaint = new Paint();
        Paint progressPaint = new Paint();
        pathPaint.setColor(this.startColor);
        pathPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeWidth(backWidth);
        progressPaint.setStrokeWidth(foreWidth);
        pathPaint.setAntiAlias(true);
        progressPaint.setAntiAlias(true);

        _x        = x / 2.0f;
        _y        = y / 2.0f;
        // Radius is half the smaller usable side minus half the thicker stroke: 400x300 with
        // widths 8 and 32 gives center (200,150) and radius 150 - 16 = 134.
        c         = (x < y) ? _x : _y;
        c         -= backWidth < foreWidth ? foreWidth / 2 : backWidth / 2;
        radius    = c;
        RectF rect = new RectF(_x - c, _y - c, _x + c, _y + c);
        float progressFirstPart = progress;

        if (null != thumb) {
            int h = thumbSize;
            int w = thumbSize;
            // A non-positive thumbSize means the drawable's intrinsic size is used, and a drawable
            // with no intrinsic size gets 10 pixels per side.
            if (h <= 0) {
                h = thumb.getIntrinsicHeight();
                w = thumb.getIntrinsicWidth();
                if (h <= 0)
                    h = 10;
                if (w <= 0)
                    w = 10;
            }

            // Converts progress to a math angle counterclockwise from 3 o'clock: 0 gives pi/2
            // (top), 0.25 gives 0 (right), and the default 0.625 gives -0.75 pi, lower left.
            double angle2 = Math.PI / 2.0d - 2.0f * progress * Math.PI;

            thumbX = (int)( (double)_x + radius * Math.cos(angle2));
            // Y is subtracted because screen y grows downward.
            thumbY = (int)( (double)_y - radius * Math.sin(angle2));
            int hw = w / 2;
            int hh = h / 2;
            thumb.setBounds(thumbX - hw, thumbY - hh, thumbX + hw, thumbY + hh);
        }

        // SweepGradient positions run clockwise from 3 o'clock, so 12 o'clock is position 0.75; an
        // arc of at most a quarter turn stays within 0.75..1 and needs one gradient fading from
        // startColor at the top to endColor at 0.75 + progress. With progress 0.2, the arc and the
        // fade both end at 0.95.
        if (progressFirstPart <= 0.25f) {
            int[] colorList = {endColor, endColor, startColor, startColor, endColor, endColor};
            float[] positionList = {0f,  0.25f,  0.5f,  0.75f, 0.75f + progress, 1f};

            Path path = new Path();
            path.addOval(rect, Path.Direction.CW);
            canvas.drawPath(path, pathPaint);

            Path progressPath = new Path();
            // Canvas angles run clockwise from 3 o'clock, so -90 starts the arc at 12 o'clock.
            progressPath.addArc(rect, -90, 360 * progress);

            progressPaint.setShader(new SweepGradient(_x, _y, colorList, positionList));
            canvas.drawPath(progressPath, progressPaint);
        } else {
            // Longer arcs cross the gradient's wrap point at 3 o'clock, so they are drawn as two
            // arcs with separate gradients: top to right, then right onward. Progress is above
            // 0.25 here, so the divisions below never divide by zero.
            double accumulatedStartPercent = 0.125d;
            if (endColorAtProgressEnd)
                accumulatedStartPercent = accumulatedStartPercent / (double) progress;

            int accumulatedStartColor = interpolateColor(startColor, endColor, accumulatedStartPercent);

            double firstClockwisePercent = 0.25d;
            if (endColorAtProgressEnd)
                firstClockwisePercent /= (double) progress;
            // With progress 0.5 and endColorAtProgressEnd set, the fraction is 0.25 / 0.5 = 0.5,
            // so 3 o'clock shows the midpoint of the two colors.
            int firstClockwiseColor = interpolateColor(startColor, endColor, firstClockwisePercent);

            double endAccumulatedPercent = 0.5d;
            if (endColorAtProgressEnd)
                endAccumulatedPercent /= (double) progress;
            int endAccumulatedColor = interpolateColor(startColor, endColor, endAccumulatedPercent);


            // for first 90 degrees
            int[] colorList1 = {firstClockwiseColor, endAccumulatedColor, startColor, startColor, firstClockwiseColor};
            // The first arc covers gradient positions 0.75 to 1, blending from startColor at the
            // top to firstClockwiseColor at 3 o'clock.
            float[] positionList1 = {0f,  0.25f,  0.5f,  0.75f, 1f};

            // for the rest of the progress arc
            int[]   colorList2 = {firstClockwiseColor,endColor,endColor,accumulatedStartColor,firstClockwiseColor};
            // The second arc spans progress * 360 - 90 degrees, which is gradient positions 0 to
            // progress - 0.25, so its color runs from firstClockwiseColor to endColor at the arc
            // end; for progress 0.5 that is 0 to 0.25, 3 to 6 o'clock.
            float[] positionList2 = {0f, progress - 0.25f, 0.875f, 0.875f,1f};

            Path path = new Path();
            path.addOval(rect, Path.Direction.CW);
            canvas.drawPath(path, pathPaint);

            Path progressPath = new Path();
            progressPath.addArc(rect, -90, +90);
            progressPaint.setShader(new SweepGradient(_x, _y, colorList1, positionList1));
            canvas.drawPath(progressPath, progressPaint);

            progressPath = new Path();
            progressPath.addArc(rect, 0, progress * 360 - 90);
            progressPaint.setShader(new SweepGradient(_x, _y, colorList2, positionList2));
            canvas.drawPath(progressPath, progressPaint);
        }

        // Drawn last so the thumb sits above both arcs.
        if (null != thumb)
            thumb.draw(canvas);
    }

    public float getProgress()
    {
        return progress;
    }

    /**
     * Out-of-range values are clamped into 0..1, and postInvalidate requests a redraw and may be
     * called off the UI thread.
     */
    public void setProgress(float _progress)
    {
        this.progress = _progress;
        clampProgress();
        postInvalidate();
    }

    public void setOnDialDragListener(DialDragListener l)
    {
        this.listener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Without a listener, touches are not consumed; DOWN and UP return true so the view keeps
        // getting the gesture's MOVE events.
        if (listener == null)
            return false;
        int act = ev.getActionMasked();
        float x = ev.getX();
        float y = ev.getY();
        switch (act)
        {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                return true;
            case MotionEvent.ACTION_MOVE:
            {
                float fx = x;
                float fy = y;
                x             = this.getUsableWidth();
                y             = this.getUsableHeight();
                float _x        = x / 2.0f;
                float _y        = y / 2.0f;
                float c         = (x < y) ? _x : _y;
                c             -= backWidth < foreWidth ? foreWidth / 2 : backWidth / 2;
                float radius    = c;
                float rel_x = fx - _x;
                float rel_y = _y - fy;
                // atan yields only -pi/2..pi/2, so points left of center get pi added to cover the
                // full circle.
                double angle = Math.atan(rel_y / rel_x);
                if (fx < _x)
                    angle += Math.PI;
                // clockwise angle in degrees, zero at the top
                angle = 90.0d - Math.toDegrees(angle);

                // A touch straight right of center gives atan 0, then 90 degrees, progress 0.25;
                // straight left gives 180, then -90, wrapped here to 270, progress 0.75.
                while (angle < 0.0d)
                    angle += 360.0d;
                double distance = Math.sqrt(rel_x * rel_x + rel_y * rel_y);

                // only report drags close to the ring
                double diff = radius - distance;
                // The band is thumbSize pixels on each side of the radius, so with thumbSize 0 no
                // move is reported; the listener gets angle / 360 in 0..1.
                if (Math.abs(diff) < thumbSize)
                    listener.onDialDrag(this, (float)( angle / 360.0d) );
                return true;
            }
        }
        return false;
    }

    private void initFromAttrs(Context context, AttributeSet attrs)
    {
        init(context);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.progressring);
        // getIndexCount and getIndex visit only the attributes set in XML, so unset ones keep
        // their constructor defaults.
        int count = arr.getIndexCount();
        Log.d(kMe, "indexCount=" + arr.getIndexCount());
        Log.d(kMe, "length=" + arr.length());

        for (int i = 0; i < count; i++) {
            int attr = arr.getIndex(i);
            Log.d(kMe, "attr[" + i + "]=" + attr);
            if (attr == 2) {
                // Width entries accept a raw float, used as is, or a dimension, which getDimension
                // converts to pixels.
                if (arr.peekValue(attr).type == TypedValue.TYPE_FLOAT) {
                    backWidth = arr.getFloat(attr, backWidth);
                } else {
                    backWidth = arr.getDimension(attr, backWidth);
                }
            } else if (attr == 6) {
                if (arr.peekValue(attr).type == TypedValue.TYPE_FLOAT) {
                    foreWidth = arr.getFloat(attr, foreWidth);
                } else {
                    foreWidth = arr.getDimension(attr, foreWidth);
                }
            } else if (attr == 12) {
                startColor = arr.getColor(attr, startColor);
            } else if (attr == 5) {
                endColor     = arr.getColor(attr, endColor);
            } else if (attr == 3) {
                Log.i(kMe, "Note: setting 'color' attribute on Dial sets both start and end colors");
                startColor      = arr.getColor(attr, startColor);
                endColor        = arr.getColor(attr, endColor);
            } else if (attr == 9) {
                progress        = arr.getFloat(attr, progress);
                // A progress value from XML is clamped into 0..1 just like one passed to
                // setProgress.
                clampProgress();
            } else if (attr == 13) {
                thumb           = arr.getDrawable(attr);
            } else if (attr == 14) {
                thumbSize = (int) arr.getDimension(attr, thumbSize);
            }
        }
        // recycle hands the TypedArray back to the system; it must not be read afterwards.
        arr.recycle();
    }

    /**
     * Restricts progress to 0..1; NaN fails both comparisons and is left unchanged.
     */
    private void clampProgress()
    {
        if (progress < 0.0f)
            progress = 0.0f;
        else if (progress > 1.0f)
            progress = 1.0f;
    }

    private void init(Context context)
    {
    }


    /**
     * Receives the dragged position as a clockwise fraction of a turn from 12 o'clock.
     */
    public interface DialDragListener
    {
        public void onDialDrag(Dial sender, float progress);
    }
}
