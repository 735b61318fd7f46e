/*
 * Turns a press-and-hold into repeated clicks or long clicks. ACTION_DOWN remembers the view in
 * heldView and schedules the repeater on the main-thread handler. The repeater fires on heldView
 * and reschedules itself. ACTION_UP or ACTION_CANCEL removes it and clears heldView, and the
 * repeater also stops when it finds heldView null.
 */
package com.valvator.applications.chronometer;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Repeats a held button: once the view has been held for initialDelay ms its long click (or,
 * with repeatClick, its click) fires again every repeatInterval ms until it is released. The
 * touch is not consumed, so the view's own click and long click still fire as usual.
 */
public class RepeatTouchListener implements View.OnTouchListener
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final boolean repeatClick;
	private final int initialDelay;
	private final int repeatInterval;
	/**
	 * Set only between a press and its release; null means no repeat should run.
	 */
	private View heldView;

	private final Runnable repeater = new Runnable()
	{
		@Override
		public void run()
		{
			if (heldView == null)
				return;
			if (repeatClick)
				heldView.performClick();
			else
				heldView.performLongClick();
			handler.postDelayed(this, repeatInterval);
		}
	};

	public RepeatTouchListener(boolean repeatClick, int initialDelay, int repeatInterval)
	{
		this.repeatClick = repeatClick;
		this.initialDelay = initialDelay;
		this.repeatInterval = repeatInterval;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// Any repeat still pending from an earlier press is dropped first, so two presses
			// never leave two repeaters running.
			handler.removeCallbacks(repeater);
			heldView = view;
			// The first repeat runs initialDelay + repeatInterval ms after the press, e.g. 400 +
			// 100 = 500 ms, and then every repeatInterval ms.
			handler.postDelayed(repeater, initialDelay + repeatInterval);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(repeater);
			heldView = null;
			break;
		}
		return false;
	}
}
