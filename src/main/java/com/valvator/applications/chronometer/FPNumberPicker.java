/*
 * A NumberPicker whose inner text field accepts any typed characters and whose child views cannot
 * take focus.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class FPNumberPicker
        extends NumberPicker
{
    EditText    et;

    /**
     * Depth-first search of the child tree that stores the first EditText found in et and stops
     * there; et stays null if there is none.
     */
    private boolean findET(ViewGroup group)
    {
        for (int i = 0; i < group.getChildCount(); i++)
        {
            View child = group.getChildAt(i);
            if (child instanceof EditText)
            {
                et = (EditText) child;
                return true;
            }
            else if (child instanceof ViewGroup)
                if (findET((ViewGroup) child))
                    return true;
        }
        return false;
    }
    
    private void init()
    {
        if (findET(this))
        {
            // An empty filter array removes the picker's own input filters from the field.
            et.setFilters(new InputFilter[]{});
        }

        // Blocking descendant focus keeps the inner field from taking focus and opening the
        // keyboard.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public FPNumberPicker(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FPNumberPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public FPNumberPicker(Context context)
    {
        super(context);
        init();
    }
}
