/*
 * Endlessly spinning arc view. Layout attributes set stroke widths, colour, arc length, start
 * angle and speed, and reject progress-ring options that do not apply. Each drawPath call draws an
 * optional full background circle and a round-capped arc, advances the arc's angle by the time
 * since the previous frame, and invalidates so drawing repeats.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;


/**
 * An animated ring representing progress in any circular fashion
 */
public class AnimatedRing extends AbstractRing {
	private static final String TAG = "AnimatedRing";

	public AnimatedRing(Context context) {
		super(context);
	}

	public AnimatedRing(Context context, AttributeSet attrs) {
		super(context, attrs);

		initFromAttrs(context, attrs);
	}

	public AnimatedRing(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initFromAttrs(context, attrs);
	}

	private void init(Context context) {

	}

    private float m_backWidth = 0f;
    private float m_foreWidth = 32f;
	private int m_color = 0xff777777;
	private int m_startAngle = 0;
	private int m_arcDegrees = 135;
	private float m_currentAngleOffset = 0f;
	private float m_degreesPerSecond = 180f;

    private long m_lastUpdateTimeMs;

	@Override
	protected void drawPath(Canvas canvas) {
		float usableWidth = getUsableWidth();
		float usableHeight = getUsableHeight();

		Paint backPaint = new Paint();
		Paint forePaint = new Paint();

		backPaint.setColor(m_color);
		forePaint.setColor(m_color);

		backPaint.setStyle(Style.STROKE);
		forePaint.setStyle(Style.STROKE);
		forePaint.setStrokeCap(Cap.ROUND);
		backPaint.setStrokeWidth(m_backWidth);
		forePaint.setStrokeWidth(m_foreWidth);
		backPaint.setAntiAlias(true);
		forePaint.setAntiAlias(true);

		float wcenter = usableWidth / 2f;
		float hcenter = usableHeight / 2f;
		// Half the shorter usable side minus half the thicker stroke keeps the stroke inside, e.g.
		// 200x300 with fore width 32 gives 100 - 16 = 84.
		float radius = (usableWidth < usableHeight ? wcenter : hcenter)
				- (m_backWidth < m_foreWidth ? m_foreWidth / 2f : m_backWidth / 2f);

		RectF rect = new RectF(wcenter - radius, hcenter - radius, wcenter + radius, hcenter + radius);

		// The default back width is 0, so no background circle unless an attribute sets one.
		if (m_backWidth > 0) {
			Path arc = new Path();
			arc.addOval(rect, Direction.CW);
			canvas.drawPath(arc, backPaint);
		}

        final long currentTimeMillis = System.currentTimeMillis();
        // The first frame has no previous time and does not move; later the offset shrinks by
        // elapsed time, e.g. 20 ms at 180 degrees per second subtracts 3.6, so the arc turns
        // counter-clockwise.
        if(m_lastUpdateTimeMs != 0){
            m_currentAngleOffset = m_currentAngleOffset + (((m_lastUpdateTimeMs - currentTimeMillis) * m_degreesPerSecond) / 1000);
        }

		Path arc = new Path();
		// Canvas angle 0 is at three o'clock, so subtracting 90 makes a start angle of 0 mean the
		// top; the sum is truncated to whole degrees.
		arc.addArc(rect, (int)(m_startAngle - 90 + m_currentAngleOffset), m_arcDegrees);


		canvas.drawPath(arc, forePaint);

        m_lastUpdateTimeMs = currentTimeMillis;

        // Requesting a redraw from inside each draw keeps the animation running for as long as the
        // view is drawn.
        invalidate();
	}

	private void initFromAttrs(Context context, AttributeSet attrs) {
		init(context);

		// getIndex returns positions within R.styleable.progressring, which is what the numbers
		// below are compared against.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.progressring);

		final int indexCount = a.getIndexCount();

		Log.d(TAG, "indexCount=" + a.getIndexCount());
		Log.d(TAG, "length=" + a.length());

		for (int i = 0; i < indexCount; i++) {
			int attr = a.getIndex(i);

			Log.d(TAG, "attr[" + i + "]=" + attr);

            if (attr == 2) {
                final TypedValue val = a.peekValue(attr);
                // A float value is taken as given; any other type goes through getDimension, which
                // converts units to pixels.
                if (val.type == TypedValue.TYPE_FLOAT) {
                    m_backWidth = a.getFloat(attr, m_backWidth);
                } else {
                    m_backWidth = a.getDimension(attr, m_backWidth);
                }
            }
            else if (attr == 6) {
                final TypedValue val = a.peekValue(attr);
                if (val.type == TypedValue.TYPE_FLOAT) {
                    m_foreWidth = a.getFloat(attr, m_foreWidth);
                } 
                else {
                    m_foreWidth = a.getDimension(attr, m_foreWidth);
                }
            }
            else if(attr == 12) {
                // These options throw an AssertionError, so inflating a layout that sets them
                // fails.
                throw new java.lang.AssertionError("No startColor allowed for AnimatedRing, use color");
			}
			else if(attr == 5) {
                throw new java.lang.AssertionError("No endColor allowed for AnimatedRing, use color");
			}
			else if(attr == 3) {
                m_color = a.getColor(attr, m_color);
			}
			else if(attr == 9) {
                throw new java.lang.AssertionError("No progress allowed for AnimatedRing");
			}
			else if(attr == 11) {
				// Read as a float and truncated to whole degrees.
				m_startAngle = (int)a.getFloat(attr, m_startAngle);
			}
			else if(attr == 0) {
				m_arcDegrees = (int)a.getFloat(attr, m_arcDegrees);
			}
			else if(attr == 4) {
                m_degreesPerSecond = a.getFloat(attr, m_degreesPerSecond);
			}
		}
		// The TypedArray is returned to the system once every attribute has been read.
		a.recycle();
	}
}
