/*
 * Draws a range: the start value left-aligned and the end value right-aligned on one text row, an
 * optional centred label, and below them a round-capped bar whose colour fades from the start
 * colour to the end colour. onMeasure records the width it is given, computes the height from text
 * size, padding and bar thickness, and rebuilds the gradient for that width. setRange also
 * rebuilds it, and both setRange and setLabel request a redraw. Colours, value strings and sizes
 * come from XML attributes when the view is inflated, otherwise from the field defaults.
 */
package com.telnonex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.valvator.applications.chronometer.R;

/**
 * A horizontal line displaying a range.
 */
public final class RangeIndicatorView extends View 
{
    private int startColor = Color.RED;
    private int endColor = Color.GREEN;
    /**
     * Pixel width from the last width measure spec; the text row, the bar and the gradient all
     * span it.
     */
    private int width;
    private String startValue = "0.00";
    private String endValue = "10.0";
    
    /**
     * Defaults are used as raw pixels, while XML values are converted to pixels by getDimension.
     */
    private float barThickness = 3;
    private int textColor = Color.BLACK;
    private float textSize = 16;
    private float padding = 10;
    
    private String label = null;

    private final Paint textPaint = new Paint(); 
    private final Paint linePaint = new Paint();
    
    public RangeIndicatorView(final Context context) 
    {
        super(context);
    }
    
    public RangeIndicatorView(final Context context, final AttributeSet attrs)
    {
    	super(context, attrs);
    	this.initFromAttrs(context, attrs);
    }

    public RangeIndicatorView(final Context context, final AttributeSet attrs, final int defStyle) 
    {
		super(context, attrs, defStyle);
		this.initFromAttrs(context, attrs);
	}

    private void initFromAttrs(final Context context, final AttributeSet attrs) 
    {
        // The numeric indices below must match the attribute order in the RangeIndicatorView
        // styleable; reordering its attributes would swap these values.
        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.RangeIndicatorView);
    	
        this.startColor = styledAttrs.getColor(3, this.startColor);
        this.endColor = styledAttrs.getColor(0, this.endColor);
        final String v = styledAttrs.getString(4);
        if(v != null)
            this.startValue = v;
        final String v2 = styledAttrs.getString(1);
        if(v2 != null)
            this.endValue = v2;
        this.barThickness = styledAttrs.getDimension(7, this.barThickness);
        this.textColor = styledAttrs.getColor(5, this.textColor);
        this.textSize = styledAttrs.getDimension(6, this.textSize);
        this.padding = styledAttrs.getDimension(2, this.padding);

        // The layout editor preview gets a placeholder label; at run time label stays null until
        // setLabel.
        if(this.isInEditMode())
            this.label = "Range";
    }

    @Override
    protected void onDraw(final Canvas canvas) 
    {
        this.textPaint.setColor(this.textColor);
        this.textPaint.setTextSize(this.textSize);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        // The y argument is the text baseline, so using textSize puts the row about one text
        // height below the top.
        canvas.drawText(this.startValue, 0, this.textSize, this.textPaint);
        
        this.textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(this.endValue, this.width, this.textSize, this.textPaint);
        
        if(this.label != null)
        {
            this.textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(this.label, this.width/2, this.textSize, this.textPaint);
        }
        
        this.linePaint.setStrokeWidth(this.barThickness);
        this.linePaint.setStrokeCap(Paint.Cap.ROUND);
        // The bar's centre line sits padding pixels below the baseline: with the defaults it is at
        // y 26, and the 3 px stroke reaches 27.5.
        canvas.drawLine(0, this.textSize + this.padding, this.width, this.textSize + this.padding, this.linePaint);
    }

    private void buildGradient()
    {
        // A horizontal gradient across the recorded width; CLAMP extends the end colours past it.
        // Because it depends on width and colours, it is rebuilt when either changes.
        final LinearGradient gradient = new LinearGradient(0, 0, this.width, 0, this.startColor, this.endColor, Shader.TileMode.CLAMP);
        this.linePaint.setShader(gradient);
        
    }
    
	public void setRange(final String start, final int startColor, final String end, final int endColor) 
	{
		this.startColor = startColor;
		this.endColor = endColor;
		this.startValue = start;
		this.endValue = end;
		this.buildGradient();
    	// postInvalidate may be called off the UI thread; the next draw picks up the new strings
    	// and gradient.
    	this.postInvalidate();
	}
	
	public void setLabel(final String labelTxt)
	{
		this.label  = labelTxt;
		// Passing null hides the label, because onDraw skips a null label.
		this.postInvalidate();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) 
	{
		// The size is taken whatever the spec's mode, so under AT_MOST the view fills the space
		// offered.
		this.width = MeasureSpec.getSize(widthMeasureSpec);
        // The height value adds 0.5 before rounding: with the defaults 16 + 10 + 3 + 0.5 = 29.5,
        // which Math.round turns into 30.
        super.setMeasuredDimension(widthMeasureSpec, 
        		MeasureSpec.makeMeasureSpec(Math.round((this.textSize + this.padding + this.barThickness) + .5f), MeasureSpec.EXACTLY));
        // Rebuilt here because the gradient spans the width just recorded.
        this.buildGradient();
	}
}
