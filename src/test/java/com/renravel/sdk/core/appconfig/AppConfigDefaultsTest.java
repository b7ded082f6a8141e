/*
 * Checks the shipped app config defaults before anything has loaded it: a status display string
 * and a text read on a plain thread, all three feature flags on, and a policy URL built on the
 * server URL.
 */
package com.renravel.sdk.core.appconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renravel.sdk.TestSupport;
import com.renravel.sdk.mictures.MictureStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.FutureTask;

/** Alone in its class (a fresh JVM): the first use of the app config comes before any screen, off the main thread. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigDefaultsTest {

    @Test
    public void shippedDefaultsAreThereAtOnceBeforeAnyScreenAndOffTheMainThread() throws Exception {
        TestSupport.server();
        // Runs on a new thread, so loading the defaults must work without the main thread or any
        // activity.
        FutureTask<String> offMain = new FutureTask<>(() -> MictureStatus.found.getDisplayString() + "|" + AppConfig.mbText("mbuy_mictures_notif"));
        new Thread(offMain).start();
        assertEquals("Found|We found products from your pictures", offMain.get());
        assertTrue(AppConfig.isMicturesEnabled && AppConfig.isSnapturesEnabled && AppConfig.isShareEnabled);
        assertEquals(TestSupport.server().url() + "policies/terms_of_service", AppConfig.policiesUrls.get("mbuy_url_terms_of_service_policy"));
    }
}
