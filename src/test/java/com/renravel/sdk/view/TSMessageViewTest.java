/*
 * Checks that a message shown while another is on screen gets its own full duration. The second
 * 1000 ms message starts at 600 ms, so it ends at 1600 ms. It must still be visible at 1500 ms,
 * past the first message's end at 1000 ms, and hidden by 2000 ms.
 */
package com.renravel.sdk.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.renravel.sdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSMessageViewTest {

    @Test
    public void aSecondMessageLastsItsOwnDuration() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TSMessageView messages = new TSMessageView(activity, null);
        activity.setContentView(messages);

        messages.showClosable("Initializing", "Contacting the payment system", 1000, false);
        TestSupport.idleFor(600);
        messages.showClosable("Processing", "Your order is being processed", 1000, false);
        TestSupport.idleFor(900);
        // At 1500 ms, a timer left over from the first message would already have hidden the view,
        // so VISIBLE here shows that the second message restarted the countdown.
        assertEquals(View.VISIBLE, messages.getVisibility());
        TestSupport.idleFor(500);
        assertEquals(View.INVISIBLE, messages.getVisibility());
    }
}
