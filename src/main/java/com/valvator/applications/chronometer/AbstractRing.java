/*
 * Base view for ring-shaped drawings. onDraw shifts the canvas by the left and top padding, lets
 * the subclass paint through drawPath in that padded coordinate space, then shifts back. The
 * usable-size getters give the matching drawable area. Static and instance helpers clamp numbers
 * and blend colours for subclasses.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public abstract class AbstractRing extends View {
	private static final String TAG = "AbstractRing";

	public AbstractRing(Context context) {
		super(context);
	}

	public AbstractRing(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractRing(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}	

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Moving the origin to the padding corner lets drawPath work from (0,0); undoing it
		// afterwards keeps anything drawn later in onDraw unaffected.
		canvas.translate(getPaddingLeft(), getPaddingTop());
		drawPath(canvas);
		canvas.translate(-getPaddingLeft(), -getPaddingTop());

	}

	protected abstract void drawPath(Canvas canvas);

	// utils

	final static <T extends Number> T clamp(T value, T min, T max) {
		// Compares through doubleValue and returns the bound object itself, e.g. clamp(5, 0, 3)
		// yields 3.
		if (value.doubleValue() < min.doubleValue())
			value = min;
		else if (value.doubleValue() > max.doubleValue())
			value = max;
		return value;
	}

	/**
	 * Channels are blended linearly and alpha is forced to 255, e.g. red 200 to 0 at fraction 0.25
	 * gives 200*0.75 = 150.
	 */
	protected int interpolateColor(int startColor, int endColor, double fraction) {
		if (fraction < 0)
			fraction = 0;
		if (fraction > 1)
			fraction = 1;

		double ainv = (1 - fraction);
		return Color.argb(255 /* alpha always opaque */, (int) (Color.red(startColor) * ainv + Color.red(endColor)
				* fraction), (int) (Color.green(startColor) * ainv + Color.green(endColor) * fraction),
				(int) (Color.blue(startColor) * ainv + Color.blue(endColor) * fraction));
	}

	protected int interpolateColor3(int startColor, int midColor, int endColor, double fraction) {
		if (fraction < 0)
			fraction = 0;
		if (fraction > 1)
			fraction = 1;

		// Each half is stretched back to 0..1, so fraction 0.75 becomes mid-to-end at 0.5.
		if (fraction < 0.5)
			return interpolateColor(startColor, midColor, fraction * 2);
		else
			return interpolateColor(midColor, endColor, fraction * 2 - 1);
	}

	public float getUsableWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	public float getUsableHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}
}
