/*
 * An EditText whose two XML-style constructors pass their AttributeSet to TypefaceSetter.setFont
 * after the superclass constructor has run; it has no Context-only constructor.
 */
package com.renravel.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.renravel.sdk.utils.TypefaceSetter;

public class EditTextPlus extends EditText
{
    public EditTextPlus(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypefaceSetter.setFont(this, attrs);
    }

    public EditTextPlus(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        TypefaceSetter.setFont(this, attrs);
    }
}
