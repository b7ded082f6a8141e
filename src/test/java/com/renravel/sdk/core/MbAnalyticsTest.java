package com.renravel.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.renravel.sdk.TestSupport;
import com.renravel.sdk.screens.splashandtour.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class MbAnalyticsTest {

    private static long count(String name) {
        return TestSupport.server().events().stream().filter(e -> name.equals(e.get("name").getAsString())).count();
    }

    @Test
    public void firstStartSendsInstallAndOpenAndALaterStartOnlyOpen() {
        TestSupport.grantPermissions();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        TestSupport.waitFor(() -> count("UserAppInstall") == 1 && count("UserOpenApp") == 1);
        assertTrue(TestSupport.event("UserOpenApp").get("client").getAsString().startsWith("android - "));

        // A second launch in the same app adds another open event but no second install event.
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        TestSupport.waitFor(() -> count("UserOpenApp") == 2);
        assertEquals(1, count("UserAppInstall"));
    }

    @Test
    public void anImageGoesAsAPartAndTypesNotToBeSentStayLocal() throws Exception {
        TestSupport.server();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // ExpAppTour2 is logged but not sent; the two later types are sent, one of them with a red
        // 64 by 48 picture.
        MbAnalytics.log(MbEvent.Type.ExpAppTour2, false);
        MbAnalytics.log(MbEvent.Type.ExpScanRecognitionFailed, false, picture);
        MbAnalytics.log(MbEvent.Type.ExpScanTimeout, false);
        TestSupport.waitFor(() -> count("ExpScanRecognitionFailed") == 1 && count("ExpScanTimeout") == 1);
        // Checked only after the later events have arrived, so the missing event is not just a
        // slow request.
        assertEquals(0, count("ExpAppTour2"));
        // An event logged without a picture carries no image field.
        assertNull(TestSupport.event("ExpScanTimeout").get("image"));

        try (InputStream in = new URL(TestSupport.event("ExpScanRecognitionFailed").get("image").getAsString()).openStream()) {
            Bitmap sent = BitmapFactory.decodeStream(in);
            assertEquals(32, sent.getWidth());
            assertEquals(255, Color.red(sent.getPixel(16, 12)), 8);
        }
    }
}
