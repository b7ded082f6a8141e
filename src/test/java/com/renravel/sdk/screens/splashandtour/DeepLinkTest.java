/*
 * Robolectric tests of the deep links handled by SplashActivity. One test follows a product link:
 * the splash waits for the key check and then opens ProductActivity for the linked product. It
 * also logs the sharer in an install event, and Back from the product leads to MainActivity with
 * the deep link cleared. The other test checks how the product id is read from a link's query or
 * path. The deep-link state is read through static SplashActivity methods, so setUp resets it
 * before each test.
 */
package com.renravel.sdk.screens.splashandtour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.screens.product.ProductActivity;
import com.renravel.sdk.utils.SharedPrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.grantPermissions();
        SplashActivity.resetDeepLinks();
    }

    private static Intent link(String url) {
        // Builds an ACTION_VIEW intent with the URL as its data.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** Waits until the screen asks for the next one and returns that one's class name. */
    private static String nextScreen(Activity from) {
        // Peeking leaves the intent in place, so TestSupport.startNext can still start it
        // afterwards.
        TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).peekNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void linkOpensTheProductOnceTheConsumerHasLoadedAndBackGoesToMainScreen() {
        // The tour is marked as shown, so the splash does not lead to it.
        SharedPrefsUtils.put(TourActivity.TOUR_SHOWN_KEY, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                link("renravel://open?product=102&sharerId=7")).setup().get();
        TestSupport.idleFor(100);
        // Nothing is started yet; the product opens only after behindKeyCheck below.
        assertNull(shadowOf(splash).peekNextStartedActivity());

        TestSupport.behindKeyCheck();
        assertEquals(ProductActivity.class.getName(), nextScreen(splash));
        ProductActivity product = TestSupport.startNext(splash);
        // The product opened is the one named in the link's product parameter.
        assertEquals(102, Renravel.getProduct().getId());
        boolean logged = false;
        // The link's sharerId, 7, must appear as the description of an ExpDeepLinkInstalled event.
        for (JsonObject event : TestSupport.server().events()) {
            logged |= "ExpDeepLinkInstalled".equals(event.get("name").getAsString())
                    && "7".equals(event.get("eventDescription").getAsString());
        }
        assertTrue(logged);

        product.onBackPressed();
        assertEquals(MainActivity.class.getName(), nextScreen(product));
        assertFalse(SplashActivity.isDeeplinkSet());
    }

    @Test
    public void productIdIsReadFromTheQueryOrThePath() {
        // Each case pairs a URL with its expected id: the parameter order does not matter, a
        // /product/<id> path works, and a link without a product gives null.
        String[][] cases = {{"renravel://open?sharerId=7&product=103", "103"},
                {"renravel://open/product/104?sharerId=7", "104"},
                {"renravel://open?product=101", "101"},
                {"renravel://open?sharerId=7", null}};
        for (String[] c : cases) {
            // Only create() runs before the id is read, and each splash is destroyed before the
            // next case.
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, link(c[0])).create();
            // The URL is the failure message, naming the case that failed.
            assertEquals(c[0], c[1], SplashActivity.getDeepLinkProductId());
            splash.destroy();
        }
    }
}
