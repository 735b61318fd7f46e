/*
 * A TextView that shrinks its font so one line of text fits its width. Each constructor calls
 * initialize(), which takes the current text size as the upper bound (20 px when it is under 11)
 * and sets a 10 px lower bound. When the text or the width changes, refitText resets the size to
 * the upper bound and steps it down one pixel at a time while the measured text is wider than the
 * width minus horizontal padding.
 */
package com.telnonex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FontFitTextView extends TextView
{
	/**
	 * Both bounds are pixels; the setters only take effect on the next refit.
	 */
	private float minTextSize, maxTextSize;
	
	public FontFitTextView(final Context context) 
	{
	    super(context);
	    initialize();
	}

	public FontFitTextView(final Context context, final AttributeSet attrs) 
	{
	    super(context, attrs);
	    initialize();
	}

	public FontFitTextView(final Context context, final AttributeSet attrs, final int defStyle) 
	{
	    super(context, attrs, defStyle);
	    initialize();
	}

	private void initialize() 
	{
		this.maxTextSize = this.getTextSize();
		// A start size under 11 px is replaced, so a 10 px default becomes 20 px.
		if(this.maxTextSize < 11)
			this.maxTextSize = 20; // in px
	    this.minTextSize = 10;
	}

	// shrinks the text size one pixel at a time until the text fits the available width
	private void refitText(final String text, final int textWidth) 
	{
		// Before layout getWidth() is 0, so text set early is skipped here and fitted later from
		// onSizeChanged.
		if(textWidth <= 0)
			return;
		
	    final int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
	    float trySize = this.maxTextSize;
	    
	    // Starting from the maximum each time lets shorter text grow back to full size.
	    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
	    while((trySize > this.minTextSize) && (this.getPaint().measureText(text) > availableWidth))
	    {
	    	trySize -= 1;
	    	// The loop stops before applying the minimum itself: with a minimum of 10, the
	    	// smallest size set is 11 px, even if the text still overflows.
	    	if(trySize <= this.minTextSize)
	    		break;
		    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
	    }
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) 
	{
	    this.refitText(text.toString(), this.getWidth());
	}

	@Override
	protected void onSizeChanged(final int width, final int height, final int oldwidth, final int oldheight) 
	{
	    // Height-only changes do not affect the fit, so they skip the refit.
	    if (width != oldwidth)
	        this.refitText(this.getText().toString(), width);
	}
	
	public float getMinTextSize()
	{
		return this.minTextSize;
	}
	
	public void setMinTextSize(final int size)
	{
		this.minTextSize = size;
	}
	
	public float getMaxTextSize()
	{
		return this.maxTextSize;
	}

	public void setMaxTextSize(final int size)
	{
		this.maxTextSize = size;
	}
}
