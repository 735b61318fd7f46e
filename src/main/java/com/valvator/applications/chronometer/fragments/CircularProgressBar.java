/*
 * Draws a square progress ring. A light grey full circle is the track, and on top of it a coloured
 * arc starts at 12 o'clock and sweeps the progress share of 360 degrees. Each setter changes a
 * Paint or the clamped progress and calls invalidate so that onDraw repaints.
 */
package com.valvator.applications.chronometer.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring that fills clockwise from the top as progress goes from 0 to 100. */
public class CircularProgressBar extends View
{
	private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int progress;

	public CircularProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		track.setStyle(Paint.Style.STROKE);
		track.setColor(Color.LTGRAY);
		arc.setStyle(Paint.Style.STROKE);
		arc.setColor(Color.BLUE);
		setProgressWidth(10);
	}

	public void setProgressColor(int color)
	{
		arc.setColor(color);
		invalidate();
	}

	public void setProgressWidth(int width)
	{
		track.setStrokeWidth(width);
		arc.setStrokeWidth(width);
		invalidate();
	}

	public void setProgress(int progress)
	{
		// Clamps to 0..100, e.g. 150 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	public int getProgress()
	{
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Half the stroke lies outside the arc's path, so the oval is inset by that much to keep
		// the stroke inside the view.
		float inset = arc.getStrokeWidth() / 2;
		// The smaller side sets the ring size, and the ring is drawn from the top-left corner.
		float size = Math.min(getWidth(), getHeight());
		bounds.set(inset, inset, size - inset, size - inset);
		canvas.drawArc(bounds, 0, 360, false, track);
		// Angle -90 is the top; progress 25 sweeps 360 * 25 / 100 = 90 degrees, a quarter ring
		// ending at 3 o'clock.
		canvas.drawArc(bounds, -90, 360f * progress / 100, false, arc);
	}
}
