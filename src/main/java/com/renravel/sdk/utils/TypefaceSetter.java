package com.renravel.sdk.utils;

import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renravel.sdk.core.MbLog;

/**
 * Applies the font named by a plain "font" attribute in a view's XML, e.g. font="name.ttf",
 * loaded from assets/fonts/. Without that attribute the view keeps its font.
 */
public class TypefaceSetter {
    private static final Class<?> clazz = TypefaceSetter.class;

    public static void setFont(TextView textView, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        String font = attrs.getAttributeValue(null, "font");
        if (font != null) {
            MbLog.i(clazz, "setFont", "font: " + font);
            Typeface typeface = Typeface.createFromAsset(textView.getContext().getAssets(), "fonts/" + font);
            textView.setTypeface(typeface);
        }
    }
}
