/*
 * Drives the main screen's scan flow: each test taps the main button into ready-to-snap, then
 * feeds a picture through the camera image property or a gallery pick result, and waits for the
 * activity, dialog or message the recognition leads to. setUp prepares the server, permissions and
 * key check before the activity is built, and every helper works on the one `main` field and its
 * shadow. tearDown clears the camera picture and turns mictures back on, so a test that changes
 * either does not leave it changed for the next.
 */
package com.renravel.sdk.screens.initiation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.TextView;

import com.craftar.CraftARCloudRecognition;
import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.common.StoreActivity;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.appconfig.AppConfigMgr;
import com.renravel.sdk.mictures.UploadMictureDialogFragment;
import com.renravel.sdk.networking.MbServerListener;
import com.renravel.sdk.screens.product.ProductActivity;
import com.renravel.sdk.snaptures.Snapture;
import com.renravel.sdk.snaptures.SnaptureViewActivity;
import com.renravel.sdk.utils.SharedPrefsUtils;

import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityScanTest {
    /**
     * Rebuilt by setUp for each test; all helpers read views, fragments and started intents from
     * this instance.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // These must run before buildActivity, since setup() takes the activity through create,
        // start and resume at once.
        TestSupport.server();
        TestSupport.grantPermissions();
        TestSupport.behindKeyCheck();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Without clearing, a picture set for one test's camera would still be read by a later
        // test's snap.
        System.clearProperty("craftar.cameraImage");
        AppConfigMgr.enableMictures(true);
    }

    /** A seed picture (standin/img/<name>.png) copied to a file, as a camera or gallery would give it. */
    private static File picture(String name) throws Exception {
        // A new temp file per call, so one seed can be picked twice; REPLACE_EXISTING is needed
        // because createTempFile has already made the empty file.
        File file = File.createTempFile(name, ".png");
        file.deleteOnExit();
        // Looked up from the root of the test classpath; a missing resource gives a null stream
        // and the copy throws.
        try (InputStream in = MainActivityScanTest.class.getResourceAsStream("/standin/img/" + name + ".png")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private void tapMainButton() {
        // The tests tap once to enter ready-to-snap and a second time to snap; the idle after each
        // tap lets the screen reach its new state first.
        main.findViewById(R.id.mbuy_main_button).performClick();
        TestSupport.idleFor(1000);
    }

    /** In ready-to-snap, the gallery icon asks for a picture; the gallery hands this file back. */
    private void pickFromGallery(File file) {
        main.findViewById(R.id.mbuy_open_gallery).performClick();
        // getNextStartedActivity takes the intent off the queue, so waitForNextScreen later sees
        // only screens started after the pick.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Hands the file back through onActivityResult as a file Uri, the way a gallery answers
        // ACTION_PICK.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private Intent waitForNextScreen() {
        // peek leaves the intent queued, so the get on the next line returns that same intent.
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private UploadMictureDialogFragment mictureDialog() {
        // Returns null when no upload dialog fragment is attached, which is what the test checks
        // after mictures are turned off.
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof UploadMictureDialogFragment) {
                return (UploadMictureDialogFragment) fragment;
            }
        }
        return null;
    }

    private static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Null both when no alert was ever shown and when the latest one is no longer showing, so
        // a wait only matches a visible alert.
        return alert == null || !alert.isShowing() ? null : shadowOf(alert).getMessage().toString();
    }

    @Test
    public void snapOfProductOpensProductScreen() throws Exception {
        // Put into the property before the taps; with no property set the snap has a blank frame,
        // as the next test relies on.
        System.setProperty("craftar.cameraImage", picture("p102").getPath());
        tapMainButton();
        tapMainButton();

        Intent next = waitForNextScreen();
        assertEquals(ProductActivity.class.getName(), next.getComponent().getClassName());
        // The product is read from Renravel's shared state, not from the intent; the p102 picture
        // resolves to identifier 102.
        assertEquals(102, Renravel.getProduct().identifier);
    }

    @Test
    public void snapWithoutMatchOpensMictureDialogOrFailedAlert() {
        tapMainButton();
        tapMainButton(); // the stand-in camera's blank frame
        // With mictures on, a snap that matches nothing offers the upload dialog.
        TestSupport.waitFor(() -> mictureDialog() != null);

        mictureDialog().dismiss();
        // Waits for the app config to be stored before turning mictures off, so the switch is made
        // after the config has arrived.
        TestSupport.waitFor(() -> SharedPrefsUtils.getString("APP_CONFIGS_KEY") != null);
        AppConfigMgr.enableMictures(false);
        tapMainButton();
        tapMainButton();
        // With mictures off, the same unmatched snap ends in the failed alert and no upload dialog
        // is added.
        TestSupport.waitFor(() -> "We could not recognize the product. Please try again.".equals(alertMessage()));
        assertNull(mictureDialog());
    }

    @Test
    public void galleryPictureOfStoreOpensStoreWithItsProducts() throws Exception {
        // A single tap is enough here: the gallery icon works in ready-to-snap, so no snap is
        // taken.
        tapMainButton();
        pickFromGallery(picture("s201"));

        Intent next = waitForNextScreen();
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Corner Shop", next.getStringExtra("STORE_NAME_KEY"));
        // The products come as a serializable extra; the list is checked in order, 102 first, then
        // 103.
        ArrayList<Product> products = (ArrayList<Product>) next.getSerializableExtra("PRODUCTS_KEY");
        assertEquals(2, products.size());
        assertEquals(102, products.get(0).identifier);
        assertEquals(103, products.get(1).identifier);
    }

    @Test
    public void galleryPictureOfStoreWithoutProductsShowsMessageUnderButton() throws Exception {
        tapMainButton();
        pickFromGallery(picture("s202"));

        TextView msg = main.findViewById(R.id.mbuy_middle_msg);
        // The message appears only after the lookup returns; no screen is started for a store with
        // no products.
        TestSupport.waitFor(msg::isShown);
        assertEquals("This store has no products yet.", msg.getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void galleryPictureOfSnaptureOpensSnaptureView() throws Exception {
        // A 120×90 picture, white with a blue block over the lower-left quarter (x 0–60, y 45–90),
        // that is uploaded and then picked.
        Bitmap image = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        canvas.drawRect(0, 45, 60, 90, paint);
        Snapture snapture = new Snapture();
        snapture.setTitle("My chair");
        snapture.setIrImage(image);
        // Holds the server's answer so the listener can set it and the waitFor lambda can read it;
        // a plain local could not be assigned from inside either.
        AtomicReference<JSONObject> created = new AtomicReference<>();
        // The snapture is uploaded before the pick; the identifier in the response is later
        // compared with the product the scan resolves to.
        Mobiliback.uploadSnapture(snapture, null, new MbServerListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                created.set(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        TestSupport.waitFor(() -> created.get() != null);
        File file = File.createTempFile("snapture", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as PNG, which is lossless (the quality 100 is ignored for PNG), so the
            // gallery hands back exactly the uploaded pixels.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        tapMainButton();
        pickFromGallery(file);

        Intent next = waitForNextScreen();
        assertEquals(SnaptureViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(created.get().getInt("identifier"), Renravel.getProduct().identifier);
        // Same identifier check as for products, plus the flag that routes it to the snapture view
        // rather than the product screen.
        assertTrue(Renravel.getProduct().isSnapture());
    }

    @Test
    public void closeButtonAndBackStopScanning() {
        tapMainButton();
        // The gallery icon is enabled only in ready-to-snap; closing leaves that state and
        // disables it.
        assertTrue(main.findViewById(R.id.mbuy_open_gallery).isEnabled());
        main.findViewById(R.id.mbuy_close_btn).performClick();
        TestSupport.idleFor(1000);
        assertFalse(main.findViewById(R.id.mbuy_open_gallery).isEnabled());

        tapMainButton();
        // Back pressed in ready-to-snap finishes the whole activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void oneScanIsProcessedAtATime() throws Exception {
        tapMainButton();
        pickFromGallery(picture("p102"));
        // Two picks back to back, p102 first, so the second answer arrives while the first lookup
        // is in progress.
        pickFromGallery(picture("p103"));
        // Both answers wait on the main looper: the first starts the lookup, the second comes while it runs.
        while (CraftARCloudRecognition.Instance().getPendingSearchRequestsCount() > 0) {
            // Real-time sleeps while requests are pending; the extra 200 ms gives the last answer
            // time to be posted back.
            Thread.sleep(20);
        }
        Thread.sleep(200);

        Intent next = waitForNextScreen();
        assertEquals(ProductActivity.class.getName(), next.getComponent().getClassName());
        // Idling, sleeping and idling again gives any screen for the second pick every chance to
        // start; none does, and the product stays 102, from the first pick.
        TestSupport.idleFor(2000);
        Thread.sleep(500);
        TestSupport.idleFor(2000);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(102, Renravel.getProduct().identifier);
    }
}
