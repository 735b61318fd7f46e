/*
 * An EditText whose soft keyboard offers a Done action key even when the field is multi-line.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class FPEditTextMultiLineIMEDone
        extends EditText
{
    public FPEditTextMultiLineIMEDone(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public FPEditTextMultiLineIMEDone(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FPEditTextMultiLineIMEDone(Context context)
    {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        InputConnection conn = super.onCreateInputConnection(outAttrs);

        // The low byte of imeOptions holds the editor action; when it shares any bit with
        // IME_ACTION_DONE, XOR with those same bits zeroes the byte and Done is set in its place.
        int acts = outAttrs.imeOptions & 0x000000ff;
        // mask it off:
        if ((acts & EditorInfo.IME_ACTION_DONE) != 0)
        {
            outAttrs.imeOptions = outAttrs.imeOptions ^ acts;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
        }

        // Clearing this flag lets the keyboard show the action key instead of an Enter key that
        // inserts a newline.
        if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0)
        {
            outAttrs.imeOptions     &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }

        return conn;
    }
}
