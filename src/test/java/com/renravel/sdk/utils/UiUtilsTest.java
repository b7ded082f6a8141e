/*
 * Checks that UiUtils.calcViewHeight gives the height a view really takes at its current width. A
 * long TextView is laid out inside a 200-pixel-wide parent, and the computed height must equal the
 * height that layout gave it.
 */
package com.renravel.sdk.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renravel.sdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {

    @Test
    public void expandAimsAtTheHeightTheViewTakesAtItsWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        TextView text = new TextView(activity);
        text.setText("A long line of text that wraps over several lines in a narrow column of the screen.");
        parent.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The narrow 200 px width makes the long text wrap over several lines, so a height
        // measured at an unbounded width would come out smaller and fail the check.
        activity.setContentView(parent, new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Layout happens on the main looper; idling gives the text a real laid-out height to
        // compare against.
        TestSupport.idleFor(100);

        int laidOutHeight = text.getHeight();
        assertEquals(laidOutHeight, UiUtils.calcViewHeight(text));
    }
}
