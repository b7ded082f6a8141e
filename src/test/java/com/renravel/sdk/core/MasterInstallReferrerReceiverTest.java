/*
 * Sends the install-referrer broadcast to the receiver the manifest declares and checks what
 * SplashActivity does with the product id it carries. The id is kept as a static deep link, so
 * setUp clears it. The splash screen holds the link until the consumer has loaded behind the SDK
 * key check, then opens the snapture viewer for that product.
 */
package com.renravel.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.screens.splashandtour.SplashActivity;
import com.renravel.sdk.snaptures.SnaptureViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MasterInstallReferrerReceiverTest {

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.grantPermissions();
        // The deep link is static state and would otherwise carry one test's referrer into the
        // next.
        SplashActivity.resetDeepLinks();
    }

    /** The broadcast the store sends on install, to the receiver the manifest declares. */
    private static void sendReferrer(String referrer) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Idling lets the broadcast reach the receiver on the main looper before the caller checks
        // the result.
        TestSupport.idleFor(100);
    }

    @Test
    public void freshInstallOpensTheReferredSnaptureOnceTheConsumerHasLoaded() {
        TestSupport.server().product(101).addProperty("isSnapture", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        sendReferrer("productId=101&sharerId=7");
        // With the key check not yet passed, the splash screen starts nothing even though a deep
        // link is set.
        assertNull(shadowOf(splash).peekNextStartedActivity());

        TestSupport.behindKeyCheck();
        // Once the gate opens and the consumer loads, the splash screen starts
        // SnaptureViewActivity and sets the current product to 101.
        TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(SnaptureViewActivity.class.getName(),
                shadowOf(splash).peekNextStartedActivity().getComponent().getClassName());
        assertEquals(101, Renravel.getProduct().getId());
    }

    @Test
    public void onlyAReferrerWithAProductIdSetsTheDeepLink() {
        // A referrer with no productId, or with the name but no value, leaves the deep link unset;
        // one with productId anywhere among its parameters sets it, as a string.
        sendReferrer("utm_source=play&sharerId=7");
        assertNull(SplashActivity.getDeepLinkProductId());
        sendReferrer("productId&sharerId=7");
        assertNull(SplashActivity.getDeepLinkProductId());
        sendReferrer("utm_source=play&productId=102&sharerId=7");
        assertEquals("102", SplashActivity.getDeepLinkProductId());
    }
}
