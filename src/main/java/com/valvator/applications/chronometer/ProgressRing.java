package com.valvator.applications.chronometer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ring-shaped progress dial with animated progress and an animated selection highlight.
 * Progress may run up to two laps.
 */
public class ProgressRing extends AbstractRing
                          implements ObjectAnimator.AnimatorListener
{
    /**
     * TRIANGLE_BUTT draws the foreground as a filled outline that ends in a pointed tip. ROUND
     * strokes it with round caps.
     */
    private enum CapStyle {
        ROUND,
        TRIANGLE_BUTT,
    };
    
    /**
     * One gradient stop: an ARGB color at a SweepGradient position. The tag only labels the stop.
     */
    private class ColorStop implements Comparable <ColorStop> {
        int color;
        float position;
        String tag;
        
        public ColorStop(int _color, float _position, String _tag)
        {
            color = _color;
            position = _position;
            tag = _tag;
        }

        @Override
        public int compareTo(ColorStop cs)
        {
            // Orders by position only. Stops at equal positions compare as 0, and Collections.sort
            // is stable, so they keep the order they were added in.
            return (int) Math.signum(this.position - cs.position);
        }
    }
    
    /**
     * Progress is measured in laps, so the ring can show up to two full turns.
     */
    private static final float MAX_VALUE = 2.0f;
    
    private static final String kMe = "ProgressRing";
    
    private CapStyle cap = CapStyle.TRIANGLE_BUTT;
    
    private float backWidth = 8f;
    private float foreWidth = 32f;
    private int startColor = 0xff777777;
    private int midColor = 0xff777777;
    private int endColor = 0xffff0000;
    private int selectColor;
    private int selectColorCurrent;
    private int backColor;
    private int notchColor;
    
    private boolean animatingSelect;
    private ObjectAnimator animSelect;
    private ObjectAnimator animProgress;
    
    // When true, the end color stop sits at the end of the progress arc rather than at one full lap.
    private boolean endColorAtProgressEnd = true;
    
    private float progress = 0.0f; // value ranges 0-MAX_VALUE
    
    /**
     * Input outside 0..MAX_VALUE is clamped. postInvalidate lets this be called off the UI thread.
     */
    public void setProgress(float _progress) 
    {
        progress = _progress;
        clampProgress();
        postInvalidate();
    }
    
    public float getProgress()
    {
        return progress;
    }
    
    public synchronized void animateProgress(float value)
    {
        cancelAnimation();
        // Given a single value, ObjectAnimator starts from getProgress() and calls setProgress by
        // name on each frame, so renaming either accessor breaks the animation. Cancelling first
        // keeps two animators from writing progress at once. A target of 3 still stops at 2,
        // because setProgress clamps.
        animProgress = ObjectAnimator.ofFloat(this, "progress", value);
        animProgress.setDuration(AppPreferences.progressRingDuration());
        animProgress.start();
    }
    
    public synchronized void cancelAnimation()
    {
        if (animProgress != null) {
            animProgress.cancel();
            animProgress = null;
        }
    }
    
    public synchronized boolean isAnimating()
    {
        return (animProgress != null) && animProgress.isRunning();
    }
    
    public synchronized long remainingAnimationMillis()
    {
        return ((animProgress == null) 
                ? 0
                : animProgress.getDuration() - animProgress.getCurrentPlayTime());
    }
    
    // This gets and sets the alpha value for the foreground selection ring.  It stays within the range 0-255.
    // ObjectAnimator recognizes it because it uses the conventional naming for a property setter/getter.
    public int getSelectColorAlpha()
    {
        return (selectColorCurrent >> 24) & 0xff;
    }
    
    public void setSelectColorAlpha(int alpha) 
    {
        selectColorCurrent &= 0xffffff; // clear alpha
        // Only the low 8 bits of alpha are used, so 256 becomes 0 and -1 becomes 255. The RGB bits
        // are kept.
        selectColorCurrent |= ((alpha & 0xff) << 24);
        postInvalidate();
    }
    
    // Animate the alpha channel component of the foreground "selection" color.  When set to an alpha value of 0,
    // the selection ring is hidden.
    // 
    public void animateSelected(boolean _selected, int millis)
    {
        // Cancelling a started animator also delivers onAnimationEnd to this listener, which
        // clears animatingSelect before it is set again below.
        if (animSelect != null) {
            animSelect.cancel();
            animSelect = null;
        }
        int endColorAlpha = (selectColor >> 24) & 0xff;
        int startColorAlpha = 0;
        // Fading in goes from 0 to the alpha of selectColor, and fading out goes back to 0. The
        // start alpha is set directly because the animator is given only an end value.
        if (_selected) {
            setSelectColorAlpha(0);
        } else {
            setSelectColorAlpha(endColorAlpha);
            int t = startColorAlpha;
            startColorAlpha = endColorAlpha;
            endColorAlpha = t;
        }
        // animatingSelect keeps the selection ring drawn while it fades out
        setSelected(_selected);
        animatingSelect = true;
        animSelect = ObjectAnimator.ofInt(this, "selectColorAlpha", endColorAlpha);
        animSelect.setDuration(millis);
        animSelect.start();
        // Only onAnimationEnd is needed, so adding the listener after start() still clears
        // animatingSelect when the fade finishes.
        animSelect.addListener(this);
    }
    
    public void cancelSelectedAnimation()
    {
        // Jumps to the fully selected state whichever way the fade was going. Does nothing when no
        // fade is active.
        if (animSelect != null) {
            animSelect.cancel();
            animSelect = null;
            animatingSelect = false;
            int endColorAlpha = (selectColor >> 24) & 0xff;
            setSelectColorAlpha(endColorAlpha);
            setSelected(true);
        }
    }

    private void clampProgress()
    {
        // NaN fails both tests and is stored unchanged.
        if (progress < 0) {
            progress = 0;
        } else if (progress > MAX_VALUE) {
            progress = MAX_VALUE;
        }
    }
    
    /**
     * Without attributes initFromAttrs never runs, so selectColor, backColor and notchColor stay 0
     * (transparent) and midColor keeps its field default.
     */
    public ProgressRing(Context context)
    {
        super(context);
    }

    public ProgressRing(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initFromAttrs(context, attrs);
    }

    public ProgressRing(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initFromAttrs(context, attrs);
    }

    private void init(Context context)
    {
    }
    
    /**
     * Attributes are read in the order the TypedArray reports them. When the 'color' attribute and
     * a single color attribute are both set, whichever comes later wins.
     */
    private void initFromAttrs(Context context, AttributeSet attrs)
    {
        init(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.progressring);
        final int N = a.getIndexCount();
        Log.d(kMe, "indexCount=" + a.getIndexCount());
        Log.d(kMe, "length=" + a.length());
        boolean setMidColor = false;
        boolean setSelectColor = false;
        boolean setBackColor = false;
        boolean setNotchColor = false;
        for (int i = 0; i < N; ++i) {
            int index = a.getIndex(i);
            Log.d(kMe, "attr[" + i + "]=" + index);
            
            // Doing this by hand is clumsy, but complete.
            //
            if (index == 2) {
                // back width: either a plain float or a dimension
                TypedValue value = a.peekValue(index);
                // A plain float is used as pixels as written, while a dimension is converted to
                // pixels by getDimension.
                if (value.type == TypedValue.TYPE_FLOAT) {
                    backWidth = a.getFloat(index, backWidth);
                } else {
                    backWidth = a.getDimension(index, backWidth);
                }
            } else if (index == 6) {
                // fore width: either a plain float or a dimension
                TypedValue value = a.peekValue(index);
                if (value.type == TypedValue.TYPE_FLOAT) {
                    foreWidth = a.getFloat(index, foreWidth);
                } else {
                    foreWidth = a.getDimension(index, foreWidth);
                }
            } else if (index == 1) {
                backColor = a.getColor(index, backColor);
                setBackColor = true;
            } else if (index == 12) {
                startColor = a.getColor(index, startColor);
            } else if (index == 7) {
                midColor = a.getColor(index, midColor);
                setMidColor = true;
            } else if (index == 5) {
                endColor = a.getColor(index, endColor);
            } else if (index == 10) {
                selectColor = a.getColor(index, selectColor);
                setSelectColor = true;
            } else if (index == 8) {
                notchColor = a.getColor(index, notchColor);
                setNotchColor = true;
            } else if (index == 3) {
                // 'color' attribute sets start, mid & end colors.
                Log.i(kMe, "Note: setting 'color' attribute on ProgressRing sets both start and end colors");
                startColor = a.getColor(index, startColor);
                midColor = a.getColor(index, midColor);
                endColor = a.getColor(index, endColor);
            } else if (index == 9) {
                progress = a.getFloat(index, progress);
                clampProgress();
            }
        }
        // Must follow the last read, because the TypedArray can't be used once recycled.
        a.recycle();
        
        if (!setMidColor) {
            midColor = interpolateColor(startColor, endColor, 0.5);
        }
        final int DEFAULT_SELECT_ALPHA = 0x3f;
        // For example, endColor 0xffff0000 gives selectColor 0x3fff0000.
        if (!setSelectColor) {
            // end color with a low alpha
            selectColor = (DEFAULT_SELECT_ALPHA << 24) | (endColor & 0xffffff);
        }
        if (!setBackColor) {
            backColor = startColor;
        }
        if (!setNotchColor) {
            notchColor = 0xffffffff;
        }
        
        // The shown selection color starts at the full selectColor alpha. Later only its alpha
        // changes.
        selectColorCurrent = selectColor;
        
        // Progress beyond one lap only works with the end color placed at the end of the progress arc.
        if (!endColorAtProgressEnd) {
            throw new AssertionError("MAX_VALUE greater than 1 requires endColorAtProgressEnd");
        }
    }
    
    @Override
    public void onAnimationCancel(Animator animation)
    {
        
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        // Ends of other animators are ignored. Only the selection fade clears state here.
        if (animation == animSelect) {
            animatingSelect = false;
            animSelect = null;
            animation.removeListener(this);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
    }

    /**
     * Converts a lap fraction (0 at twelve o'clock) into a SweepGradient position (0 at three o'clock),
     * wrapped into the range [0, 1).
     *
     * @param value between -1.0 and 2.0
     * @return the gradient position
     */
    private float normalizePosition(float value) {
        // Shifts by a quarter lap and wraps once. For example, 0 becomes 0.75 (twelve o'clock),
        // 0.25 becomes 0, and 1.5 becomes 0.25.
        float retVal = value - 0.25f;
        if (retVal < 0) {
            retVal += 1f;
        } else if (retVal >= 1.0f) {
            retVal -= 1f;
        }
        return retVal;
    }

    @Override
    protected void drawPath(Canvas canvas)
    {
        float myWidth = getUsableWidth();
        float myHeight = getUsableHeight();
        // we use a positive number between 0-MAX_VALUE for the progress.  (For instance 1.05 means that
        // progress is somewhat more than one rotation.)
        final float p = progress;
        
        // New paints are made each frame, so drawArrowArc can change their style and stroke
        // without affecting later frames.
        Paint backPaint = new Paint();
        Paint foreFgPaint = new Paint();
        Paint notchPaint = new Paint();
        
        backPaint.setColor(backColor);
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(backWidth);
        backPaint.setAntiAlias(true);
        
        foreFgPaint.setStyle(Paint.Style.STROKE);
        if (cap == CapStyle.ROUND) {
            foreFgPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        foreFgPaint.setStrokeWidth(foreWidth);
        foreFgPaint.setAntiAlias(true);
        
        // notch paint is only used when the arc is drawn in two halves
        notchPaint.setStyle(Paint.Style.STROKE);
        notchPaint.setStrokeCap(Paint.Cap.ROUND);
        notchPaint.setStrokeWidth(foreWidth * 1.5f);
        notchPaint.setAntiAlias(true);
        
        // Beyond the first quarter lap the arc is drawn in two halves, each with its own gradient.
        boolean secondLap = (p > 0.25);
        
        Paint foreBgPaint = null;
        if (secondLap) {
            foreBgPaint = new Paint(foreFgPaint);
        }
        
        // determine overall scale
        final float halfMyWidth = myWidth / 2;
        final float halfMyHeight = myHeight / 2;
        // For example, a 200×300 usable area with foreWidth 32 and backWidth 8 gives a radius of
        // 100 − 16 = 84.
        float radius = (myWidth < myHeight ? halfMyWidth : halfMyHeight);
        // half the wider stroke width is subtracted so that the ring stays inside the view
        radius -= (foreWidth > backWidth
                       ? (foreWidth / 2)
                       : (backWidth / 2));
        
        final float cx = halfMyWidth;
        final float cy = halfMyHeight;
        RectF squareBounds = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        
        // draw background
        Path path = new Path();
        path.addOval(squareBounds, Path.Direction.CW);
        canvas.drawPath(path, backPaint);
            
        if (p <= 0.0f) {
            return; // it's invisible anyway when zero degrees swept
        }
        
        // Angle taken up by the pointed tip at the end of the foreground arc, in radians
        final float normaledBetweenLineAndArc =
                (float) (2 * Math.asin((foreWidth / 2f) / radius / 2f));
        // the same angle in degrees
        final float normalDegTriangleButtIn = (float)Math.toDegrees(normaledBetweenLineAndArc);
        // This is the angle subtending a chord of foreWidth/2. With foreWidth 32 and radius 84 it
        // is 2·asin(16/168) ≈ 0.191 rad ≈ 10.9°, about 0.030 of a lap.
        float normalDegFromArc = normalDegTriangleButtIn;
        final float normalDegInset;
        // the same angle as a fraction of a full lap
        final float normalFromArc = (float)(normaledBetweenLineAndArc / (2 * Math.PI));
            
        // Drawn before the foreground so the foreground paints over it. The doubled stroke width
        // leaves a halo on both sides.
        if (isSelected() || animatingSelect) {
            Paint selected = new Paint(foreFgPaint);
            selected.setStrokeWidth(foreWidth * 2.0f);
            selected.setColor(selectColorCurrent);
            // I'm currently counting on selection highlights to only occur in the first lap,
            // but the code should be written so that this is not required to be true.
            float degStart = p * 360f;
            float degSweep = degStart + normalDegFromArc;
            // An arrow outline can't sweep past a full circle, so beyond 360° the highlight falls
            // back to a round-capped stroke.
            if ((cap == CapStyle.ROUND) || (degSweep > 360f)) {
                selected.setStrokeCap(Paint.Cap.ROUND);
                Path selectedPath = new Path();
                selectedPath.addArc(squareBounds, -90.0f, degStart);
                canvas.drawPath(selectedPath, selected);
            } else {
                drawArrowArc(cx, cy, radius, foreWidth, p, normalFromArc * 2, -90.0f - normalDegFromArc, 
                             degSweep, canvas, selected);
            }
        }
            
        // The second half starts 5° early and sweeps 5° more, overlapping the first half so no gap
        // shows at the seam.
        float degPimpLap2Right = 5;
            
        // Must run before any foreground drawing, because it sets the shaders both halves use.
        figureOutForePaintShader(cx, cy, foreFgPaint, foreBgPaint, p, normalFromArc);
            
        if (!secondLap) {
            // short arc, drawn in one piece
            if (cap == CapStyle.ROUND) {
                Path foreFgPath = new Path();
                float degStart = p * 360f;
                foreFgPath.addArc(squareBounds, -90.0f, degStart);
                canvas.drawPath(foreFgPath, foreFgPaint);
            } else {
                // triangle butt
                drawArrowArc(cx, cy, radius, foreWidth / 2, p, normalFromArc, -90.0f, p * 360f,
                             canvas, foreFgPaint);
            }
        } else {
            // FIRST HALF OF THE ARC
            Path foreFg1 = new Path();
            int offset = -90;
            // With p = 1.5, offsetP is 180, sweepL 90, sweepStart 90 and sweepR 180, so the halves
            // span 90°–270° and 270°–450°. With p = 0.5, sweepL of −270 is raised to −90 and
            // sweepR is 90.
            float offsetP = ((p - 1) * 360f);
            int sweepL = (int)(offsetP + offset);
            // Don't start the arc before twelve o'clock
            int sweepStart = Math.max(-90, sweepL);
            // Integer division truncates, so p = 0.3 gives 108 / 2 = 54°.
            int sweepR = (int) (p < 1.0f ? (360 * p) : 360) / 2;
            foreFg1.addArc(squareBounds, sweepStart, (float) sweepR);
            canvas.drawPath(foreFg1, foreFgPaint);
            
            // Now decide how to draw the notch
            
            if (cap == CapStyle.ROUND) {
                normalDegInset = normalFromArc * 2;
            } else {
                normalDegInset = normalFromArc;
            }
            float halfError = (foreWidth/2);
            // The notch appears only once the arc's head is within the tip width of completing a
            // lap.
            if (p >= 1.0 - normalDegInset) {
                notchPaint.setColor(notchColor);
                if (cap != CapStyle.ROUND) {
                    // draw the notch as a short arrow where the current lap starts
                    float radialWidth = 1.0f;
                    float stretch = 1.4f;
                    drawArrowArc(cx, cy, radius, halfError + radialWidth,
                                 p + (normalFromArc * stretch), normalFromArc, sweepL, 
                                 normalDegTriangleButtIn * stretch, canvas, notchPaint);
                } else {
                    float radialWidth = 1.0f;
                    // round notch: a one degree stroke with round caps
                    Path midPath = new Path();
                    sweepL--;
                    midPath.addArc(squareBounds, sweepL, radialWidth);
                    canvas.drawPath(midPath, notchPaint);
                }
            }
            
            // SECOND HALF OF THE ARC, with its own gradient
            if (cap == CapStyle.ROUND) {
                Path foreBgPath = new Path();
                foreBgPath.addArc(squareBounds, sweepStart + sweepR, (float) sweepR);
                canvas.drawPath(foreBgPath, foreBgPaint);
            } else {
                // beveled
                drawArrowArc(cx, cy, radius, halfError, p, normalFromArc, sweepStart + sweepR - degPimpLap2Right,
                             sweepR + degPimpLap2Right, canvas, foreBgPaint);
            }
        }
    }

    /**
     * Fills a band between radius ± halfErrRadius from phaseStart for phaseEnd degrees, with a
     * pointed tip on the middle radius at lap fraction angleStart + angleErr. It overwrites the
     * paint's style, cap and stroke width.
     */
    private void drawArrowArc(float cx, float cy, float radius, float halfErrRadius, float angleStart, 
                              float angleErr, float phaseStart, float phaseEnd, Canvas canvas, Paint paint)
    {
        final float foreInR = radius - halfErrRadius;
        final float foreOutR = radius + halfErrRadius;
        RectF squareBounds = new RectF(cx - foreOutR, cy - foreOutR, cx + foreOutR, cy + foreOutR);
        RectF innerBounds = new RectF(cx - foreInR, cy - foreInR, cx + foreInR, cy + foreInR);
        Path triangleButtArc = new Path();
        // Canvas x increases East, and y increases South.
        // Tip of the arrow on the middle radius, at the given lap fraction
        double startFloat = angleStart + angleErr;
        // Converts a lap fraction, clockwise from twelve o'clock, to a math angle. For example,
        // 0.25 gives 0 rad, which places the point at (cx + radius, cy), three o'clock.
        double startAngle = Math.PI / 2 - startFloat * (2*Math.PI);
        float x = (float) (cx + radius * Math.cos(startAngle));
        float y = (float) (cy - radius * Math.sin(startAngle));

        // clockwise arc of outer bands
        triangleButtArc.arcTo(squareBounds, phaseStart, phaseEnd); 
        // straight line to the tip
        triangleButtArc.lineTo(x, y); 
        // The inner arc runs back counter-clockwise so the outline closes without crossing itself.
        triangleButtArc.arcTo(innerBounds, phaseStart + phaseEnd, -phaseEnd); 
        triangleButtArc.close(); // straight line back to the starting point
        triangleButtArc.setFillType(Path.FillType.WINDING);

        paint.setStyle(Paint.Style.FILL);
        // no rounded lines for this path
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeWidth(1.0f);
        canvas.drawPath(triangleButtArc, paint);
    }

    /**
     * Builds the sweep-gradient shaders for the foreground arc.  The second paint is null when the arc is drawn
     * in one piece; otherwise it gets its own gradient for the second half of the arc.
     * Positions are lap fractions; errRadius is the fraction of a lap taken up by the arc's pointed tip.
     */
    private void figureOutForePaintShader(float cx, float cy, Paint foreBlackOrAlphaPaint, Paint foreWhiteOrAlphaPaint, 
                                          float dialPos, float errRadius)
    {
        // The "Black" stops feed the first paint. The "Alpha" stops feed the second, which is used
        // only when the arc is drawn in two halves.
        List <ColorStop> colorStopsBlack = new ArrayList <ColorStop>();
        List <ColorStop> colorStopsAlpha = new ArrayList <ColorStop>();
        boolean white = (foreWhiteOrAlphaPaint != null);
        
        // The lap fraction where the current lap begins: 0 during the first lap, p − 1 during the
        // second, so 0.4 for p = 1.4.
        float startPause = ((dialPos < 1) ? 0 : (dialPos - 1));
        float preStartPause = startPause - errRadius;
        float startPos = normalizePosition(startPause);
        float preStartPos = normalizePosition(preStartPause);
        int preStartPauseColor = ((dialPos < 1) ? startColor 
                                         : interpolateColor(startColor, midColor, dialPos - 1));
        String tagE = (dialPos < 1) ? "" : "Adj";
        // Two stops of one color make the tip-wide band just before the start flat, so the
        // gradient jumps there instead of blending end into start.
        colorStopsBlack.add(new ColorStop(preStartPauseColor, startPos, "startColor" + tagE));
        colorStopsBlack.add(new ColorStop(preStartPauseColor, preStartPos, "preStartColor" + tagE));
        
        float endPause = endColorAtProgressEnd ? dialPos : 1.0f;
        float endPos = normalizePosition(endPause);
        float postEndPos = normalizePosition(endPause + errRadius);
        if (white) {
            colorStopsAlpha.add(new ColorStop(endColor, endPos, "endColor"));
            colorStopsAlpha.add(new ColorStop(endColor, postEndPos, "postEndColor"));
        } else {
            colorStopsBlack.add(new ColorStop(endColor, endPos, "endColor"));
            colorStopsBlack.add(new ColorStop(endColor, postEndPos, "postEndColor"));
        }
        float mid2 = (endColorAtProgressEnd ? (dialPos / 2f) : 0.5f);
        float midPos = normalizePosition(mid2);
        // Keeps the mid stop out of the flat band between preStart and start.
        if ((midPos > startPos) || (midPos < preStartPos)) {
            colorStopsBlack.add(new ColorStop(midColor, midPos, "midColor"));
        }
        if (white && (midPos < endPos || midPos > postEndPos)) {
            colorStopsAlpha.add(new ColorStop(midColor, midPos, "midColor"));
        }
        // Color at three o'clock, where the sweep gradient starts and ends.
        int eastColor;
        if (dialPos >= 1.25f) {
            eastColor = interpolateColor(midColor, endColor, (1.25f - mid2) / (endPause - mid2));
        } else if (mid2 < 0.25) {
            eastColor = interpolateColor(midColor, endColor, (0.25f - mid2) / (endPause - mid2));
        } else {
            eastColor = interpolateColor(startColor, midColor, (0.25f / mid2));
        }
        // When the flat band wraps past position 0, both ends of the gradient take its color.
        if (preStartPos > startPos) {
            colorStopsBlack.add(new ColorStop(preStartPauseColor, 0f, "eastColor0"));
            colorStopsBlack.add(new ColorStop(preStartPauseColor, 1f, "eastColor1"));
        } else {
            colorStopsBlack.add(new ColorStop(eastColor, 0f, "eastColor0"));
            colorStopsBlack.add(new ColorStop(eastColor, 1f, "eastColor1"));
        }
        if (white) {
            if (postEndPos < endPos) {
                colorStopsAlpha.add(new ColorStop(endColor, 0f, "eastColor0"));
                colorStopsAlpha.add(new ColorStop(endColor, 1f, "eastColor1"));
            } else {
                colorStopsAlpha.add(new ColorStop(eastColor, 0f, "eastColor0"));
                colorStopsAlpha.add(new ColorStop(eastColor, 1f, "eastColor1"));
            }
        }

        // Sorting must come before the duplicate pass, which compares neighbours only.
        Collections.sort(colorStopsBlack);
        if (white) Collections.sort(colorStopsAlpha);
        
        // stops at the same position: drop duplicates, nudge differing colors apart
        for (int i = colorStopsBlack.size() - 1; i > 0; --i) {
            // Walking backward means a removal never shifts a stop not yet visited. The 1e-6 nudge
            // keeps differing colors at a shared position in order, with a hard edge between them.
            ColorStop a = colorStopsBlack.get(i);
            ColorStop b = colorStopsBlack.get(i - 1);
            if (a.position == b.position) {
                if (a.color == b.color)
                    colorStopsBlack.remove(i);
                else
                    a.position += 0.000001f;
            }
        }
        if (white) {
            for (int i = colorStopsAlpha.size() - 1; i > 0; --i) {
                ColorStop c = colorStopsAlpha.get(i);
                ColorStop d = colorStopsAlpha.get(i - 1);
                if (c.position == d.position) {
                    if (c.color == d.color)
                        colorStopsAlpha.remove(i);
                    else
                        c.position += 0.000001f;
                }
            }
        }
        
        int colorFlattenLen = colorStopsBlack.size();
        int[] colorFlatBlack = new int [colorFlattenLen];
        float[] posFlatBlack = new float [colorFlattenLen];
        for (int i = 0; i < colorFlattenLen; ++i) {
            ColorStop c = colorStopsBlack.get(i);
            colorFlatBlack[i] = c.color;
            posFlatBlack[i] = c.position;
        }
        // SweepGradient pairs colors and positions by index, and both arrays hold one entry per
        // remaining stop.
        SweepGradient gradFg = new SweepGradient(cx, cy, colorFlatBlack, posFlatBlack);
        foreBlackOrAlphaPaint.setShader(gradFg);

        if (white) {
            colorFlattenLen = colorStopsAlpha.size();
            int[] colorFlatAlpha = new int [colorFlattenLen];
            float[] posFlatAlpha = new float [colorFlattenLen];
            for (int i = 0; i < colorFlattenLen; ++i) {
                ColorStop c = colorStopsAlpha.get(i);
                colorFlatAlpha[i] = c.color;
                posFlatAlpha[i] = c.position;
            }
            gradFg = new SweepGradient(cx, cy, colorFlatAlpha, posFlatAlpha);
            foreWhiteOrAlphaPaint.setShader(gradFg);
        }
    }
}
