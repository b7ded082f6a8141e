/*
 * A TextView whose two XML-style constructors pass their AttributeSet to TypefaceSetter.setFont
 * after the superclass constructor has run; it has no Context-only constructor.
 */
package com.renravel.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renravel.sdk.utils.TypefaceSetter;

public class TextViewPlus extends TextView
{
    public TextViewPlus(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypefaceSetter.setFont(this, attrs);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypefaceSetter.setFont(this, attrs);
    }
}
