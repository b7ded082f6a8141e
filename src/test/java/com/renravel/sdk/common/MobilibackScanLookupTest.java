/*
 * Checks what happens when a recognised item's URL answers with something that is not a product or
 * store. Each case looks the URL up on the test server through Mobiliback.getResponseByIrResult,
 * waits on the main looper until the not-available alert shows and the failure event reaches the
 * server, then checks that no screen was opened. The network answer arrives on another thread, so
 * every check goes through TestSupport.waitFor rather than asserting at once.
 */
package com.renravel.sdk.common;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.screens.initiation.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The lookup of a recognised item's URL when it gives no product or store (store, product and snapture: MainActivityScanTest). */
@RunWith(RobolectricTestRunner.class)
public class MobilibackScanLookupTest {
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.grantPermissions();
        // The key-check state is set before the activity is built, so the activity is created with
        // it already in place.
        TestSupport.behindKeyCheck();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void lookUp(String itemPath) {
        // None of these cases checks the picture content, so any bitmap will do.
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Mobiliback.getResponseByIrResult(TestSupport.server().url() + itemPath, picture, 90, main, null);
    }

    private static boolean notFoundAlertShown() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The match is on the exact message text, so changing that text in the app breaks all
        // three cases.
        return alert != null && alert.isShowing()
                && "We recognized it, but the product is not available.".equals(shadowOf(alert).getMessage().toString());
    }

    private static boolean eventLogged(String name) {
        for (JsonObject event : TestSupport.server().events()) {
            if (name.equals(event.get("name").getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void answerThatIsNoProductShowsRecognisedButNotFound() {
        lookUp("catalog");
        TestSupport.waitFor(MobilibackScanLookupTest::notFoundAlertShown);
        // A reply that is not a product logs ExpScanFailedProduct, unlike the not-found case
        // below, which logs ExpScanFailed.
        TestSupport.waitFor(() -> eventLogged("ExpScanFailedProduct"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void answerThatIsNoJsonShowsRecognisedButNotFound() {
        lookUp("policies/privacy");
        TestSupport.waitFor(MobilibackScanLookupTest::notFoundAlertShown);
        TestSupport.waitFor(() -> eventLogged("ExpScanFailedProduct"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void itemTheServerDoesNotFindShowsRecognisedButNotFound() {
        lookUp("products/999");
        TestSupport.waitFor(MobilibackScanLookupTest::notFoundAlertShown);
        TestSupport.waitFor(() -> eventLogged("ExpScanFailed"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
