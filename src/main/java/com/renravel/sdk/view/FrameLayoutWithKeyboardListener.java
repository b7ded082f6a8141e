/*
 * A FrameLayout that, on every measure pass, reads the window's visible display frame into a
 * single Rect. The Rect is created in init and reused each time.
 */
package com.renravel.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameLayoutWithKeyboardListener extends FrameLayout
{
    private Rect rect;

    public FrameLayoutWithKeyboardListener(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public FrameLayoutWithKeyboardListener(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        rect = new Rect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The context must be an Activity; any other context makes this cast throw on the first
        // measure.
        Activity activity = (Activity)getContext();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // TODO: have your keyboard listener on this view
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
